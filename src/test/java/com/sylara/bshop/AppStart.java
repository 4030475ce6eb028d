/*
 * Walks the app under Robolectric from the launcher screen to the main screen in one test,
 * printing each screen's visible texts along the way. Each step takes the intent the previous
 * screen started and builds that activity through open. The privacy dialog is agreed to, the login
 * is submitted, and a lock pattern is drawn. The test relies on TestBshopApplication's server and
 * the LoginTest, GestureLockTest and Waits helpers.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=AppStart): Robolectric is the host that creates the
 * app and starts its launcher; the backend stand-in answers on 127.0.0.1 (TestBshopApplication).
 * Each screen's visible texts are printed as a user would read them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("backend stand-in: " + TestBshopApplication.server.baseUrl());
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        screen = open(screen);
        print(screen);
        // The privacy dialog is the latest one shown.
        Dialog privacy = ShadowDialog.getLatestDialog();
        print("privacy dialog", privacy.getWindow().getDecorView());
        privacy.findViewById(R.id.tv_agree).performClick();
        // Agreeing starts another launcher activity, which then starts the login, so two hops are
        // needed.
        UCLoginActivity login = (UCLoginActivity) open(open(screen));
        print(login);
        LoginTest.submit(login, "shopowner", "Shop#2024");
        // The login starts its next screen asynchronously. peek waits for it without using it up,
        // so open can still take it.
        Waits.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity lock = open(login);
        print(lock);
        LockPatternView pattern = lock.findViewById(R.id.lock_pattern);
        // The same pattern is drawn twice on this screen before it starts the main screen.
        GestureLockTest.draw(pattern, 0, 1, 2, 5);
        GestureLockTest.draw(pattern, 0, 1, 2, 5);
        Activity main = open(lock);
        // The user text fills in asynchronously, so the test waits before printing.
        Waits.until(() -> ((TextView) main.findViewById(R.id.tv_user)).length() > 0);
        print(main);
    }

    private static Activity open(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup drives the activity through create, start and resume, so its views exist when
            // it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        texts(root);
    }

    private static void texts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
