/*
 * Robolectric tests of the app's web screens and of the cookies set on a network change. The load
 * helper replays a page load as a web view reports it (start, title, finish) through the clients
 * the screen installed, and title-bar checks follow that sequence. The main test chains screens: a
 * plain activity opens the customer list, and a bridge call there opens a second screen. That
 * screen's web view shadow is then driven through an error page, a bridge call and back
 * navigation. The other tests build screens from a hand-made intent to check the login requirement
 * and the url requirement, and send a connectivity broadcast to check the cookies.
 */
package com.sylara.bshop.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sylara.bshop.*;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web screens (url, referer, title, colours, net-error page, back, login check), network cookies. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A page load as the web view reports it. */
    private static void load(WebviewFullscreenActivity web, String url, String title) {
        ShadowWebView page = shadowOf(web.mWebView);
        // Same order as a real load: onPageStarted, then the title, then onPageFinished.
        page.getWebViewClient().onPageStarted(web.mWebView, url, null);
        page.getWebChromeClient().onReceivedTitle(web.mWebView, title);
        page.getWebViewClient().onPageFinished(web.mWebView, url);
    }

    @Test
    public void webScreensShowPagesErrorsAndGoBack() throws Exception {
        // Signed in first; the last test shows that a screen opened without a login and without
        // is_check_login starts the login screen.
        Bridge.login();
        Activity home = Robolectric.setupActivity(Activity.class);
        String list = ApiUrls.baseUrl + "xmt/app/mycustomlist";
        // Type 1 is expected to open NewWebviewActivity on the list url; that screen is built from
        // the intent taken off the launcher's started queue.
        AppUtils.openByType(home, list, 1);
        NewWebviewActivity customers = Robolectric.buildActivity(NewWebviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(list, shadowOf(customers.mWebView).getLastLoadedUrl());
        load(customers, list, "客户列表");
        // After the customer list loads, the title bar is expected to have background 0xFF2845C0
        // and a white title.
        assertEquals(0xFF2845C0, ((ColorDrawable) customers.mTitleBar.getBackground()).getColor());
        TextView title = customers.mTitleBar.findViewById(R.id.title_center_tv);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals("客户列表", title.getText().toString());

        // A bridge openUrl call from the customer list with callback id "cb"; the screen it starts
        // is expected to send the list url as its Referer header.
        Bridge.invoke(customers, "openUrl", "{\"url\":\"" + ApiUrls.faqUrl + "\"}", "cb");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(customers).getNextStartedActivity()).setup().get();
        ShadowWebView page = shadowOf(web.mWebView);
        assertEquals(list, page.getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());
        load(web, ApiUrls.faqUrl, "常见问题");
        // the borrower page's light title bar takes dark text
        load(customers, ApiUrls.baseUrl + "xmt/app/getsmalldebtor", "借款人管理");
        assertEquals(0xFF222222, title.getCurrentTextColor());
        assertEquals(0xFF222222, customers.mTitleBar.getLeftText().getCurrentTextColor());

        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP; the retry button is expected to be shown
        // inside the web view.
        page.getWebViewClient().onReceivedError(web.mWebView, -2, "down", ApiUrls.faqUrl);
        View retry = web.mWebView.findViewById(R.id.load_net_btn);
        assertTrue(retry.isShown());
        // Loading about:blank first changes the last loaded url, so the assertion after the click
        // proves that retry reloads the failed url.
        web.mWebView.loadUrl("about:blank");
        retry.performClick();
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());

        // The page registers "pagefinish"; the left title button is then expected to answer that
        // call with code 0.
        Bridge.invoke(web, "pagefinish", "{}", "pf");
        web.mTitleBar.getLeftBtn().performClick();
        assertEquals(0, Bridge.answer(web).getInt("code"));
        // With history, the back key goes back once; without it, the same key finishes the screen.
        page.setCanGoBack(true);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void webScreenChecksLoginUnlessToldAndNeedsUrl() {
        Intent intent = new Intent(app, WebviewFullscreenActivity.class).putExtra("url", ApiUrls.faqUrl);
        // Without an is_check_login extra and without a login, the login screen is expected to
        // start.
        WebviewFullscreenActivity web = Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup().get();
        assertEquals(".identity.UCLoginActivity", shadowOf(web).getNextStartedActivity().getComponent().getShortClassName());
        // The same intent object is changed and reused for each build, so every extra change
        // carries into the later builds.
        intent.putExtra("is_check_login", false);
        ActivityController<WebviewFullscreenActivity> open = Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup();
        assertNull(shadowOf(open.get()).getNextStartedActivity());
        // The second screen is torn down through pause, stop and destroy before the third is
        // built.
        open.pause().stop().destroy();
        intent.removeExtra("url");
        // Without a url, the screen is expected to finish right away.
        assertTrue(Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void networkChangeSetsNetworkCookies() {
        // A connected wifi NetworkInfo is made the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns mTypeName, which is set here by reflection to WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // The connectivity broadcast goes to the app, and the main looper is idled so registered
        // receivers run before the cookies are read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        String cookies = CookieManager.getInstance().getCookie(".sylara.com");
        // The cookie string is the assertion message, so a failure shows what was set; both net=1
        // and appversion=1.0.0 are expected.
        assertTrue(cookies, cookies.contains("net=1") && cookies.contains("appversion=1.0.0"));
    }
}
