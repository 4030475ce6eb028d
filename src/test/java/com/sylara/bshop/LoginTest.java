/*
 * Runs the login flow under Robolectric against the test server held by TestBshopApplication: each
 * test builds real activities, types into their fields, clicks, then polls with Waits.until
 * because the server answers on another thread. A screen started by another is not launched for
 * the test, so the helpers take the next started intent from the shadow, build the target activity
 * from it, and hand results back with receiveResult; this is how login, security question,
 * password change and lock setup are chained by hand. The session lives in PrefsUtil and the
 * UserInfo singleton, which MainActivity instances built later read. The public login and submit
 * helpers are also used by the other test classes to get a saved session first.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylara.bshop.bean.UserInfo;
import com.sylara.bshop.identity.ChooseUserNameActivity;
import com.sylara.bshop.identity.ForgetUserNameActivity;
import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.identity.LockSetupActivity;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.identity.UcModifyPwdActivity;
import com.sylara.bshop.identity.UcVerifyQuestionActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login gate, the login screen and its server codes and links, user name, password, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application context passed to PrefsUtil for every session read and write in these tests.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The cast throws ClassCastException if id is not an EditText, which fails the test early when
     * a layout id points at the wrong view.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of ToastUtil's latest icon toast. */
    static String toast() {
        // Reads the TextView with id content inside the toast's custom view. getLatestToast
        // returns null before any toast is shown, so callers first wait for one, as
        // wrongPasswordShowsError does.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call moves one
     * step along it; it returns null once the queue is empty.
     */
    static String started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The next screen a starts once the stand-in has answered. */
    static Intent awaitStarted(Activity a) {
        // peek waits without consuming, so the intent is still there for the get that follows,
        // which removes it.
        Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent started) {
        // Checking the target class first makes a wrong next screen fail here with both class
        // names, not later at an unrelated cast; setup runs create, start and resume.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Types name and password on the login screen and submits them. */
    public static UCLoginActivity submit(UCLoginActivity login, String name, String password) {
        // The submit button stays disabled until both fields hold text (see
        // loginSavesSessionAndOpensLockSetup), so both are filled before the click. The click only
        // sends the request; callers wait for the reply themselves.
        type(login, R.id.et_name, name);
        type(login, R.id.et_pwd, password);
        login.findViewById(R.id.bt_submit).performClick();
        return login;
    }

    /** The login screen as BaseActivity.ucLogin starts it, name and password submitted. */
    static UCLoginActivity submit(String name, String password) {
        return submit(Robolectric.buildActivity(UCLoginActivity.class).setup().get(), name, password);
    }

    /** A session on the stand-in, saved by the login screen; the screens it opens next stay queued. */
    public static UCLoginActivity login(String name, String password) {
        // A finishing login screen marks a completed login. The screen it starts next, such as
        // LockSetupActivity, stays in its queue, so callers drain it with getNextStartedActivity
        // or clearNextStartedActivities before reading other intents.
        UCLoginActivity login = submit(name, password);
        Waits.until(login::isFinishing);
        return login;
    }

    @Test
    public void gateSendsLoggedOutToLoginAndLockedToLock() {
        // With no saved session the main screen starts the login screen for a result, tagged with
        // REQUEST_CODE_UC_LOGIN.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCLoginActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_UC_LOGIN, next.requestCode);

        // Logs in and drops the queued lock setup intent, then stores a lock key and turns the
        // gesture lock on; the next main screen must ask for the lock instead, tagged
        // REQUEST_CODE_LOCK_LOGIN.
        shadowOf(login("shopowner", "Shop#2024")).getNextStartedActivity();
        PrefsUtil.setNewLockKey(app(), "0125");
        PrefsUtil.setGestureLock(app(), true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LockActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_LOCK_LOGIN, next.requestCode);
    }

    @Test
    public void loginSavesSessionAndOpensLockSetup() {
        UCLoginActivity login = Robolectric.buildActivity(UCLoginActivity.class).setup().get();
        View submit = login.findViewById(R.id.bt_submit);
        type(login, R.id.et_name, "xmtagent");
        // A name alone leaves submit disabled; typing the password enables it.
        assertFalse(submit.isEnabled());
        type(login, R.id.et_pwd, "Xmt#2024");
        assertTrue(submit.isEnabled());
        submit.performClick();
        Waits.until(login::isFinishing);
        // The server answers this account with id 10002 and the agent flag that isXmt reports; st,
        // the authorization value, the saved user name and the UserInfo name must all be set
        // before the screen finishes.
        assertEquals("10002", PrefsUtil.getUcId(app()));
        assertTrue(PrefsUtil.isUcValid(app()) && PrefsUtil.isXmt(app()));
        assertNotNull(PrefsUtil.getSt(app()));
        assertNotNull(PrefsUtil.getMshopAuthorization(app()));
        assertEquals("xmtagent", PrefsUtil.getUsername(app()));
        assertEquals("xmtagent", UserInfo.getInstance().getUcname());
        assertEquals(LockSetupActivity.class.getName(), started(login));
    }

    @Test
    public void wrongPasswordShowsError() {
        // The error shows as a toast from the asynchronous reply, so the test waits for it; the
        // screen stays open and no session is saved.
        UCLoginActivity login = submit("shopowner", "Wrong#1");
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.uc_name_pwd_error), toast());
        assertFalse(login.isFinishing() || PrefsUtil.isUcValid(app()));
    }

    @Test
    public void captchaIsAskedThenLogsIn() {
        // For this account the server's first reply shows the captcha row; the code is read back
        // from the server and the same name and password, still typed, are resubmitted with it.
        UCLoginActivity login = submit("captchame", "Cap#2024");
        View captcha = login.findViewById(R.id.rl_captcha);
        Waits.until(() -> captcha.getVisibility() == View.VISIBLE);
        type(login, R.id.et_captcha, TestBshopApplication.server.captchaCode());
        login.findViewById(R.id.bt_submit).performClick();
        Waits.until(login::isFinishing);
        assertEquals("10005", PrefsUtil.getUcId(app()));
    }

    @Test
    public void securityQuestionLoginThenPasswordChangedFromMineTab() {
        UCLoginActivity login = submit("askme", "Ask#2024");
        // The question screen is the next screen, opened with the question the server sent; the
        // answer leads on to lock setup.
        Intent toQuestion = awaitStarted(login);
        UcVerifyQuestionActivity verify = open(UcVerifyQuestionActivity.class, toQuestion);
        assertEquals("您出生的城市是？", text(verify, R.id.tv_question));
        type(verify, R.id.et_answer, "杭州");
        verify.findViewById(R.id.bt_confirm).performClick();
        open(LockSetupActivity.class, awaitStarted(verify));
        // Neither screen stays under the main screen.
        assertTrue(verify.isFinishing());
        // Passing the question screen's result code back is what makes the login screen finish as
        // well, after which the session holds id 10003.
        shadowOf(login).receiveResult(toQuestion, shadowOf(verify).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertTrue(PrefsUtil.isUcValid(app()));
        assertEquals("10003", PrefsUtil.getUcId(app()));

        // Second half: the password is changed from the mine tab, which leads to lock setup, and a
        // fresh login with the new password is accepted and again stops at the security question.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_mine).performClick();
        main.findViewById(R.id.modify_login_password).performClick();
        open(LockSetupActivity.class, awaitStarted(changePassword(shadowOf(main).getNextStartedActivity(), "Ask#2024", "Ask#2025")));
        // The new password is taken: the account's question comes next.
        open(UcVerifyQuestionActivity.class, awaitStarted(submit("askme", "Ask#2025")));
    }

    @Test
    public void linksOpenTheirScreens() {
        UCLoginActivity login = Robolectric.buildActivity(UCLoginActivity.class).setup().get();
        // getBooleanExtra defaults to true here, so false proves the FAQ intent carries
        // is_check_login set to false.
        login.findViewById(R.id.tv_faq).performClick();
        Intent faq = shadowOf(login).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), faq.getComponent().getClassName());
        assertFalse(faq.getBooleanExtra("is_check_login", true));
        login.findViewById(R.id.tv_forget_user).performClick();
        assertEquals(ForgetUserNameActivity.class.getName(), started(login));
        // Registers a handler for exactly the view intent of forgetPwdUrl, so the package manager
        // reports an app that can open it; the started intent must carry that URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.forgetPwdUrl));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);
        login.findViewById(R.id.tv_forget_pwd).performClick();
        assertEquals(ApiUrls.forgetPwdUrl, shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void forgottenNameIsFoundByPhoneAndFillsLogin() {
        // Finds names by phone: the server records an SMS code for the number, the test waits for
        // it and types it, and confirming opens the name list.
        String phone = "13900000002";
        UCLoginActivity login = Robolectric.buildActivity(UCLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_user).performClick();
        Intent toForget = shadowOf(login).getNextStartedActivity();
        ForgetUserNameActivity forget = open(ForgetUserNameActivity.class, toForget);
        type(forget, R.id.et_phone_num, phone);
        forget.findViewById(R.id.tv_get_code).performClick();
        Waits.until(() -> TestBshopApplication.server.smsCode(phone) != null);
        type(forget, R.id.et_verifi_code, TestBshopApplication.server.smsCode(phone));
        forget.findViewById(R.id.btn_confirm).performClick();
        Intent toChoose = awaitStarted(forget);
        ChooseUserNameActivity choose = open(ChooseUserNameActivity.class, toChoose);
        ListView list = choose.findViewById(R.id.lv_user_name);
        // The server lists two accounts for this number; picking the row at position 1 and
        // confirming the dialog closes the chooser.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(choose::isFinishing);
        // Results go back up by hand, chooser to forget screen, then forget screen to login, whose
        // name field then holds the chosen name.
        shadowOf(forget).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        shadowOf(login).receiveResult(toForget, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
        assertEquals("renewme", text(login, R.id.et_name));
    }

    /**
     * old is null on the forced change after login, where the old-password row must be hidden, and
     * non-null from the mine tab, where it must show; the assert compares the two booleans. New
     * and confirm get the same value, and the method returns without waiting for the reply.
     */
    private static UcModifyPwdActivity changePassword(Intent started, String old, String password) {
        UcModifyPwdActivity modify = open(UcModifyPwdActivity.class, started);
        assertEquals(old != null, modify.findViewById(R.id.ll_oldpwd).getVisibility() == View.VISIBLE);
        if (old != null) {
            type(modify, R.id.et_oldpwd, old);
        }
        type(modify, R.id.et_newpwd, password);
        type(modify, R.id.et_confirm_pwd, password);
        modify.findViewById(R.id.bt_confirm).performClick();
        return modify;
    }

    @Test
    public void passwordChangedWhenLoginAsksThenFromMineTab() {
        // This account's login starts the change-password screen straight away instead of
        // finishing.
        UCLoginActivity login = submit("renewme", "Old#2024");
        Intent forced = awaitStarted(login);
        UcModifyPwdActivity modify = changePassword(forced, null, "New#2024");
        Waits.until(modify::isFinishing);
        shadowOf(login).receiveResult(forced, shadowOf(modify).getResultCode(), null);
        // After the forced change the login screen clears its password field, and the new password
        // then logs in; the queued next screen is drained so the main screen's intents are read
        // alone.
        assertEquals("", text(login, R.id.et_pwd));
        type(login, R.id.et_pwd, "New#2024");
        login.findViewById(R.id.bt_submit).performClick();
        Waits.until(login::isFinishing);
        shadowOf(login).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_mine).performClick();
        main.findViewById(R.id.modify_login_password).performClick();
        // From the mine tab the old password is required; success opens lock setup and shows
        // uc_modify_pwdsuccess as a toast.
        modify = changePassword(shadowOf(main).getNextStartedActivity(), "New#2024", "Renew#2024");
        open(LockSetupActivity.class, awaitStarted(modify));
        assertEquals(app().getString(R.string.uc_modify_pwdsuccess), toast());
    }

    @Test
    public void logoutFromMineTabClearsSessionAndOpensLogin() {
        // The login leaves cookies in CookieManager; confirming logout in the dialog must clear
        // them together with the session prefs and the UserInfo name, then start the login screen
        // and finish the main screen.
        shadowOf(login("shopowner", "Shop#2024")).getNextStartedActivity();
        assertTrue(CookieManager.getInstance().hasCookies());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_mine).performClick();
        main.findViewById(R.id.exit_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertFalse(PrefsUtil.isUcValid(app()));
        assertNull(PrefsUtil.getSt(app()));
        assertNull(PrefsUtil.getUcId(app()));
        assertEquals("", UserInfo.getInstance().getUcname());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(UCLoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }
}
