/*
 * Exposes native Android features to web pages shown in a HybridWebview. Each public method is
 * tagged with @BridgeMethod and a command name, and takes the host Activity, the WebView, the JSON
 * arguments from script and a JsCallback for the reply. Replies use a shared result-code
 * convention: 0 for success and 10000 for failure (15000 in nativecamera), plus an optional
 * message and JSONObject. Several commands pass the callback on to the host activity, to
 * ImageShareUtil or to an HTTP callback, and those answer later instead of the method itself. The
 * AES key exchange shares GlobalState.encryptKey: getaeskeyiv fetches it through getPublicKey on
 * first use, and setAESKeyIv reuses it afterwards.
 */
package com.sylara.bshop.hybrid.js.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sylara.bshop.ActiveScanActivity;
import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.NewSignInActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.bean.EncryBean;
import com.sylara.bshop.bean.NativeInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.hybrid.HybridWebview;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.hybrid.bridge.BridgeClass;
import com.sylara.bshop.hybrid.bridge.BridgeMethod;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.ImageShareUtil;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.JsonUtils;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.NetCookieUtils;
import com.sylara.bshop.utils.RsaUtils;
import com.sylara.bshop.utils.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * hybrid本地桥定义类，定义hybrid桥接的方法
 */
@BridgeClass("")
public class HybridJsDefault {

    /**
     * 打开二维码扫描界面
     *
     * @param activity 扫码对应的activity，可以获取到当前的activiy进行一些操作
     * @param webview  当前所在的webview，如果需要在js定义的函数中处理webview类的数据，可以使用此webview
     * @param obj      js侧传过来的参数的对象
     * @param callback 扫描结果返回的回掉函数，函数的参数定义为(int resultCode, String message, JSONObject data)
     *                 message为可以为null，data可以为null
     */
    @BridgeMethod("scanqrcode")
    public final void activeScanQrCode(final Activity activity, HybridWebview webview,
                                       JSONObject obj,
                                       final JsCallback callback) {
        StatisticsUtils.logEvent(activity, "Main", "扫描验证");
        // The callback gets 0 as soon as startActivity returns. It reports that the scanner screen
        // was opened, not the result of any scan.
        activity.startActivity(new Intent(activity,
                ActiveScanActivity.class));
        // The transition override must come right after startActivity so that it applies to this
        // launch.
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
        if (callback != null)
            callback.onResult(0, null, null);
    }

