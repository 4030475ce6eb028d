/*
 * Process-wide mutable values held in static fields, starting empty or zero.
 */
package com.sylara.bshop.utils;

public final class GlobalState {
    public static String encryptKey = "";
    public static String versionName = "";

    public static long timeMillis = 0l;

}
