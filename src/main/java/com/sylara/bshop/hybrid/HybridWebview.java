package com.sylara.bshop.hybrid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.baidu.crabsdk.CrabSDK;
import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.SignInActivity;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.bean.NativeInfo;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.ImageShareUtil;
import com.sylara.bshop.utils.JsonUtils;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.NetCookieUtils;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.widget.EmptyPage;

import java.util.HashMap;

import org.json.JSONObject;

public class HybridWebview extends WebView {

    /**
     * Tag for Logger calls.
     */
    private final String logTag = HybridWebview.class.getSimpleName();

    /**
     * The context from the constructor; many branches cast it to Activity, BaseActivity or
     * MainActivity, so what works depends on which activity hosts this view.
     */
    private Context context;

    private EmptyPage loadingPage;

    /**
     * URL of the last page whose load finished; sent as the referer to activities opened from this
     * page.
     */
    private String finishedUrl;
    /**
     * URL of the page currently loading; reloads and isAppPage both use it, and it stays null
     * until the first page starts.
     */
    private String lastUrl;

    /**
     * Page titles keyed by URL, filled in by onReceivedTitle and read in onPageFinished.
     */
    private HashMap<String, String> pageTitles;
    private TitleListener titleListener;

    /**
     * Set when a load error occurs so that onPageFinished leaves the error page in place instead
     * of hiding the overlay.
     */
    private boolean loadFailed;
    public boolean mIsEditMenu;
    /**
     * Records a keyboard opened through showSoftInput, so that hideSoftInput and goback only hide
     * what was shown.
     */
    private boolean inputShown = false;


    public HybridWebview(Context context) {
        super(context);
        initWebView(context);
    }

    public HybridWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public HybridWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HybridWebview(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView(context);
    }

    private String stripQuery(String url) {
        String mUrl = url;
        if (url.contains("?")) {
            int pos = url.indexOf("?");
            if (pos != -1) {
                mUrl = url.substring(0, pos);
            }
        }
        return mUrl;
    }

    /**
     * Shared by every constructor: it sets up the WebView settings, the two clients and the
     * loading overlay.
     */
    private void initWebView(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT
                <
                Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setSavePassword(false);
        }

