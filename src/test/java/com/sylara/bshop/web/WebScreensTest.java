package com.sylara.bshop.web;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;

import com.sylara.bshop.NewWebviewActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens: url, referer, title and colours, net-error page, back, login check. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Test
    public void webScreenLoadsShowsErrorPageAndGoesBack() throws Exception {
        long t0 = System.currentTimeMillis();
        Bridge.login();
        System.err.println("TIMING login " + (System.currentTimeMillis() - t0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("url", ApiUrls.faqUrl).putExtra("referer", "http://127.0.0.1/ref")
                .putExtra("title_color", 0xFF112233);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        ShadowWebView page = shadowOf(web.mWebView);
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());
        assertEquals("http://127.0.0.1/ref", page.getLastAdditionalHttpHeaders().get("Referer"));
        assertNull(shadowOf(web).getNextStartedActivity());

        page.getWebViewClient().onPageStarted(web.mWebView, ApiUrls.faqUrl, null);
        page.getWebChromeClient().onReceivedTitle(web.mWebView, "常见问题");
        page.getWebViewClient().onPageFinished(web.mWebView, ApiUrls.faqUrl);
        android.widget.TextView title = web.mTitleBar.findViewById(R.id.title_center_tv);
        assertEquals("常见问题", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());

        page.getWebViewClient().onReceivedError(web.mWebView, -2, "down", ApiUrls.faqUrl);
        View retry = web.mWebView.findViewById(R.id.load_net_btn);
        assertTrue(retry.isShown());
        page.pushEntryToHistory("x");
        retry.performClick();
        assertEquals(ApiUrls.faqUrl, page.getLastLoadedUrl());

        Bridge.invoke(web, "pagefinish", "{}", "pf");
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, Bridge.answer(web).getInt("code"));
        page.pushEntryToHistory(ApiUrls.faqUrl + "#2");
        web.mTitleBar.getLeftBtn().performClick();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}
