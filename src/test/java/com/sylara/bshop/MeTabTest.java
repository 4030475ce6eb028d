/*
 * Tests the mine tab inside a logged-in MainActivity: user details, tab badge and EventBus
 * refreshes, wallet bind and unbind dialogs, the gesture lock switch, and service and message
 * links. mine logs in through LoginTest, drops the queued screens, opens the tab and waits until
 * the name shows, because the tab fills from asynchronous server replies. Started screens are read
 * one by one with next, which also checks their class.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sylara.bshop.bean.MeTabUpdateEvent;
import com.sylara.bshop.bean.MsgCountBean;
import com.sylara.bshop.bean.RefreshHomeDataEvent;
import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.identity.LockSetupActivity;
import com.sylara.bshop.identity.UcModifyPwdActivity;
import com.sylara.bshop.utils.GsonUtils;
import com.sylara.bshop.utils.PrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /** Opens the main screen as the launcher does, on the given tab. */
    static MainActivity open(int tab) {
        // tab is a view id such as R.id.home_tab_mine, not a pager index.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        return main;
    }

    static MainActivity mine(String name, String pwd) {
        shadowOf(LoginTest.login(name, pwd)).clearNextStartedActivities();
        MainActivity main = open(R.id.home_tab_mine);
        // The tab is ready once the logged-in name appears, since it loads after the screen is
        // built.
        Waits.until(() -> name.equals(text(main, R.id.tv_uc_name)));
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent next(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails with both class names when the next started screen is not the expected one; throws
        // NullPointerException when nothing was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void userInfoBadgeAndRefresh() {
        MainActivity main = mine("xmtagent", "Xmt#2024");
        // The badge view is looked up inside the mine tab button, not in the whole screen.
        View badge = main.findViewById(R.id.home_tab_mine).findViewById(R.id.tab_red);
        Waits.until(() -> badge.getVisibility() == View.VISIBLE && "XMT10002".equals(text(main, R.id.tv_invite_code)));
        assertEquals("李业务", text(main, R.id.tv_user_name));
        assertEquals("去认证", text(main, R.id.unbind));
        // The server's image dialog (the start banner may show beside it) opens its link.
        assertTrue(ShadowDialog.getShownDialogs().stream().<View>map(d -> d.findViewById(R.id.dialog_image))
                .filter(v -> v != null && v.performClick())
                .anyMatch(v -> shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("h5/wallet/bind")));

        // MeTabUpdateEvent with count 0 hides the badge at once; RefreshHomeDataEvent fetches
        // again and the badge shows after the reply.
        EventBus.getDefault().post(new MeTabUpdateEvent(0));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        EventBus.getDefault().post(new RefreshHomeDataEvent());
        Waits.until(() -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bindWalletReportsAndOpensWallet() {
        MainActivity main = mine("xmtagent", "Xmt#2024");
        // For an unbound account the row opens the wallet bind page as a view intent and reports
        // code 182 to the server, which records it in funcs.
        click(main, R.id.rl_auth);
        Intent wallet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertTrue(wallet.getDataString().endsWith("h5/wallet/bind"));
        Waits.until(() -> TestBshopApplication.server.funcs().contains("182"));
    }

    @Test
    public void unbindAfterConfirm() {
        MainActivity main = mine("unbindme", "Unb#2024");
        Waits.until(() -> "已绑定吴老板的钱包".equals(text(main, R.id.unbind)));
        click(main, R.id.rl_auth);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(() -> "去认证".equals(text(main, R.id.unbind)));
    }

    @Test
    public void unbindCancelled() {
        MainActivity main = mine("shopowner", "Shop#2024");
        Waits.until(() -> "已绑定王店长的钱包".equals(text(main, R.id.unbind)));
        click(main, R.id.rl_auth);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> !confirm.isShowing());
        assertEquals("已绑定王店长的钱包", text(main, R.id.unbind));
        click(main, R.id.rl_auth);
        assertTrue(ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gestureSwitchModifyAndPassword() {
        MainActivity main = mine("shopowner", "Shop#2024");
        View gesture = main.findViewById(R.id.gesture_button);
        // The gesture lock is on for this account. Turning it off goes through LockActivity with
        // hide_Forget true, and only RESULT_OK turns it off and hides the modify-gesture row.
        assertTrue(gesture.isSelected());
        gesture.performClick();
        Intent lock = next(main, LockActivity.class);
        assertTrue(lock.getBooleanExtra("hide_Forget", false));
        shadowOf(main).receiveResult(lock, Activity.RESULT_OK, null);
        assertFalse(gesture.isSelected());
        assertFalse(PrefsUtil.isLockSetting(main));
        assertEquals(View.GONE, main.findViewById(R.id.modify_gesture_password).getVisibility());

        // Turning it back on goes through LockSetupActivity, and RESULT_OK sets the switch and the
        // lock pref.
        gesture.performClick();
        Intent setup = next(main, LockSetupActivity.class);
        shadowOf(main).receiveResult(setup, Activity.RESULT_OK, null);
        assertTrue(gesture.isSelected());
        assertTrue(PrefsUtil.isLockSetting(main));

        // The modify rows pass where they came from: isfromme for the gesture and from set to
        // setting for the login password.
        click(main, R.id.modify_gesture_password);
        assertTrue(next(main, LockSetupActivity.class).getBooleanExtra("isfromme", false));
        click(main, R.id.modify_login_password);
        assertEquals("setting", next(main, UcModifyPwdActivity.class).getStringExtra("from"));
    }

    @Test
    public void servicePagesAndMessageCentre() {
        MainActivity main = mine("shopowner", "Shop#2024");
        click(main, R.id.rl_kefu);
        assertTrue(next(main, WebviewActivity.class).getStringExtra("url").endsWith("h5/service"));
        click(main, R.id.rl_feed_back);
        assertTrue(next(main, WebviewFullscreenActivity.class).getStringExtra("url").endsWith("h5/feedback"));

        // The message badge shows after the count reply and hides when the centre opens. The seen
        // timeline is set back to 0 before the centre returns, so the count check that follows the
        // return finds a newer message and shows the badge again.
        View badge = main.findViewById(R.id.red_view_msg);
        Waits.until(() -> badge.getVisibility() == View.VISIBLE);
        click(main, R.id.rl_msg_center);
        Intent msg = next(main, WebviewActivity.class);
        assertTrue(msg.getStringExtra("url").endsWith("h5/messages"));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // A message newer than the one seen arrives while the centre is open.
        PrefsUtil.setMsgTimeline(main, 0L);
        shadowOf(main).receiveResult(msg, Activity.RESULT_CANCELED, null);
        Waits.until(() -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void msgCountReplyWithNullNumbersParses() {
        // Null numbers in the reply must parse as zero instead of failing the whole parse.
        MsgCountBean reply = GsonUtils.fromJson(MsgCountBean.class,
                "{\"code\":0,\"data\":{\"msgCount\":null,\"timeline\":null},\"msg\":\"success\"}");
        assertEquals(0, reply.data.msgCount);
        assertEquals(0L, reply.data.timeline);
        assertEquals("success", reply.msg);
    }
}
