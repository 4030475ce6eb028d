/*
 * Small static helpers for views and input: an activity liveness check, showing and hiding the
 * soft keyboard through InputMethodManager, and a touch listener that dims a view while it is
 * pressed. The methods share no state.
 */
package com.sylara.bshop.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicInteger;

public class KeyboardUtil {

    private final static AtomicInteger nextGeneratedId = new AtomicInteger(1);

    @SuppressLint("NewApi")
    public static boolean isActivityAlive(Activity activity) {
        try {
            // A null, finishing or restricted activity counts as not alive, and any exception
            // thrown by these checks also yields false.
            if (activity == null || activity.isFinishing() || activity.isRestricted()) {
                return false;
            }

            // isDestroyed exists only from API 17, so on older devices only the checks above
            // apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The service is looked up before the null checks. A view with no window token, which
        // means it is not attached, is skipped because hideSoftInputFromWindow needs that token.
        if (view == null) {
            return;
        }
        IBinder windowToken = view.getWindowToken();
        if (windowToken == null) {
            return;
        }
        imm.hideSoftInputFromWindow(windowToken, 0);

    }

    public static void setPressAlphaFeedback(View v) {
        if (v == null) {
            return;
        }
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Down and move dim the view; up and cancel restore full opacity.
                // Returning false leaves the event unconsumed so click listeners still fire.
                // Replaces any existing touch listener.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    v.setAlpha(0.6f);
                } else {
                    v.setAlpha(1f);
                }
                return false;
            }
        });
    }

    public static void showKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as an implicit request. The view normally needs focus for the
        // keyboard to appear.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

    }
}
