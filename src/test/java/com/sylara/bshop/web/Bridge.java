package com.sylara.bshop.web;

import android.widget.EditText;

import com.sylara.bshop.R;
import com.sylara.bshop.Waits;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.utils.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part: calls CCAPPJS as its script would and reads what the app answers. */
final class Bridge {

    private Bridge() {
    }

    /** Signs in as shopowner through the login screen. */
    static void login() {
        UCLoginActivity login = Robolectric.setupActivity(UCLoginActivity.class);
        ((EditText) login.findViewById(R.id.et_name)).setText("shopowner");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("Shop#2024");
        login.findViewById(R.id.bt_submit).performClick();
        Waits.until(() -> PrefsUtil.isUcValid(login));
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens the login opens next are not under test here
        }
    }

    static void invoke(WebviewFullscreenActivity web, String name, String json, String cbid) {
        ((HybridJsCore) shadowOf(web.mWebView).getJavascriptInterface("CCAPPJS")).invoke(name, json, cbid);
    }

    /** The {code, msg, data} of the last callJs, or null when none was run. */
    static JSONObject answer(WebviewFullscreenActivity web) throws JSONException {
        String js = shadowOf(web.mWebView).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf("](") + 2, js.length() - 1));
    }
}
