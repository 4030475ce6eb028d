/*
 * Passes custom events, given by id and label, plus activity pause and resume calls straight
 * through to StatService.
 */
package com.sylara.bshop.utils;

import android.content.Context;

import com.baidu.mobstat.StatService;

public class StatisticsUtils {

    public static void logEvent(Context ctx, String eventId, String label) {
        StatService.onEvent(ctx, eventId, label);
    }

    public static void pauseStatistics(Context context) {
        StatService.onPause(context);
    }

    public static void resumeStatistics(Context context) {
        StatService.onResume(context);
    }
}
