package com.sylara.bshop.web;

import android.content.Context;
import android.support.v4.content.FileProvider;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part: calls CCAPPJS as its script would and reads what the app answers. */
final class Bridge {

    private Bridge() {
    }

    private static String ucid, st;

    /**
     * Signs in as shopowner through the login screen once; later tests write the preferences
     * that login wrote, as the backend still holds the session.
     */
    static void login() {
        Context app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of the first test's app in a static cache
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        if (st != null) {
            PrefsUtil.setUcId(app, ucid);
            PrefsUtil.setSt(app, st);
            PrefsUtil.setUcValid(app, true);
            return;
        }
        UCLoginActivity login = Robolectric.setupActivity(UCLoginActivity.class);
        ((EditText) login.findViewById(R.id.et_name)).setText("shopowner");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("Shop#2024");
        login.findViewById(R.id.bt_submit).performClick();
        Waits.until(() -> PrefsUtil.isUcValid(login));
        ucid = PrefsUtil.getUcId(app);
        st = PrefsUtil.getSt(app);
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
