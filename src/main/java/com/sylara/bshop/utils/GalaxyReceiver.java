/*
 * A broadcast receiver whose onReceive is empty, so every broadcast it receives is ignored.
 */
package com.sylara.bshop.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GalaxyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
