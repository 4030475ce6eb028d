/*
 * Static getters and setters over the default SharedPreferences, one key per value, with every
 * setter writing at once through commit. The keys for the lock error count, new lock key and lock
 * setting are suffixed with the stored ucid, so they are kept per account and follow whatever
 * setUcId last stored. With no ucid stored, Java string joining makes the suffix "null". Defaults
 * differ by getter: some return null, others "" or false, so callers must handle both.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class PrefsUtil {

    /**
     * channelId is written only by setUserAndChannel, together with userId.
     */
    public static String getChannelId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("channelId", null);
    }

    public static boolean isGestureLock(Context context) {
        // The key is spelled "gustureLock" and must match the one used by setGestureLock.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gustureLock", false);
    }

    public static String getShopCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("shopcode", "");
    }

    public static boolean isXmt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isXmt", false);
    }

    public static int getLockKeyErrorCount(Context context) {
        // Example: with ucid "u1" the key is "lockkeyerrorcountu1"; with no ucid it is
        // "lockkeyerrorcountnull".
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("lockkeyerrorcount" + PrefsUtil.getUcId(context), 0);
    }

    public static boolean isLockSetting(Context context) {
        // Defaults to true when no value is stored for the current account.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("locksetting" + PrefsUtil.getUcId(context), true);
    }

    public static String getNewLockKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("newlockkey" + PrefsUtil.getUcId(context), null);
    }

    public static Long getMsgTimeline(Context context) {
        // Returns 0 when unset, boxed as a Long.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("msgTimeline", 0l);
    }

    public static String getPush(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("push", "");
    }

    public static String getMshopAuthorization(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mshop_authorization", null);
    }

    public static void setSt(Context ctx, String st) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString("st", st);
        // commit writes to disk before returning; its boolean result is not checked.
        editor.commit();
    }

    public static void setUcName(Context ctx, String ucname) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString("ucname", ucname);
        editor.commit();
    }

    public static void setUcPwd(Context ctx, String ucpwd) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // The value is stored as given.
        editor.putString("ucpwd", ucpwd);
        editor.commit();
    }

    public static void setUcValid(Context ctx, boolean ucvalid) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean("ucvalid", ucvalid);
        editor.commit();
    }

    public static void setUcId(Context ctx, String ucid) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // Changing ucid changes which per-account lock keys the lock getters and setters use.
        editor.putString("ucid", ucid);
        editor.commit();
    }

    public static void setUsername(Context context, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.commit();
    }

    public static String getSt(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // Returns null when unset, while getUsername returns "".
        return prefs.getString("st", null);
    }

    //获取设置的uc用户名
    public static String getUcName(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getString("ucname", null);
    }

    //获取设置的uc密码
    public static String getUcPwd(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getString("ucpwd", null);
    }

    public static String getUcId(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getString("ucid", null);
    }

    public static String getUsername(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "", unlike getUcName, which defaults to null.
        return prefs.getString("username", "");
    }

    public static boolean isUcValid(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("ucvalid", false);
    }

    public static void setUserAndChannel(Context ctx, String userId, String channelId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // userId is stored here but has no getter in this class.
        editor.putString("userId", userId);
        editor.putString("channelId", channelId);
        editor.commit();
    }

    public static void setGestureLock(Context ctx, boolean gustureLock) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean("gustureLock", gustureLock);
        editor.commit();
    }

    public static void setShopCode(Context ctx, String shopcode) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString("shopcode", shopcode);
        editor.commit();
    }

    public static void setXmt(Context ctx, boolean value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean("isXmt", value);
        editor.commit();
    }

    public static void setLockKeyErrorCount(Context ctx, int count) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // The key is built from the ucid at call time, so it must be set for the same account that
        // is later read.
        editor.putInt("lockkeyerrorcount" + PrefsUtil.getUcId(ctx), count);
        editor.commit();
    }

    public static void setNewLockKey(Context ctx, String newLockKey) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString("newlockkey" + PrefsUtil.getUcId(ctx), newLockKey);
        editor.commit();
    }

    public static void setLockSetting(Context ctx, boolean locksetting) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putBoolean("locksetting" + PrefsUtil.getUcId(ctx), locksetting);
        editor.commit();
    }

    public static void setMsgTimeline(Context ctx, Long msgTimeline) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // msgTimeline is unboxed for putLong, so it must not be null.
        editor.putLong("msgTimeline", msgTimeline);
        editor.commit();
    }

    public static void setPush(Context ctx, String push) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        editor.putString("push", push);
        editor.commit();
    }

    public static void setMshopAuthorization(Context ctx, String mshopAuthorization) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        Editor editor = prefs.edit();
        // Returns to getMshopAuthorization, which defaults to null when this was never called.
        editor.putString("mshop_authorization", mshopAuthorization);
        editor.commit();
    }
}
