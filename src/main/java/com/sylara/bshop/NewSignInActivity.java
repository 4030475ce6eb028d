/*
 * Runs one shop-visit task screen: the user signs in near the shop with a photo, completes a
 * report in a web page, may sign out, and then submits the task. onCreate reads the task id and
 * type, asks for the device location, and loads the task. The location is drawn as a map marker.
 * bindTaskInfo turns the task's flags and statuses into the visibility of rows, icons and buttons.
 * Sign-in checks that the stored location is within 2000 m of the shop, takes a photo, uploads it
 * as base64 and then posts the sign-in result with the returned URL; sign-out and submit post
 * their results directly. The field operationType is read both when the one reused submit callback
 * builds the request and when it handles the response, and skipReload decides whether onResume
 * reloads the task.
 */
package com.sylara.bshop;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.ImageBean;
import com.sylara.bshop.bean.SurveyInfo;
import com.sylara.bshop.bean.TaskInfoBean;
import com.sylara.bshop.dialog.MyDialog;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.CameraUtils;
import com.sylara.bshop.utils.DateUtil;
import com.sylara.bshop.utils.FileDirUtil;
import com.sylara.bshop.utils.FileUtils;
import com.sylara.bshop.utils.ImageUtils;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.TitleBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Every view that initView registers with setOnClickListener(this), including the title bar
 * buttons, reaches the single onClick switch, which branches on the view id.
 */
public class NewSignInActivity extends BaseActivity implements View.OnClickListener {

    /*key值*/
    public static final String TASK_ID = "crmTaskId";
    /**
     * Along with TASK_ID, this is an Intent extra key read in onCreate. A taskType of "1" hides
     * the sign-in and sign-out rows in initView and takes the report-only branch of bindTaskInfo.
     * Any other value, including null, takes the visit branch of bindTaskInfo.
     */
    public static final String TASK_TYPE = "taskType";

    /**
     * Holds the current location in info.result as latitude and longitude strings plus an address.
     * applyLocation and the map picker result write it. An empty latitude or longitude means no
     * location yet, and that blocks sign-in, sign-out and opening the map picker.
     */
    public SurveyInfo info = new SurveyInfo(null);
    /**
     * Read once from the launching Intent. It is added to the task-load request only when
     * non-empty, but it is always sent as taskId in result submissions and appended to the report
     * URL.
     */
    private String taskId;
    /**
     * This field and shopLatLng are rebuilt from strings on every distance check, just before
     * DistanceUtil reads them. Nothing else in the class reads either field.
     */
    private LatLng currentLatLng;
    private LatLng shopLatLng;
    private String taskType;
    private TitleBar titleBar;
    private TextView locationText;
    private TextView signinTimeText;
    private LinearLayout locationLayout;
    private ImageView enterMapIcon;

    private MapView mapView;
    private BaiduMap baiduMap;
    private GeoCoder geoCoder;
    private TextView taskName;
    private TextView shopAddress;
    private TextView companyName;
    /**
     * The Handler is created while the activity is constructed, so it is bound to the main looper.
     * The delayed dialog dismissals posted to it therefore run on the UI thread.
     */
    Handler handler = new Handler();
    private TextView statusText;
    private TextView commitButton;
    private ImageView loadingIcon;
    private TextView completeSignInButton;
    private TextView tvHint;
    /**
     * Looked up with the same id as completeGif in initView, so this field and completeGif refer
     * to one view.
     */
    private ImageView completeImage;
    private GifImageView completeGif;
    private TextView signoutToComplete;
    private TextView signoutLock;
    private TextView reportToComplete;
    private TextView reportLock;
    private RelativeLayout signInLayout;
    private RelativeLayout signOutLayout;
    private TextView signInTime;
    private TextView reportTime;
    private TextView signOutTime;
    private View signInView;
    private View reportView;
    /**
     * Stays null until loadTaskInfo gets a response with non-null data. While it is null, the
     * sign-in and sign-out checks return without a message. The submit success handler sets
     * signStatus here locally, so the commit gates in onClick see the new state without a reload.
     */
    private TaskInfoBean.TaskInfoDataBean taskInfo;
    private ImageView signCompleteIcon;
    private ImageView reportCompleteIcon;
    private ImageView signOutCompleteIcon;
    private TextView reportLook;
    /*请求参数*/
    private String photoUrl;

    /**
     * Replaced on every showResultDialog call. The delayed dismiss runnables read this field when
     * they run, so each one dismisses whichever dialog is current at that moment.
     */
    private MyDialog dialog;
    /**
     * This callback and the two below are created on first use and then reused for every later
     * request of the same kind. Their methods read activity fields when a response arrives, not
     * when the request was sent.
     */
    private HttpLogCallback<ImageBean> uploadImageCallback;
    private HttpLogCallback<BaseNetBean> submitCallback;
    private HttpLogCallback<TaskInfoBean> taskInfoCallback;
    /**
     * Set only by startLoadingAnimation. While it is null, stopLoadingAnimation does nothing.
     */
    private ObjectAnimator rotateAnimator;

    /**
     * Cancels the spin and hides the icon, but does not bring back the sign-in button. The upload
     * and sign-in failure handlers make that button visible again themselves.
     */
    private void stopLoadingAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 1 签到，3 签退，4 提交
     */
    private int operationType;
    /**
     * 是否在获取位置信息时尝试过逆地址编码
     */
    private boolean geocodeAttempted = false;
    /**
     * 为true时下次onResume不重新加载任务信息
     */
    private boolean skipReload = false;

