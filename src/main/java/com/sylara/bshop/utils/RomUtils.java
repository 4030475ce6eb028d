/*
 * Classifies the running ROM as a code: MIUI by a non-empty MIUI version property or a Xiaomi
 * maker, Flyme by the build display string or a Meizu maker, and anything else as 3.
 */
package com.sylara.bshop.utils;

import android.os.Build;
import android.text.TextUtils;

/**
 * Which ROM runs the app, for StatusBarUtil's dark status bar icons.
 */
public class RomUtils {

    /**
     * -1 until StatusBarUtil detects it.
     */
    public static int romType = -1;

    /**
     * 1 MIUI, 2 Flyme, 3 any other ROM.
     */
    public static int detectRom() {
        if (isMiui()) {
            return 1;
        }
        // && binds tighter than ||, so a Meizu maker gives 2 even when Build.DISPLAY is null.
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")
                || "meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            return 2;
        }
        return 3;
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
                || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is reached by reflection; any failure returns null, which isMiui
            // counts as empty.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
