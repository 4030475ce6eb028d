/*
 * Robolectric tests that drive the gesture-lock screens by sending touch gestures to the pattern
 * view, then check the saved preferences, whether the screen finishes and which activity starts
 * next. draw() turns cell numbers into one DOWN, several MOVE and one UP event. lockScreen() signs
 * in through the LoginTest helpers, stores the key "0125" and builds LockActivity. That key is the
 * one produced by drawing cells 0, 1, 2, 5, so that drawing is the right pattern in every unlock
 * test. The tests share state only through PrefsUtil on the application. The last test draws
 * nothing: it makes requests with a session whose st is "expired" and expects the lock screen to
 * start.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.identity.LockSetupActivity;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylara.bshop.LoginTest.app;
import static com.sylara.bshop.LoginTest.awaitStarted;
import static com.sylara.bshop.LoginTest.login;
import static com.sylara.bshop.LoginTest.open;
import static com.sylara.bshop.LoginTest.started;
import static com.sylara.bshop.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gesture lock: setting it, unlocking (auto login), wrong tries, forget, modify, the server's 5001. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    /** Draws the cells (0..8, row by row) with one finger on the laid-out pattern view. */
    static void draw(LockPatternView view, int... cells) {
        // One third of the width, so the view must already be laid out. A width of 0 would put
        // every touch at the origin.
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs cells.length + 1 times: one event for each cell, then a final UP. For 0,1,2,5 this
        // gives DOWN at 0, MOVE at 1, 2 and 5, and UP at 5.
        for (int i = 0; i <= cells.length; i++) {
            // The clamp makes the extra UP step reuse the last cell. An empty cells array would
            // index -1 and throw.
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches the centre of each cell: column c % 3, row c / 3. In a 300-px view, cell 5
            // is column 2, row 1, which gives (250, 150). Every event shares the timestamp t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (c % 3 + 0.5f) * cell, (c / 3 + 0.5f) * cell, 0));
        }
    }

    /** A session of shopowner with the lock key 0125 set, and the lock screen as the gate opens it. */
    private static LockActivity lockScreen(Intent intent) {
        // Takes the activity that the login screen started off its queue.
        shadowOf(login("shopowner", "Shop#2024")).getNextStartedActivity();
        // "0125" is what a setup drawing of cells 0, 1, 2, 5 saves, as the first test shows.
        PrefsUtil.setNewLockKey(app(), "0125");
        // The intent may be null. setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    @Test
    public void setupNeedsFourCellsDrawnTwiceTheSame() {
        LockSetupActivity setup = open(LockSetupActivity.class,
                shadowOf(login("xmtagent", "Xmt#2024")).getNextStartedActivity());
        LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
        // Three cells are fewer than the four needed, so the screen shows the too-short message
        // and records nothing.
        draw(pattern, 0, 1, 2);
        assertEquals(app().getString(R.string.lockpattern_recording_incorrect_too_short), text(setup, R.id.set_lock_toast));
        // A valid first drawing only asks for the same pattern again.
        draw(pattern, 0, 1, 2, 5);
        assertEquals(app().getString(R.string.draw_lock_again), text(setup, R.id.set_lock_toast));
        // The second drawing differs in its last cell, so it is refused and no key is saved.
        draw(pattern, 0, 1, 2, 4);
        assertEquals("与之前不符，请重新绘制", text(setup, R.id.set_lock_toast));
        assertNull(PrefsUtil.getNewLockKey(app()));
        // Matches the first drawing again, which shows the mismatch did not discard the first
        // recording.
        draw(pattern, 0, 1, 2, 5);
        // The saved key is read per ucId: there is none for 10001, while 10002 has "0125".
        PrefsUtil.setUcId(app(), "10001");
        assertNull(PrefsUtil.getNewLockKey(app()));
        PrefsUtil.setUcId(app(), "10002");
        assertEquals("0125", PrefsUtil.getNewLockKey(app()));
        assertEquals(MainActivity.class.getName(), started(setup));
    }

    @Test
    public void rightPatternUnlocksAndLogsInAgain() {
        LockActivity lock = lockScreen(null);
        // Keeps the current st so the check below can show that it was replaced.
        String st = PrefsUtil.getSt(app());
        // The flag is set before drawing so the check below proves the unlock cleared it.
        PrefsUtil.setGestureLock(app(), true);
        draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        // Unlocking signs in again with a request, so the screen finishes asynchronously.
        Waits.until(lock::isFinishing);
        assertFalse(PrefsUtil.isGestureLock(app()));
        assertTrue(PrefsUtil.isUcValid(app()));
        // A new st comes from that second login.
        assertNotEquals(st, PrefsUtil.getSt(app()));
    }

    @Test
    public void rightPatternWithoutSavedAccountClosesLock() {
        LockActivity lock = lockScreen(null);
        // Without a stored password there is nothing to sign in again with, so the right pattern
        // only closes the lock.
        PrefsUtil.setUcPwd(app(), null);
        draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        // Whatever dialog was shown last must not be left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fifthWrongPatternLogsOut() {
        LockActivity lock = lockScreen(null);
        LockPatternView pattern = lock.findViewById(R.id.lock_pattern);
        // Each wrong try shows the tries left, 5 - i: 4, 3, 2, then 1.
        for (int i = 1; i <= 4; i++) {
            draw(pattern, 3, 4, 5, 8);
            assertEquals(app().getString(R.string.lock_error, 5 - i), text(lock, R.id.input_lock_text));
        }
        // The fifth wrong try ends the session, clears the st and closes the lock.
        draw(pattern, 3, 4, 5, 8);
        assertTrue(lock.isFinishing());
        assertFalse(PrefsUtil.isUcValid(app()));
        assertNull(PrefsUtil.getSt(app()));
    }

    @Test
    public void forgetLogsOut() {
        LockActivity lock = lockScreen(null);
        // Forgetting the pattern signs out instead of offering a reset.
        lock.findViewById(R.id.forget_lock).performClick();
        assertTrue(lock.isFinishing());
        assertFalse(PrefsUtil.isUcValid(app()));
    }

    @Test
    public void modifyLeadsToSetup() {
        // With these extras, a right pattern does not just unlock but hands over to setup in
        // modify mode.
        LockActivity lock = lockScreen(new Intent().putExtra("modifylock", true).putExtra("isfromme", true));
        draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(LockSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LockSetupActivity.IS_MODIFY, false));
    }

    @Test
    public void serverCode5001OpensLock() {
        // Makes the app look signed in but with an st of "expired". No login screen is involved.
        PrefsUtil.setUcValid(app(), true);
        PrefsUtil.setUcId(app(), "10001");
        PrefsUtil.setSt(app(), "expired");
        Intent intent = new Intent(app(), SearchShopActivity.class).putExtra(SearchShopActivity.SHOP_CODE, "S0001");
        SearchShopActivity screen = Robolectric.buildActivity(SearchShopActivity.class, intent).setup().get();
        // Typing a keyword sends the shop search with that st; the reply must lead to
        // LockActivity.
        LoginTest.type(screen, R.id.et_seach_shop, "药房");
        assertEquals(LockActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        // A tab's request (the home data) opens it through the tab's screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's own home request, made with the same st, has the same outcome.
        assertEquals(LockActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }
}