    // 上传图片
    private void uploadPhoto(String fileName, double fileSize, String base64Photo) {
        // Hides the sign-in button before the request starts, so the button cannot be tapped again
        // while the upload and the following sign-in submit are in flight.
        startLoadingAnimation();
        Map<Object, Object> params = new HashMap<>();
        //1表示图片文件
        params.put("fileType", 1);
        // The file entry carries the name, the size and the base64 content wrapped as a data URI.
        // JSONObject.put throws JSONException for a NaN or infinite size, and in that case the
        // request goes out without the file parameter.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", fileName);
            jsonObject.put("size", fileSize);
            jsonObject.put("url", "data:image/png;base64," + base64Photo);
            params.put("file", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (uploadImageCallback == null) {
            uploadImageCallback = new HttpLogCallback<ImageBean>() {

                @Override
                public void onFailure2(Request request, Response response, String json, String message) {
                    super.onFailure2(request, response, json, message);
                    // The icon stops and the sign-in button comes back for another try.
                    stopLoadingAnimation();
                    completeSignInButton.setVisibility(View.VISIBLE);
                    ToastUtil.showCenteredToast(NewSignInActivity.this, "图片上传失败");
                }

                @Override
                public void onSuccess2(Request request, Response response, String json, ImageBean imageBean) {
                    if (imageBean.code == BaseNetBean.CODE_OK) {
                        // photoUrl has to be set before submitResult runs, because operationType
                        // is still 1 from checkDistanceAndTakePhoto and the sign-in branch of
                        // submitResult puts photoUrl into the request.
                        photoUrl = imageBean.data.url;
                        //上传图片后提交签到结果
                        submitResult(taskId);
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.UPLOAD_FILE, params, uploadImageCallback, ImageBean.class, NewSignInActivity.this);
    }

    /**
     * Binds every view and registers the click listeners. Because it reads taskType, it must run
     * after onCreate has read the Intent extras. It must also run before requestLocation and
     * loadTaskInfo, since their callbacks write into these views.
     */
    private void initView() {
        titleBar = findViewById(R.id.shop_visit_title_bar);
        mapView = findViewById(R.id.mapView);
        baiduMap = mapView.getMap();
        // Turns on the map SDK's own my-location layer in NORMAL mode. The marker that showMarker
        // adds is a separate overlay.
        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        mapView.showZoomControls(false);

        locationLayout = findViewById(R.id.ll_location);
        locationText = findViewById(R.id.tv_location);
        enterMapIcon = findViewById(R.id.iv_enter_map);
        signinTimeText = findViewById(R.id.tv_signin_time);

        titleBar.setTitleColor(getResources().getColor(R.color.color_22));
        titleBar.setTitleBarBackColor(Color.WHITE);
        titleBar.setLeftRes(R.mipmap.back_black);
        titleBar.setLeftText("返回");
        titleBar.setLeftTextColor(getResources().getColor(R.color.color_22));
        titleBar.getLeftText().setVisibility(View.VISIBLE);
        titleBar.getLeftText().setOnClickListener(this);
        titleBar.getLeftBtn().setOnClickListener(this);
        titleBar.getRightBtn().setOnClickListener(this);

        locationLayout.setOnClickListener(this);

        companyName = findViewById(R.id.tv_company_or_shop_name);
        taskName = findViewById(R.id.tv_task_name);
        shopAddress = findViewById(R.id.tv_shop_address);
        statusText = findViewById(R.id.tv_status);
        commitButton = findViewById(R.id.tv_sign_commit);
        commitButton.setOnClickListener(this);
        loadingIcon = findViewById(R.id.iv_loading);
        loadingIcon.setOnClickListener(this);
        completeSignInButton = findViewById(R.id.tv_complete_sign_in);
        completeSignInButton.setOnClickListener(this);
        completeImage = findViewById(R.id.gif_complete);
        tvHint = findViewById(R.id.tv);
        reportLock = findViewById(R.id.report_lock);
        reportToComplete = findViewById(R.id.report_to_complete);
        reportToComplete.setOnClickListener(this);
        signoutLock = findViewById(R.id.signout_lock);
        signoutToComplete = findViewById(R.id.signout_to_complete);
        signoutToComplete.setOnClickListener(this);
        signInLayout = findViewById(R.id.rl_sign_in);
        signOutLayout = findViewById(R.id.rl_sign_out);
        signInView = findViewById(R.id.v_sign_in);
        reportView = findViewById(R.id.v_report);
        signInTime = findViewById(R.id.tv_sign_in_time);
        signOutTime = findViewById(R.id.tv_sign_out_time);
        reportTime = findViewById(R.id.tv_report_time);
        signCompleteIcon = findViewById(R.id.iv_sign_complete);
        reportCompleteIcon = findViewById(R.id.iv_report_complete);
        signOutCompleteIcon = findViewById(R.id.iv_sign_out_complete);
        reportLook = findViewById(R.id.tv_report_look);
        reportLook.setOnClickListener(this);
        completeGif = findViewById(R.id.gif_complete);

        // For a report-only task, the sign-in and sign-out rows and their separators are hidden
        // here. bindTaskInfo touches these rows only in its visit-task branch, so they stay hidden
        // for this type.
        if ("1".equals(taskType)) {
            titleBar.setTitle("");
            signOutLayout.setVisibility(View.GONE);
            signInView.setVisibility(View.GONE);
            signInLayout.setVisibility(View.GONE);
            reportView.setVisibility(View.GONE);
        } else if ("2".equals(taskType)) {
            titleBar.setTitle("");
        }
    }

    /**
     * This is the first step of sign-in. It waits for the location permissions, checks that both a
     * task and a location exist, measures the distance to the shop, and only then opens the
     * camera. The result comes back in onActivityResult with request code 102.
     */
    private void checkDistanceAndTakePhoto() {
        PermissionRequest permissionRequest = PermissionRequest.with(this);
        permissionRequest.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionRequest.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionRequest.whenGranted(new PermissionRequest.Callback<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    // Both coordinate pairs are parsed from strings, so nothing happens before the
                    // task is bound, and a missing location asks for one first.
                    if (taskInfo == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(info.result.latitude) || TextUtils.isEmpty(info.result.longitude)) {
                        ToastUtil.showCenteredToast(NewSignInActivity.this, "请先定位");
                        return;
                    }
                    // Both pairs are parsed from strings. For example, applyLocation stores
                    // 31.2304 as "31.2304". The shop fields from the server must also be numeric
                    // strings, because Double.parseDouble throws NumberFormatException otherwise.
                    currentLatLng = new LatLng(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
                    shopLatLng = new LatLng(Double.parseDouble(taskInfo.shopLat), Double.parseDouble(taskInfo.shopLng));
                    double distance = DistanceUtil.getDistance(currentLatLng, shopLatLng);
                    // DistanceUtil.getDistance returns metres. A distance of exactly 2000.0 is
                    // allowed and 2000.1 is rejected with a dialog, and in that case operationType
                    // is left unchanged.
                    if (distance > 2000.0) {
                        showSingleDialog("", "当前位置距离门店已经超过2000米");
                        return;
                    }
                    // operationType is set before the camera opens. The upload success handler
                    // later calls submitResult, which then posts a sign-in result with the photo
                    // URL.
                    operationType = 1;//拍照签到
                    takePhoto();
                } else {
                    ToastUtil.showCenteredToast(NewSignInActivity.this, "请开启定位权限");
                }
            }
        });
    }

    /**
     * 执行反地址编码操作
     */
    private void reverseGeocode(double lat, double lon) {
        // Creates a new GeoCoder and stores it in the field that onDestroy destroys. The only
        // caller is updateSignInUi, which guards the call with geocodeAttempted, so at most one
        // instance exists per activity.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                // This class never requests a forward geocode, so this callback only logs a miss.
                if (geoCodeResult == null || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    //没有找到检索结果
                    Logger.logWarn("", "没有检索到结果");
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // On a null result or any error code, the location text is cleared instead of
                // keeping an old address. On success, the semantic description is shown without
                // the prefix that applyLocation adds.
                if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    //没有找到检索结果
                    Logger.logWarn("", "没有检索到结果");
                    locationText.setText("");
                    return;
                }
                String addressDetail = reverseGeoCodeResult.getSematicDescription();
                locationText.setText(addressDetail);
            }
        });
        ReverseGeoCodeOption option = new ReverseGeoCodeOption().location(new LatLng(lat, lon));
        geoCoder.reverseGeoCode(option);
    }

    // 加载任务信息
    private void loadTaskInfo() {
        // Shows the blocking loading dialog. Both the failure path and onComplete hide it again.
        // The request is sent even when taskId is empty; the taskId key is just left out.
        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(taskId)) {
            params.put("taskId", taskId);
        }
        if (taskInfoCallback == null) {
            taskInfoCallback = new HttpLogCallback<TaskInfoBean>() {
                @Override
                public void onFailure2(Request request, Response response, String json, String message) {
                    super.onFailure2(request, response, json, message);
                    showLoadingDialog(false);
                }

                @Override
                public void onComplete(Request request, Response response, TaskInfoBean taskInfoBean) {
                    showLoadingDialog(false);
                    // taskInfo is replaced and the screen rebound only when the body and its data
                    // are non-null. Otherwise the previous taskInfo and the views stay as they
                    // were.
                    if (taskInfoBean != null && taskInfoBean.data != null) {
                        taskInfo = taskInfoBean.data;
                        bindTaskInfo(taskInfo);
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.TASK_INFO, params, taskInfoCallback, TaskInfoBean.class, this);
    }


    /**
     * 请求定位信息
     */
    private void requestLocation() {
        // Asks for fine and coarse location permissions and then starts one location request
        // through LocationUtil. Both onSuccess and onError end in applyLocation, so the map and
        // the stored coordinates are updated even when the request reports an error.
        PermissionRequest permissionRequest = PermissionRequest.with(this);
        permissionRequest.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionRequest.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionRequest.whenGranted(new PermissionRequest.Callback<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
                                                                 @Override
                                                                 public void onStart() {

                                                                 }

                                                                 @Override
                                                                 public void onError(LocationUtil.LocationException exception) {
                                                                     // A failed request still applies the location
                                                                     // carried by the exception. Whatever coordinates it
                                                                     // holds become the stored location that the distance
                                                                     // checks use.
                                                                     applyLocation(exception.getLocation());
                                                                 }

                                                                 @Override
                                                                 public void onSuccess(LocationUtil.MyLocation location) {
                                                                     applyLocation(location);
                                                                 }

                                                                 @Override
                                                                 public void onFinish() {

                                                                 }
                                                             }
                            , true
                    );
                } else {
                    ToastUtil.showToast(NewSignInActivity.this, "请开启定位权限");
                }
            }
        });

    }

    /**
     * Clears every overlay on the map before adding the marker, so only the newest position is
     * drawn. It then centres the map on that point at zoom level 18.
     */
    private void showMarker(double latitude, double longitude) {
        baiduMap.clear();
        LatLng markLatlng = new LatLng(latitude, longitude);
        MarkerOptions markOptions = new MarkerOptions().position(markLatlng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_red)).
                zIndex(4).draggable(true);
        this.baiduMap.addOverlay(markOptions);
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(markLatlng).zoom(18).build());
        baiduMap.setMapStatus(msu);
    }

    // 使用相机拍照
    private void takePhoto() {
        // Request code 102 must match the branch in onActivityResult that compresses and uploads
        // the photo.
        takePhoto(102, null);
    }

    /**
     * 提交结果
     */
    private void submitResult(String crmTaskId) {
        // Posts a task result whose resultType is operationType: 1 for sign-in, 3 for sign-out, 4
        // for submit. The shared callback reads operationType again when the response arrives, so
        // the field must not change while a request is pending. Otherwise the response would
        // update the UI for the wrong step.
        Map<Object, Object> params = new HashMap<>();
        params.put("taskId", crmTaskId);
        params.put("resultType", operationType);
        // Only sign-in sends the photo URL. Sign-in already shows the spinning icon from the
        // upload, so the loading dialog is shown only for the other types. For type 4, onClick has
        // already shown it once before this call.
        if (operationType == 1) {
            params.put("photoUrl", photoUrl);
        } else {
            showLoadingDialog(true);
        }
        if (submitCallback == null) {
            submitCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request request, Response response, String json, BaseNetBean baseNetBean) {
                    if (baseNetBean.code == BaseNetBean.CODE_OK) {
                        // On sign-in success, the task's signStatus becomes 1 locally, the report
                        // and sign-out actions are unlocked, and the status label changes. The
                        // completion GIF then plays once before the result dialog appears.
                        if (1 == operationType) {//签到
                            stopLoadingAnimation();
                            taskInfo.signStatus = 1;
                            signInTime.setText("完成时间:" + DateUtil.nowString());
                            reportToComplete.setVisibility(View.VISIBLE);
                            reportLock.setVisibility(View.GONE);
                            signoutToComplete.setVisibility(View.VISIBLE);
                            signoutLock.setVisibility(View.GONE);
                            statusText.setText("报告");
                            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
                            tvHint.setVisibility(View.INVISIBLE);
                            completeImage.setVisibility(View.VISIBLE);
                            // The cast requires the view's drawable to be a GifDrawable. It is
                            // played once at four times normal speed.
                            GifDrawable gifFromResource = (GifDrawable) completeGif.getDrawable();
                            gifFromResource.setLoopCount(1);//gif播放次数
                            gifFromResource.setSpeed(4f);//gif播放速度
                            gifFromResource.start();
                            // The delay is divided by 4 to match the 4x speed, so the result
                            // dialog appears roughly when the animation ends. For example, a 2000
                            // ms GIF plays in about 500 ms, the dialog appears after 500 ms, and
                            // it is dismissed 2000 ms after that.
                            int duration = gifFromResource.getDuration();
                            completeGif.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showResultDialog(R.drawable.ic_sign_in_suc);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 2000);
                                }
                            }, duration / 4);
                        } else if (3 == operationType) {//签退
                            // Sign-out success sets signStatus to 2 locally and hides the sign-out
                            // action. The commit button is enabled only when the report icon and
                            // the sign-out icon are both visible, because the icons' visibility is
                            // the state this screen checks.
                            taskInfo.signStatus = 2;
                            showLoadingDialog(false);
                            statusText.setText("签退");
                            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiantui, 0, 0, 0);
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "签退成功");
                            signoutToComplete.setVisibility(View.GONE);
                            signOutCompleteIcon.setVisibility(View.VISIBLE);
                            signOutTime.setText("完成时间:" + DateUtil.nowString());
                            if (reportCompleteIcon.getVisibility() == View.VISIBLE && signOutCompleteIcon.getVisibility() == View.VISIBLE) {
                                commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_positive));
                                commitButton.setEnabled(true);
                            } else {
                                commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                                commitButton.setEnabled(false);
                            }
                        } else if (4 == operationType) {//提交
                            // A successful submit sets the static refresh flag on
                            // WebviewFullscreenActivity and closes this screen.
                            showLoadingDialog(false);
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "提交成功");
                            WebviewFullscreenActivity.refresh = true;
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String json, String message) {
                    super.onFailure2(request, response, json, message);
                    // A failed sign-in stops the spinner, shows the failure dialog and brings the
                    // sign-in button back so the user can retry. The dialog is dismissed after
                    // 2000 ms. Sign-out and submit failures only show a toast and hide the loading
                    // dialog.
                    if (1 == operationType) {//签到
                        stopLoadingAnimation();
                        showResultDialog(R.drawable.ic_sign_in_fail);
                        completeSignInButton.setVisibility(View.VISIBLE);
                        completeSignInButton.setText("去完成");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 2000);
                    } else if (3 == operationType) {
                        ToastUtil.showCenteredToast(NewSignInActivity.this, "签退失败");
                        showLoadingDialog(false);
                    } else {
                        ToastUtil.showCenteredToast(NewSignInActivity.this, "提交失败");
                        showLoadingDialog(false);
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.SUBMIT_TASK_RESULT, params, submitCallback, BaseNetBean.class, NewSignInActivity.this);
    }

    /**
     * 获取定位信息后更新UI
     */
    private void applyLocation(LocationUtil.MyLocation location) {
        // Copies the fix into info.result, shows the address and moves the marker. The coordinates
        // are stored as strings because every later check tests them with TextUtils.isEmpty and
        // parses them again.
        info.result.address = location.addrStr;
        locationText.setText("当前定位:" + location.addrStr);
        // An empty address hides the location row with INVISIBLE, which keeps its space in the
        // layout. The coordinates below are still stored, so sign-in and sign-out still work.
        if (TextUtils.isEmpty(location.addrStr)) {
            locationLayout.setVisibility(View.INVISIBLE);
        }
        info.result.latitude = location.latitude + "";
        info.result.longitude = location.longitude + "";
        showMarker(location.latitude, location.longitude);
    }

    @Override
    public void onClick(View v) {
        // Disabled views, such as the commit button while its conditions are unmet, get no action
        // at all.
        if (!v.isEnabled()) {
            return;
        }
        String url = null;
        switch (v.getId()) {
            case R.id.title_button_left:
            case R.id.title_left_tv:
                // For a report-only task, going back sets the static refresh flag on
                // WebviewFullscreenActivity before closing.
                if (taskType.equals("1")) {
                    WebviewFullscreenActivity.refresh = true;
                }
                finish();
                return;
            case R.id.ll_location:
                //判断当前位置
                if (TextUtils.isEmpty(info.result.latitude) || TextUtils.isEmpty(info.result.longitude)) {
                    ToastUtil.showCenteredToast(NewSignInActivity.this, "请先定位");
                    return;
                }
                // The map picker opens only when survey_id equals -1. Its result comes back in
                // onActivityResult under request code 100.
                if (info.result.survey_id != -1) {
                    return;
                }
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击地图");
                Intent intent = new Intent(this, ChooseAddressActivity.class);
                intent.putExtra("lon", info.result.longitude);
                intent.putExtra("lat", info.result.latitude);
                startActivityForResult(intent, 100);
                return;
            case R.id.tv_complete_sign_in:
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击签到");
                // This starts the sign-in chain: permission, distance check, camera, upload, and
                // then submitResult with type 1.
                checkDistanceAndTakePhoto();
                return;
            case R.id.signout_to_complete://签退
                // Same preconditions and 2000 m limit as sign-in. operationType becomes 3 only
                // after the check passes.
                if (taskInfo == null) {
                    return;
                }
                if (TextUtils.isEmpty(info.result.latitude) || TextUtils.isEmpty(info.result.longitude)) {
                    ToastUtil.showCenteredToast(NewSignInActivity.this, "请先定位");
                    return;
                }
                currentLatLng = new LatLng(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
                shopLatLng = new LatLng(Double.parseDouble(taskInfo.shopLat), Double.parseDouble(taskInfo.shopLng));
                double distance = DistanceUtil.getDistance(currentLatLng, shopLatLng);
                if (distance > 2000.0) {
                    showSingleDialog("", "当前位置距离门店已经超过2000米");
                    return;
                }
                // Sign-out needs no photo, so it posts straight away once the location and the
                // distance pass.
                operationType = 3;//签退
                submitResult(taskId);
                return;
            case R.id.report_to_complete://报告
            case R.id.tv_report_look://查看报告
                //打开报告网页
                url = ApiUrls.TASK_REPORT_URL + "?taskId=" + taskId;
                break;
            case R.id.tv_sign_commit:
                // Each combination of needSignin and needSignout has its own submit condition.
                // With both flags, the report icon and the sign-out icon must be visible. With
                // sign-in only, signStatus must be 1 and the report icon visible. With sign-out
                // only, signStatus must be 2 and the report icon visible. With neither,
                // questionnaireStatus must be 2.
                if (taskInfo.needSignin) {//需要签到
                    if (taskInfo.needSignout) {//需要签退
                        if (reportCompleteIcon.getVisibility() == View.VISIBLE && signOutCompleteIcon.getVisibility() == View.VISIBLE) {
                            operationType = 4;//提交
                            showLoadingDialog(true);
                            submitResult(taskId);
                        } else {
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "请先完成巡店报告和签退");
                        }
                    } else {
                        // This branch reads signStatus, which bindTaskInfo or the sign-in success
                        // handler has set. The report check reads the icon visibility set only by
                        // bindTaskInfo.
                        if (taskInfo.signStatus == 1 && reportCompleteIcon.getVisibility() == View.VISIBLE) {
                            operationType = 4;//提交
                            showLoadingDialog(true);
                            submitResult(taskId);
                        } else {
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "请先完成签到和巡店报告");
                        }
                    }
                } else {//不需要签到
                    if (taskInfo.needSignout) {//需要签退
                        if (taskInfo.signStatus == 2 && reportCompleteIcon.getVisibility() == View.VISIBLE) {
                            operationType = 4;//提交
                            showLoadingDialog(true);
                            submitResult(taskId);
                        } else {
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "请先完成巡店报告和签退");
                        }
                    } else {
                        if (taskInfo.questionnaireStatus == 2) {
                            operationType = 4;//提交
                            showLoadingDialog(true);
                            submitResult(taskId);
                        } else {
                            ToastUtil.showCenteredToast(NewSignInActivity.this, "请先完成巡店报告");
                        }
                    }
                }
                return;
            default:
                break;
        }
        // Reached only through a break, which means the two report ids and the default case. It
        // opens the web page with the url built above and a dark title on a white bar.
        Intent intent = new Intent(this, NewWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title_color", ContextCompat.getColor(this, R.color.color_22));
        intent.putExtra("title_bg_color", Color.WHITE);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before initView, because initView reads taskType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sign_in);
        setStatusBar();
        Intent intent = getIntent();
        taskId = intent.getStringExtra(TASK_ID);
        taskType = intent.getStringExtra(TASK_TYPE);
        // Set so that the first onResume, which follows right after, does not start a second task
        // load alongside the one below.
        skipReload = true;
        initView();
        // The location request and the task load run in parallel. The distance checks need both
        // results, and until then they return early.
        requestLocation();
        loadTaskInfo();
    }

    /**
     * 填充任务信息
     */
    private void bindTaskInfo(TaskInfoBean.TaskInfoDataBean taskInfoBean) {
        // Rebuilds the screen from the server task. Report-only tasks show just the report row.
        // Visit tasks branch on needSignin and needSignout, then on signStatus (0, 1 or 2) and
        // questionnaireStatus (1 for unfinished). Within each branch, later statements can
        // override the status label and the visibility set earlier, so the order of the blocks
        // matters.
        taskName.setText(taskInfoBean.taskName);
        if (TextUtils.isEmpty(taskInfoBean.shopAddress)) {
            shopAddress.setText("地址信息暂不开放展示，请等待后续更新");
        } else {
            shopAddress.setText(taskInfoBean.shopAddress);
        }
        // Report-only task: the commit button is hidden, so finishing the report is the whole task
        // here.
        if ("1".equals(taskType)) {
            statusText.setText("报告");
            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
            companyName.setText(taskInfoBean.companyName);
            reportLock.setVisibility(View.GONE);
            if (1 == taskInfoBean.questionnaireStatus) {//未完成
                reportToComplete.setVisibility(View.VISIBLE);
                reportToComplete.setText("去完成");
                // dateDifference compares the report deadline with the current time. A result that
                // contains a minus sign is shown as overdue, with every "-" removed. For example,
                // "-5" is shown as the overdue prefix followed by "5". Any other result is shown
                // as time remaining.
                String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                if (timeLeft.contains("-")) {
                    reportTime.setText("超时" + timeLeft.replace("-", ""));
                } else {
                    reportTime.setText("剩" + timeLeft);
                }
            } else {//已完成
                reportLook.setVisibility(View.VISIBLE);
                reportToComplete.setVisibility(View.GONE);
                reportCompleteIcon.setVisibility(View.VISIBLE);
                reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
            }
            commitButton.setVisibility(View.GONE);
        } else {//走访任务
            // Visit tasks show the shop name where report-only tasks show the company name.
            companyName.setText(taskInfoBean.shopName);
            // When answering is allowed only after sign-in, the report action stays locked until
            // signStatus is no longer 0.
            if (taskInfoBean.answerAfterSignin) {//是否签到后才能答题
                if (taskInfoBean.signStatus == 0) {//未签到，不能答题
                    reportToComplete.setVisibility(View.GONE);
                    reportLock.setVisibility(View.VISIBLE);
                } else {
                    reportToComplete.setVisibility(View.VISIBLE);
                    reportLock.setVisibility(View.GONE);
                }
            } else {
                reportToComplete.setVisibility(View.VISIBLE);
                reportLock.setVisibility(View.GONE);
            }
            if (taskInfoBean.needSignin) {//需要签到
                if (taskInfoBean.needSignout) {//需要签退
                    if (taskInfoBean.signStatus == 0) {//未签到
                        statusText.setText("签到");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiandao, 0, 0, 0);
                    } else if (taskInfoBean.signStatus == 1) {//已签到
                        statusText.setText("报告");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
                    } else if (taskInfoBean.signStatus == 2) {//已签退
                        statusText.setText("签退");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiantui, 0, 0, 0);
                    }
                    signInLayout.setVisibility(View.VISIBLE);
                    signInView.setVisibility(View.VISIBLE);
                    signOutLayout.setVisibility(View.VISIBLE);
                    reportView.setVisibility(View.VISIBLE);
                    // A taskStatus of "2" disables the commit button whatever the other statuses
                    // are. This branch does not change the button's visibility.
                    if (taskInfoBean.taskStatus.equals("2")) {
                        commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                        commitButton.setEnabled(false);
                    } else {
                        if (taskInfoBean.signStatus == 2 && taskInfoBean.questionnaireStatus == 2) {
                            commitButton.setVisibility(View.VISIBLE);
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_positive));
                            commitButton.setEnabled(true);
                        } else {
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                            commitButton.setEnabled(false);
                            commitButton.setVisibility(View.VISIBLE);
                        }
                    }
                    //根据状态判断UI
                    if (taskInfoBean.signStatus == 0) {//未签到
                        // Not yet signed in: the sign-in button is shown and sign-out stays
                        // locked.
                        tvHint.setVisibility(View.VISIBLE);
                        completeSignInButton.setVisibility(View.VISIBLE);
                        signoutToComplete.setVisibility(View.GONE);
                        signoutLock.setVisibility(View.VISIBLE);
                        if (1 == taskInfoBean.questionnaireStatus) {
                            reportToComplete.setVisibility(View.VISIBLE);
                            reportToComplete.setText("去完成");
                            String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                            if (timeLeft.contains("-")) {
                                reportTime.setText("超时" + timeLeft.replace("-", ""));
                            } else {
                                reportTime.setText("剩" + timeLeft);
                            }
                        } else {
                            // A report that is already finished overrides the sign-in label set
                            // above with the sign-out label and marks the report as complete.
                            statusText.setText("签退");
                            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiantui, 0, 0, 0);
                            reportLook.setVisibility(View.VISIBLE);
                            reportToComplete.setVisibility(View.GONE);
                            reportCompleteIcon.setVisibility(View.VISIBLE);
                            reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                        }
                    } else if (taskInfoBean.signStatus == 1) {//已签到
                        // Signed in: the sign-in button is hidden and also disabled, so onClick
                        // ignores it even if it becomes visible again. Sign-out is unlocked
                        // whether or not the report is done.
                        tvHint.setVisibility(View.INVISIBLE);
                        signInTime.setText("完成时间:" + taskInfoBean.signinTime);
                        completeSignInButton.setVisibility(View.GONE);
                        signCompleteIcon.setVisibility(View.VISIBLE);
                        completeSignInButton.setEnabled(false);
                        completeImage.setVisibility(View.GONE);
                        if (1 == taskInfoBean.questionnaireStatus) {
                            reportToComplete.setVisibility(View.VISIBLE);
                            reportToComplete.setText("去完成");
                            signoutLock.setVisibility(View.GONE);
                            signoutToComplete.setVisibility(View.VISIBLE);
                            signoutToComplete.setText("去完成");
                            String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                            if (timeLeft.contains("-")) {
                                reportTime.setText("超时" + timeLeft.replace("-", ""));
                            } else {
                                reportTime.setText("剩" + timeLeft);
                            }
                        } else {
                            statusText.setText("签退");
                            statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiantui, 0, 0, 0);
                            signoutLock.setVisibility(View.GONE);
                            signoutToComplete.setVisibility(View.VISIBLE);
                            signoutToComplete.setText("去完成");
                            reportToComplete.setVisibility(View.GONE);
                            reportCompleteIcon.setVisibility(View.VISIBLE);
                            reportLook.setVisibility(View.VISIBLE);
                            reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                        }
                    } else if (taskInfoBean.signStatus == 2) {//已签退
                        // Signed out: both the sign-in and sign-out buttons are hidden and
                        // disabled, and only the report row can still need action.
                        signInTime.setText("完成时间:" + taskInfoBean.signinTime);
                        tvHint.setVisibility(View.INVISIBLE);
                        completeSignInButton.setVisibility(View.GONE);
                        signCompleteIcon.setVisibility(View.VISIBLE);
                        completeImage.setVisibility(View.GONE);
                        signoutLock.setVisibility(View.GONE);
                        signoutToComplete.setVisibility(View.GONE);
                        signOutCompleteIcon.setVisibility(View.VISIBLE);
                        signOutTime.setVisibility(View.VISIBLE);
                        signOutTime.setText("完成时间:" + taskInfoBean.signoutTime);
                        completeSignInButton.setEnabled(false);
                        signoutToComplete.setEnabled(false);
                        if (1 == taskInfoBean.questionnaireStatus) {
                            reportToComplete.setVisibility(View.VISIBLE);
                            reportToComplete.setText("去完成");
                            String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                            if (timeLeft.contains("-")) {
                                reportTime.setText("超时" + timeLeft.replace("-", ""));
                            } else {
                                reportTime.setText("剩" + timeLeft);
                            }
                        } else {
                            reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                            reportToComplete.setText("已完成");
                            reportToComplete.setVisibility(View.GONE);
                            reportCompleteIcon.setVisibility(View.VISIBLE);
                            reportLook.setVisibility(View.VISIBLE);
                        }
                    }
                } else {//不需要签退
                    // Sign-in without sign-out: the sign-out row and the separator before it are
                    // hidden. The commit button enables on signStatus 1 with a finished report.
                    signInLayout.setVisibility(View.VISIBLE);
                    signInView.setVisibility(View.VISIBLE);
                    signOutLayout.setVisibility(View.GONE);
                    reportView.setVisibility(View.GONE);
                    if (taskInfoBean.signStatus == 0) {//未签到
                        statusText.setText("签到");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiandao, 0, 0, 0);
                    } else if (taskInfoBean.signStatus == 1) {//已签到
                        statusText.setText("报告");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
                    }
                    if (taskInfoBean.taskStatus.equals("2")) {
                        commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                        commitButton.setEnabled(false);
                    } else {
                        if (taskInfoBean.signStatus == 1 && taskInfoBean.questionnaireStatus == 2) {
                            commitButton.setVisibility(View.VISIBLE);
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_positive));
                            commitButton.setEnabled(true);
                        } else {
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                            commitButton.setEnabled(false);
                            commitButton.setVisibility(View.VISIBLE);
                        }
                    }
                    //根据状态判断UI
                    if (taskInfoBean.signStatus == 0) {//未签到
                        // The report deadline countdown is shown even before sign-in in this mode.
                        // In the mode with both steps, it is shown only while questionnaireStatus
                        // is 1.
                        tvHint.setVisibility(View.VISIBLE);
                        completeSignInButton.setVisibility(View.VISIBLE);
                        //等待签到
                        String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                        if (timeLeft.contains("-")) {
                            reportTime.setText("超时" + timeLeft.replace("-", ""));
                        } else {
                            reportTime.setText("剩" + timeLeft);
                        }
                    } else if (taskInfoBean.signStatus == 1) {//已签到
                        tvHint.setVisibility(View.INVISIBLE);
                        completeSignInButton.setVisibility(View.GONE);
                        signInTime.setText("完成时间:" + taskInfoBean.signinTime);
                        completeImage.setVisibility(View.GONE);
                        signCompleteIcon.setVisibility(View.VISIBLE);
                        if (1 == taskInfoBean.questionnaireStatus) {
                            reportToComplete.setVisibility(View.VISIBLE);
                            reportToComplete.setText("去完成");
                            String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                            if (timeLeft.contains("-")) {
                                reportTime.setText("超时" + timeLeft.replace("-", ""));
                            } else {
                                reportTime.setText("剩" + timeLeft);
                            }
                        } else {
                            signOutTime.setVisibility(View.VISIBLE);
                            signOutTime.setText("完成时间:" + taskInfoBean.signoutTime);
                            reportToComplete.setVisibility(View.GONE);
                            reportCompleteIcon.setVisibility(View.VISIBLE);
                            reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                            reportLook.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {//不需要签到
                // No sign-in step: the sign-in row is hidden, so the sign-in button cannot be
                // reached on this path.
                signInLayout.setVisibility(View.GONE);
                signInView.setVisibility(View.GONE);
                if (taskInfoBean.needSignout) {//需要签退
                    signOutLayout.setVisibility(View.VISIBLE);
                    reportView.setVisibility(View.VISIBLE);
                    if (taskInfoBean.signStatus == 2) {//已签退
                        statusText.setText("签退");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qiantui, 0, 0, 0);
                    } else {
                        statusText.setText("报告");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
                    }
                    if (taskInfoBean.taskStatus.equals("2")) {
                        commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                        commitButton.setEnabled(false);
                    } else {
                        if (taskInfoBean.signStatus == 2 && taskInfoBean.questionnaireStatus == 2) {
                            commitButton.setVisibility(View.VISIBLE);
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_positive));
                            commitButton.setEnabled(true);
                        } else {
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                            commitButton.setEnabled(false);
                            commitButton.setVisibility(View.VISIBLE);
                        }
                    }
                    //根据状态判断UI
                    if (taskInfoBean.signStatus == 2) {//已签退
                        // The sign-out row is marked complete only on signStatus 2. Otherwise its
                        // lock and button keep their layout defaults.
                        signoutLock.setVisibility(View.GONE);
                        signoutToComplete.setVisibility(View.GONE);
                        signOutCompleteIcon.setVisibility(View.VISIBLE);
                        signOutTime.setText("完成时间:" + taskInfoBean.signoutTime);
                    }
                    if (1 == taskInfoBean.questionnaireStatus) {
                        reportToComplete.setVisibility(View.VISIBLE);
                        reportToComplete.setText("去完成");
                        String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                        if (timeLeft.contains("-")) {
                            reportTime.setText("超时" + timeLeft.replace("-", ""));
                        } else {
                            reportTime.setText("剩" + timeLeft);
                        }
                    } else {
                        // A finished report also fills the sign-out time from signoutTime, whether
                        // or not the task has signed out.
                        signOutTime.setVisibility(View.VISIBLE);
                        signOutTime.setText("完成时间:" + taskInfoBean.signoutTime);
                        reportToComplete.setVisibility(View.GONE);
                        reportCompleteIcon.setVisibility(View.VISIBLE);
                        reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                        reportLook.setVisibility(View.VISIBLE);
                    }
                } else {//不需要签退
                    // No sign-in or sign-out step: only the report row is left, and the commit
                    // button depends on questionnaireStatus alone.
                    statusText.setText("报告");
                    statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baogao, 0, 0, 0);
                    signOutLayout.setVisibility(View.GONE);
                    reportView.setVisibility(View.GONE);
                    if (taskInfoBean.taskStatus.equals("2")) {
                        commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                        commitButton.setEnabled(false);
                    } else {
                        if (taskInfoBean.questionnaireStatus == 2) {//已完成
                            commitButton.setVisibility(View.VISIBLE);
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_positive));
                            commitButton.setEnabled(true);
                        } else {
                            commitButton.setBackground(getResources().getDrawable(R.drawable.bg_commit_nomal));
                            commitButton.setEnabled(false);
                            commitButton.setVisibility(View.VISIBLE);
                        }
                    }
                    if (1 == taskInfoBean.questionnaireStatus) {
                        reportToComplete.setVisibility(View.VISIBLE);
                        reportToComplete.setText("去完成");
                        String timeLeft = DateUtil.dateDifference(taskInfoBean.questionnaireFinishTime, DateUtil.nowString());
                        if (timeLeft.contains("-")) {
                            reportTime.setText("超时" + timeLeft.replace("-", ""));
                        } else {
                            reportTime.setText("剩" + timeLeft);
                        }
                    } else {
                        signOutTime.setVisibility(View.VISIBLE);
                        signOutTime.setText("完成时间:" + taskInfoBean.signoutTime);
                        reportToComplete.setVisibility(View.GONE);
                        reportCompleteIcon.setVisibility(View.VISIBLE);
                        reportTime.setText("完成时间:" + taskInfoBean.questionnaireFinishTime);
                        reportLook.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

    }

    /**
     * Builds a new result dialog each time and stores it in the dialog field. The close listener
     * and the delayed dismissals act on whatever the field holds at that moment.
     */
    private void showResultDialog(int type) {
        dialog = new MyDialog(mContext, type, new MyDialog.OnCloseListener() {
            @Override
            public void onClose() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Swaps the sign-in button for a spinning icon. One turn takes 1500 ms with a linear
     * interpolator, and with a repeat count of 1000 the animator runs 1001 turns, about 1501.5
     * seconds, unless it is cancelled first.
     */
    private void startLoadingAnimation() {
        completeSignInButton.setVisibility(View.GONE);
        loadingIcon.setVisibility(View.VISIBLE);
        rotateAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(1000);
        rotateAnimator.setDuration(1500);
        rotateAnimator.start();
    }

    /**
     * Handles three request codes. 102 is the camera photo for sign-in, 100 is the map location
     * picker, and 101 carries progress or shop data keyed by the returned "type" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {// 拍照签到
            // Set even when the camera was cancelled, so the onResume that follows does not reload
            // the task.
            skipReload = true;
            if (resultCode == RESULT_OK) { // 获取图片数据
                // 通知系统图库更新拍照后的图片
                CameraUtils.scanImageFile(this, mTakePicturePath);
                // 压缩
                if (hasSDcard()) {
                    // The compressed copy takes the original's file name inside the photo
                    // directory from FileDirUtil. It is base64-encoded before uploadPhoto is
                    // called, so deleting it right after the call does not affect the request.
                    String compressedPhotoPath = new File(FileDirUtil.getPhotoDir(mContext), new File(mTakePicturePath).getName()).getAbsolutePath();
                    ImageUtils.compressHalfToFile(mTakePicturePath, compressedPhotoPath);
                    String base64Photo = ImageUtils.bitmapFileToBase64(compressedPhotoPath, "");
                    // The name and size in the request come from the original photo at
                    // mTakePicturePath. The content comes from the compressed copy.
                    this.uploadPhoto(new File(mTakePicturePath).getName(), FileUtils.getFileSize(mTakePicturePath, 2), base64Photo);
                    // 删除无用的图片
                    CameraUtils.deleteFile(compressedPhotoPath);
                } else {
                    showSingleDialog("", "手机中没有SDCard，不能使用拍照功能");
                }

            }
        }
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            info.result.address = data.getStringExtra("addr");
            locationText.setText(info.result.address);
            // Missing extras become 0.0. The picked point replaces the stored coordinates and is
            // also saved through LocationUtil.
            double longitude = data.getDoubleExtra("lon", 0.0);
            double latitude = data.getDoubleExtra("lat", 0.0);
            info.result.latitude = latitude + "";
            info.result.longitude = longitude + "";
            showMarker(latitude, longitude);
            final LocationUtil.MyLocation location = new LocationUtil.MyLocation();
            location.longitude = longitude;
            location.latitude = latitude;
            location.addrStr = info.result.address;
            LocationUtil.getInstance().saveLocation(location);
        }
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            String from = data.getStringExtra("type");
            switch (from) {
                case "surveyimg":
                    String photoProgress = data.getStringExtra("progress");
                    // A progress value of "-1" leaves both the progress and the UI unchanged. Any
                    // other value must parse as an int, because Integer.parseInt throws otherwise.
                    if (!"-1".equals(photoProgress)) {
                        info.result.photo_progress = Integer.parseInt(photoProgress);
                        updateSignInUi();
                    }
                    break;
                case "report":
                    String reportProgress = data.getStringExtra("progress");
                    if (!"-1".equals(reportProgress)) {
                        info.result.question_progress = Integer.parseInt(reportProgress);
                        updateSignInUi();
                    }
                    break;
                case "surveylist":
                    TextUtils.isEmpty(data.getStringExtra("surveyId"));
                    break;
                case "shoplist":
                    info.result.shop_name = data.getStringExtra("shopName");
                    // An empty or missing shopId keeps the current shop id, while the shop name is
                    // always replaced.
                    info.result.shop_id = TextUtils.isEmpty(data.getStringExtra("shopId")) ? info.result.shop_id : data.getStringExtra("shopId");
                    info.result.industry_type = data.getIntExtra("industry", 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新签到UI
     */
    private void updateSignInUi() {
        // Shows the map entry icon and the sign-in time, and moves the marker to the stored
        // coordinates. Both coordinates must be numeric strings here, because they are parsed
        // without a check.
        enterMapIcon.setVisibility(View.VISIBLE);
        signinTimeText.setText("您已于" + info.result.time + "签到成功");
        showMarker(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
        // Reverse geocoding is tried once, when no address text is stored. Its result arrives
        // later through the listener set in reverseGeocode.
        if (!TextUtils.isEmpty(info.result.address)) {
            locationText.setText(info.result.address);
        } else {//没有地址时通过逆地址编码获取
            if (!geocodeAttempted) {
                geocodeAttempted = true;
                reverseGeocode(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and releases the geocoder and the map. The map's onDestroy runs
        // before the field is nulled and before super.onDestroy.
        LocationUtil.getInstance().stopLocation();
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This runs for every key press, not only Back, so any key on a report-only task sets the
        // refresh flag before the default handling.
        if (taskType.equals("1")) {
            WebviewFullscreenActivity.refresh = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The MapView needs the activity's pause and resume calls forwarded to it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
        Logger.logDebug("sign", "sign");
        // Loads only when skipReload is false, then clears the flag. onCreate sets it so the
        // first resume does not repeat the load onCreate already started. The camera result sets
        // it so that coming back from the photo does not reload the task while the upload and
        // submit chain runs. Any other return to this screen reloads the task.
        if (!skipReload) {
            loadTaskInfo();
            Logger.logDebug("sign", "sign1");
        }
        skipReload = false;
    }
}
