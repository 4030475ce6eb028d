/*
 * Runs a two-draw gesture-lock setup in which the user draws a pattern and then draws it again to
 * confirm it. The large pattern view reports each finished drawing to onPatternDetected, which
 * stores the first draw, compares the second against it and sets the step field. refreshStep then
 * applies that step's clear, enable and visibility state to the views. A rejected drawing is
 * cleared through a delayed handler message, and awaitingClear tracks whether one is pending. On a
 * match the pattern string is saved to preferences, and the screen either finishes or returns to
 * the main screen depending on an intent extra.
 */
package com.sylara.bshop.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sylara.bshop.MainActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.widget.LockPatternView;
import com.sylara.bshop.widget.LockPatternView.Cell;
import com.sylara.bshop.widget.LockPatternView.DisplayMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码
 */
public class LockSetupActivity extends Activity implements
        LockPatternView.OnPatternListener, View.OnClickListener {
    /**
     * Message code for the handler; each message clears the large pattern view.
     */
    public static final int CLEAR_PATTERN = 1;
    /**
     * Delay in milliseconds, so a rejected drawing stays visible for one second before it is
     * cleared.
     */
    public static final int CLEAR_DELAYED_TIME = 1000;
    private LockPatternView lockPattern;
    private TextView toastText;
    /**
     * Read by refreshStep: 1 resets everything, 2 disables input, 3 follows the first valid draw,
     * and 4 follows the confirming draw.
     */
    private int step;
    /**
     * Null until a valid first draw is recorded. It holds its own copy of the cells, so the next
     * drawing can be compared against it.
     */
    private List<LockPatternView.Cell> firstPattern;
    /**
     * Set by the confirming draw. It decides whether step 4 locks the input or shows the Wrong
     * state.
     */
    private boolean patternMatched = false;
    /**
     * True while a delayed CLEAR_PATTERN message is queued, so onPatternStart knows it must cancel
     * that message.
     */
    private boolean awaitingClear = false;
    /**
     * Preview that replays the first draw while the user confirms it. Its input is always
     * disabled.
     */
    private LockPatternView smallLockPattern;

    /**
     * Intent extra: when true, a successful match just finishes this screen; otherwise it returns
     * to MainActivity.
     */
    public static final String IS_FROM_ME = "isfromme";
    /**
     * Intent extra that only picks which "draw again" prompt is shown after the first draw.
     */
    public static final String IS_MODIFY = "modifylock";
    private TextView resetButton;

    /**
     * Clears the large pattern only when a CLEAR_PATTERN message arrives; any other message code
     * is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLEAR_PATTERN:
                    lockPattern.clearPattern();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onPatternStart() {
        // A new drawing started before the delayed clear fired. Cancelling it stops the queued
        // message from wiping the drawing now in progress.
        if (awaitingClear) {
            handler.removeMessages(CLEAR_PATTERN);
            awaitingClear = false;
        }
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // A pattern of fewer than 4 cells is rejected without touching firstPattern. For example,
        // a 3-cell draw shows the too-short message, is cleared after 1000 ms, and counts neither
        // as the first draw nor as the confirmation.
        if (pattern.size() < 4) {
            toastText.setTextColor(getResources().getColor(R.color.color_e846));
            toastText.setText(getString(R.string.lockpattern_recording_incorrect_too_short));
            lockPattern.setDisplayMode(DisplayMode.Wrong);
            handler.sendEmptyMessageDelayed(CLEAR_PATTERN, CLEAR_DELAYED_TIME);
            awaitingClear = true;
            return;
        }
        if (firstPattern == null) {
            // The first valid draw moves to step 3 and shows the stored cells in the small
            // preview.
            this.firstPattern = new ArrayList<Cell>(pattern);
            step = 3;
            toastText.setTextColor(getResources().getColor(R.color.color_cc));
            if (getIntent().getBooleanExtra(IS_MODIFY, false)) {
                toastText.setText(R.string.draw_new_lock_again);
            } else {
                toastText.setText(R.string.draw_lock_again);
            }
            smallLockPattern.setVisibility(View.VISIBLE);
            smallLockPattern.setPattern(DisplayMode.Animate, firstPattern);
            refreshStep();
            return;

        } else {
            // List.equals compares the cells one by one in order, so the same cells drawn in a
            // different order do not match.
            if (firstPattern.equals(pattern)) {
                patternMatched = true;
                // The confirmed pattern is saved as a string. The gesture-lock flag is cleared and
                // the lock-setting flag is set, before the result is reported.
                PrefsUtil.setNewLockKey(this,
                        LockPatternView.patternToString(this, firstPattern));

                PrefsUtil.setGestureLock(this, false);
                PrefsUtil.setLockSetting(this, true);
                setResult(RESULT_OK);
                if (getIntent().getBooleanExtra(IS_FROM_ME, false)) {
                    finish();
                } else {
                    returnToMain();
                }

            } else {
                // On a mismatch firstPattern is kept, so the next drawing is compared against the
                // same first pattern again.
                toastText.setTextColor(getResources().getColor(R.color.color_e846));
                toastText.setText("与之前不符，请重新绘制");
                patternMatched = false;
                handler.sendEmptyMessageDelayed(CLEAR_PATTERN, CLEAR_DELAYED_TIME);
                awaitingClear = true;
            }
            // Step 4 runs after both outcomes: a match disables input, while a mismatch shows
            // Wrong and keeps input enabled.
            step = 4;
            refreshStep();
        }

    }

    private void returnToMain() {
        Intent intent = new Intent(LockSetupActivity.this,
                MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and removes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        Logger.logDebug("LockSetupActivity", "MainActivity.class");
    }

    private void refreshStep() {
        switch (step) {
            case 1:
                // Step 1 returns to a clean start: it forgets the first draw, hides the reset
                // button and the preview, and shows the initial prompt.
                firstPattern = null;
                patternMatched = false;
                lockPattern.clearPattern();
                lockPattern.enableInput();
                resetButton.setVisibility(View.INVISIBLE);
                toastText.setTextColor(getResources().getColor(R.color.color_cc));
                smallLockPattern.setVisibility(View.INVISIBLE);
                smallLockPattern.clearPattern();
                smallLockPattern.disableInput();
                toastText.setText(R.string.draw_lock);
                break;
            case 2:
                lockPattern.disableInput();
                break;
            case 3:
                // The reset button appears only once a first pattern exists.
                resetButton.setVisibility(View.VISIBLE);
                lockPattern.clearPattern();
                lockPattern.enableInput();
                break;
            case 4:
                if (patternMatched) {
                    lockPattern.disableInput();
                } else {
                    lockPattern.setDisplayMode(DisplayMode.Wrong);
                    lockPattern.enableInput();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset_lock:
                // Reset goes back to step 1, which discards the first draw.
                step = 1;
                refreshStep();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        lockPattern = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPattern.setOnPatternListener(this);
        smallLockPattern = (LockPatternView) findViewById(R.id.lock_pattern_small);
        smallLockPattern.disableInput();
        toastText = (TextView) findViewById(R.id.set_lock_toast);

        resetButton = (TextView) findViewById(R.id.tv_reset_lock);
        resetButton.setOnClickListener(this);

        // The screen always opens in step 1.
        step = 1;
        refreshStep();
    }

    @Override
    protected void onPause() {
        // Stores the time the screen was left in the shared GlobalState.timeMillis before the
        // normal pause handling runs.
        GlobalState.timeMillis = System.currentTimeMillis();
        Logger.logInfo("设置手势密码", "leaveTime" + GlobalState.timeMillis);
        super.onPause();
    }

    /**
     * Left empty, so Back does not close the screen. In this class finish is called only after a
     * matching confirmation.
     */
    @Override
    public void onBackPressed() {
        // 返回键不做处理
    }
}
