/*
 * Handles each broadcast it receives by logging the call and asking NetCookieUtils to sync the
 * network cookies using the receiving context.
 */
package com.sylara.bshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.NetCookieUtils;

public class NetConnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("NetConnReceiver", "onReceive");
        NetCookieUtils.syncNetworkCookies(context);
    }

}
