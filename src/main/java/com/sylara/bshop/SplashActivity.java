package com.sylara.bshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.util.PreferenceUtils;
import com.sylara.bshop.utils.PrefsUtil;

/**
 * Launcher: the privacy prompt until the user has agreed, then the login until a session exists
 * (the login opens the main screen), then the main screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceUtils.isPrivacyAgreed(this)) {
            startActivity(new Intent(this, PermissionExplainActivity.class));
        } else if (!PrefsUtil.isUcValid(this)) {
            startActivity(new Intent(this, UCLoginActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
