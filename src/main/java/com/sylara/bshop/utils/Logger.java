/*
 * All three log methods have empty bodies, so calls produce no output.
 */
package com.sylara.bshop.utils;

public class Logger {

    public static void logDebug(String tag, String text) {
    }

    public static void logInfo(String tag, String text) {
    }

    public static void logWarn(String tag, String text) {
    }
}
