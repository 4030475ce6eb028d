// Stand-in for the Baidu analytics SDK's StatService (no registry serves it): events are not sent anywhere.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class StatService {
    /** A random device id made on first use and kept in preferences, so it stays the same per install. */
    public static String getCuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("stat_service", Context.MODE_PRIVATE);
        String cuid = sp.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