    @BridgeMethod("aesdncrypt")
    public final void aesdncrypt(Activity activity,
                                 HybridWebview view,
                                 JSONObject obj, JsCallback callback) {
        // A missing "result" key gives "". Decryption uses the shared CryptoUtil key and iv, which
        // are the same pair that setAESKeyIv sends to the page in RSA-encrypted form.
        String result = obj.optString("result");
        String aesResult = CryptoUtil.getInstance().decrypt(result, CryptoUtil.getInstance().getKey(), CryptoUtil.getInstance().getIv());
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.putOpt("aesResult", aesResult);
            // An empty decryption result is reported as failure 10000 with empty data, so a
            // decrypted plaintext of "" looks the same as a failed decrypt.
            if (TextUtils.isEmpty(aesResult)) {
                callback.onResult(10000, "解密失败", new JSONObject());
            } else {
                callback.onResult(0, "解密成功", jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(10000, "解密失败", new JSONObject());
        }
    }

    /**
     * 拨打客户电话
     */
    @BridgeMethod("callphone")
    public final void callphone(Activity activity, HybridWebview view,
                                JSONObject obj, JsCallback callback) {
        // Only BaseActivity hosts have checkCall, which receives the callback and answers it. Any
        // other host gets 10000 at once.
        if (activity instanceof BaseActivity) {
            StatisticsUtils.logEvent(activity, "Callkh", "拨打客户电话");
            String phone = obj.optString("phone");
            ((BaseActivity) activity).checkCall(phone, callback);
        } else {
            if (callback != null)
                callback.onResult(10000, null, null);
        }

    }


    /**
     * 关闭当前页面的Js指令
     */
    @BridgeMethod("close")
    public final void close(final Activity activity, final HybridWebview webview,
                             JSONObject obj,
                             final JsCallback callback) {
        // The keyboard is hidden first, while the activity and the webview are still alive.
        KeyboardUtil.hideKeyboard(activity, webview);
        // finish() is posted to the UI thread. The callback runs in the same runnable, after
        // finish() has been called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                if (callback != null)
                    callback.onResult(0, null, null);
            }
        });
    }

    /**
     * 删除（同步）客户端的cookie
     *
     * @param obj      js侧传过来的参数的对象，传参定义{"params":[{"domain":"//www.xxx.com","cookies":["key1","key2"]},{"domain":"www.xxx2.com","cookies":["key3","key4","key5"]}]}
     * @param callback 函数的参数定义为(int resultCode, String message, JSONObject data)
     */
    @BridgeMethod("deleteCookie")
    public void deleteCookie(final Activity activity, HybridWebview webview,
                             JSONObject obj, JsCallback callback) {
        JSONArray params = obj.optJSONArray("params");
        // If "params" is missing, not an array or empty, the reply is 10000 "参数错误" and no cookies
        // are touched.
        if (params == null || params.length() == 0) {
            callback.onResult(10000, "参数错误", new JSONObject());
            return;
        }

        // Array entries that are not objects are skipped without any error. Success is reported
        // once after the loop, with no result per domain.
        for (int i = 0; i < params.length(); i++) {
            JSONObject cookieInfo = params.optJSONObject(i);
            if (cookieInfo != null) {
                String domain = cookieInfo.optString("domain");
                JSONArray cookies = cookieInfo.optJSONArray("cookies");
                List<String> keyList = new ArrayList<>();
                // A missing "cookies" array leaves keyList empty. AppUtils.syncCookies is still
                // called with that domain.
                for (int j = 0; cookies != null && j < cookies.length(); j++) {
                    keyList.add(cookies.optString(j));
                }
                AppUtils.syncCookies(activity, keyList, domain);
            }
        }
        callback.onResult(0, "成功", new JSONObject());
    }

    @BridgeMethod("editmenu")
    public final void editmenu(Activity activity, HybridWebview webview,
                               JSONObject obj, JsCallback callback) {
        // With a null callback nothing happens. Otherwise the cast requires the host to be a
        // WebviewFullscreenActivity, and any other activity type throws ClassCastException.
        if (callback != null)
            ((WebviewFullscreenActivity) activity).setEditMenu(obj.optString("editText"), callback);
    }

    /**
     * 从客户端获取cookie（同步）
     *
     * @param obj      js侧传过来的参数的对象，传参定义{"params":[{"domain":"//www.xxx.com","cookies":["key1","key2"]},{"domain":"www.xxx2.com","cookies":["key3","key4","key5"]}]}
     * @param callback 函数的参数定义为(int resultCode, String message, JSONObject data)
     */
    @BridgeMethod("getCookie")
    public void getCookie(Activity activity, HybridWebview webview,
                          JSONObject obj, JsCallback callback) {
        JSONArray params = obj.optJSONArray("params");
        if (params == null || params.length() == 0) {
            callback.onResult(10000, "参数错误", new JSONObject());
            return;
        }

        // Results are keyed by cookie name, not by domain. If "sid" is requested for a.com and
        // then for b.com and both exist, the b.com entry overwrites a.com, giving
        // {"sid":{"domain":"b.com","value":...}}.
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        for (int i = 0; i < params.length(); i++) {
            JSONObject cookieInfo = params.optJSONObject(i);
            if (cookieInfo != null) {
                String domain = cookieInfo.optString("domain");
                JSONArray cookies = cookieInfo.optJSONArray("cookies");

                // Entries with an empty domain or no cookie names are skipped without a lookup.
                if (!TextUtils.isEmpty(domain) && cookies != null && cookies.length() > 0) {
                    Map<String, String> cookieMap = NetCookieUtils.getCookies(activity, domain);
                    for (int j = 0; j < cookies.length(); j++) {
                        String key = cookies.optString(j);
                        String value = cookieMap.get(key);
                        // Cookies that are absent or have an empty value are left out of the
                        // result rather than returned as blanks.
                        if (!TextUtils.isEmpty(value)) {
                            Map<String, String> pairMap = new HashMap<>();
                            pairMap.put("domain", domain);
                            pairMap.put("value", value);
                            resultMap.put(key, pairMap);
                        }
                    }
                }

            }
        }
        // Failure is reported only when not one requested cookie was found. Requesting
        // ["sid","uid"] when only sid exists still returns 0 with just sid.
        if (resultMap.isEmpty()) {
            callback.onResult(10000, "失败", new JSONObject());
        } else {
            callback.onResult(0, "成功", new JSONObject(resultMap));
        }
    }

    @BridgeMethod("getaeskeyiv")
    public final void getaeskeyiv(Activity activity, HybridWebview view,
                                  JSONObject obj, JsCallback callback) {
        // A null callback makes the command do nothing, including no network request.
        if (callback != null) {
            // A non-empty cached key is answered at once. Otherwise the public key is fetched
            // first, and the reply comes from the HTTP callback.
            if (!TextUtils.isEmpty(GlobalState.encryptKey)) {
                setAESKeyIv(callback);
            } else {
                getPublicKey(activity, callback);
            }
        }

    }


    /**
     * 后退Js指令
     */
    @BridgeMethod("goback")
    public final void goback(final Activity activity, final HybridWebview webview,
                             JSONObject obj,
                             final JsCallback callback) {
        KeyboardUtil.hideKeyboard(activity, webview);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The webview's own history is walked back first. When there is no history left,
                // the activity is closed, like the Back key.
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    activity.finish();
                }

                if (callback != null)
                    callback.onResult(0, null, null);
            }
        });

    }

    @BridgeMethod("gold")
    public void gold(Activity activity, HybridWebview webview,
                     JSONObject obj, JsCallback callback) {
        // The reply is sent before MainActivity is launched. The "toTab" extra 1 and
        // FLAG_ACTIVITY_NEW_TASK go with that launch.
        callback.onResult(0, "成功", new JSONObject());

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("toTab", 1);
        activity.startActivity(intent);
    }

    /**
     * 定位Js指令
     */
    @BridgeMethod("location")
    public final void location(Activity activity, HybridWebview webView,
                               JSONObject obj, final JsCallback callback) {
        // Without location permission, the last known location is fetched but passed with
        // enable=false, so the page gets 10000 and no coordinates.
        if (LocationUtil.hasLocationPermission(activity)) {
            LocationUtil.LocationCallback locationCallback = new LocationUtil.LocationCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(LocationUtil.MyLocation location) {
                    // Only this path sends coordinates, with code 0.
                    sendLocation(callback, location, true);
                }

                @Override
                public void onError(LocationUtil.LocationException e) {
                    // The error path passes the exception's location, but enable=false makes
                    // sendLocation reply 10000 and ignore it.
                    sendLocation(callback, e.getLocation(), false);
                }

                @Override
                public void onFinish() {

                }
            };

            // The lookup reports back through the callback above. onStart and onFinish do nothing,
            // so only onSuccess and onError ever reply.
            LocationUtil.getInstance().getLocation(locationCallback, true);
        } else {
            sendLocation(callback, LocationUtil.getInstance().getLastLocation(), false);
        }
    }

    /**
     * 修改图片文件
     */
    @BridgeMethod("modifyfile")
    public final void modifyfile(Activity activity, HybridWebview webView,
                                 JSONObject obj,
                                 JsCallback callback) {
        if (activity instanceof BaseActivity) {
            // optInt returns 0 when "orderInfoId" is missing or not numeric.
            int orderInfoId = obj.optInt("orderInfoId");
            ((BaseActivity) activity).intoPicUpload(orderInfoId, callback);
        } else {
            if (callback != null)
                callback.onResult(10000, null, null);
        }
    }

    /**
     * 上传图片文件的Js指令, 出现上传图片的选择框
     */
    @BridgeMethod("nativeCameraAlbum")
    public final void nativeCameraAlbum(Activity activity, HybridWebview webView,
                                        JSONObject obj,
                                        JsCallback callback) {
        if (activity instanceof BaseActivity) {
            // showPicDialog gets mode 2 here. uploadfile calls the same dialog with mode 1.
            int orderInfoId = obj.optInt("orderInfoId");
            ((BaseActivity) activity).showPicDialog(orderInfoId, callback, 2);
        } else {
            if (callback != null)
                callback.onResult(10000, null, null);
        }
    }

    /**
     * 获取当前客户端信息的Js指令
     */
    @BridgeMethod("nativeInfo")
    public final void nativeInfo(Activity activity, HybridWebview webView,
                                 JSONObject obj,
                                 JsCallback callback) {
        try {
            // NativeInfo is turned into a JSON string and parsed back into a JSONObject to be the
            // reply data. If parsing fails, the reply is 10000.
            callback.onResult(0, null, new JSONObject(NativeInfo.instance().toJsonString(activity)));
        } catch (JSONException e) {
            callback.onResult(10000, null, null);
        }
    }

    /**
     * 指定相机文件的Js指令
     */
    @BridgeMethod("nativecamera")
    public final void nativecamera(Activity activity, HybridWebview webView,
                                   JSONObject obj,
                                   JsCallback callback) {
        // Non-BaseActivity hosts get 15000 here, not the 10000 used by the other commands.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).takePhoto(WebviewFullscreenActivity.TAKE_PHOTO, callback);
        } else {
            if (callback != null)
                callback.onResult(15000, null, null);
        }
    }

    /**
     * native端实现的打开webUrl地址
     */
    @BridgeMethod("openUrl")
    public final void openUrl(Activity activity, HybridWebview webView,
                              JSONObject obj, JsCallback callback) {
        // A null argument object is answered with 10000 before any field is read.
        if (obj == null) {
            if (callback != null) {
                callback.onResult(10000, null, null);
            }
            return;
        }

        String url = JsonUtils.optString(obj, "url");
        // Empty strings and anything URLUtil.isValidUrl rejects are answered with 10000 and open
        // nothing.
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            if (callback != null) {
                callback.onResult(10000, null, null);
            }
            return;
        }

        boolean inner = JsonUtils.optBoolean(obj, "inner", true);
        // 是否跳转至其他浏览器
        if (!inner) {
            Uri webUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
            // resolveActivity guards startActivity. When no app can view the URI, nothing is
            // launched and this path sends no reply either way.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            }
            return;
        }

        // 是否跳转至带标题的新页面
        boolean title = JsonUtils.optBoolean(obj, "title", true);
        if (title) {
            Intent intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("url", url);
            // The referer passed on is the URL the current webview last finished loading.
            intent.putExtra("referer", webView.getFinishedUrl());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, WebviewFullscreenActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("referer", webView.getFinishedUrl());
            activity.startActivity(intent);

            // Of the two in-app branches, only the full-screen one replies 0.
            if (callback != null) {
                callback.onResult(0, null, null);
            }
        }

    }

    /**
     * 当页面加载完毕之后, 通知本地代码
     */
    @BridgeMethod("pagefinish")
    public final void pagefinish(Activity activity, HybridWebview webView,
                                 JSONObject obj,
                                 JsCallback callback) {
        // 处理需要等页面加载完毕之后, 通知本地代码的指令
        if (callback != null)
            ((WebviewFullscreenActivity) activity).setPageFinishCallback(callback);
    }

    @BridgeMethod("patrolSign")
    public final void patrolSign(Activity activity, HybridWebview webView,
                                 JSONObject obj, JsCallback callback) {
        // Missing keys become "", which NewSignInActivity receives as extras unchanged.
        String crmTaskId = obj.optString("crmTaskId");
        String taskType = obj.optString("taskType");

        // The whole argument object is written to the debug log.
        Logger.logDebug("taskid", obj.toString());
        Logger.logDebug("taskId1", taskType);
        Intent intent = new Intent(activity, NewSignInActivity.class);
        intent.putExtra("crmTaskId", crmTaskId);
        intent.putExtra("taskType", taskType);
        activity.startActivity(intent);
        if (callback != null)
            callback.onResult(0, null, null);
    }

    @BridgeMethod("toSign")
    public final void shopInspection() {
    }

    @BridgeMethod("uploadfile")
    public final void uploadfile(Activity activity, HybridWebview webView,
                                 JSONObject obj,
                                 JsCallback callback) {
        if (activity instanceof BaseActivity) {
            int orderInfoId = obj.optInt("orderInfoId");
            // -1 must be sent explicitly to reach the file picker. A missing key gives 0, so {}
            // opens the picture dialog with mode 1 and orderInfoId 0.
            if (orderInfoId == -1) {
                ((BaseActivity) activity).selectFile(callback);
            } else {
                ((BaseActivity) activity).showPicDialog(orderInfoId, callback, 1);
            }
        } else {
            if (callback != null)
                callback.onResult(10000, null, null);
        }
    }

    /**
     * 获取wifi名称
     */
    @BridgeMethod("wifiInfo")
    public void wifiInfo(Activity activity, HybridWebview webView,
                         JSONObject obj,
                         JsCallback callback) {
        // The whole map from CookieUtil.getWifiInfo is returned as JSON when a Wi-Fi name is
        // present.
        Map<String, String> infoMap = CookieUtil.getWifiInfo(activity);
        // A null name or an empty name counts as failure, 10000 "失败".
        if (infoMap.get("wifiName") == null || TextUtils.isEmpty(infoMap.get("wifiName"))) {
            callback.onResult(10000, "失败", new JSONObject());
        } else {
            callback.onResult(0, "成功", new JSONObject(infoMap));
        }
    }

    /**
     * Sends a GET to PUBLIC_KEY_URL with an empty parameter map and parses the response as
     * EncryBean. Both outcomes reply through the callback given here.
     */
    private void getPublicKey(final Activity activity, final JsCallback callback) {
        Map<Object, Object> rsaMap = new HashMap<>();
        HttpLogCallback<EncryBean> httpLogCallback = new HttpLogCallback<EncryBean>() {
            @Override
            public void onFailure2(Request request, Response response, String errorCode,
                                   String errorMsg) {
                // The superclass handler runs first, then the page gets 10000 with empty data.
                super.onFailure2(request, response, errorCode, errorMsg);
                callback.onResult(10000, "", new JSONObject());
            }

            @Override
            public void onComplete(Request request, Response response, EncryBean responseObj) {
                // The key is stored in GlobalState, so later getaeskeyiv calls answer without
                // another request. If the server sends an empty key, the reply is 0 with empty
                // data.
                GlobalState.encryptKey = responseObj.data.key;
                if (!TextUtils.isEmpty(GlobalState.encryptKey)) {
                    setAESKeyIv(callback);
                } else {
                    callback.onResult(0, "", new JSONObject());
                }
            }
        };
        HttpUtil.getInstance().get2(ApiUrls.PUBLIC_KEY_URL, rsaMap, httpLogCallback, EncryBean.class, HybridJsDefault.this);

    }

    /**
     * RSA-encrypts the shared AES key and iv with the public key that CookieUtil.getPublicKey
     * builds from GlobalState.encryptKey. Both callers check that encryptKey is non-empty before
     * calling.
     */
    private void setAESKeyIv(JsCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.putOpt("key", RsaUtils.rsaEncrypt(CryptoUtil.getInstance().getKey(), CookieUtil.getPublicKey(GlobalState.encryptKey)));
            jsonData.putOpt("iv", RsaUtils.rsaEncrypt(CryptoUtil.getInstance().getIv(), CookieUtil.getPublicKey(GlobalState.encryptKey)));
            // "aestype" is sent as the fixed string "128".
            jsonData.putOpt("aestype", "128");
            callback.onResult(0, "", jsonData);
        } catch (JSONException e) {
            // If the JSON build fails, the reply is still code 0, but with empty data.
            e.printStackTrace();
            callback.onResult(0, "", new JSONObject());
        }
    }

    private void sendLocation(JsCallback callback, LocationUtil.MyLocation location, boolean enable) {
        // A null callback drops the location without any error.
        if (callback != null) {
            JSONObject jsonData = new JSONObject();
            try {
                // Only enable=true reads the location fields, and onSuccess is the one caller that
                // passes true.
                if (enable) {
                    jsonData.putOpt("enabled", enable);
                    jsonData.putOpt("longitude", location.longitude);
                    jsonData.putOpt("latitude", location.latitude);
                    callback.onResult(0, null, jsonData);
                } else {
                    callback.onResult(10000, null, null);
                }
            } catch (JSONException e) {
                callback.onResult(10000, null, null);
            }
        }
    }

    /**
     * 分享内容
     */
    @BridgeMethod("share")
    public final void share(Activity activity, HybridWebview webView,
                            JSONObject obj, JsCallback callback) {
        // A null argument object gets 10000. Missing string fields are passed to the share helper
        // as returned by JsonUtils.
        if (obj == null) {
            callback.onResult(10000, null, null);
            return;
        }

        String title = JsonUtils.optString(obj, "title");
        String desc = JsonUtils.optString(obj, "text");
        String img = JsonUtils.optString(obj, "imageUrl");
        String url = JsonUtils.optString(obj, "webUrl");
        String saveImgUrl = JsonUtils.optString(obj, "saveImgUrl");

        // ImageShareUtil takes over the callback and answers when sharing is done.
        ImageShareUtil.shareContent(activity, title, desc, img, url, saveImgUrl, callback);
    }

    @BridgeMethod("sign")
    public final void sign(Activity activity, HybridWebview view, JSONObject obj, JsCallback callback) {
        // The result Intent always carries "type". The extras added by the switch depend on its
        // value.
        Intent intent = new Intent();
        intent.putExtra("type", obj.optString("type"));
        String type = obj.optString("type");
        // A missing type is "", which matches no case, so only "type" is returned. "surveyimg" and
        // "report" both carry "progress", and "industry" falls back to 0 when absent.
        switch (type) {
            case "surveylist":
                intent.putExtra("surveyId", obj.optString("surveyid"));
                break;
            case "surveyimg":
                intent.putExtra("progress", obj.optString("progress"));
                break;
            case "report":
                intent.putExtra("progress", obj.optString("progress"));
                break;
            case "shoplist":
                intent.putExtra("shopId", obj.optString("shopid"));
                intent.putExtra("shopName", obj.optString("shopname"));
                intent.putExtra("industry", obj.optInt("industry"));
                break;
        }

        // The page is answered before the activity closes.
        if (callback != null) {
            callback.onResult(0, null, null);
        }

        // setResult has to come before finish() so that the calling activity receives RESULT_OK
        // with this Intent.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