        // 可以全局方位SDCD 下的文件
        getSettings().setAllowFileAccess(true);
        // File access stays on, but pages loaded from file URLs cannot read other files or reach
        // other origins.
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Every load goes to the network and ignores the HTTP cache.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // A fixed 100% text zoom keeps page font sizes independent of the system font-size
        // setting.
        getSettings().setTextZoom(100);
        // Geolocation data is stored in the app's private "database" directory.
        String dir = context.getDir("database", Context.MODE_PRIVATE).getPath();
        getSettings().setGeolocationDatabasePath(dir);
        getSettings().setGeolocationEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // On these older versions, these WebView-provided JavaScript interfaces are removed so
        // pages cannot reach them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page may not load HTTP subresources.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        // The clients must be set before loading: PageClient drives the overlay and the URL
        // commands, and WebChromeHandler supplies titles, dialogs and permissions.
        setWebChromeClient(new WebChromeHandler());
        setWebViewClient(new PageClient());
        loadingPage = new EmptyPage(context);
        loadingPage.showLoading();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay fills the WebView as its child and shows the loading state until the first
        // page finishes.
        addView(loadingPage, params);
        pageTitles = new HashMap<>();
    }

    @Override
    public void destroy() {
        // Stops the load and removes the overlay and the history, and detaches from the parent
        // before WebView releases its resources.
        stopLoading();
        removeAllViews();
        clearHistory();
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
        super.destroy();
    }

    public String getFinishedUrl() {
        return finishedUrl;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setIsEditMenu(boolean isEditMenu) {
        this.mIsEditMenu = isEditMenu;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    /** Whether the page in the view is the app's own: on the host the app is pointed at, or a bundled asset. */
    public boolean isAppPage() {
        return lastUrl != null && (lastUrl.startsWith("file:///android_asset/")
                || TextUtils.equals(Uri.parse(lastUrl).getHost(), Uri.parse(ApiUrls.baseUrl).getHost()));
    }

    /**
     * Receives the title and URL each time a page finishes loading.
     */
    public interface TitleListener {
        void onTitleChanged(String title);

        void onUrlChanged(String url);
    }

    public void setOnReceivedTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    /**
     * Sends the "sign" command's JSON back to the calling activity as its result, with extras that
     * depend on "type". An unknown type carries only "type"; a missing required key throws, is
     * caught, and returns without finishing, so the activity stays open.
     */
    public void toGetSign(JSONObject jsonObject) {
        Intent intent = new Intent();

        try {
            intent.putExtra("type", jsonObject.getString("type"));
            switch (jsonObject.getString("type")) {
                case "surveylist"://尽调列表
                    intent.putExtra("surveyId", jsonObject.getString("surveyid"));
                    break;
                case "surveyimg"://尽调拍照
                    intent.putExtra("progress", jsonObject.getString("progress"));
                    break;
                case "report": //拜访上报
                    intent.putExtra("progress", jsonObject.getString("progress"));
                    break;
                case "shoplist": // 商户列表
                    intent.putExtra("shopId", jsonObject.getString("shopid"));
                    intent.putExtra("shopName", jsonObject.getString("shopname"));
                    // optInt gives 0 when "industry" is absent or not a number.
                    intent.putExtra("industry", jsonObject.optInt("industry"));
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }

    /**
     * Booleans and doubles are formatted with %s: (true, 12.5, 34.25) becomes
     * "locationCoordinate(true, 12.5, 34.25)".
     */
    private void sendLocation(boolean success, double longitude, double latitude) {
        String fmt = "locationCoordinate(%s, %s, %s)";
        HybridUtil.callJs(this, String.format(fmt, success, longitude, latitude));
    }

    /**
     * "inner" and "title" both default to true. A non-inner URL goes to an external app through a
     * chooser, shown only if some activity can handle it. An inner URL opens in WebviewActivity
     * with a title bar, or in WebviewFullscreenActivity without one.
     */
    private void openUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        String uri = JsonUtils.optString(jsonObject, "url");
        if (TextUtils.isEmpty(uri) || !URLUtil.isValidUrl(uri)) {
            return;
        }
        boolean isInner = JsonUtils.optBoolean(jsonObject, "inner", true);
        if (!isInner) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            }
            return;
        }
        boolean showTitle = JsonUtils.optBoolean(jsonObject, "title", true);
        if (showTitle) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("url", uri);
            intent.putExtra("referer", finishedUrl);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WebviewFullscreenActivity.class);
            intent.putExtra("url", uri);
            intent.putExtra("referer", finishedUrl);
            context.startActivity(intent);
        }
    }

    /**
     * The info string is put into the call as it is, so it must already be a valid JavaScript
     * expression, such as a JSON object literal.
     */
    private void sendNativeInfo(String info) {
        String fmt = "getNativeInformation(%s)";
        HybridUtil.callJs(this, String.format(fmt, info));
    }

    private void share(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        String title = JsonUtils.optString(jsonObject, "title");
        String text = JsonUtils.optString(jsonObject, "text");
        String imageUrl = JsonUtils.optString(jsonObject, "imageUrl");
        String webUrl = JsonUtils.optString(jsonObject, "webUrl");
        String saveImgUrl = JsonUtils.optString(jsonObject, "saveImgUrl");
        // The log line leaves out saveImgUrl, although it is passed on to the share call below.
        Logger.logWarn(logTag, String.format("title=%s\ntext=%s\nimageUrl=%s\nwebUrl=%s", title, text, imageUrl, webUrl));
        ImageShareUtil.shareContent(context, title, text, imageUrl, webUrl, saveImgUrl, null);
    }

    /**
     * The WebViewClient that tracks the load state and runs URL commands; HybridUrlHandler gets
     * the host activity from getActivity.
     */
    class PageClient extends HybridUrlHandler {

        @Override
        protected Activity getActivity() {
            return (Activity) context;
        }


        @Override
        public void onPageFinished(WebView webView, String url) {
            // Cookies are written to storage when each page finishes, through CookieManager on
            // Lollipop and later and CookieSyncManager before that.
            super.onPageFinished(webView, url);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            Logger.logWarn(logTag, "onPageFinished:" + url);
            finishedUrl = url;
            if (!loadFailed) {
                loadingPage.setVisibility(GONE);
            }
            // Listeners get an empty title when onReceivedTitle stored nothing, or an empty value,
            // for this URL.
            String title = "";

            if (titleListener != null) {

                String value = pageTitles.get(url);
                if (!TextUtils.isEmpty(value)) {
                    title = value;
                }
                titleListener.onTitleChanged(title);//回调

                titleListener.onUrlChanged(url);//回调
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            // When the previous finished page was on the wappass sign-in host, its cookie is
            // copied to the URL now loading, before the flush below.
            if (!TextUtils.isEmpty(finishedUrl) && finishedUrl.startsWith("https://wappass.baidu.com")) {
                NetCookieUtils.syncBdussCookie(webView.getContext(), url);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            loadingPage.showLoading();
            // Resets the per-page state: the new lastUrl, no error yet, and the edit-menu flag
            // cleared.
            lastUrl = url;
            loadFailed = false;
            mIsEditMenu = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Because loadFailed stays true until the next page starts, the onPageFinished that
            // follows leaves the error view showing. Its retry button reloads lastUrl.
            loadFailed = true;
            loadingPage.showNetProblem(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingPage.showLoading();
                    //重新加载页面
                    loadUrl(lastUrl);
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages with an invalid certificate, but still report the error
            handler.cancel();
            try {
                // The SSL error is sent to the crash-reporting SDK; a failure while reporting is
                // ignored so it cannot break the callback.
                CrabSDK.uploadException(new RuntimeException(error.toString()));
            } catch (Exception ignore) {

            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A new navigation clears any earlier error state.
            loadFailed = false;
            // These two targets are also opened in an external app through a chooser. There is no
            // return here, so the checks below still run on the same URL.
            if (url.startsWith("https://www.baifubao.com/bos") || "duxiaomanloan://appservice".equals(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
                }
            }
            // Every baidubshop URL is consumed, whether or not the page may use it and whether or
            // not the command is known (the final return true). Only app pages, as decided by
            // isAppPage, get their commands run.
            if (url.startsWith("baidubshop")) {
                if (!isAppPage()) {
                    return true;
                }
                switch (stripQuery(url)) {
                    case "baidubshop://refresh":
                        // A refresh reloads lastUrl, the page that last started loading.
                        loadUrl(lastUrl);
                        return true;
                    case "baidubshop://goback":
                        if (inputShown) {
                            KeyboardUtil.hideKeyboard(context, HybridWebview.this);
                        }
                        // Goes back in the page history, or closes the hosting activity when there
                        // is nothing to go back to.
                        if (canGoBack()) {
                            goBack();
                        } else if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                        return true;
                    case "baidubshop://cashLoan":
                        if (context instanceof BaseActivity) {
                            StatisticsUtils.logEvent(context, "Main", "借现金");
                            ((BaseActivity) context).checkLocationPermission();
                        }
                        return true;
                    case "baidubshop://callphone":
                        if (context instanceof BaseActivity) {
                            StatisticsUtils.logEvent(context, "Callkh", "拨打客户电话");
                            String phone = url.split("=")[1];
                            ((BaseActivity) context).checkCall(phone, null);
                        }
                        return true;
                    case "baidubshop://uploadfile":
                        if (context instanceof BaseActivity) {
                            int picType = Integer.parseInt(url.split("=")[1].trim());
                            ((BaseActivity) context).showPicDialog(picType, null, 1);
                        }
                        return true;
                    case "baidubshop://modifyfile":
                        if (context instanceof BaseActivity) {
                            int picType = Integer.parseInt(url.split("=")[1].trim());
                            ((BaseActivity) context).intoPicUpload(picType, null);
                        }
                        return true;
                    case "baidubshop://location":
                        // With permission, a cached fix is sent at once, or else a fresh fix is
                        // requested and sent from the callback. Without permission, false is sent
                        // with the default coordinates.
                        if (LocationUtil.hasLocationPermission(context)) {
                            LocationUtil.MyLocation lastLocation = LocationUtil.getInstance().getLastLocation();
                            if (lastLocation != null) {
                                sendLocation(true, lastLocation.longitude, lastLocation.latitude);
                            } else {
                                LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onError(LocationUtil.LocationException e) {
                                        sendLocation(true, e.getLocation().longitude, e.getLocation().latitude);
                                    }

                                    @Override
                                    public void onSuccess(LocationUtil.MyLocation myLocation) {
                                        sendLocation(true, myLocation.longitude, myLocation.latitude);
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                }, true);
                            }
                        } else {
                            sendLocation(false, LocationUtil.MyLocation.getDefault().longitude, LocationUtil.MyLocation.getDefault().latitude);
                        }
                        return true;
                    case "baidubshop://openUrl":
                        // Everything after the first "?" is parsed as the JSON argument; the same
                        // rule applies to share and sign.
                        openUrl(HybridUtil.parseJson(url.substring(url.indexOf("?") + 1)));
                        return true;
                    case "baidubshop://nativeInfo":
                        sendNativeInfo(NativeInfo.instance().toJsonString(context));
                        return true;
                    case "baidubshop://clearHistory":
                        clearHistory();
                        return true;
                    case "baidubshop://share":
                        share(HybridUtil.parseJson(url.substring(url.indexOf("?") + 1)));
                        return true;
                    case "baidubshop://patrolSign":
                        if (context instanceof BaseActivity) {
                            // SignInActivity is started only when a BaseActivity hosts this view.
                            context.startActivity(new Intent(context, SignInActivity.class));
                        }
                        return true;
                    case "baidubshop://nativecamera":
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).takePhoto(WebviewFullscreenActivity.TAKE_PHOTO, null);
                        }
                        return true;
                    case "baidubshop://sign":
                        if (context instanceof Activity) {
                            toGetSign(HybridUtil.parseJson(url.substring(url.indexOf("?") + 1)));
                        }
                        return true;
                    case "baidubshop://showSoftInput":
                        // Opens the keyboard and records it, so that a later hideSoftInput or
                        // goback closes it.
                        KeyboardUtil.showKeyboard(context, HybridWebview.this);
                        inputShown = true;
                        return true;
                    case "baidubshop://hideSoftInput":
                        if (inputShown) {
                            KeyboardUtil.hideKeyboard(context, HybridWebview.this);
                            inputShown = false;
                        }
                        return true;
                    case "baidubshop://backtohome":
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).finish();
                        }
                        return true;
                }
                return true;
            }
            // A URL that URLUtil does not accept as valid, such as a tel: link, is passed to
            // handleUrl and not loaded here.
            if (!URLUtil.isValidUrl(url)) {
                handleUrl(url);
                return true;
            }
            // Under MainActivity, a link to a URL other than lastUrl opens in a new
            // WebviewActivity, and the current page stays. Setting lastUrl first means a second
            // request for the same URL goes to the default handling.
            if (!url.equals(lastUrl) && context instanceof MainActivity) {
                //重置lastUrl
                lastUrl = url;
                Intent it = new Intent(context, WebviewActivity.class);
                it.putExtra("url", url);
                it.putExtra("referer", finishedUrl);
                context.startActivity(it);
            } else {
                return super.shouldOverrideUrlLoading(webView, url);
            }

            return true;
        }
    }

    /**
     * The chrome client that adds geolocation, title, storage-quota and file-chooser handling to
     * the dialog handling it inherits.
     */
    class WebChromeHandler extends DialogChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Before Android M there are no runtime permissions, so the origin is allowed at once;
            // the last argument, false, means the answer is not remembered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                callback.invoke(origin, true, false);
                return;
            }
            if (LocationUtil.hasLocationPermission(context)) {
                callback.invoke(origin, true, false);
            } else if (context instanceof BaseActivity) {
                PermissionRequest request = PermissionRequest.with((BaseActivity) context);
                request.addPermission("android.permission.ACCESS_FINE_LOCATION");
                request.addPermission("android.permission.ACCESS_COARSE_LOCATION");
                request.whenDenied(new PermissionRequest.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean granted) {
                        callback.invoke(origin, granted, false);
                    }
                });
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            String url = view.getUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // A title that appears inside the URL, such as one that is just the address itself, is
            // stored as empty, so onPageFinished reports an empty title.
            String value = "";
            if (url.contains(title)) {
                value = "";
            } else {
                value = title;
            }
            pageTitles.put(url, value);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage,
                                             long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size, so a request for 5 MB gets a quota of 10 MB.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         final FileChooserParams fileChooserParams) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).mUploadCallbackAboveL = filePathCallback;
                if (fileChooserParams == null
                        || fileChooserParams.getAcceptTypes() == null
                        || TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) {
                    ((BaseActivity) context).take("image/*");
                } else {
                    Logger.logInfo(logTag, "fileChooserParams" + fileChooserParams.getAcceptTypes()[0]);
                    ((BaseActivity) context).take(fileChooserParams.getAcceptTypes()[0]);
                }
            }
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String type,
                                    String capture) {
            Logger.logInfo(logTag, "type" + type);
            if (TextUtils.isEmpty(type)) {
                type = "image/*";
            }
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).mUploadMessage = uploadMsg;
                ((BaseActivity) context).take(type);
            }
        }
    }
}
