/*
 * Tests the start from the launcher under Robolectric. The tests cover the privacy prompt on first
 * start, the login and gesture lock setup that lead to the main screen, whether the gold tab shows
 * for an account, and the disagree path of the privacy dialogs. Screens are chained by taking each
 * started intent in turn.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.view.View;

import com.sylara.bshop.identity.LockSetupActivity;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.util.PreferenceUtils;
import com.sylara.bshop.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher: the privacy prompt, then the login, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Removes and returns the activity's next started intent, so repeated calls move forward
     * through the intents.
     */
    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** From the launcher that opened the login: log in, draw the first gesture lock, reach the main screen. */
    static MainActivity loginToMain(SplashActivity splash, String name, String pwd) {
        // submit returns the login activity it was given, so its next started screen can be
        // awaited.
        UCLoginActivity login = LoginTest.submit(LoginTest.open(UCLoginActivity.class, next(splash)), name, pwd);
        // The login starts the lock setup asynchronously, so awaitStarted waits for that intent.
        LockSetupActivity setup = LoginTest.open(LockSetupActivity.class, LoginTest.awaitStarted(login));
        LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
        // Drawn twice before the setup screen starts the main screen.
        GestureLockTest.draw(pattern, 0, 1, 2, 5);
        GestureLockTest.draw(pattern, 0, 1, 2, 5);
        return LoginTest.open(MainActivity.class, next(setup));
    }

    @Test
    public void firstStartAsksForPrivacyThenLoginThenMain() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent intent = next(splash);
        // Without a recorded agreement, the launcher goes to the privacy explanation first.
        assertEquals(PermissionExplainActivity.class.getName(), intent.getComponent().getClassName());

        PermissionExplainActivity explain = Robolectric.buildActivity(PermissionExplainActivity.class, intent).setup().get();
        // The first dialog shows as soon as the explanation screen is set up.
        assertSame(explain.explainDialog1, ShadowDialog.getLatestDialog());
        explain.explainDialog1.findViewById(R.id.tv_agree).performClick();
        // Agreeing finishes the explanation screen, and its next intent starts the launcher again.
        assertTrue(explain.isFinishing());

        Intent again = next(explain);
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        MainActivity main = loginToMain(Robolectric.buildActivity(SplashActivity.class, again).setup().get(),
                "xmtagent", "Xmt#2024");
        // For this account the gold tab is gone.
        assertEquals(View.GONE, main.findViewById(R.id.home_tab_act).getVisibility());
    }

    @Test
    public void loginFromLauncherShowsGoldTabWithItsBalance() {
        // Recording the agreement beforehand makes the launcher go straight to the login, which is
        // what loginToMain expects.
        PreferenceUtils.setPrivacyAgreed(RuntimeEnvironment.getApplication(), true);
        MainActivity main = loginToMain(Robolectric.setupActivity(SplashActivity.class), "shopowner", "Shop#2024");
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_tab_act).getVisibility());
        main.findViewById(R.id.home_tab_act).performClick();
        // The balance loads asynchronously, so the test waits until the gold number reads 225.
        Waits.until(() -> "225".equals(LoginTest.text(main, R.id.tv_gold_num)));
    }

    @Test
    public void disagreeOffersThinkAgainAndExit() {
        PermissionExplainActivity explain = Robolectric.setupActivity(PermissionExplainActivity.class);
        // Disagreeing swaps the first dialog for the second.
        explain.explainDialog1.findViewById(R.id.tv_un_agree).performClick();
        assertFalse(explain.explainDialog1.isShowing());
        assertTrue(explain.explainDialog2.isShowing());

        explain.explainDialog2.findViewById(R.id.tv_think).performClick();
        // Thinking again brings the first dialog back.
        assertTrue(explain.explainDialog1.isShowing());

        explain.explainDialog1.findViewById(R.id.tv_un_agree).performClick();
        // Exit from the second dialog finishes the screen.
        explain.explainDialog2.findViewById(R.id.tv_exit).performClick();
        assertTrue(explain.isFinishing());
    }
}
