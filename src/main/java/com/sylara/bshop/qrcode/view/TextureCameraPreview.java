/*
 * Shows the camera preview on a TextureView and binds the camera to the texture lifecycle. When
 * the texture becomes available, the camera is opened, attached to the texture at its size and
 * previewed. When the texture is destroyed, the camera and texture are released and the activity's
 * focus and frame messages are cancelled. Unlike the SurfaceView version, the texture is attached
 * inside openCamera, and a size change only records the new size without restarting preview. A tap
 * triggers auto focus.
 */
package com.sylara.bshop.qrcode.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.sylara.bshop.qrcode.activity.CameraPreviewActivity;
import com.sylara.bshop.camera.CameraController;
import com.sylara.bshop.camera.CameraView;

/**
 * @desc TextureView实现的相机预览
 */

public class TextureCameraPreview extends TextureView implements CameraView, TextureView.SurfaceTextureListener {

    private CameraController cameraManager;
    private SurfaceTexture surfaceTexture;
    private Handler previewHandler;
    /**
     * True from texture destruction until the next availability, and it blocks openCamera and
     * startPreview in that gap.
     */
    private boolean destroyed;
    private int previewWidth;
    private int previewHeight;

    public TextureCameraPreview(Context context) {
        this(context, null);
    }

    public TextureCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        this.previewWidth = width;
        this.previewHeight = height;

        destroyed = false;
        // Both injected fields are required; if the setters run after the texture is ready,
        // nothing starts here and the camera waits for a later openCamera and startPreview call.
        if (cameraManager != null && previewHandler != null) {
            openCamera();
            startPreview();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        destroyed = true;

        if (cameraManager == null || previewHandler == null) {
            // Nothing was started without the injected fields, so only the destroyed flag is set.
            return false;
        }

        cameraManager.release();
        previewHandler.removeMessages(CameraPreviewActivity.MSG_AUTO_FOCUS);
        previewHandler.removeMessages(CameraPreviewActivity.MSG_PREVIEW_FRAME);

        // Clearing the reference drops the released texture; a new one arrives with the next
        // onSurfaceTextureAvailable.
        surfaceTexture.release();
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the size; the camera keeps the size it was attached with until openCamera
        // runs again.
        this.surfaceTexture = surface;
        this.previewWidth = width;
        this.previewHeight = height;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (cameraManager != null) {
                cameraManager.startAutoFocus();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void openCamera() {
        if (cameraManager != null && !destroyed) {
            cameraManager.openDefaultCamera();
            // Attaching the texture right after opening means startPreview only has to start the
            // camera stream.
            cameraManager.startPreviewOnTexture(surfaceTexture, previewWidth, previewHeight);
        }
    }

    public void setCameraManager(CameraController cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setPreviewHandler(Handler previewHandler) {
        this.previewHandler = previewHandler;
    }

    @Override
    public void startPreview() {
        if (cameraManager != null && previewHandler != null && !destroyed) {
            // Stops any running preview before starting it again, then posts the focus and frame
            // messages to the activity.
            stopPreview();
            cameraManager.startPreview();
            previewHandler.sendEmptyMessage(CameraPreviewActivity.MSG_AUTO_FOCUS);
            previewHandler.sendEmptyMessage(CameraPreviewActivity.MSG_PREVIEW_FRAME);
        }
    }

    @Override
    public void stopPreview() {
        if (cameraManager != null && cameraManager.isPreviewing()) {
            cameraManager.stopPreview();
        }
    }

}
