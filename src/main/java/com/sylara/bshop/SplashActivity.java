package com.sylara.bshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylara.bshop.util.PreferenceUtils;

/**
 * Launcher: the privacy prompt until the user has agreed, then the main screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceUtils.isPrivacyAgreed(this)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, PermissionExplainActivity.class));
        }
        finish();
    }
}
