/*
 * Permission hooks CameraController calls when opening and when a camera step fails.
 */
package com.sylara.bshop.camera;

public interface PermissionCallback {
    boolean checkCameraPermission();
    void requestCameraPermission();
    void onNoCameraPermission();
}
