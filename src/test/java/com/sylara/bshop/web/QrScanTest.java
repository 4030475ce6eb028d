package com.sylara.bshop.web;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sylara.bshop.ActiveScanActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.Waits;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.utils.ApiUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR scan: Robolectric's camera stands for the device and is fed preview frames. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylara.bshop.qrcode")
public class QrScanTest {

    private ActiveScanActivity scan;

    @Before
    public void setUp() {
        Bridge.login();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Opens the scan screen and lets the preview surface come up, as the device does. */
    private Camera open() {
        scan = Robolectric.buildActivity(ActiveScanActivity.class).setup().get();
        TextureView preview = scan.findViewById(R.id.camera_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                preview.getWidth(), preview.getHeight());
        shadowOf(scan.getMainLooper()).idle();
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraManager"), "camera");
    }

    /** A white NV21 preview frame with text as a QR code in its middle (none when null). */
    private static void feed(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = h * 2 / 3;
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        BitMatrix qr = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; text != null && y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[((h - side) / 2 + y) * w + (w - side) / 2 + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void shopCodeOpensItsPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        feed(open(), "BSHOP-SHOP-S0001");
        Waits.until(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebviewFullscreenActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.baseUrl + "h5/shop?code=S0001", page.getStringExtra("url"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void textTheServerRefusesShowsItWithRetry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = open();
        feed(camera, "HELLO-7");
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("二维码内容：HELLO-7，请重试", dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(scan.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void noCodeIn15SecondsShowsRetry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = open();
        feed(camera, null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Waits.until(() -> {
            feed(camera, null);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        assertEquals("扫描失败，请重试", dialogText());
    }

    @Test
    public void noCameraPermissionOffersSettings() {
        open();
        shadowOf(scan).getNextStartedActivity();
        scan.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(scan.getMainLooper()).idle();
        Intent settings = shadowOf(scan).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.sylara.bshop", settings.getDataString());
    }
}
