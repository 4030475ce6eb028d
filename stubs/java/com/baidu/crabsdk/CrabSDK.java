// Stand-in for the Baidu crash-report SDK's CrabSDK (no registry serves it): reports go to the log only.
package com.baidu.crabsdk;

import android.content.Context;
import android.util.Log;

public class CrabSDK {
    public static void init(Context context, String appKey) {
    }

    public static void setCollectScreenshot(boolean collect) {
    }

    public static void setUserName(String userName) {
    }

    public static void setChannel(String channel) {
    }

    public static void setSendPrivacyInformation(boolean send) {
    }

    public static void setAppVersionName(String versionName) {
    }

    /** Nothing is uploaded; the exception is written to the log. */
    public static void uploadException(Throwable t) {
        Log.w("CrabSDK", "uploadException", t);
    }
}
