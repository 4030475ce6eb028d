/*
 * Binds a WebView to one callback id so a bridged method can reply. Each onResult forwards the
 * code, message and data to HybridUtil.callJs for that id.
 */
package com.sylara.bshop.hybrid.js;

import android.webkit.WebView;

import com.sylara.bshop.hybrid.HybridUtil;

import org.json.JSONObject;

/**
 * JS 回调
 */
public class WebViewJsCallback implements JsCallback {
    private final WebView webView;
    private final String callbackId;

    public WebViewJsCallback(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public void onResult(int code, String message, JSONObject data) {
        HybridUtil.callJs(webView, callbackId, code, message, data);
    }
}
