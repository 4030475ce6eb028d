// Stand-in for the Baidu push SDK's PushManager (no registry serves it): no push service here.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    /** No push service to bind; does nothing. */
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
