/*
 * Checks MainActivity's tab switching, its TO_TAB and EXIT intent extras, the push link stored in
 * PrefsUtil that is consumed on resume, back pressed twice to leave, and the version update flow.
 * updateDialog starts a main screen and waits for the server-driven dialog titled new_version;
 * download taps update, waits for the progress dialog to close, and returns the last view intent
 * started, or null when none was. The update tests change what the server or the package manager
 * reports, then reuse those two helpers.
 */
package com.sylara.bshop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sylara.bshop.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs, push link and the update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Takes and removes the next intent from the application's shadow rather than one activity's;
     * it returns null once the queue is empty, which ends the loop in download.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tabsFollowTapsIntentsAndPushLink() {
        // Clears the screens queued by the login so later reads see only what the main screen
        // starts.
        shadowOf(LoginTest.login("shopowner", "Shop#2024")).clearNextStartedActivities();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        View mine = main.findViewById(R.id.home_tab_mine);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_tab_act).getVisibility());

        mine.performClick();
        // The mine tab is page 2 of the pager; a new intent with TO_TAB 0 switches back to page 0.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(mine.isSelected());
        c.newIntent(new Intent().putExtra(MainActivity.TO_TAB, 0));
        assertEquals(0, pager.getCurrentItem());

        // LinkType 1 opens the link as the url extra of a started screen and resets the stored
        // push to an empty string; LinkType 2 with gold selects page 1. A pause and resume is what
        // makes the screen read the stored push.
        PrefsUtil.setPush(main, "{\"LinkType\":1,\"LinkUrl\":\"http://h5/notice\"}");
        c.pause().resume();
        assertEquals("http://h5/notice", next().getStringExtra("url"));
        assertEquals("", PrefsUtil.getPush(main));
        PrefsUtil.setPush(main, "{\"LinkType\":2,\"LinkUrl\":\"gold\"}");
        c.pause().resume();
        assertEquals(1, pager.getCurrentItem());

        // The first back press only shows exit_tip; a second one finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        c = Robolectric.buildActivity(MainActivity.class).setup();
        // A new intent with EXIT true finishes the screen.
        c.newIntent(new Intent().putExtra(MainActivity.EXIT, true));
        assertTrue(c.get().isFinishing());
    }

    /** Starts the main screen and waits for the update dialog. */
    static AlertDialog updateDialog(boolean forced) {
        // Other alert dialogs can be shown first, so the wait matches on the title too. A forced
        // update hides the negative button, and the assert checks that visibility against forced.
        Robolectric.buildActivity(MainActivity.class).setup();
        String title = RuntimeEnvironment.getApplication().getString(R.string.new_version);
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(forced ? View.GONE : View.VISIBLE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        return dialog;
    }

    /** Taps "update" with storage allowed; returns the install intent started after the download. */
    static Intent download(AlertDialog dialog) {
        // Storage is granted before the tap; once the progress dialog closes its message must be
        // the install prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Waits.until(() -> !progress.isShowing());
        assertEquals("请安装最新版示例应用", shadowOf(progress).getMessage());
        Intent install = null;
        // Every queued intent is read and the last ACTION_VIEW kept; if none was started the
        // result is null.
        for (Intent i = next(); i != null; i = next()) {
            install = Intent.ACTION_VIEW.equals(i.getAction()) ? i : install;
        }
        return install;
    }

    @Test
    public void updateDownloadsCheckedPackageAndInstalls() {
        Intent install = download(updateDialog(false));
        // The package is offered through the app's FileProvider authority with the APK MIME type.
        assertEquals("com.sylara.bshop.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void forcedUpdateOffersNoLater() {
        // Lowering the installed version name to 0.9.0 is what turns the same server reply into a
        // forced update here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9.0";
        updateDialog(true);
    }

    @Test
    public void packageNotMatchingItsSignIsNotInstalled() {
        AlertDialog dialog = updateDialog(false);
        // A different build is published between the check and the download.
        TestBshopApplication.server.publishPackage("Stand-in update package, rebuilt.");
        // The sign from the check no longer matches the bytes downloaded, so no install intent is
        // started.
        assertNull(download(dialog));
    }
}
