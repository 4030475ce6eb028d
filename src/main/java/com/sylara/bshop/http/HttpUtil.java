/*
 * Wraps OkHttp to build GET, form POST and multipart POST requests, run them asynchronously and
 * report each outcome to a NetCallback on the main thread. Before sending, every request's
 * parameters gain device, session and signature fields. Each request travels in a ResponseWrapper.
 * The OkHttp callback fills it in and posts it to responseHandler as a Message whose what selects
 * the callback: 0 success, 2 start, 3 response progress, 4 upload progress, and any other value
 * failure (1 is the one posted). ProgressResponseBody and UploadRequestBody count bytes while
 * streaming and post progress through that same handler. File downloads use a separate client and
 * handler and report to a DownloadListener.
 */
package com.sylara.bshop.http;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.R;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.NativeInfo;
import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.FileUtils;
import com.sylara.bshop.utils.GsonUtils;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.Md5Util;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    /**
     * Shared client for every get2, post2 and postMultipart call, so its cookie jar and disk cache
     * hold state across all API requests.
     */
    private OkHttpClient okHttpClient;
    private static HttpUtil instance;
    /**
     * Main-looper handler; the OkHttp threads only post messages to it, so every NetCallback
     * method runs on the UI thread.
     */
    private Handler responseHandler;
    /**
     * Resolved during class initialisation, so the application instance must already exist the
     * first time HttpUtil is touched.
     */
    private static final String sysErrorTip = BshopApplication.getInstance().
            getString(R.string.tip_sys_error);
    private static final String networkErrorTip = BshopApplication.getInstance().
            getString(R.string.tip_network_error);

    /**
     * Built with OkHttp defaults: no cookie jar, cache, interceptor or custom timeouts, so
     * downloads stream without the API progress wrapper.
     */
    private OkHttpClient downloadClient;
    /**
     * Main-looper handler for downloads that maps what 0, 1, 2 and 4 to DownloadListener success,
     * fail, start and progress.
     */
    private Handler downloadHandler;

    private HttpUtil() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.cookieJar(new CookieJar() {
            // Cookies are held in memory, keyed only by host. Each response replaces the whole
            // list for its host instead of merging into it, and nothing persists past the process.
            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // A host with no stored cookies gets a fresh empty list, so OkHttp always receives
                // a non-null list.
                List<Cookie> cookies = cookieStore.get(url.host());
                if (cookies == null)
                    return new ArrayList<Cookie>();
                return cookies;
            }

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                cookieStore.put(url.host(), cookies);
            }
        });
        // Disk cache of 10 * 1024 * 1024 = 10485760 bytes in the app cache directory.
        okHttpClientBuilder.cache(new Cache(BshopApplication.getInstance().getCacheDir(),
                10 * 1024 * 1024));
        // Every network response body gets wrapped in ProgressResponseBody. The wrapper stays
        // silent until onResponse gives it the handler and wrapper, because source() falls back to
        // the plain body while either is null.
        okHttpClientBuilder.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body()))
                        .build();
            }
        });
        // Connect, read and write each time out after 30 seconds; an expired timeout reaches
        // onFailure as an IOException and is reported with the network error tip.
        okHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(30, TimeUnit.SECONDS);

        okHttpClient = okHttpClientBuilder.build();

        responseHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message whose obj is not a ResponseWrapper leaves wrapper null and is silently
                // dropped.
                ResponseWrapper wrapper = null;
                //noinspection TryWithIdenticalCatches
                try {
                    wrapper = (ResponseWrapper) msg.obj;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (wrapper == null || wrapper.handler == null)
                    return;
                switch (msg.what) {
                    case 0:
                        // onSuccess2 runs before onComplete, and onComplete is called only on this
                        // success path, never after a failure.
                        wrapper.handler.onSuccess2(wrapper.request, wrapper.response,
                                wrapper.json, wrapper.resultBean);
                        wrapper.handler.onComplete(wrapper.request, wrapper.response,
                                wrapper.resultBean);
                        break;
                    case 2:
                        wrapper.handler.onStart2(wrapper.request);
                        break;
                    case 3:
                    // 3 comes from reading the response body and 4 from writing the multipart
                    // body, so isUpload is true only for 4.
                    case 4: {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            int progress = bundle.getInt("bundle_key_progress", 0);
                            long currentSize = bundle.getLong("bundle_key_current_size", 0L);
                            long totalSize = bundle.getLong("bundle_key_total_size", 0L);
                            wrapper.handler.onProgress2(wrapper.request, msg.what == 4,
                                    progress, currentSize, totalSize);
                        }
                        break;
                    }
                    default:
                        // An empty failure text, such as a server bean with an empty msg, is
                        // replaced by the generic system error tip.
                        if (TextUtils.isEmpty(wrapper.info))
                            wrapper.info = sysErrorTip;
                        wrapper.handler.onFailure2(wrapper.request, wrapper.response, wrapper.json, wrapper.info);
                        break;
                }
            }
        };

        downloadClient = new OkHttpClient.Builder().build();
        downloadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DownloadListener listener = null;
                //noinspection TryWithIdenticalCatches
                try {
                    // Same guard as above: a non-listener obj leaves listener null and the message
                    // is ignored.
                    listener = (DownloadListener) msg.obj;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listener == null)
                    return;
                // getData lazily creates an empty Bundle, so the getter defaults apply when no
                // data was set. The writability failure posts no data, so it reports the built-in
                // default error text.
                Bundle bundle = msg.getData();
                int progress = 0;
                long currentSize = 0L;
                long totalSize = 0L;
                String error = "";
                if (bundle != null) {
                    progress = bundle.getInt("bundle_key_progress", 0);
                    currentSize = bundle.getLong("bundle_key_current_size", 0L);
                    totalSize = bundle.getLong("bundle_key_total_size", 0L);
                    error = bundle.getString("bundle_key_error_msg",
                            "下载失败");
                }
                // what 3 has no case here; downloads post only 0, 1, 2 and 4.
                switch (msg.what) {
                    case 0:
                        listener.onSuccess();
                        break;
                    case 4:
                        listener.onProgress(progress, currentSize,
                                totalSize);
                        break;
                    case 1:
                        listener.onFail(error);
                        break;
                    case 2:
                        listener.onStart();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Adds the shared fields and a sign to the caller's map and returns it; the same map is
     * changed in place, or a new one is made for null. The device and session fields are filled
     * only when the key is missing. intUcid/strSt or intClientId/intAppId, strIp, strDeviceCode
     * and sign are always overwritten.
     */
    private Map<Object, Object> appendCommonParams(String url, Map<Object, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
//submit上去的N多参数
        if (!params.containsKey("cuid")) {
            params.put("cuid", NativeInfo.instance().getCuid(BshopApplication.getInstance()));
        }
        if (!params.containsKey("client")) {
            params.put("client", "android");
        }
        if (!params.containsKey("channel")) {
            params.put("channel", AppUtils.getChannel(BshopApplication.getInstance()));
        }
        if (!params.containsKey("model")) {
            params.put("model", Build.MANUFACTURER + Build.MODEL);
        }
        if (!params.containsKey("os")) {
            params.put("os", Build.VERSION.RELEASE);
        }
        if (!params.containsKey("appversion")) {
            params.put("appversion", AppUtils.getVersionName(BshopApplication.getInstance()));
        }
        // Seconds since the epoch. It is computed even when the caller supplies timestamp, and
        // this computed value is the one appended to the signed string.
        final long timecodes = System.currentTimeMillis() / 1000;
        if (!params.containsKey("timestamp")) {
            params.put("timestamp", timecodes);
        }
        // Session fields are added only when preferences hold a non-empty value.
        if (!params.containsKey("mshop_authorization") && !TextUtils.isEmpty(PrefsUtil.getMshopAuthorization(BshopApplication.getInstance()))) {
            params.put("mshop_authorization", PrefsUtil.getMshopAuthorization(BshopApplication.getInstance()));
        }
        if (!params.containsKey("shopCode") && !TextUtils.isEmpty(PrefsUtil.getShopCode(BshopApplication.getInstance()))) {
            params.put("shopCode", PrefsUtil.getShopCode(BshopApplication.getInstance()));
        }
        // The login, account-check, question-check, password-change and auto-login URLs carry
        // fixed intClientId 115 and intAppId 400 instead of the stored intUcid and strSt.
        if (!url.equals(ApiUrls.loginUrl) && !url.equals(ApiUrls.checkAccountUrl) && !url.equals(ApiUrls.VERIFY_QUESTION) && !url.equals(ApiUrls.MODIFY_PASSWORD) && !url.equals(ApiUrls.UC_AUTO_LOGIN)) {
            params.put("intUcid", PrefsUtil.getUcId(BshopApplication.getInstance()));
            params.put("strSt", PrefsUtil.getSt(BshopApplication.getInstance()));
        } else {
            params.put("intClientId", 115);
            params.put("intAppId", 400);
        }
        params.put("strIp", CookieUtil.getIp(BshopApplication.getInstance()));
        params.put("strDeviceCode", CookieUtil.getDeviceCode(BshopApplication.getInstance()));
//        签名：参数按键排序拼成 key=value&key=value，末尾追加时间戳后做摘要
        List<Map.Entry<Object, Object>> list = new ArrayList<>(params.entrySet());
        // Sorting by key string makes the signed string independent of HashMap iteration order.
        Collections.sort(list, new Comparator<Map.Entry<Object, Object>>() {
            @Override
            public int compare(Map.Entry<Object, Object> lhs, Map.Entry<Object, Object> rhs) {
                // Null entries or keys compare equal to everything, so their place is left to the
                // sort instead of a strict order.
                if (lhs == null || rhs == null || lhs.getKey() == null || rhs
                        .getKey() == null)
                    return 0;
                return lhs.getKey().toString().compareTo(rhs.getKey().toString());
            }
        });
        StringBuilder request = new StringBuilder();
        for (Map.Entry<Object, Object> item : list) {
            // File values (multipart uploads) and any existing sign are left out of the signed
            // string. List values, including lists of Files, still go in through their toString.
            if (item == null || item.getKey() == null
                    || item.getKey().equals("sign") || item.getValue() instanceof File) {
                continue;
            }
            request.append(item.getKey()).append("=");
            // A null value contributes an empty value, for example "note=&".
            if (item.getValue() == null) {
                request.append("").append("&");
            } else {
                request.append(item.getValue()).append("&");
            }
        }
        // The map always holds the fields added above, so there is a trailing '&' to drop.
        // Example: {a=1, b=2, timestamp=100} gives a=1&b=2&timestamp=100; timecodes is then
        // appended with no separator, giving a=1&b=2&timestamp=100100, and the MD5 of that becomes
        // sign.
        request.deleteCharAt(request.length() - 1);
        request.append(timecodes);
        params.put("sign", Md5Util.md5Text(request.toString()));
        return params;
    }

    /**
     * Lazily creates the single instance with double-checked locking. The constructor builds both
     * clients and both main-looper handlers, so the first call also starts that shared state.
     */
    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Appends URL-encoded params as a query string in HashMap iteration order. An empty url gives
     * "". An invalid URL, or null or empty params, comes back unchanged.
     */
    public static String buildUrlWithParams(String url, Map<Object, Object> params) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (!URLUtil.isValidUrl(url) || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        if (builder.indexOf("?") > -1) {
            builder.append("&");
        } else {
            builder.append("?");
        }
        for (Map.Entry<Object, Object> item : params.entrySet()) {
            if (item == null || item.getKey() == null)
                continue;
            String key = "";
            String value = "";
            // If encoding throws, the parts not yet encoded stay empty, and the pair is still
            // appended as "=" or "key=".
            try {
                key = URLEncoder.encode(item.getKey().toString(), "UTF-8");
                if (item.getValue() != null)
                    value = URLEncoder.encode(item.getValue().toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.append(key).append("=").append(value).append("&");
        }
        // Removes the final '&'. If every key was null, nothing was appended, and this removes the
        // '?' or '&' added above instead.
        builder.delete(builder.length() - 1, builder.length());
        url = builder.toString();
        return url;
    }

    /**
     * Posts a start message, then enqueues the call. Every outcome ends in exactly one success or
     * failure message, built from the wrapper the callback fills in. A null wrapper or request
     * returns with nothing posted.
     */
    private <T extends BaseNetBean> void executeRequest(final ResponseWrapper<T> wrapper) {
        if (wrapper == null || wrapper.request == null)
            return;
        try {
            Logger.logDebug(TAG, wrapper.request.method() + " " + wrapper.request.url().encodedPath());
            // Posted before enqueue, so on the main looper onStart2 precedes any progress or
            // result message for this request.
            responseHandler.obtainMessage(2, wrapper).sendToTarget();
            okHttpClient.newCall(wrapper.request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection-level failures (no response at all) leave response null. Their
                    // json is a synthetic bean carrying CODE_ERROR and the network error tip.
                    wrapper.info = networkErrorTip;
                    BaseNetBean netBean = new BaseNetBean();
                    netBean.code = BaseNetBean.CODE_ERROR;
                    netBean.msg = networkErrorTip;
                    wrapper.json = GsonUtils.toJson(netBean);
                    responseHandler.obtainMessage(1, wrapper).sendToTarget();
                    Logger.logDebug(TAG, "fail with error " + e.getMessage());
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    saveCookies(response);
                    // The handler and wrapper must be set before body().string() below reads the
                    // body. Otherwise source() returns the unwrapped stream and no what-3 progress
                    // is posted.
                    if (response.body() instanceof ProgressResponseBody) {
                        ((ProgressResponseBody) response.body()).setHandler(responseHandler);
                        ((ProgressResponseBody) response.body()).setWrapper(wrapper);
                    }
                    wrapper.response = response;
                    if (response.isSuccessful()) {
                        try {
                            // string() reads the whole body on this thread, and any progress
                            // messages are posted during that read, so they queue ahead of the
                            // result message.
                            String json = response.body().string();
                            wrapper.json = json;
                            T t = GsonUtils.fromJson(wrapper.resultClazz, json);
                            wrapper.resultBean = t;
                            // A null bean or any code other than CODE_OK is a failure. A parsed
                            // bean keeps the server's json and msg. A null bean replaces json with
                            // a synthetic error bean and uses the system tip.
                            if (t == null || t.code != BaseNetBean.CODE_OK) {
                                if (t != null) {
                                    wrapper.info = t.msg;
                                } else {
                                    wrapper.info = sysErrorTip;
                                    BaseNetBean netBean = new BaseNetBean();
                                    netBean.code = BaseNetBean.CODE_ERROR;
                                    netBean.msg = sysErrorTip;
                                    wrapper.json = GsonUtils.toJson(netBean);
                                }
                                responseHandler.obtainMessage(1, wrapper).sendToTarget();
                                // Code 5001 also opens LockActivity with request code 1, from the
                                // activity the request tag resolves to. The failure message has
                                // already been posted, so onFailure2 still runs.
                                if (t != null && t.code == 5001) {
                                    Intent intent = new Intent(BshopApplication.getContext(), LockActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The tabs tag their requests with themselves: their screen opens the lock.
                                    Object tag = wrapper.request.tag();
                                    ((BaseActivity) (tag instanceof Fragment ? ((Fragment) tag).getActivity() : tag))
                                            .startActivityForResult(intent, 1);
                                } else if (t != null && t.code == 5003) {
                                    // Code 5003 additionally shows an error toast; other failure
                                    // codes only produce the failure callback.
                                    ToastUtil.showError(BshopApplication.getInstance(), "此账号不存在");
                                }
                            } else {
                                // On success, info carries the server msg, although the success
                                // branch of the handler does not use it.
                                wrapper.info = t.msg;
                                responseHandler.obtainMessage(0, wrapper).sendToTarget();
                            }
                        } catch (Exception e) {
                            // A body-read, JSON parse or bean-handling exception becomes a failure
                            // with the synthetic system-error json.
                            e.printStackTrace();
                            wrapper.info = sysErrorTip;
                            BaseNetBean netBean = new BaseNetBean();
                            netBean.code = BaseNetBean.CODE_ERROR;
                            netBean.msg = sysErrorTip;
                            wrapper.json = GsonUtils.toJson(netBean);
                            responseHandler.obtainMessage(1, wrapper).sendToTarget();
                        }
                    } else {
                        // Non-2xx responses are closed without reading the body and reported with
                        // the system error tip.
                        response.close();
                        wrapper.info = sysErrorTip;
                        BaseNetBean netBean = new BaseNetBean();
                        netBean.code = BaseNetBean.CODE_ERROR;
                        netBean.msg = sysErrorTip;
                        wrapper.json = GsonUtils.toJson(netBean);
                        responseHandler.obtainMessage(1, wrapper).sendToTarget();
                    }
                    Logger.logDebug(TAG, "succ " + wrapper.json);
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while logging or enqueuing. Such failures
            // reach the handler with the same synthetic error json.
            wrapper.info = sysErrorTip;
            BaseNetBean netBean = new BaseNetBean();
            netBean.code = BaseNetBean.CODE_ERROR;
            netBean.msg = sysErrorTip;
            wrapper.json = GsonUtils.toJson(netBean);
            responseHandler.obtainMessage(1, wrapper).sendToTarget();
            Logger.logDebug(TAG, "fail with error " + e.getMessage());
        }
    }

    /**
     * Copies the raw Set-Cookie headers of the network response into CookieUtil for two fixed
     * domains. For URLs containing gethomepage, those domains' cookies are removed right
     * afterwards. A purely cached response has a null networkResponse, and the resulting exception
     * is only logged.
     */
    private void saveCookies(Response response) {
        try {
            List<String> cookies = response.networkResponse().headers(
                    "Set-Cookie");
            CookieUtil.setCookies(".baidu.com", BshopApplication.getInstance(),
                    cookies);
            CookieUtil.setCookies(".merchant-app.example",
                    BshopApplication.getInstance(), cookies);
            if (response.request().url().toString().contains("gethomepage")) {
                CookieUtil
                        .removeCookies(".baidu.com",
                                BshopApplication.getInstance());
                CookieUtil.removeCookies(".merchant-app.example",
                        BshopApplication.getInstance());
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "set cookies ex, " + e.getMessage());
        }
    }

    /**
     * Streams url into the file at path and reports to listener through downloadHandler. Start is
     * always posted first, then exactly one success or failure, with progress messages between.
     */
    public void download(String url, String path, final DownloadListener listener) {
        try {
            Logger.logDebug(TAG, url);
            downloadHandler.obtainMessage(2, listener).sendToTarget();
            final File file = new File(path);
            // A path without a parent directory makes getParentFile null, and that exception lands
            // in the outer catch as a failure.
            file.getParentFile().mkdirs();
            if (!FileUtils.isWritable(path)) {
                // Posted without data, so the listener receives the handler's built-in default
                // error text.
                downloadHandler.obtainMessage(1, listener).sendToTarget();
                Logger.logDebug(TAG, "fail with error file path cannot write");
                return;
            }

            final Request request = new Request.Builder().url(url).tag(null)
                    .get().build();
            downloadClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_error_msg", networkErrorTip);
                    Message message = downloadHandler
                            .obtainMessage(1, listener);
                    message.setData(bundle);
                    message.sendToTarget();
                    Logger.logDebug(TAG, "fail with error " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream in = null;
                    FileOutputStream out = null;
                    if (response.isSuccessful()) {
                        try {
                            in = response.body().byteStream();
                            int read;
                            // Reads in 2048-byte chunks and posts one progress message per chunk.
                            final int CHUNK_SIZE = 2048;
                            byte[] buffer = new byte[CHUNK_SIZE];
                            out = new FileOutputStream(file);
                            long readSize = 0;
                            // -1 when the server sends no length.
                            long total = response.body().contentLength();
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                readSize += read;
                                // Example: 1024 of 4096 bytes gives 25. With an unknown length
                                // (-1) the quotient is negative and clamps to 0, so progress stays
                                // 0 until success.
                                int progress = (int) (readSize * 100f / total);
                                progress = Math.min(100, Math.max(0, progress));
                                Message message = downloadHandler.obtainMessage(
                                        4, listener);
                                Bundle bundle = new Bundle();
                                bundle.putInt("bundle_key_progress", progress);
                                bundle.putLong("bundle_key_current_size",
                                        readSize);
                                bundle.putLong("bundle_key_total_size", total);
                                message.setData(bundle);
                                message.sendToTarget();
                                Logger.logDebug("http download",
                                        "response progress " + progress);
                            }
                            // Success is posted after the flush, before the finally block closes
                            // both streams.
                            out.flush();
                            downloadHandler.obtainMessage(0, listener)
                                    .sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Bundle bundle = new Bundle();
                            bundle.putString("bundle_key_error_msg",
                                    sysErrorTip);
                            Message message = downloadHandler
                                    .obtainMessage(1, listener);
                            message.setData(bundle);
                            message.sendToTarget();
                            Logger.logDebug(TAG, "fail with error ");
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Non-2xx responses are closed unread, and the listener gets the system
                        // error tip.
                        response.close();
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_key_error_msg", sysErrorTip);
                        Message message = downloadHandler.obtainMessage(1, listener);
                        message.setData(bundle);
                        message.sendToTarget();
                        Logger.logDebug(TAG, "fail with error ");
                    }
                }
            });
        } catch (Exception e) {
            // Covers synchronous failures such as a bad URL in Request.Builder or the null parent
            // directory above.
            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_error_msg", sysErrorTip);
            Message message = downloadHandler.obtainMessage(1, listener);
            message.setData(bundle);
            message.sendToTarget();
            Logger.logDebug(TAG, "fail with error " + e.getMessage());
        }
    }

    /**
     * Sends a signed GET and reports through handler. With a null handler nothing happens, not
     * even a failure callback.
     */
    public <T extends BaseNetBean> void get2(String url, Map<Object, Object> params,
                        NetCallback<T> handler, Class<T> clazz, Object tag) {
        if (handler == null)
            return;
        ResponseWrapper<T> wrapper = new ResponseWrapper<>();
        wrapper.handler = handler;
        wrapper.resultClazz = clazz;
        Request request = buildGetRequest(url, params, tag);
        // An unusable URL posts a failure without a start message. wrapper.request and response
        // stay null, so onFailure2 receives nulls and the built-in URL error text.
        if (request == null) {
            wrapper.info = "url格式错误";
            responseHandler.obtainMessage(1, wrapper).sendToTarget();
            return;
        } else {
            wrapper.request = request;
        }
        executeRequest(wrapper);
    }

    /**
     * Returns null for non-http(s) URLs or on any exception. params is mutated by
     * appendCommonParams, and the signed fields end up in the query string.
     */
    public Request buildGetRequest(String url, Map<Object, Object> params, Object tag) {
        if (!URLUtil.isNetworkUrl(url)) {
            return null;
        }
        try {
            url = buildUrlWithParams(url, appendCommonParams(url, params));
            return new Request.Builder().url(url).tag(tag).
                    get().build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like buildGetRequest, but the signed params go into a url-encoded form body. Entries with
     * null values are skipped here, though they were signed as "key=".
     */
    public Request buildPostRequest(String url, Map<Object, Object> params, Object tag) {
        if (!URLUtil.isNetworkUrl(url)) {
            return null;
        }
        try {
            params = appendCommonParams(url, params);
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<Object, Object> item : params.entrySet()
                        ) {
                    if (item == null || item.getKey() == null
                            || item.getValue() == null)
                        continue;
                    formBuilder.add(item.getKey().toString(), item.getValue().toString());
                }
            }
            RequestBody requestBody = formBuilder.build();
            return new Request.Builder().url(url).post(requestBody)
                    .tag(tag).build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as get2, with a form POST; a null handler makes the call a no-op.
     */
    public <T extends BaseNetBean> void post2(String url, Map<Object, Object> params,
                         NetCallback<T> handler, Class<T> clazz, Object tag) {
        if (handler == null)
            return;
        ResponseWrapper<T> wrapper = new ResponseWrapper<>();
        wrapper.handler = handler;
        wrapper.resultClazz = clazz;
        Request request = buildPostRequest(url, params, tag);
        if (request == null) {
            wrapper.info = "url格式错误";
            responseHandler.obtainMessage(1, wrapper).sendToTarget();
            return;
        } else {
            wrapper.request = request;
        }
        executeRequest(wrapper);
    }

    /**
     * Sends a signed multipart/form-data POST whose upload progress comes back as what-4 messages.
     */
    public <T extends BaseNetBean> void postMultipart(String url, Map<Object, Object> params,
                                         NetCallback<T> handler, Class<T> clazz, Object tag) {
        if (handler == null)
            return;
        ResponseWrapper<T> wrapper = new ResponseWrapper<>();
        wrapper.handler = handler;
        wrapper.resultClazz = clazz;
        // A non-http(s) URL posts a failure without a start message and returns.
        if (!URLUtil.isNetworkUrl(url)) {
            wrapper.info = "url格式错误";
            responseHandler.obtainMessage(1, wrapper).sendToTarget();
            return;
        }
        try {
            params = appendCommonParams(url, params);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<Object, Object> item : params.entrySet()
                        ) {
                    // A File becomes a file part named after the file. A non-empty List whose
                    // first element is a File becomes one part per element under the same key.
                    // Anything else is sent as its toString.
                    if (item.getValue() instanceof File) {
                        File f = (File) item.getValue();
                        // The file parts carry no media type.
                        RequestBody fb = RequestBody.create(null, f);
                        builder.addFormDataPart(item.getKey().toString(), f.getName(), fb);
                    } else if (item.getValue() instanceof List
                            && ((List) (item.getValue())).size() > 0
                            && ((List) (item.getValue())).get(0) instanceof File) {
                        for (File f : (List<File>) item.getValue()) {
                            RequestBody fb = RequestBody.create(null, f);
                            builder.addFormDataPart(item.getKey().toString(), f.getName(), fb);
                        }
                    } else {
                        builder.addFormDataPart(item.getKey().toString(), item
                                .getValue().toString());
                    }
                }
            }
            builder.setType(MultipartBody.FORM);
            MultipartBody body = builder.build();
            // UploadRequestBody wraps the multipart body so each write posts upload progress for
            // this wrapper.
            wrapper.request = new Request.Builder().url(url).
                    post(new UploadRequestBody(body, responseHandler, wrapper))
                    .tag(tag).build();
        } catch (Exception e) {
            // A null value, or a non-File element in a File list, throws here. wrapper.request
            // then stays null, so executeRequest below returns at once and only this failure is
            // delivered.
            wrapper.info = sysErrorTip;
            responseHandler.obtainMessage(1, wrapper).sendToTarget();
            e.printStackTrace();
        }
        executeRequest(wrapper);
    }

    /**
     * Per-request state, written on the OkHttp callback thread before each message is posted and
     * read on the main thread in handleMessage.
     */
    private static class ResponseWrapper<T extends BaseNetBean> implements Serializable {
        private NetCallback<T> handler;
        private Request request;
        private Response response;
        private String json;
        private Class<T> resultClazz;
        private T resultBean;
        private String info;
    }

    /**
     * For a request that gets enqueued, callbacks arrive on the main thread in this order:
     * onStart2, any onProgress2 calls, then either onSuccess2 followed by onComplete, or
     * onFailure2.
     */
    public interface NetCallback<T extends BaseNetBean> {
        void onSuccess2(Request request, Response response, String json, T res);

        void onFailure2(Request request, Response response, String json, String result);

        void onProgress2(Request request, boolean isUpload, int progress, long currentSize,
                         long totalSize);

        void onComplete(Request request, Response response, T res);

        void onStart2(Request request);
    }

    /**
     * Receives main-thread download events: onStart, any onProgress calls, then onSuccess or
     * onFail.
     */
    public interface DownloadListener extends Serializable {
        void onStart();

        void onFail(String error);

        void onProgress(int progress, long currentSize, long totalSize);

        void onSuccess();
    }

    /**
     * Response body that counts bytes as they are read and posts what-3 progress messages once
     * setHandler and setWrapper have both been called. Until then it behaves as the plain body.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private Handler handler;
        private ResponseWrapper wrapper;
        /**
         * Cached so repeated source() calls share one stream and one running byte count.
         */
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody) {
            this.responseBody = responseBody;
            if (responseBody == null) {
                throw new NullPointerException("responsebody cannot be null");
            }
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;
                long totalLength = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // Length is fetched lazily on the first read. An unknown length (-1) is kept,
                    // and the totalLength > 0 check then suppresses progress.
                    if (totalLength == 0L) {
                        totalLength = contentLength();
                    }
                    // The end-of-stream read returns -1, which adds nothing and posts no message.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    if (totalLength > 0 && bytesRead != -1) {
                        // Example: 512 of 2048 bytes read gives 25; the clamp keeps values within
                        // 0 to 100.
                        int progress = (int) (totalBytesRead * 100f / totalLength);
                        progress = Math.min(100, Math.max(0, progress));
                        Message message = handler.obtainMessage(3, wrapper);
                        Bundle bundle = new Bundle();
                        bundle.putInt("bundle_key_progress", progress);
                        bundle.putLong("bundle_key_current_size", totalBytesRead);
                        bundle.putLong("bundle_key_total_size", totalLength);
                        message.setData(bundle);
                        message.sendToTarget();
                        Logger.logDebug(TAG, "response progress " + progress);
                    }
                    return bytesRead;
                }
            };
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Until both setters have run, the raw source is returned and nothing is counted.
            if (handler == null || wrapper == null) {
                return responseBody.source();
            }
            if (bufferedSource == null) {
                Source source = wrapSource(responseBody.source());
                bufferedSource = Okio.buffer(source);
            }
            return bufferedSource;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void setWrapper(ResponseWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /**
     * Request body that counts bytes as they are written and posts what-4 progress messages for
     * its wrapper.
     */
    private static class UploadRequestBody extends RequestBody {
        private final RequestBody requestBody;
        private final ResponseWrapper wrapper;
        private final Handler handler;
        private BufferedSink bufferedSink;

        public UploadRequestBody(RequestBody requestBody, Handler handler, ResponseWrapper wrapper) {
            this.requestBody = requestBody;
            if (requestBody == null) {
                throw new NullPointerException("requestBody cannot be null");
            }
            this.wrapper = wrapper;
            this.handler = handler;
        }

        private Sink wrapSink(Sink sink) {
            return new ForwardingSink(sink) {
                long totalBytesSend = 0L;
                long totalLength = 0L;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // Length is fetched lazily on the first write. If it is unknown or zero, no
                    // progress is posted.
                    if (totalLength == 0L) {
                        totalLength = contentLength();
                    }
                    totalBytesSend += byteCount;
                    if (totalLength > 0) {
                        // Example: 3000 of 12000 bytes sent gives 25, clamped to the range 0 to
                        // 100.
                        int progress = (int) (totalBytesSend * 100f / totalLength);
                        progress = Math.min(100, Math.max(0, progress));
                        Message message = handler.obtainMessage(4, wrapper);
                        Bundle bundle = new Bundle();
                        bundle.putInt("bundle_key_progress", progress);
                        bundle.putLong("bundle_key_current_size", totalBytesSend);
                        bundle.putLong("bundle_key_total_size", totalLength);
                        message.setData(bundle);
                        message.sendToTarget();
                        Logger.logDebug(TAG, " request progress " + progress);
                    }

                }
            };
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return this.requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Without a handler or wrapper, the body is written straight through with no counting.
            if (handler == null || wrapper == null) {
                requestBody.writeTo(sink);
                sink.flush();
                return;
            }
            // The counting sink is created on the first writeTo, wrapping the sink OkHttp passed
            // at that moment.
            if (bufferedSink == null) {
                Sink wrapSink = wrapSink(sink);
                bufferedSink = Okio.buffer(wrapSink);
            }
            requestBody.writeTo(bufferedSink);
            // The flush pushes the buffered bytes through the counting sink, so the final progress
            // messages are posted before writeTo returns.
            bufferedSink.flush();
        }
    }
}
