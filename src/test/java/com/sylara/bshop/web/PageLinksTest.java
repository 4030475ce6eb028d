/*
 * Robolectric tests that drive the web screen through its WebViewClient and WebChromeClient by
 * hand, then check what the screen started, showed, evaluated or asked for. The inputs are
 * custom-scheme links, ordinary links, and JavaScript dialog, file-chooser and geolocation
 * callbacks. Every test uses the screen in the fields, opened on the FAQ page through Bridge.open;
 * JUnit builds a new instance per test method, so no test sees another's screen. The helpers load
 * a url, pop the intent it started, press a button of the current dialog and read its message.
 */
package com.sylara.bshop.web;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.utils.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** baidubshop:// and other links as the page loads them, its JS dialogs, file and location prompts. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WebviewActivity web = Bridge.open(ApiUrls.faqUrl);
    /**
     * Robolectric's shadow of the web view; it hands back the clients the screen installed and
     * records loads, evaluated scripts, history clearing and back navigation.
     */
    private final ShadowWebView page = shadowOf(web.mWebView);

    /**
     * Returns what the screen's WebViewClient answers for the url; true means the client took the
     * link itself instead of letting the web view load it.
     */
    private boolean load(String url) {
        return page.getWebViewClient().shouldOverrideUrlLoading(web.mWebView, url);
    }

    /**
     * Asserts the link was claimed, then returns the oldest intent not yet read;
     * getNextStartedActivity removes it from Robolectric's queue, so each call sees only intents
     * started after earlier reads.
     */
    private Intent opened(String url) {
        assertTrue(load(url));
        return shadowOf(web).getNextStartedActivity();
    }

    private void click(int button) {
        Bridge.dialog().getButton(button).performClick();
        // Idling runs what the click posted to the main thread, such as a JavaScript dialog's
        // result, before the caller asserts.
        shadowOf(web.getMainLooper()).idle();
    }

    private String message() {
        return shadowOf(Bridge.dialog()).getMessage().toString();
    }

    @Test
    public void linksOpenScreensAndDialogs() {
        // These permissions are held from the start, so the links below run on the path where the
        // screen already has them; location is not granted, which the cashLoan link at the end
        // relies on.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A finished load of the FAQ page comes first: the referer that the openUrl link passes on
        // is expected to be this page's url.
        page.getWebViewClient().onPageFinished(web.mWebView, ApiUrls.faqUrl);
        // The JSON payload, e.g. {"url":"<faq>#a"}, is URL-encoded as the whole query of the link;
        // the started screen is expected to get that url plus the FAQ page as referer.
        Intent next = opened("baidubshop://openUrl?" + Uri.encode("{\"url\":\"" + ApiUrls.faqUrl + "#a\"}"));
        assertEquals(ApiUrls.faqUrl + "#a", next.getStringExtra("url"));
        assertEquals(ApiUrls.faqUrl, next.getStringExtra("referer"));
        assertEquals("tel:10086", opened("baidubshop://callphone?phone=10086").getDataString());
        // Read with a default of 0, so a missing or non-integer extra fails the assertion rather
        // than matching.
        assertEquals(5001, opened("baidubshop://modifyfile?orderInfoId=5001").getIntExtra("orderId", 0));
        assertEquals(".SignInActivity", opened("baidubshop://patrolSign").getComponent().getShortClassName());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, opened("baidubshop://nativecamera").getAction());
        // uploadfile is expected to show a dialog instead of starting a screen; clicking the
        // dialog's done view is what starts the screen carrying the order id.
        load("baidubshop://uploadfile?orderInfoId=5001");
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals(5001, shadowOf(web).getNextStartedActivity().getIntExtra("orderId", 0));
        load("baidubshop://share?" + Uri.encode("{\"title\":\"店铺\"}"));
        // The share link is expected to show a list dialog with exactly two items.
        assertEquals(2, shadowOf(Bridge.dialog()).getItems().length);
        load("baidubshop://cashLoan");
        // Location was not granted above, so the link is expected to request it, with fine
        // location as the first permission asked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linksAnswerAndSteerThePage() {
        load("baidubshop://nativeInfo");
        // Links that answer the page do so by evaluating JavaScript; only the start of the call is
        // checked, not the arguments after it.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("getNativeInformation({"));
        load("baidubshop://location");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("locationCoordinate(false, "));
        // The page reports a start on the #2 url, which differs from the url the screen opened
        // with, so the next assertion shows that refresh reloads the last started url.
        page.getWebViewClient().onPageStarted(web.mWebView, ApiUrls.faqUrl + "#2", null);
        load("baidubshop://refresh");
        assertEquals(ApiUrls.faqUrl + "#2", page.getLastLoadedUrl());
        load("baidubshop://clearHistory");
        assertTrue(page.wasClearHistoryCalled());
        // Robolectric's shadow of this service tracks whether the soft keyboard was last shown or
        // hidden.
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        load("baidubshop://showSoftInput");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        load("baidubshop://hideSoftInput");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // With history allowed, goback is expected to call goBack exactly once.
        page.setCanGoBack(true);
        load("baidubshop://goback");
        assertEquals(1, page.getGoBackInvocations());
        load("baidubshop://backtohome");
        assertTrue(web.isFinishing());
        // sign runs after backtohome has already finished the screen; the shadow still records
        // what setResult was given, so the result intent can be read.
        load("baidubshop://sign?" + Uri.encode("{\"type\":\"report\",\"progress\":\"100\"}"));
        assertEquals("100", shadowOf(web).getResultIntent().getStringExtra("progress"));
    }

    @Test
    public void malformedOpenUrlLinkOpensNothing() {
        // One link carries unencoded, cut-off JSON and the other a url that is not a link; both
        // are still claimed by the client.
        assertTrue(load("baidubshop://openUrl?{\"url\":"));
        assertTrue(load("baidubshop://openUrl?" + Uri.encode("{\"url\":\"no link\"}")));
        // Null means neither link started any screen.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void otherSchemesAskFirstAndJsDialogsAreAppDialogs() {
        // A tel: link outside the custom scheme is still claimed, but it is expected to ask first
        // in a dialog naming the number; only the positive button starts the dial intent.
        assertTrue(load("tel:10086"));
        assertEquals("确定要拨打电话 10086 吗？", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());

        // The results are built with a no-op receiver; their shadows record whether confirm or
        // cancel was called on them.
        JsResult confirm = new JsResult(r -> { });
        page.getWebChromeClient().onJsConfirm(web.mWebView, null, "删除？", confirm);
        assertEquals("删除？", message());
        // The negative button of the app's dialog is expected to cancel the page's confirm.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(r -> { });
        page.getWebChromeClient().onJsPrompt(web.mWebView, null, "数量", "3", prompt);
        // Pressing positive without editing is expected to hand back the prompt's default value,
        // "3".
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", prompt.getStringResult());
        // An alert is expected to appear as an app dialog showing the page's message.
        page.getWebChromeClient().onJsAlert(web.mWebView, null, "已保存", new JsResult(r -> { }));
        assertEquals("已保存", message());
    }

    @Test
    public void fileChooserAndGeolocationPromptsReachTheScreen() {
        // One-element arrays hold what the callbacks receive, since a lambda can only capture
        // effectively final locals.
        Uri[][] files = new Uri[1][];
        // Opening the chooser is expected to start a picking screen; its result is then delivered
        // with a content uri as data, and that uri should reach the page's callback.
        page.getWebChromeClient().onShowFileChooser(web.mWebView, v -> files[0] = v, null);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), WebviewActivity.RESULT_OK,
                new Intent().setData(picked));
        assertEquals(picked, files[0][0]);

        boolean[] allowed = new boolean[1];
        // The callback records the allow flag it is given; the test expects true once the
        // permission result below is in.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(ApiUrls.baseUrl,
                (origin, allow, retain) -> allowed[0] = allow);
        String[] asked = shadowOf(web).getLastRequestedPermission().requestedPermissions;
        // Both requested permissions are granted, passing back exactly the names the screen asked
        // for.
        web.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }
}
