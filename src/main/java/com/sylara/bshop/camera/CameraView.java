/*
 * Screen contract; CameraController reads its width and height to map touches.
 */
package com.sylara.bshop.camera;

public interface CameraView {
    void startPreview();

    void stopPreview();

    void openCamera();

    int getWidth();

    int getHeight();
}
