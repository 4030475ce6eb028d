/*
 * Robolectric tests of the QR scan screen, with Robolectric's camera shadow playing the device.
 * open signs in, registers camera id 0, optionally grants the camera, builds the screen, fires the
 * preview surface's availability by hand and pulls the screen's Camera out by reflection. feed
 * then pushes an NV21 frame, with a ZXing-drawn code or none, through the preview callback the
 * screen registered. The scan field set by open is what click and the assertions use, so open must
 * run first in each test. The qrcode package is added to Robolectric's instrumented packages so
 * that advancing Robolectric's clock reaches the scanner's timing calls.
 */
package com.sylara.bshop.web;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sylara.bshop.*;
import com.sylara.bshop.utils.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QR scan: Robolectric's camera stands for the device and is fed preview frames (scan clock faked). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylara.bshop.qrcode")
public class QrScanTest {

    private ActiveScanActivity scan;

    /** Opens the scan screen as a signed-in user; the preview surface comes up as on the device. */
    private Camera open(boolean cameraAllowed) {
        // A new CameraInfo has facing 0, which is CAMERA_FACING_BACK, so the default device has
        // one back camera.
        return open(cameraAllowed, new Camera.CameraInfo());
    }

    /** As open, on a device whose only camera, id 0, is described by info. */
    private Camera open(boolean cameraAllowed, Camera.CameraInfo info) {
        Bridge.login();
        // Registered before the screen is built, so the camera count and info the screen reads
        // describe this single camera.
        ShadowCamera.addCameraInfo(0, info);
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // setup() runs the screen through create, start and resume and makes it visible, so its
        // views are laid out and have sizes.
        scan = Robolectric.buildActivity(ActiveScanActivity.class).setup().get();
        TextureView preview = scan.findViewById(R.id.camera_preview);
        // Robolectric never creates a real preview surface, so the listener is called directly
        // with a dummy SurfaceTexture and the view's own size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                preview.getWidth(), preview.getHeight());
        shadowOf(scan.getMainLooper()).idle();
        // Reads the private field camera of the private field cameraManager; renaming either field
        // breaks every test that uses the returned camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "cameraManager"), "camera");
    }

    /** A white NV21 preview frame with text as a QR code in its middle (none when null). */
    private static void feed(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // For a 640x480 preview, side is 320 and the frame holds 640*480*3/2 = 460800 bytes: a
        // 307200-byte luminance plane followed by interleaved chroma.
        int w = size.width, h = size.height, side = h * 2 / 3;
        byte[] frame = new byte[w * h * 3 / 2];
        // Every byte starts at 255, so luminance is white; only the luminance plane is overwritten
        // with the code, and the chroma bytes keep 255.
        Arrays.fill(frame, (byte) 255);
        // String.valueOf turns a null text into "null", so encode always gets a string; the loop
        // below then draws nothing for null, leaving a blank frame.
        BitMatrix qr = new QRCodeWriter().encode(String.valueOf(text), BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; text != null && y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Centres the code: in the 640x480 example, module (x, y) lands at offset (80 + y)
                // * 640 + 160 + x, and dark modules become 0.
                frame[((h - side) / 2 + y) * w + (w - side) / 2 + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback the screen registered on this camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static boolean alert() {
        // Only an AlertDialog counts, so a dialog of any other type does not end a wait.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog;
    }

    private void click(int button) {
        Bridge.dialog().getButton(button).performClick();
        // Idles so that what the button posted has run before the assertions.
        shadowOf(scan.getMainLooper()).idle();
    }

    @Test
    public void shopCodeOpensItsPage() throws Exception {
        feed(open(true), "BSHOP-SHOP-S0001");
        // peek leaves the intent queued, so the next line still takes it.
        Waits.until(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent page = shadowOf(scan).getNextStartedActivity();
        assertEquals(".WebviewFullscreenActivity", page.getComponent().getShortClassName());
        assertEquals(ApiUrls.baseUrl + "h5/shop?code=S0001", page.getStringExtra("url"));
        // After opening the shop page, the scan screen is expected to finish.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void textTheServerRefusesShowsItWithRetry() throws Exception {
        Camera camera = open(true);
        feed(camera, "HELLO-7");
        Waits.until(QrScanTest::alert);
        // A code the server does not map to a page is expected to be shown back with its text and
        // a retry offer.
        assertEquals("二维码内容：HELLO-7，请重试", shadowOf(Bridge.dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Retry is expected to restart the preview so scanning can go on.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void noCodeIn15SecondsShowsRetry() throws Exception {
        Camera camera = open(true);
        feed(camera, null);
        // Robolectric's clock jumps 16 seconds, one past the 15-second limit the test name gives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Waits.until(() -> {
            // A fresh blank frame is fed on every poll, so the screen keeps receiving frames after
            // the clock has moved.
            feed(camera, null);
            return alert();
        });
        assertEquals("扫描失败，请重试", shadowOf(Bridge.dialog()).getMessage().toString());
    }

    @Test
    public void noCameraPermissionOffersSettings() {
        open(false);
        // Takes the first intent the screen started while opening off the queue, so the read after
        // the click gets the one the dialog starts.
        shadowOf(scan).getNextStartedActivity();
        // The denial is delivered by hand, since no permission dialog runs under Robolectric.
        scan.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(scan).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent is expected to open this app's details page through a package: uri
        // of the app's own package.
        assertEquals("package:com.sylara.bshop", settings.getDataString());
    }

    @Test
    public void loneFrontCameraIsOpenedById() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        open(true, front);
        // Only a front camera exists, at id 0, and the screen is expected to open it by that id.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void unorderedPreviewSizesGiveTheClosest() {
        Camera device = Camera.open(0);
        // The sizes are set on camera 0's shadow parameters before the screen opens it, in no
        // sorted order; the test relies on them still being there when the screen opens camera 0
        // again.
        ShadowCamera.ShadowParameters sizes = shadowOf(device.getParameters());
        // initSupportedPreviewSizes starts an empty list, so only the three sizes below are
        // offered.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 960);
        sizes.addSupportedPreviewSize(1920, 1080);
        sizes.addSupportedPreviewSize(320, 240);
        device.release();
        Camera.Size size = open(true).getParameters().getPreviewSize();
        // Of 1280x960, 1920x1080 and 320x240, the screen is expected to choose 320x240.
        assertEquals(320, size.width);
        assertEquals(240, size.height);
    }

    @Test
    public void scanLineSpansTheFrame() {
        open(true);
        View frame = scan.findViewById(R.id.frame);
        RectF line = new RectF();
        // The frame is drawn onto a Canvas subclass that catches each drawBitmap with a matrix;
        // the bitmap's bounds are mapped through that matrix into line, so after drawing, line
        // holds the last such bitmap's drawn rectangle.
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                line.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(line);
            }
        });
        // Within half a pixel: for example, a 10-pixel-wide bitmap scaled by 72 must come out 720
        // wide on a 720-wide frame.
        assertEquals(frame.getWidth(), line.width(), 0.5f);
    }
}
