package com.sylara.bshop.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sylara.bshop.Waits;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.wallet.LightAppListenerImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share sheet (ImageShareUtil over the share stand-in), saving a shared image, the wallet listener. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWalletTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private WebviewActivity page() {
        Bridge.login();
        return Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app, WebviewActivity.class).putExtra("url", ApiUrls.faqUrl)).setup().get();
    }

    @Test
    public void sharedImageIsSavedToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the device's media store: the new picture's file and its row
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndexOrThrow(String column) { return 0; }
            public String getString(int column) { return "/sdcard/Pictures/shop.jpg"; }
            public void close() { }
        });
        WebviewActivity web = page();
        Bridge.invoke(web, "share", "{\"title\":\"店铺\",\"saveImgUrl\":\"" + ApiUrls.baseUrl + "img/shop.png\"}", "cb");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Waits.until(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.size() > 0);
    }

    @Test
    public void walletListenerSharesAndLocates() {
        WebviewActivity web = page();
        Map<String, String> share = new HashMap<>();
        share.put("key_share_title", "钱包");
        share.put("key_share_content", "领红包");
        share.put("key_share_link", "https://pay.example.com/p");
        int[] code = {-1};
        LightAppListenerImp wallet = new LightAppListenerImp(app);
        assertTrue(wallet.callShare(web, share, (c, msg) -> code[0] = c));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent sent = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("领红包\nhttps://pay.example.com/p", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, code[0]);

        ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Object[] got = new Object[1];
        wallet.getCurrentLocation(location -> got[0] = location);
        shadowOf(web.getMainLooper()).idle();
        assertEquals(120.15, ((LocationUtil.MyLocation) got[0]).longitude, 1e-9);
    }
}
