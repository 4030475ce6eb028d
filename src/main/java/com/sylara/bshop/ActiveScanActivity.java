/*
 * Runs a camera QR scan screen on top of CameraPreviewActivity, supplying the preview view and the
 * scan rectangle, and posting each decoded result to the server. The reply decides the outcome:
 * type 1 with a url opens a fullscreen web page and closes this screen, type 2 shows the server
 * message, anything else asks to retry. Every failure path ends in showRetryDialog, whose button
 * calls startScan again, so each path first calls stopScan to keep the frame animation and the
 * base scanner paused together. A denied camera permission offers the app settings page or closing
 * the screen.
 */
package com.sylara.bshop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.sylara.bshop.bean.ScanQrResultBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.qrcode.activity.CameraPreviewActivity;
import com.sylara.bshop.qrcode.view.TextureCameraPreview;
import com.sylara.bshop.qrcode.view.ScanFrameView;
import com.sylara.bshop.camera.CameraController;
import com.sylara.bshop.camera.CameraView;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.widget.TitleBar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class ActiveScanActivity extends CameraPreviewActivity implements View.OnClickListener {

    private TextureCameraPreview cameraPreview;

    private ScanFrameView scanFrame;

    @Override
    protected void permissionGranted() {

    }

    protected void initView() {
        setContentView(R.layout.active_qr_activity);

        TitleBar title = findViewById(R.id.title);
        title.setTitle("扫一扫");
        title.setTitleBarBackColor(Color.TRANSPARENT);
        title.getLeftBtn().setOnClickListener(this);

        cameraPreview = findViewById(R.id.camera_preview);
        scanFrame = findViewById(R.id.frame);
    }

    @Override
    protected void onSuccess(String url) {
        stopScan(); //回调成功之后要先停止掉扫码功能
        submitScanResult(url);
    }

    @Override
    protected void onFail() {
        // Scanning is halted before the dialog so no further results arrive while it is shown.
        stopScan();
        showRetryDialog("扫描失败");
    }

    @Override
    protected CameraView initCameraPreview(CameraController cameraController, Handler handler) {
        cameraPreview.setCameraManager(cameraController);
        cameraPreview.setPreviewHandler(handler);
        return cameraPreview;
    }

    @Override
    protected Rect initTarget(int cameraPreviewWidth, int cameraPreviewHeight) {
        // Camera width pairs with view height and camera height with view width, because the
        // returned Rect is transposed into the camera frame's axes. Example: camera 1280x720, view
        // 1080x1920 gives xScale 720/1080 and yScale 1280/1920, both about 0.667.
        float xScale = cameraPreviewHeight * 1.0f / cameraPreview.getWidth();
        float yScale = cameraPreviewWidth * 1.0f / cameraPreview.getHeight();

        int[] position = new int[2];
        // Window coordinates are scaled directly, with no offset for where cameraPreview itself
        // sits in the window.
        scanFrame.getLocationInWindow(position);

        int scanLeft = (int) (position[0] * xScale);
        int scanTop = (int) (position[1] * yScale);
        int scanWidth = (int) (scanFrame.getWidth() * xScale);
        int scanHeight = (int) (scanFrame.getHeight() * yScale);
        // Continuing the example, a 720x720 frame at (180, 600) gives scanLeft 120, scanTop 400
        // and size 480, so the Rect is (400, 120, 880, 600) with left and top swapped.
        return new Rect(scanTop, scanLeft, scanHeight + scanTop, scanWidth + scanLeft);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void startScan() {
        // Frame animation starts before the base scanner; stopScan stops them in the reverse
        // order.
        scanFrame.startScan();
        super.startScan();

    }

    @Override
    protected void stopScan() {
        super.stopScan();
        scanFrame.stopScan();
    }

    private void submitScanResult(String content) {
        Map<Object, Object> map = new HashMap<>();
        // The raw decoded text goes to the server unchanged under the key qrInfo.
        map.put("qrInfo", content);
        HttpLogCallback<ScanQrResultBean> callback = new HttpLogCallback<ScanQrResultBean>() {
            @Override
            public void onFailure2(Request request, Response response, String bizCode, String message) {
                super.onFailure2(request, response, bizCode, message);
                showRetryDialog(message);

            }

            @Override
            public void onComplete(Request request, Response response, ScanQrResultBean obj) {
                // A reply without data is treated as a failure rather than ignored, so the user
                // can always scan again.
                if (obj == null || obj.data == null) {
                    showRetryDialog("提交扫描结果失败");
                } else {
                    ScanQrResultBean.Result result = obj.data;
                    if (result.type == 1) {//type=1时，跳转网页，同时当前页面关闭；type=2时，弹框显示提示信息
                        if (!TextUtils.isEmpty(result.url)) {
                            Intent intent = new Intent(mContext, WebviewFullscreenActivity.class);
                            intent.putExtra("url", obj.data.url);
                            startActivity(intent);
                            // The screen closes only on this path; every other outcome keeps it
                            // open for another scan.
                            finish();
                        } else {
                            showRetryDialog("提交结果扫描失败");
                        }
                    } else if (result.type == 2) {
                        showRetryDialog(result.msg);

                    } else {
                        showRetryDialog("提交结果扫描失败");
                    }
                }
            }
        };
        HttpUtil.getInstance().post2(ApiUrls.URL_SUBMIT_QR, map, callback, ScanQrResultBean.class, this);


    }

    // 点击按钮后调用startScan(); 相当于重启扫码
    private void showRetryDialog(String tips) {
        // The title is empty and the message gets a retry suffix; the dialog's only button
        // restarts scanning.
        showSingleDialog("", tips + "，请重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startScan();
            }
        });
    }

    /**
     * Activity退出时调用
     */
    @Override
    public void finish() {
        super.finish();
        // No enter animation for the screen shown next, and this one slides out downward.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void permissionDenied() {
        // Scanning stops before asking, since the camera cannot be used without the permission.
        stopScan();
        showNormalDialog("获取权限", "扫描二维码必须开启相机权限", "关闭", "去设置", new NormalDialogListener() {
            @Override
            public void onRightClick() {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's own details page in settings, built from a package URI, where
                // the camera permission can be switched on.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }

            @Override
            public void onCancelClick() {
                // Closing the dialog closes the whole scan screen.
                ActiveScanActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the left title button is wired to this listener, and it leaves the screen.
        if (view.getId() == R.id.title_button_left) {
            finish();
        }
    }
}
