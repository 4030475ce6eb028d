/*
 * Robolectric tests of the HOST_URL setting: DevelopersActivity shows the stored host, and its
 * spinners copy the chosen entry into the host and passport fields. MainActivity, started against
 * the configured host, must show a dialog with a banner image. bannerDialog() looks through the
 * shown dialogs for such a one.
 */
package com.sylara.bshop;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The HOST_URL setting: DevelopersActivity shows and picks it, and the app talks to that host. */
@RunWith(RobolectricTestRunner.class)
public class HostSettingTest {

    @Test
    public void developersScreenShowsStoredHostAndFillsASelection() {
        // Read before the screen starts, to compare with what the screen shows.
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("HOST_URL", null);
        DevelopersActivity activity = Robolectric.setupActivity(DevelopersActivity.class);
        assertEquals(stored, ((TextView) activity.findViewById(R.id.ip_et)).getText().toString());

        Spinner hosts = activity.findViewById(R.id.spinner1);
        hosts.setSelection(0);
        Waits.until(() -> true);
        // Selecting entry 0 puts its text into both the edit field and the detail line.
        String first = (String) hosts.getItemAtPosition(0);
        assertEquals(first, ((TextView) activity.findViewById(R.id.ip_et)).getText().toString());
        assertEquals(first, ((TextView) activity.findViewById(R.id.ip_select_detailed_tv)).getText().toString());

        Spinner passports = activity.findViewById(R.id.spinner2);
        // The passport spinner fills its own field in the same way.
        passports.setSelection(2);
        Waits.until(() -> true);
        assertEquals(passports.getItemAtPosition(2),
                ((TextView) activity.findViewById(R.id.passport_et)).getText().toString());
    }

    @Test
    public void mainScreenShowsTheBannerThatTheStandInSends() {
        Robolectric.setupActivity(MainActivity.class);
        // Polled, because the banner arrives through a request.
        Waits.until(() -> bannerDialog() != null);
    }

    private static Dialog bannerDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing skips dialogs that were shown but then closed.
            if (dialog.isShowing() && dialog.findViewById(R.id.dialog_image) != null) {
                return dialog;
            }
        }
        return null;
    }
}
