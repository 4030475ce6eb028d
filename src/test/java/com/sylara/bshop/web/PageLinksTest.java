package com.sylara.bshop.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.utils.ApiUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** baidubshop:// links and other schemes as the page loads them, JS dialogs, page prompts. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    private Application app;
    private WebviewActivity web;
    private ShadowWebView page;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        Bridge.login();
        web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app, WebviewActivity.class).putExtra("url", ApiUrls.faqUrl)).setup().get();
        page = shadowOf(web.mWebView);
        page.getWebViewClient().onPageStarted(web.mWebView, ApiUrls.faqUrl, null);
        page.getWebViewClient().onPageFinished(web.mWebView, ApiUrls.faqUrl);
    }

    private boolean load(String url) {
        return page.getWebViewClient().shouldOverrideUrlLoading(web.mWebView, url);
    }

    private Intent opened(String url) {
        assertTrue(load(url));
        return shadowOf(web).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(web.getMainLooper()).idle();
    }

    @Test
    public void linksOpenScreensAndDialogs() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent next = opened("baidubshop://openUrl?" + Uri.encode("{\"url\":\"" + ApiUrls.faqUrl + "#a\"}"));
        assertEquals(ApiUrls.faqUrl + "#a", next.getStringExtra("url"));
        assertEquals(ApiUrls.faqUrl, next.getStringExtra("referer"));
        assertEquals("tel:10086", opened("baidubshop://callphone?phone=10086").getDataString());
        assertEquals(5001, opened("baidubshop://modifyfile?orderInfoId=5001").getIntExtra("orderId", 0));
        assertEquals(".SignInActivity", opened("baidubshop://patrolSign").getComponent().getShortClassName());
        assertEquals("android.media.action.IMAGE_CAPTURE", opened("baidubshop://nativecamera").getAction());
        load("baidubshop://uploadfile?orderInfoId=5001");
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals(5001, shadowOf(web).getNextStartedActivity().getIntExtra("orderId", 0));
        load("baidubshop://share?" + Uri.encode("{\"title\":\"店铺\",\"webUrl\":\"" + ApiUrls.faqUrl + "\"}"));
        assertEquals(2, shadowOf(dialog()).getItems().length);
        load("baidubshop://cashLoan");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linksAnswerAndSteerThePage() {
        load("baidubshop://nativeInfo");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("getNativeInformation({"));
        load("baidubshop://location");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("locationCoordinate(false, "));
        page.getWebViewClient().onPageStarted(web.mWebView, ApiUrls.faqUrl + "#2", null);
        load("baidubshop://refresh");
        assertEquals(ApiUrls.faqUrl + "#2", page.getLastLoadedUrl());
        load("baidubshop://clearHistory");
        assertTrue(page.wasClearHistoryCalled());
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        load("baidubshop://showSoftInput");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        load("baidubshop://hideSoftInput");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        page.setCanGoBack(true);
        load("baidubshop://goback");
        assertEquals(1, page.getGoBackInvocations());
        load("baidubshop://backtohome");
        assertTrue(web.isFinishing());
        load("baidubshop://sign?" + Uri.encode("{\"type\":\"report\",\"progress\":\"100\"}"));
        assertEquals("100", shadowOf(web).getResultIntent().getStringExtra("progress"));
    }

    @Test
    public void malformedOpenUrlLinkOpensNothing() {
        assertTrue(load("baidubshop://openUrl?{\"url\":"));
        assertTrue(load("baidubshop://openUrl?" + Uri.encode("{\"url\":\"no link\"}")));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void otherSchemesAskFirstAndJsDialogsAreAppDialogs() {
        assertTrue(load("tel:10086"));
        assertEquals("确定要拨打电话 10086 吗？", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());

        boolean[] answer = new boolean[1];
        JsResult result = new JsResult(r -> answer[0] = r.getResult());
        shadowOf(web.mWebView).getWebChromeClient().onJsConfirm(web.mWebView, ApiUrls.faqUrl, "删除？", result);
        assertEquals("删除？", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(answer[0]);
        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = r.getResult());
        page.getWebChromeClient().onJsPrompt(web.mWebView, ApiUrls.faqUrl, "数量", "3", prompt);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", prompt.getStringResult());
        page.getWebChromeClient().onJsAlert(web.mWebView, ApiUrls.faqUrl, "已保存", new JsResult(r -> { }));
        assertEquals("已保存", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void fileChooserAndGeolocationPromptsReachTheScreen() {
        Uri[][] files = new Uri[1][];
        page.getWebChromeClient().onShowFileChooser(web.mWebView, v -> files[0] = v, null);
        Intent chooser = shadowOf(web).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(web).receiveResult(chooser, WebviewActivity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, files[0][0]);

        boolean[] allowed = new boolean[1];
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> allowed[0] = allow);
        web.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }
}
