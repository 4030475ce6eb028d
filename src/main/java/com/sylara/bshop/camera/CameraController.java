/*
 * Wraps the legacy android.hardware.Camera API for one camera at a time and moves it through open,
 * surface attach, preview and release. openCamera or openDefaultCamera gets the device once
 * PermissionCallback reports permission. startPreviewOnTexture or startPreviewOnHolder then picks
 * a preview size, sets the display orientation and attaches the surface, and startPreview begins
 * frames. The cameraOpened, surfaceSet and previewing flags gate each step, so calls made out of
 * this order return without effect. Failures release the camera and may report through
 * PermissionCallback, and preview frames reach a PreviewFrameListener one at a time through a
 * one-shot callback.
 */
package com.sylara.bshop.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sylara.bshop.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraController {
    private static final String TAG = CameraController.class.getSimpleName();
    /**
     * Degrees passed to Camera.setDisplayOrientation for each Surface rotation constant; a
     * rotation missing from the table would read as 0 through SparseIntArray.get.
     */
    private static final SparseIntArray DISPLAY_ROTATION_TO_ORIENTATION = new SparseIntArray();

    private Context context;
    private PermissionCallback permissionCallback;
    /**
     * Maps each camera id to its CameraInfo facing, filled once by initCameraInfo in ascending id
     * order; it stays null when the device reports no cameras.
     */
    private SparseIntArray cameraFacings;
    private Camera camera;
    /**
     * These flags record the step reached; isOpened also requires camera to be non-null and
     * isPreviewing also requires surfaceSet, so a single true flag is not enough.
     */
    private boolean cameraOpened = false;
    private boolean surfaceSet = false;
    private boolean previewing = false;
    private PreviewFrameListener frameListener;

    static {
        DISPLAY_ROTATION_TO_ORIENTATION.append(Surface.ROTATION_0, 90);
        DISPLAY_ROTATION_TO_ORIENTATION.append(Surface.ROTATION_90, 0);
        DISPLAY_ROTATION_TO_ORIENTATION.append(Surface.ROTATION_180, 270);
        DISPLAY_ROTATION_TO_ORIENTATION.append(Surface.ROTATION_270, 180);
    }

    public CameraController(Context context, PermissionCallback permissionCallback) {
        this.context = context;
        this.permissionCallback = permissionCallback;
        initCameraInfo();
    }

    /**
     * Reads the live parameters, so the camera must be open; it is reached only from
     * startAutoFocus after the isPreviewing check, or inside the try block of focusOnPoint.
     */
    private boolean isAutoFocusSupported() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        return focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Runs only from the constructor, so this instance does not see cameras that appear later.
     */
    private void initCameraInfo() {
        int n = Camera.getNumberOfCameras();
        if (n > 0) {
            this.cameraFacings = new SparseIntArray();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < n; ++i) {
                Camera.getCameraInfo(i, cameraInfo);
                this.cameraFacings.append(i, cameraInfo.facing);
            }
        }
    }

    /**
     * Written during preview setup and read later by focusOnPoint and previewCallback, so they
     * hold the values from the last configured preview.
     */
    private int displayOrientation;
    private int previewFormat;
    private Camera.Size previewSize;

    /**
     * Assumes sizes is non-empty, because bestSize is dereferenced after the loop. Every size is
     * scored, so the list order does not matter. On ties, the later size wins.
     */
    private Camera.Size findBestPreviewSize(int height, int width, List<Camera.Size> sizes) {
        Logger.logDebug(TAG, "元W:" + height + ",元H:" + width);
        Camera.Size bestSize = null;
        int minDiffSum = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diffWidth = Math.abs(size.width - width);
            int diffHeight = Math.abs(size.height - height);
            // The product term punishes sizes that are off in both dimensions: for a 1280x720
            // target, 1280x960 scores 0+240+0=240, while 1920x1080 scores 640+360+230400=231400.
            int diffSum = diffWidth + diffHeight + diffWidth * diffHeight;
            if (diffSum <= minDiffSum) {
                minDiffSum = diffSum;
                bestSize = size;
            }
        }
        Logger.logDebug(TAG, "选W:" + bestSize.width + ",选H:" + bestSize.height);
        return bestSize;
    }

    private void updateDisplayOrientation() {
        int displayRotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        // The value is kept because focusOnPoint switches its axis mapping on it.
        displayOrientation = DISPLAY_ROTATION_TO_ORIENTATION.get(displayRotation);
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * The parameters come in the order height, width, the same order findBestPreviewSize takes;
     * the preview format read back after the size is chosen is stored for frame delivery.
     */
    private void configurePreview(int height, int width) {
        Camera.Parameters parameters = camera.getParameters();
        previewSize = findBestPreviewSize(height, width, parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        previewFormat = parameters.getPreviewFormat();
        camera.setParameters(parameters);
    }

    /**
     * Acts only while previewing on a camera that lists FOCUS_MODE_AUTO. It switches to that mode
     * if needed, then starts a one-off focus with no callback, and logs any failure instead of
     * throwing.
     */
    public void startAutoFocus() {
        if (isPreviewing() && isAutoFocusSupported()) {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
            try {
                camera.autoFocus(null);
            } catch (Exception e) {
                Logger.logInfo(TAG, e.getMessage());
            }
        }
    }

    /**
     * Stops the preview before freeing the device, then clears camera so later isOpened calls
     * return false; a second call does nothing because both steps are guarded.
     */
    public void release() {
        if (isPreviewing()) {
            stopPreview();
            previewing = false;
        }
        if (isOpened()) {
            camera.release();
            camera = null;
            cameraOpened = false;
        }
    }

    public boolean isOpened() {
        return cameraOpened && camera != null;
    }

    public boolean isPreviewing() {
        return previewing && surfaceSet;
    }

    /**
     * Passes the facing of camera id 0; openCamera then resolves that facing to the first matching
     * id, which is id 0 itself.
     */
    public void openDefaultCamera() {
        if (cameraFacings != null && cameraFacings.size() > 0) {
            openCamera(cameraFacings.get(0));
        }
    }

    public void openCamera(int facing) {
        // The value must appear among the recorded facings. The first camera id with that facing
        // is then passed to Camera.open.
        if (cameraFacings.indexOfValue(facing) == -1) {
            Logger.logInfo(TAG, "没有该相机Facing" + facing);
            return;
        }
        // Without permission the request is started and the method returns; nothing here retries,
        // so openCamera must be called again once permission is granted.
        if (!permissionCallback.checkCameraPermission()) {
            permissionCallback.requestCameraPermission();
            cameraOpened = false;
            return;
        }
        try {
            camera = Camera.open(cameraFacings.keyAt(cameraFacings.indexOfValue(facing)));
            cameraOpened = camera != null;
            // A new camera has no surface attached yet.
            surfaceSet = false;
        } catch (Exception e) {
            // Camera.open threw, so camera still holds any earlier instance; that instance is
            // released and the failure is reported as missing permission.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            cameraOpened = false;
            permissionCallback.onNoCameraPermission();
        }
    }

    /**
     * Needs an open camera and a display orientation already set by a preview start; any
     * exception, including one from a closed camera, falls back to startAutoFocus.
     */
    public void focusOnPoint(float x, float y, CameraView view, int radius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                if (!isAutoFocusSupported()) {
                    return;
                }
                int focusX = 0;
                int focusY = 0;
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Area> focusAreas = new ArrayList<>();
                // Map the touch point into the camera's -1000..1000 area coordinates
                switch (displayOrientation) {
                    case 90:
                    case 270:
                        // The 90 and 270 orientations swap axes, so view x drives the camera's y;
                        // for example, a 1080-wide view touched at x=270 gives 270/1080*2000-1000
                        // = -500.
                        focusY = (int) (x / view.getWidth() * 2000 - 1000);
                        // The upper bound of 1000-radius keeps the far edge of the rectangle, the
                        // coordinate plus radius, within 1000.
                        focusY = clamp(focusY, -1000, 1000 - radius);
                        focusX = (int) (y / view.getHeight() * 2000 - 1000);
                        focusX = clamp(focusX, -1000, 1000 - radius);
                        break;
                    case 0:
                    case 180:
                        focusY = (int) (y / view.getHeight() * 2000 - 1000);
                        focusY = clamp(focusY, -1000, 1000 - radius);
                        focusX = (int) (x / view.getWidth() * 2000 - 1000);
                        focusX = clamp(focusX, -1000, 1000 - radius);
                        break;
                }
                // The area spans radius units from the clamped corner; any displayOrientation
                // other than the four cases would leave that corner at 0,0.
                Rect areaRect = new Rect(focusX, focusY, focusX + radius, focusY + radius);
                focusAreas.add(new Camera.Area(areaRect, 1000));
                // The focus mode is committed on its own first; the areas are then set on the same
                // parameters object and committed again before focusing.
                if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                }
                parameters.setFocusAreas(focusAreas);
                camera.setParameters(parameters);
                camera.autoFocus(null);
            } catch (Exception e) {
                startAutoFocus();
            }
        } else {
            startAutoFocus();
        }
    }

    /**
     * Ignored unless previewing. Each call arms one callback, so the listener receives one frame
     * per call, and stopPreview clears the armed callback.
     */
    public void setPreviewFrameListener(PreviewFrameListener listener) {
        if (isPreviewing()) {
            this.frameListener = listener;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void startPreviewOnTexture(SurfaceTexture texture, int height, int width) {
        if (!isOpened()) return;
        // A zero dimension leaves everything unchanged and surfaceSet stays false.
        if (height == 0 || width == 0) {
            return;
        }
        try {
            configurePreview(height, width);
            updateDisplayOrientation();
            // Sizes the texture buffers to the chosen preview size before the texture is attached.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height);
            camera.setPreviewTexture(texture);
            surfaceSet = true;
        } catch (IOException exception) {
            camera.release();
            camera = null;
            cameraOpened = false;
        } catch (Exception exception) {
            camera.release();
            camera = null;
            cameraOpened = false;
            permissionCallback.onNoCameraPermission();
        }
    }

    /**
     * Follows the same steps as startPreviewOnTexture, with a SurfaceHolder in place of a texture.
     */
    public void startPreviewOnHolder(SurfaceHolder holder, int height, int width) {
        if (!isOpened()) return;
        if (height == 0 || width == 0) {
            return;
        }
        try {
            configurePreview(height, width);
            updateDisplayOrientation();
            camera.setPreviewDisplay(holder);
            surfaceSet = true;
        } catch (IOException exception) {
            camera.release();
            camera = null;
            cameraOpened = false;
        } catch (Exception exception) {
            camera.release();
            camera = null;
            cameraOpened = false;
            permissionCallback.onNoCameraPermission();
        }
    }

    /**
     * Requires a successful surface attach since openCamera; the previewing flag set here is what
     * enables autofocus, frame listeners and stopPreview.
     */
    public void startPreview() {
        if (isOpened() && surfaceSet) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Clears both preview callbacks before stopping, so a one-shot request armed by
     * setPreviewFrameListener does not carry over to the next preview.
     */
    public void stopPreview() {
        if (isPreviewing()) {
            camera.setOneShotPreviewCallback(null);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Passes the raw frame bytes along with the preview size and format stored by the most recent
     * configurePreview.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (frameListener != null) {
                frameListener.onFrame(data, previewSize.width, previewSize.height, previewFormat);
            }
        }
    };

    /**
     * The format argument is the ImageFormat value that Camera.Parameters reported for the
     * preview.
     */
    public interface PreviewFrameListener {
        void onFrame(byte[] data, int width, int height, int format);
    }


    /**
     * Limits x to the range from min to max, testing max first.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        return x < min ? min : x;
    }
}
