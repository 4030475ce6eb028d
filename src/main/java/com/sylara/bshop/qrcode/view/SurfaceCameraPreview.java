/*
 * Shows the camera preview on a SurfaceView and ties the camera to the surface lifecycle. Creating
 * the surface opens the camera, each size change restarts preview on the holder at the new size,
 * and destroying the surface releases the camera and cancels the activity's focus and frame
 * messages. The activity injects the controller and its handler through the setters, and these
 * callbacks act only once both are set. A tap triggers auto focus.
 */
package com.sylara.bshop.qrcode.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sylara.bshop.qrcode.activity.CameraPreviewActivity;
import com.sylara.bshop.camera.CameraController;
import com.sylara.bshop.camera.CameraView;

/**
 * @desc Surface实现的相机预览
 */

public class SurfaceCameraPreview extends SurfaceView implements CameraView, SurfaceHolder.Callback {

    private CameraController cameraManager;
    private SurfaceHolder surfaceHolder;
    private Handler previewHandler;
    /**
     * Set while no surface exists, so openCamera and startPreview do nothing between
     * surfaceDestroyed and the next surfaceCreated.
     */
    private boolean destroyed;
    private int previewWidth;
    private int previewHeight;

    public SurfaceCameraPreview(Context context) {
        this(context, null);
    }

    public SurfaceCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurfaceHolder();
    }

    private void initSurfaceHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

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
            // Stopping first lets a size change restart preview with the new width and height.
            stopPreview();
            cameraManager.startPreviewOnHolder(surfaceHolder, previewWidth, previewHeight);
            cameraManager.startPreview();
            // Restarts the activity's focus loop and frame listener after every preview start.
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

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged follows surfaceCreated, so the camera is already open when preview starts
        // here.
        this.surfaceHolder = holder;
        this.previewWidth = width;
        this.previewHeight = height;
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        destroyed = false;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        destroyed = true;
        // Releasing here pairs with openCamera in surfaceCreated, and removing the messages ends
        // the focus loop and the frame re-arming.
        cameraManager.release();
        previewHandler.removeMessages(CameraPreviewActivity.MSG_AUTO_FOCUS);
        previewHandler.removeMessages(CameraPreviewActivity.MSG_PREVIEW_FRAME);
    }
}
