/*
 * Robolectric tests of the CCAPPJS bridge. Each test gets a signed-in web screen on the FAQ page
 * and calls bridge methods through the Bridge helper. The checks read the {code, msg, data}
 * answer, the intents the screen starts, and its dialogs and result intent. Shadows of the
 * location, wifi and content services stand in for the device, covering location, sharing, saving
 * images, cookies, decryption and the wallet listener.
 */
package com.sylara.bshop.web;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import com.baidu.wallet.api.ILightAppListener;
import com.baidu.wallet.lightapp.base.LightAppWrapper;
import com.sylara.bshop.*;
import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.utils.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.sylara.bshop.web.Bridge.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CCAPPJS.invoke(name, json, cbid) as the page calls it; share, saving an image, the wallet listener. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The initializer runs for each test instance, so every test signs in and opens a fresh web
     * screen before its method starts.
     */
    private final WebviewActivity web = Bridge.open(ApiUrls.faqUrl);

    /**
     * Returns null when the method started no screen; each call consumes one started intent.
     */
    private Intent opened(String name, String json) {
        Bridge.invoke(web, name, json, "cb");
        return shadowOf(web).getNextStartedActivity();
    }

    /**
     * The bridge's location lookups read this last-known GPS fix, which needs the fine location
     * permission granted first.
     */
    private void locateAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void infoAndCookieMethodsAnswer() throws Exception {
        // init returns the device info as JSON, and nativeInfo must answer with the same object as
        // its data.
        JSONObject info = new JSONObject(((HybridJsCore) shadowOf(web.mWebView).getJavascriptInterface("CCAPPJS")).init());
        assertEquals(AppUtils.getScreenHeight(web), info.getInt("screenHeight"));
        assertEquals(info.toString(), call(web, "nativeInfo", "").getJSONObject("data").toString());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("shop-wifi");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("shop-wifi", call(web, "wifiInfo", "").getJSONObject("data").getString("wifiName"));

        CookieManager.getInstance().setCookie(ApiUrls.baseUrl, "shopCode=S0001");
        // getCookie takes a list of domains, each with the cookie names to read. It answers with
        // each name mapped to an object holding its value.
        String query = "{\"params\":[{\"domain\":\"" + ApiUrls.baseUrl + "\",\"cookies\":[\"shopCode\"]}]}";
        assertEquals("S0001", call(web, "getCookie", query).getJSONObject("data").getJSONObject("shopCode").getString("value"));
        assertEquals(0, call(web, "deleteCookie", query).getInt("code"));
    }

    @Test
    public void methodsOpenTheirScreens() {
        // With these granted, scanning, calling and the camera start their screens at once instead
        // of asking first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(".ActiveScanActivity", opened("scanqrcode", "").getComponent().getShortClassName());
        Intent page = opened("openUrl", "{\"url\":\"" + ApiUrls.faqUrl + "\",\"title\":false}");
        assertEquals(".WebviewFullscreenActivity", page.getComponent().getShortClassName());
        assertEquals(ApiUrls.faqUrl, page.getStringExtra("url"));
        assertEquals("T1001", opened("patrolSign", "{\"crmTaskId\":\"T1001\"}").getStringExtra("crmTaskId"));
        assertEquals(1, opened("gold", "").getIntExtra("toTab", 0));
        assertEquals(5001, opened("modifyfile", "{\"orderInfoId\":5001}").getIntExtra("orderId", 0));
        // uploadfile and nativeCameraAlbum first show a source dialog; done leads to their two
        // select screens.
        Bridge.invoke(web, "uploadfile", "{\"orderInfoId\":5001}", "cb");
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals(".SelectPictureActivity", shadowOf(web).getNextStartedActivity().getComponent().getShortClassName());
        Bridge.invoke(web, "nativeCameraAlbum", "{\"orderInfoId\":5001}", "cb");
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals(".NewSelectPictureActivity", shadowOf(web).getNextStartedActivity().getComponent().getShortClassName());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, opened("nativecamera", "").getAction());
        assertEquals("tel:10086", opened("callphone", "{\"phone\":\"10086\"}").getDataString());
    }

    @Test
    public void methodsSteerThePage() throws Exception {
        locateAt(30.27, 120.15);
        Bridge.invoke(web, "location", "", "cb");
        // The location answer is posted to the main looper, so it appears only after idling.
        shadowOf(web.getMainLooper()).idle();
        assertEquals(30.27, Bridge.answer(web).getJSONObject("data").getDouble("latitude"), 1e-9);

        Bridge.invoke(web, "share", "{\"title\":\"店铺\",\"text\":\"好店\"}", "cb");
        // Item 0 of the share dialog starts a system chooser; the page is then answered with code
        // 0.
        shadowOf(Bridge.dialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).getNextStartedActivity().getAction());
        assertEquals(0, Bridge.answer(web).getInt("code"));

        call(web, "editmenu", "{\"editText\":\"保存\"}");
        // editmenu sets the right title button's text, and a click on it answers the page with
        // code 0.
        web.mTitleBar.getRightBtn().performClick();
        assertEquals("保存", web.mTitleBar.getRightBtn().getText().toString());
        assertEquals(0, Bridge.answer(web).getInt("code"));
        // Only with a back history does goback call the web view's goBack, counted once here.
        shadowOf(web.mWebView).setCanGoBack(true);
        call(web, "goback", "");
        assertEquals(1, shadowOf(web.mWebView).getGoBackInvocations());
        call(web, "sign", "{\"type\":\"shoplist\",\"shopid\":\"S0001\",\"shopname\":\"A\",\"industry\":\"2\"}");
        // sign puts the shop id into the screen's result intent; close answers and then finishes
        // the screen.
        assertEquals("S0001", shadowOf(web).getResultIntent().getStringExtra("shopId"));
        assertEquals(0, call(web, "close", "").getInt("code"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aesKeyIsFetchedAndPageTextDecrypted() throws Exception {
        // With the key cleared, getaeskeyiv asks the backend, so the answer arrives later. Key and
        // iv are checked for length with line breaks removed.
        GlobalState.encryptKey = "";
        Bridge.invoke(web, "getaeskeyiv", "", "cb");
        Waits.until(() -> Bridge.answer(web) != null);
        JSONObject data = Bridge.answer(web).getJSONObject("data");
        assertEquals(344, data.getString("key").replace("\n", "").length());
        assertEquals(344, data.getString("iv").replace("\n", "").length());

        CryptoUtil crypto = CryptoUtil.getInstance();
        // The text is encrypted with CryptoUtil's key and iv as raw UTF-8 bytes, using
        // AES/CBC/PKCS5Padding and unwrapped Base64. aesdncrypt must return the original text.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(crypto.getKey().getBytes("UTF-8"), "AES"),
                new IvParameterSpec(crypto.getIv().getBytes("UTF-8")));
        String secret = Base64.encodeToString(aes.doFinal("店铺数据".getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals("店铺数据", call(web, "aesdncrypt", "{\"result\":\"" + secret + "\"}")
                .getJSONObject("data").getString("aesResult"));
    }

    @Test
    public void unknownMethodAnswers10001() throws Exception {
        // Any name the bridge does not know is answered with code 10001 instead of an exception.
        assertEquals(10001, call(web, "noSuchMethod", "{}").getInt("code"));
    }

    @Test
    public void sharedImageIsSavedToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's media store: the new picture's file and its row
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the media row ending in /1 land in saved. The fake cursor answers that
        // row's query with one path for any column.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndexOrThrow(String column) { return 0; }
            public String getString(int column) { return "/sdcard/Pictures/shop.jpg"; }
            public void close() { }
        });
        Bridge.invoke(web, "share", "{\"saveImgUrl\":\"" + ApiUrls.baseUrl + "img/shop.png\"}", "cb");
        // Item 1 saves the image: it is downloaded, written to the gallery, and confirmed by a
        // toast once done.
        shadowOf(Bridge.dialog()).clickOnItem(1);
        Waits.until(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.size() > 0);
    }

    @Test
    public void savingWhatIsNoImageEndsQuietly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the page's save link is no image: the download thread must end without an uncaught exception
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        // Failures on the download thread are caught here instead of by the app's handler, which
        // the finally block restores.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // Threads running before the call are left out. Those started afterwards with default
            // names are joined for up to 10 s each, so the thread ends before the check.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            Bridge.invoke(web, "share", "{\"saveImgUrl\":\"" + ApiUrls.faqUrl + "\"}", "cb");
            shadowOf(Bridge.dialog()).clickOnItem(1);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void walletListenerSharesAndLocates() {
        Map<String, String> share = new HashMap<>();
        share.put("key_share_title", "钱包活动");
        share.put("key_share_content", "领红包");
        share.put("key_share_link", "https://pay.example.com/p");
        int[] code = {-1};
        // The wallet reaches the listener that the app registered at its start.
        ILightAppListener wallet = LightAppWrapper.getInstance().getLightAppListener();
        // callShare shows the same share dialog as the page's share; its callback gets code 0 once
        // item 0 starts the chooser.
        assertTrue(wallet.callShare(web, share, (c, msg) -> code[0] = c));
        shadowOf(Bridge.dialog()).clickOnItem(0);
        Intent sent = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Title, content and link reach the share as the page gave them.
        assertEquals("钱包活动", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("领红包"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://pay.example.com/p"));
        assertEquals(0, code[0]);

        Object[] got = new Object[1];
        // Without the location permission the listener does not take the request.
        assertFalse(wallet.getCurrentLocation(location -> got[0] = location));
        // With it but no fix, the failed lookup still answers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(wallet.getCurrentLocation(location -> got[0] = location));
        shadowOf(web.getMainLooper()).idle();
        assertFalse(((com.sylara.bshop.utils.LocationUtil.MyLocation) got[0]).succ);
        locateAt(30.27, 120.15);
        wallet.getCurrentLocation(location -> got[0] = location);
        shadowOf(web.getMainLooper()).idle();
        // With a fix set, the callback's location carries the fix's longitude.
        assertEquals(120.15, ((com.sylara.bshop.utils.LocationUtil.MyLocation) got[0]).longitude, 1e-9);
    }
}
