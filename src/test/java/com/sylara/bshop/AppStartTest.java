package com.sylara.bshop;

import android.content.Intent;

import com.sylara.bshop.identity.UCLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher: the privacy prompt, then the main screen and its login check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksForPrivacyThenReachesMainAndLogin() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent intent = next(splash);
        assertEquals(PermissionExplainActivity.class.getName(), intent.getComponent().getClassName());

        PermissionExplainActivity explain = Robolectric.buildActivity(PermissionExplainActivity.class, intent).setup().get();
        assertSame(explain.explainDialog1, ShadowDialog.getLatestDialog());
        explain.explainDialog1.findViewById(R.id.tv_agree).performClick();
        assertTrue(explain.isFinishing());

        Intent again = next(explain);
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        Intent main = next(second);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(UCLoginActivity.class.getName(), next(mainActivity).getComponent().getClassName());
    }

    @Test
    public void disagreeOffersThinkAgainAndExit() {
        PermissionExplainActivity explain = Robolectric.setupActivity(PermissionExplainActivity.class);
        explain.explainDialog1.findViewById(R.id.tv_un_agree).performClick();
        assertFalse(explain.explainDialog1.isShowing());
        assertTrue(explain.explainDialog2.isShowing());

        explain.explainDialog2.findViewById(R.id.tv_think).performClick();
        assertTrue(explain.explainDialog1.isShowing());

        explain.explainDialog1.findViewById(R.id.tv_un_agree).performClick();
        explain.explainDialog2.findViewById(R.id.tv_exit).performClick();
        assertTrue(explain.isFinishing());
    }
}
