package com.sylara.bshop.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.webkit.CookieManager;

import com.sylara.bshop.ActiveScanActivity;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.NewSelectPictureActivity;
import com.sylara.bshop.NewSignInActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.SelectPictureActivity;
import com.sylara.bshop.UploadPictureActivity;
import com.sylara.bshop.Waits;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CryptoUtil;
import com.sylara.bshop.utils.GlobalState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CCAPPJS.invoke(name, json, cbid) as the page calls it, and what the app answers or opens. */
@RunWith(RobolectricTestRunner.class)
public class BridgeMethodsTest {

    private Application app;
    private WebviewActivity web;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        Bridge.login();
        web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app, WebviewActivity.class).putExtra("url", ApiUrls.faqUrl)).setup().get();
    }

    private JSONObject call(String name, String json) throws Exception {
        Bridge.invoke(web, name, json, "cb");
        return Bridge.answer(web);
    }

    private Intent opened(String name, String json) {
        Bridge.invoke(web, name, json, "cb");
        return shadowOf(web).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void infoAndCookieMethodsAnswerThePage() throws Exception {
        JSONObject info = new JSONObject(((com.sylara.bshop.hybrid.js.HybridJsCore)
                shadowOf(web.mWebView).getJavascriptInterface("CCAPPJS")).init());
        assertEquals(AppUtils.getScreenHeight(web), info.getInt("screenHeight"));
        assertEquals(AppUtils.getScreenWidth(web), info.getInt("screenWidth"));
        assertEquals(info.toString(), call("nativeInfo", "").getJSONObject("data").toString());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("shop-wifi");
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("shop-wifi", call("wifiInfo", "").getJSONObject("data").getString("wifiName"));

        CookieManager.getInstance().setCookie("http://127.0.0.1/", "shopCode=S0001");
        String query = "{\"params\":[{\"domain\":\"http://127.0.0.1/\",\"cookies\":[\"shopCode\"]}]}";
        assertEquals("S0001", call("getCookie", query).getJSONObject("data")
                .getJSONObject("shopCode").getString("value"));
        assertEquals(0, call("deleteCookie", query).getInt("code"));
        assertEquals(10000, call("getCookie", "{}").getInt("code"));
    }

    @Test
    public void methodsOpenTheirScreens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(".ActiveScanActivity", screen(opened("scanqrcode", "")));
        Intent url = opened("openUrl", "{\"url\":\"" + ApiUrls.faqUrl + "\",\"title\":false}");
        assertEquals(".WebviewFullscreenActivity", screen(url));
        assertEquals(ApiUrls.faqUrl, url.getStringExtra("url"));
        assertEquals(".WebviewActivity", screen(opened("openUrl", "{\"url\":\"" + ApiUrls.faqUrl + "\"}")));
        assertEquals("T1001", opened("patrolSign", "{\"crmTaskId\":\"T1001\",\"taskType\":\"1\"}")
                .getStringExtra("crmTaskId"));
        assertEquals(1, opened("gold", "").getIntExtra(MainActivity.TO_TAB, 0));
        assertEquals(5001, opened("modifyfile", "{\"orderInfoId\":5001}")
                .getIntExtra(UploadPictureActivity.ORDER_ID, 0));
        assertEquals(".NewSelectPictureActivity", screen(opened("uploadfile", "{\"orderInfoId\":-1}")));
        Bridge.invoke(web, "uploadfile", "{\"orderInfoId\":5001}", "cb");
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        assertEquals(".SelectPictureActivity", screen(shadowOf(web).getNextStartedActivity()));
        Bridge.invoke(web, "nativeCameraAlbum", "{\"orderInfoId\":5001}", "cb");
        ShadowDialog.getLatestDialog().findViewById(R.id.first_tv).performClick();
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(web).getNextStartedActivity().getAction());
        assertEquals("android.media.action.IMAGE_CAPTURE", opened("nativecamera", "").getAction());
        assertEquals("tel:10086", opened("callphone", "{\"phone\":\"10086\"}").getDataString());
    }

    @Test
    public void pageControlMethods() throws Exception {
        call("editmenu", "{\"editText\":\"保存\"}");
        assertEquals("保存", web.mTitleBar.getRightBtn().getText().toString());
        web.mTitleBar.getRightBtn().performClick();
        assertEquals(0, Bridge.answer(web).getInt("code"));

        shadowOf(web.mWebView).setCanGoBack(true);
        call("goback", "");
        assertEquals(1, shadowOf(web.mWebView).getGoBackInvocations());
        call("sign", "{\"type\":\"shoplist\",\"shopid\":\"S0001\",\"shopname\":\"A\",\"industry\":\"2\"}");
        assertEquals("S0001", shadowOf(web).getResultIntent().getStringExtra("shopId"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aesKeyIsFetchedAndPageTextDecrypted() throws Exception {
        GlobalState.firstText = "";
        Bridge.invoke(web, "getaeskeyiv", "", "cb");
        Waits.until(() -> Bridge.answer(web) != null);
        JSONObject data = Bridge.answer(web).getJSONObject("data");
        assertEquals(344, data.getString("key").replace("\n", "").length());
        assertEquals(344, data.getString("iv").replace("\n", "").length());

        CryptoUtil crypto = CryptoUtil.getInstance();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(crypto.getKey().getBytes("UTF-8"), "AES"),
                new IvParameterSpec(crypto.getIv().getBytes("UTF-8")));
        String secret = Base64.encodeToString(aes.doFinal("店铺数据".getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals("店铺数据", call("aesdncrypt", "{\"result\":\"" + secret + "\"}")
                .getJSONObject("data").getString("aesResult"));
    }

    @Test
    public void unknownMethodAnswers10001() throws Exception {
        assertEquals(10001, call("noSuchMethod", "{}").getInt("code"));
    }
}
