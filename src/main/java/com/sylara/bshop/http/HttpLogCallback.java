/*
 * Logs each stage of a network call under this class's simple name, tagging every line with the
 * request URL: start, progress, success and completion at debug level, failure at warning level.
 * HttpCallback calls these through super before handing results on.
 */
package com.sylara.bshop.http;

import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.utils.Logger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * NetCallback that only logs; callers override the steps they act on. The request is null when
 * the URL could not be built.
 */
public class HttpLogCallback<T extends BaseNetBean> implements HttpUtil.NetCallback<T> {

    private static final String TAG = HttpLogCallback.class.getSimpleName();

    /**
     * Gives an empty string for a null request, so every log line can be built without a null
     * check.
     */
    private static String url(Request request) {
        return request == null ? "" : request.url().toString();
    }

    @Override
    public void onStart2(Request request) {
        Logger.logDebug(TAG, "start " + url(request));
    }

    @Override
    public void onProgress2(Request request, boolean isUpload, int progress, long currentSize, long totalSize) {
        // Only the percentage is logged; currentSize and totalSize are ignored, so an upload at 40
        // logs "upload 40% " followed by the URL.
        Logger.logDebug(TAG, (isUpload ? "upload " : "download ") + progress + "% " + url(request));
    }

    @Override
    public void onSuccess2(Request request, Response response, String json, T res) {
        Logger.logDebug(TAG, "success " + url(request) + " " + json);
    }

    @Override
    public void onFailure2(Request request, Response response, String json, String result) {
        Logger.logWarn(TAG, "failure " + url(request) + " " + result + " " + json);
    }

    @Override
    public void onComplete(Request request, Response response, T res) {
        Logger.logDebug(TAG, "complete " + url(request));
    }
}
