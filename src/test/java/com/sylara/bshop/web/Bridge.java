package com.sylara.bshop.web;

import android.app.AlertDialog;
import android.content.Intent;

import com.sylara.bshop.*;
import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.utils.LocationUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Signs in, opens a web screen, and plays its page: calls CCAPPJS and reads the answer. */
final class Bridge {

    private Bridge() {
    }

    /** Signs in as shopowner through the login screen. */
    static void login() {
        // LocationUtil keeps the Application of the test that first used it
        ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
        // the screens the login opens next are not under test here
        shadowOf(LoginTest.login("shopowner", "Shop#2024")).clearNextStartedActivities();
    }

    /** Signs in and opens url in the titled web screen. */
    static WebviewActivity open(String url) {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent.putExtra("url", url)).setup().get();
        // the page starts, as the web view reports it
        shadowOf(web.mWebView).getWebViewClient().onPageStarted(web.mWebView, url, null);
        return web;
    }

    static void invoke(WebviewFullscreenActivity web, String name, String json, String cbid) {
        ((HybridJsCore) shadowOf(web.mWebView).getJavascriptInterface("CCAPPJS")).invoke(name, json, cbid);
    }

    /** Invokes name and returns the answer. */
    static JSONObject call(WebviewFullscreenActivity web, String name, String json) throws JSONException {
        invoke(web, name, json, "cb");
        return answer(web);
    }

    /** The {code, msg, data} of the last callJs, or null when none was run. */
    static JSONObject answer(WebviewFullscreenActivity web) throws JSONException {
        String js = shadowOf(web.mWebView).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf("](") + 2, js.length() - 1));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
