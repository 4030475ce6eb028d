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

import com.sylara.bshop.NewWebviewActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens (url, referer, title, colours, net-error page, back, login check) and network cookies. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webScreenShowsPageErrorRetryAndGoesBack() throws Exception {
        Bridge.login();
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("url", ApiUrls.faqUrl)
                .putExtra("referer", ApiUrls.baseUrl).putExtra("title_color", 0xFF112233);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf(web.mWebView);
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());
        assertEquals(ApiUrls.baseUrl, page.getLastAdditionalHttpHeaders().get("Referer"));
        assertNull(shadowOf(web).getNextStartedActivity());

        page.getWebViewClient().onPageStarted(web.mWebView, ApiUrls.faqUrl, null);
        page.getWebChromeClient().onReceivedTitle(web.mWebView, "常见问题");
        page.getWebViewClient().onPageFinished(web.mWebView, ApiUrls.faqUrl);
        TextView title = web.mTitleBar.findViewById(R.id.title_center_tv);
        assertEquals("常见问题", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());

        page.getWebViewClient().onReceivedError(web.mWebView, -2, "down", ApiUrls.faqUrl);
        View retry = web.mWebView.findViewById(R.id.load_net_btn);
        assertTrue(retry.isShown());
        web.mWebView.loadUrl("about:blank");
        retry.performClick();
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());

        Bridge.invoke(web, "pagefinish", "{}", "pf");
        web.mTitleBar.getLeftBtn().performClick();
        assertEquals(0, Bridge.answer(web).getInt("code"));
        page.setCanGoBack(true);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void newWebScreenTakesColoursFromUrl() {
        Bridge.login();
        Activity home = Robolectric.setupActivity(Activity.class);
        AppUtils.openByType(home, ApiUrls.baseUrl + "xmt/app/mycustomlist", 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        NewWebviewActivity web = Robolectric.buildActivity(NewWebviewActivity.class, intent).setup().get();
        shadowOf(web.mWebView).getWebViewClient().onPageFinished(web.mWebView, intent.getStringExtra("url"));
        assertEquals(0xFF2845C0, ((ColorDrawable) web.mTitleBar.getBackground()).getColor());
    }

    @Test
    public void webScreenChecksLoginUnlessToldAndNeedsUrl() {
        Intent intent = new Intent(app, WebviewFullscreenActivity.class).putExtra("url", ApiUrls.faqUrl);
        WebviewFullscreenActivity web = Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup().get();
        assertEquals(".identity.UCLoginActivity", shadowOf(web).getNextStartedActivity().getComponent().getShortClassName());
        intent.putExtra("is_check_login", false);
        ActivityController<WebviewFullscreenActivity> open = Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup();
        assertNull(shadowOf(open.get()).getNextStartedActivity());
        open.pause().stop().destroy();
        intent.removeExtra("url");
        assertTrue(Robolectric.buildActivity(WebviewFullscreenActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void networkChangeSetsNetworkCookies() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        String cookies = CookieManager.getInstance().getCookie(".sylara.com");
        assertTrue(cookies, cookies.contains("net=1") && cookies.contains("appversion=1.0.0"));
    }
}
