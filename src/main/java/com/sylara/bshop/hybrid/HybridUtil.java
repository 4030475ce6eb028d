package com.sylara.bshop.hybrid;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the HybridConfig set up by the application and talks back to the page.
 */
public class HybridUtil {

    private static HybridUtil instance;

    private HybridConfig config;

    public static synchronized HybridUtil getInstance() {
        if (instance == null) {
            instance = new HybridUtil();
        }
        return instance;
    }

    public void init(HybridConfig config) {
        this.config = config;
    }

    /**
     * Null until init has run.
     */
    public String scheme() {
        return config == null ? null : config.scheme;
    }

    public List<Class> jsClazzes() {
        return config == null ? null : config.jsClazzes;
    }

    /**
     * Parses the page's parameters: an empty text gives an empty object, URL-encoded JSON (from a
     * link's query) is decoded, and anything else gives null.
     */
    public static JSONObject parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            try {
                return new JSONObject(Uri.decode(json));
            } catch (JSONException e1) {
                return null;
            }
        }
    }

    /**
     * Runs the script in the page, on the UI thread (bridge calls arrive on a background thread).
     */
    public static void callJs(final WebView webView, final String js) {
        if (webView == null || TextUtils.isEmpty(js)) {
            return;
        }
        Runnable run = () -> webView.evaluateJavascript(js, null);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            webView.post(run);
        }
    }

    /**
     * Answers a CCAPPJS.invoke call: cbid names the page's callback function, which gets
     * {code, msg, data}. Code 0 is success. Nothing is sent without a cbid.
     */
    public static void callJs(WebView webView, String cbid, int code, String msg, JSONObject data) {
        if (TextUtils.isEmpty(cbid)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg == null ? "" : msg);
            result.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String fn = "window[" + JSONObject.quote(cbid) + "]";
        callJs(webView, "typeof " + fn + " === 'function' && " + fn + "(" + result + ")");
    }
}
