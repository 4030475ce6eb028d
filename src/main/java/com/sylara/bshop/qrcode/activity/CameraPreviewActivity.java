/*
 * Drives a barcode scan screen. Subclasses supply the preview view, the scan rectangle and the
 * result callbacks, while this base class runs the camera lifecycle and the decoding. Preview
 * frames arrive through a listener and go to a single background thread, which crops them to the
 * scan rectangle and runs a ZXing multi-format reader; the outcome returns to the main thread as a
 * handler message. The handler also repeats focus every second and re-arms the frame listener
 * after each failed decode, so frames are decoded one at a time. Scanning starts on resume and
 * stops on pause, on missing permission, on timeout or after a successful read.
 */
package com.sylara.bshop.qrcode.activity;

import android.Manifest;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.camera.CameraController;
import com.sylara.bshop.camera.CameraView;
import com.sylara.bshop.camera.PermissionCallback;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PermissionRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CameraPreviewActivity extends BaseActivity implements PermissionCallback {
    private static final String TAG = CameraPreviewActivity.class.getSimpleName();

    /**
     * Message codes for the main-thread handler; the preview views also post MSG_AUTO_FOCUS and
     * MSG_PREVIEW_FRAME through the handler they are given.
     */
    public static final int MSG_AUTO_FOCUS = 1;
    public static final int MSG_PREVIEW_FRAME = 2;
    public static final int MSG_TIME_OUT = 3;
    public static final int MSG_SUCCESS = 4;

    /**
     * Timeout in milliseconds (15 000), counted from scanStartTime, which startScan resets; the
     * focus interval below is 1 000 ms.
     */
    public static final long TIME_SCAN_TIME_OUT = 15 * 1000;
    public static final int TIME_CAMERA_AUTO_FOCUS = 1 * 1000;

    private CameraView cameraPreview;
    private CameraController cameraManager;
    /**
     * Crop rectangle in preview-frame coordinates, computed by initTarget on the first decoded
     * frame and then reused; it also serves as the focus point.
     */
    private Rect scanTarget;
    private long scanStartTime;
    private ExecutorService executor;
    private MultiFormatReader decoder;

    // 相机回调
    private CameraController.PreviewFrameListener previewCallback = new CameraController.PreviewFrameListener() {
        @Override
        public void onFrame(byte[] data, int width, int height, int format) {
            // Once more than TIME_SCAN_TIME_OUT has passed since scanStartTime (for example, a
            // frame arriving at 15 001 ms), the frame is dropped and a timeout is posted;
            // otherwise it is queued for decoding unless onDestroy has shut the executor down.
            if (System.currentTimeMillis() - scanStartTime > TIME_SCAN_TIME_OUT) {
                handler.sendEmptyMessage(MSG_TIME_OUT);
                return;
            }

            if (executor != null && !executor.isShutdown()) {
                executor.execute(new DecodeTask(data, width, height));
            }
        }
    };

    protected abstract void onFail();

    protected abstract void onSuccess(String result);

    /**
     * Receives the controller and this handler so the returned view can post focus and frame
     * messages; initComponents calls it once, after initView.
     */
    protected abstract CameraView initCameraPreview(CameraController cameraManager, Handler handler);

    protected abstract void initView();

    protected abstract void permissionGranted();

    protected abstract void permissionDenied();

    /**
     * Called on the decode thread with the frame size, and the result is passed straight to
     * PlanarYUVLuminanceSource as the crop, so it must lie inside the frame.
     */
    protected abstract Rect initTarget(int previewWidth, int previewHeight);

    private Handler handler = new Handler(Looper.getMainLooper()) {
        // 轮询任务
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_FOCUS:
                    // Clearing pending focus messages keeps one repeating chain, even when
                    // startScan and the preview view both post MSG_AUTO_FOCUS.
                    handler.removeMessages(MSG_AUTO_FOCUS);
                    if (cameraManager != null) {
                        if (scanTarget != null && cameraPreview != null) {
                            // Focuses on the centre of the scan rectangle once it exists; before
                            // the first frame is decoded there is no rectangle, so plain auto
                            // focus runs instead.
                            cameraManager.focusOnPoint(scanTarget.centerX(), scanTarget.centerY(), cameraPreview, 200);
                        } else {
                            cameraManager.startAutoFocus();
                        }
                    }
                    handler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, TIME_CAMERA_AUTO_FOCUS);
                    break;
                case MSG_PREVIEW_FRAME:
                    // Re-registering the listener lets the next frame through; each failed
                    // DecodeTask posts this message to request another frame.
                    handler.removeMessages(MSG_PREVIEW_FRAME);
                    if (cameraManager != null) {
                        cameraManager.setPreviewFrameListener(previewCallback);
                    }
                    break;
                case MSG_TIME_OUT:
                    // stopScan removes the pending focus and frame messages, so the loop has ended
                    // before onFail is reported.
                    stopScan();
                    CameraPreviewActivity.this.onFail();
                    Logger.logInfo(TAG, "扫描超时");
                    break;
                case MSG_SUCCESS:
                    // String.valueOf turns a null result text into the string "null".
                    CameraPreviewActivity.this.onSuccess(String.valueOf(msg.obj));
                    break;
            }
        }
    };

    /**
     * The executor, controller and reader are created before initCameraPreview, because the
     * preview view receives the controller and may start the camera as soon as its surface is
     * ready.
     */
    private void initComponents() {
        executor = Executors.newSingleThreadExecutor();
        cameraManager = new CameraController(this, this);
        decoder = new MultiFormatReader();
        initView();
        cameraPreview = initCameraPreview(cameraManager, handler);
    }

    @Override
    public boolean checkCameraPermission() {
        return PermissionRequest.isGranted(mContext, Manifest.permission.CAMERA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initComponents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown lets an already queued DecodeTask finish, and the isShutdown check in onFrame
        // stops new ones from being queued.
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void onNoCameraPermission() {
        // 无相机权限暂停扫码
        stopScan();
        CameraPreviewActivity.this.permissionDenied();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest.onRequestResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also resets the timeout clock, so each return to the screen gets a fresh 15
        // seconds.
        startScan();
    }

    @Override
    public void requestCameraPermission() {
        PermissionRequest request = PermissionRequest.with(this);
        request.addPermission(Manifest.permission.CAMERA);
        request.whenGranted(new PermissionRequest.Callback<Boolean>() {

            @Override
            public void onResult(Boolean data) {
                // On grant, the subclass is notified first, then the camera is opened and scanning
                // restarts; on denial, the same path as onNoCameraPermission runs.
                if (data) {
                    CameraPreviewActivity.this.permissionGranted();
                    cameraPreview.openCamera();
                    startScan();
                } else {
                    CameraPreviewActivity.this.onNoCameraPermission();
                }
            }
        });
    }

    protected void startScan() {
        cameraPreview.startPreview();
        // These duplicate the messages the view's startPreview posts, and the removeMessages calls
        // in the handler collapse the duplicates.
        handler.sendEmptyMessage(MSG_AUTO_FOCUS);
        handler.sendEmptyMessage(MSG_PREVIEW_FRAME);
        // The timestamp is set last, so the timeout counts from the moment preview and focus were
        // requested.
        scanStartTime = System.currentTimeMillis();
    }

    protected void stopScan() {
        handler.removeMessages(MSG_AUTO_FOCUS);
        handler.removeMessages(MSG_PREVIEW_FRAME);
        cameraPreview.stopPreview();
    }

    /**
     * Runs on the single executor thread and holds one frame's bytes until run finishes.
     */
    class DecodeTask implements Runnable {
        private byte[] data;
        private int width;
        private int height;

        public DecodeTask(byte[] data, int width, int height) {
            super();
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            try {
                // 初始化扫码区域
                if (scanTarget == null) {
                    scanTarget = initTarget(width, height);
                }
                // Crops the luminance plane to the scan rectangle without mirroring; for example,
                // a 1280x720 frame with the rectangle (340,60,940,660) yields a 600x600 source.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, scanTarget.left,
                        scanTarget.top, scanTarget.width(), scanTarget.height(),
                        false);
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

                // A failed decode, such as finding no code, throws, and the catch block re-arms
                // the frame listener for another attempt.
                Result result = decoder.decode(binaryBitmap);
                if (result == null) {
                    handler.sendEmptyMessage(MSG_PREVIEW_FRAME);
                } else {
                    Logger.logInfo(TAG, "result:" + result.getText());
                    String resultStr = result.getText();
                    if (resultStr != null) {
                        // Removes byte-order-mark characters (U+FEFF) that can precede the decoded
                        // text.
                        resultStr = resultStr.replace("\uFEFF", "");
                    }
                    // The result is delivered on the main thread, and stopScan then halts focus
                    // and preview.
                    handler.sendMessage(handler.obtainMessage(MSG_SUCCESS, resultStr));
                    stopScan();
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(MSG_PREVIEW_FRAME);
            } finally {
                // Runs on success and failure alike, dropping the frame and resetting the shared
                // reader before the next task.
                data = null;
                decoder.reset();
            }
        }
    }

}
