package com.sylara.bshop.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App-wide flags kept in the default SharedPreferences.
 */
public class PreferenceUtils {

    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    /**
     * Written when the user agrees in PermissionExplainActivity; SplashActivity reads it.
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_PRIVACY_AGREED, agreed).commit();
    }

    public static boolean isPrivacyAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PRIVACY_AGREED, false);
    }
}
