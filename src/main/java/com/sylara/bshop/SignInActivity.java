/*
 * Runs a shop-visit sign-in screen. It finds the device's position and marks it on a Baidu map,
 * lets the user pick a shop, posts a sign-in, and then opens the photo and report steps that must
 * be finished before the report can be submitted. All the data the screen edits lives in the
 * shared `info` object. Its `result` fields are filled by location callbacks, the survey-detail
 * reply, the sign-in reply and results coming back from child screens. onCreate first asks the
 * server for a survey record and starts location; the reply picks between showUnsignedState and
 * showSignedState, sometimes through a dialog that offers to resume an unfinished record.
 */
package com.sylara.bshop;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.SurveyInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.DateUtil;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.TitleBar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves every interactive view, and onClick dispatches by view id. Child
 * screens report back through onActivityResult under request code 100 (map point picker) or 101
 * (every web page opened from onClick).
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private LinearLayout locationLayout;
    private TextView locationText;
    private ImageView mapEnterIcon;
    private RelativeLayout shopVisitLayout;
    private RelativeLayout chooseShopLayout;
    private RelativeLayout unchosenShopLayout;
    private LinearLayout chosenShopLayout;
    private TextView shopNameText;
    private RelativeLayout takePhotoLayout;
    private TextView photoProgressText;
    private RelativeLayout reportLayout;
    private TextView reportProgressText;
    private Button commitButton;
    private TextView signInTimeText;
    private ImageView shopCheckIcon;
    private ImageView reportCheckIcon;
    private Button signInButton;

    private ImageView photoEnterIcon;
    private ImageView reportEnterIcon;

    private MapView mapView;
    private BaiduMap baiduMap;

    /**
     * The three HTTP callbacks are created the first time they are needed and then reused for
     * every later request of the same kind, so they read activity fields at reply time rather than
     * capturing values per call.
     */
    private HttpLogCallback<BaseNetBean> signInCallback;
    private HttpLogCallback<BaseNetBean> surveyCallback;
    private HttpLogCallback<BaseNetBean> submitReportCallback;
    /**
     * Starts from a SurveyInfo built with no JSON, and the code reads info.result right away, so
     * that constructor is relied on to create result. A survey_id of -1 means no sign-in yet:
     * onClick uses it to gate the map, shop, photo and report entries. The whole object is
     * replaced when a server record is adopted.
     */
    public SurveyInfo info = new SurveyInfo(null);


    /**
     * Created lazily on the first reverse-geocode request, then shared by later requests and
     * destroyed in onDestroy.
     */
    private GeoCoder geoCoder;

    /**
     * Set true only after a successful sign-in; showSignedState reads it to skip the
     * reverse-geocode lookup once this screen has done the sign-in itself.
     */
    private boolean hasSignedIn = false;
    /**
     * Captured when sign-in is pressed and formatted as HH:mm only after the server accepts it.
     */
    private long signInTimeMillis;
    /**
     * False for the first load, so an unfinished record is offered through a dialog. It is set
     * true before reloading a survey picked from the history list, so that reply is shown directly
     * as signed.
     */
    private boolean pendingSurveyReload = false;

    /**
     * Must run before any other method touches the view fields; onCreate calls it before
     * loadSurvey and requestLocation, whose callbacks write to those views.
     */
    private void initView() {
        titleBar = findViewById(R.id.shop_visit_title_bar);
        mapView = findViewById(R.id.mapView);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
                true, null));
        locationLayout = findViewById(R.id.ll_location);
        locationText = findViewById(R.id.tv_location);
        mapEnterIcon = findViewById(R.id.iv_enter_map);
        shopVisitLayout = findViewById(R.id.rl_shop_visite);
        chooseShopLayout = findViewById(R.id.rl_choose_shop);
        unchosenShopLayout = findViewById(R.id.rl_unchosed_shop);
        chosenShopLayout = findViewById(R.id.ll_chosed_shop);
        shopNameText = findViewById(R.id.tv_shop_visit_name);
        takePhotoLayout = findViewById(R.id.rl_take_photo);
        photoProgressText = findViewById(R.id.tv_photo_complete);
        reportLayout = findViewById(R.id.rl_report);
        reportProgressText = findViewById(R.id.tv_report_complete);
        commitButton = findViewById(R.id.btn_shop_visit_commit);
        signInTimeText = findViewById(R.id.tv_signin_time);
        shopCheckIcon = findViewById(R.id.iv_check_shop);
        reportCheckIcon = findViewById(R.id.iv_visit_shop_report);
        signInButton = findViewById(R.id.btn_sign_in);
        photoEnterIcon = findViewById(R.id.iv_enter_photo);
        reportEnterIcon = findViewById(R.id.iv_enter_report);

        // The float cast makes this 70 / 100 = 0.7; integer division would give 0 and make the bar
        // fully transparent.
        locationLayout.setAlpha(((float) 70) / 100);
        titleBar.setTitle("巡视签到");
        titleBar.setRightText("记录");
        titleBar.setRightTextColor(getResources().getColor(R.color.color_22));
        titleBar.setTitleColor(getResources().getColor(R.color.color_22));
        titleBar.setTitleBarBackColor(Color.WHITE);
        titleBar.setLeftRes(R.mipmap.back_black);
        titleBar.setLeftText("返回");
        titleBar.setLeftTextColor(getResources().getColor(R.color.color_22));
        titleBar.getLeftText().setVisibility(View.VISIBLE);

        // The left arrow and the left text both close the screen; the right text opens the history
        // list through the web page path in onClick.
        titleBar.getLeftText().setOnClickListener(this);
        titleBar.getLeftBtn().setOnClickListener(this);
        titleBar.getRightBtn().setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        shopVisitLayout.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        takePhotoLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setStatusBar();
        initView();
        // Cleared so the first survey reply goes through the unfinished-record prompt instead of
        // being adopted directly.
        pendingSurveyReload = false;
        // -1 sends no survey_id at all, leaving the choice of record to the server.
        loadSurvey(-1);
        requestLocation();
    }

    private void loadSurvey(int surveyId) {
        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<>();
        if (surveyId != -1) {
            params.put("survey_id", surveyId);
        }
        // The callback checks pendingSurveyReload when the reply arrives, so the flag's value at
        // that moment decides whether the record is prompted for or adopted directly.
        if (surveyCallback == null) {
            surveyCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request call, Response response, String jsonData, BaseNetBean bean) {
                    showLoadingDialog(false);
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String data = object.optString("data");
                        // A null response or an empty "{}" data object means there is no record,
                        // so the screen resets to its pre-sign-in state. If "data" is missing
                        // entirely, optString gives "" and new JSONObject("") throws, which ends
                        // in the catch below.
                        if (response == null || "{}".equals(data)) {
                            showUnsignedState();
                        } else {
                            SurveyInfo requestInfo = new SurveyInfo(new JSONObject(data));
                            // A record picked from the history list replaces info wholesale and is
                            // drawn as signed, with no prompt.
                            if (pendingSurveyReload) {
                                info = requestInfo;
                                showSignedState();
                            } else {
                                // 显示一次未完成记录
                                if (requestInfo.result.status == 0) {
                                    // Status 0 is treated as an unfinished record; any other
                                    // status counts as closed, so the user starts a fresh sign-in.
                                    promptUnfinishedSurvey(requestInfo);
                                } else {
                                    showUnsignedState();
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Any exception lands here, including JSON parse errors and errors thrown
                        // while drawing the signed state, such as a non-numeric latitude. The
                        // loading dialog is already hidden by this point, but no state method
                        // runs.
                        ToastUtil.showError(mContext, "获取数据失败");
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String responseBody, String msg) {
                    super.onFailure2(request, response, responseBody, msg);
                    showLoadingDialog(false);
                    showUnsignedState();
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.SURVEY_DETAIL_URL, params, surveyCallback, BaseNetBean.class, this);
    }

    // 请求位置权限
    private void requestLocation() {
        // Asks for both fine and coarse location. Only when the request is granted does the
        // location utility run.
        PermissionRequest request = PermissionRequest.with(this);
        request.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        request.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        request.whenGranted(new PermissionRequest.Callback<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
                        @Override
                        public void onError(LocationUtil.LocationException e) {
                            // An error still carries a location, and that location is applied
                            // exactly like a successful fix.
                            applyLocation(e.getLocation());
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(LocationUtil.MyLocation location) {
                            applyLocation(location);
                        }

                        @Override
                        public void onFinish() {

                        }
                    }, true);

                } else {
                    // Without permission no position is applied, and info's coordinates keep
                    // whatever they held before.
                    ToastUtil.showToast(SignInActivity.this, "请开启定位权限");
                }
            }
        });
    }

    // 逆地理编码
    private void reverseGeocodeLocation(double lat, double lon) {
        // One GeoCoder serves every call and is destroyed with the screen.
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
        }
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                // Forward geocoding is never requested here, so this handler only logs a failure.
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Logger.logWarn("", "没有检索到结果");
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Logger.logWarn("", "没有检索到结果");
                    // A failed lookup blanks the address text rather than leaving a stale one.
                    locationText.setText("");
                    return;
                }
                locationText.setText(result.getSematicDescription());
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat, lon)));
    }

    private void showLocationOnMap(double lat, double lon) {
        // Clearing first removes every overlay, so only one marker is ever shown.
        baiduMap.clear();
        LatLng latLng = new LatLng(lat, lon);
        // The marker is draggable with z-index 4, and the camera is centred on it at zoom level
        // 18.
        OverlayOptions option = new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromResource(R.mipmap.location_red))
                .zIndex(4).draggable(true);
        baiduMap.addOverlay(option);
        MapStatusUpdate u = MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().target(latLng).zoom(18)
                        .build());
        baiduMap.setMapStatus(u);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Map picker result. Missing coordinates default to 0.0. The address is shown without the
        // "当前定位:" prefix that applyLocation adds.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            info.result.address = data.getStringExtra("addr");
            locationText.setText(info.result.address);
            double lon = data.getDoubleExtra("lon", 0.0);
            double lat = data.getDoubleExtra("lat", 0.0);
            // Coordinates are kept as decimal strings, for example 31.2 becomes "31.2".
            // showSignedState later turns them back into numbers with Double.parseDouble.
            info.result.latitude = "" + lat;
            info.result.longitude = "" + lon;
            showLocationOnMap(lat, lon);

            LocationUtil.MyLocation location = new LocationUtil.MyLocation();
            location.longitude = lon;
            location.latitude = lat;
            location.addrStr = info.result.address;
            // Hands the chosen point to LocationUtil as a MyLocation built from the picker's
            // values.
            LocationUtil.getInstance().saveLocation(location);
        }
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            // Web pages reply through the "type" extra, which decides which part of info to
            // update.
            String action = data.getStringExtra("type");
            switch (action) {
                case "surveylist":
                    String surveyId = data.getStringExtra("surveyId");
                    if (!TextUtils.isEmpty(surveyId)) {
                        // Set before the request so the reply is adopted and shown as signed, with
                        // no prompt. Integer.parseInt throws on a non-numeric id.
                        pendingSurveyReload = true;
                        loadSurvey(Integer.parseInt(surveyId));
                    }
                    break;
                case "shoplist":
                    // Shows the picked shop and enables sign-in, the only place in this screen
                    // that enables it. An empty shopId keeps the previous shop_id. A missing
                    // industry value becomes 0.
                    unchosenShopLayout.setVisibility(View.GONE);
                    chosenShopLayout.setVisibility(View.VISIBLE);
                    info.result.shop_name = data.getStringExtra("shopName");
                    shopNameText.setText(info.result.shop_name);
                    info.result.shop_id = TextUtils.isEmpty(data.getStringExtra("shopId")) ? info.result.shop_id : data.getStringExtra("shopId");
                    info.result.industry_type = data.getIntExtra("industry", 0);
                    signInButton.setEnabled(true);
                    signInButton.setText("签到");
                    break;
                case "surveyimg":
                    String percent = data.getStringExtra("progress");
                    // "-1" means nothing changed. Otherwise the value is a percentage, for example
                    // "60" becomes 60, and the redraw then shows "已完成60%".
                    if (!"-1".equals(percent)) {
                        info.result.photo_progress = Integer.parseInt(percent);
                        showSignedState();
                    }
                    break;
                case "report":
                    percent = data.getStringExtra("progress");
                    if (!"-1".equals(percent)) {
                        info.result.question_progress = Integer.parseInt(percent);
                        showSignedState();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Live fixes show the address with a "当前定位:" prefix and store the coordinates as strings for
     * the sign-in request.
     */
    private void applyLocation(LocationUtil.MyLocation location) {
        info.result.address = location.addrStr;
        locationText.setText("当前定位:" + location.addrStr);
        info.result.latitude = "" + location.latitude;
        info.result.longitude = "" + location.longitude;
        showLocationOnMap(location.latitude, location.longitude);
    }

    // 初始化状态
    private void showUnsignedState() {
        unchosenShopLayout.setVisibility(View.VISIBLE);
        chosenShopLayout.setVisibility(View.GONE);
        mapEnterIcon.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        signInButton.setText("签到");

        signInTimeText.setText("");
        chooseShopLayout.setVisibility(View.VISIBLE);
        photoProgressText.setEnabled(false);
        reportProgressText.setEnabled(false);
        photoEnterIcon.setEnabled(false);
        reportEnterIcon.setEnabled(false);
        photoProgressText.setText("去拍照");
        reportProgressText.setText("去填写");

        shopCheckIcon.setImageResource(R.mipmap.val_light);
        reportCheckIcon.setImageResource(R.mipmap.val);
        commitButton.setEnabled(false);
    }

    // 已签到状态
    private void showSignedState() {
        mapEnterIcon.setVisibility(View.GONE);
        unchosenShopLayout.setVisibility(View.GONE);
        chosenShopLayout.setVisibility(View.VISIBLE);
        shopNameText.setText(info.result.shop_name);
        signInButton.setEnabled(false);

        signInTimeText.setText("您已于" + info.result.time + "签到成功");
        chooseShopLayout.setVisibility(View.GONE);
        signInButton.setEnabled(false);
        signInButton.setText("已签到");
        shopCheckIcon.setImageResource(R.mipmap.btn_choose_pressed);
        photoProgressText.setEnabled(true);
        reportProgressText.setEnabled(true);
        photoEnterIcon.setEnabled(true);
        reportEnterIcon.setEnabled(true);
        // Progress text works like this: 0 gives "去拍照", 100 gives "已完成", and any other value such
        // as 40 gives "已完成40%". The report text follows the same rule.
        photoProgressText.setText(info.result.photo_progress == 0 ? "去拍照" :
                info.result.photo_progress == 100 ? "已完成" : "已完成" + info.result.photo_progress + "%");

        reportProgressText.setText(info.result.question_progress == 0 ? "去填写" :
                info.result.question_progress == 100 ? "已完成" : "已完成" + info.result.question_progress + "%");

        // The report check mark turns on only when both photo and question progress are at 100.
        if (info.result.photo_progress == 100 && info.result.question_progress == 100) {
            reportCheckIcon.setImageResource(R.mipmap.btn_choose_pressed);
        } else {
            reportCheckIcon.setImageResource(R.mipmap.val_light);
        }
        // Status 1 disables commit. Otherwise the button is enabled, but onClick still requires
        // both progress values to be 100 before submitting.
        if (info.result.status == 1) {
            commitButton.setEnabled(false);
        } else {
            commitButton.setEnabled(true);
        }

        showLocationOnMap(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
        // A stored address is shown as is. With no address, and only when this screen did not
        // perform the sign-in, the coordinates are reverse-geocoded to fill the text.
        if (!TextUtils.isEmpty(info.result.address)) {
            locationText.setText(info.result.address);
        } else {
            if (!hasSignedIn) {
                hasSignedIn = false;
                reverseGeocodeLocation(Double.parseDouble(info.result.latitude), Double.parseDouble(info.result.longitude));
            }
        }
    }

    /**
     * Submits the current survey_id. On completion the screen closes, so any later state is never
     * shown.
     */
    private void submitReport() {
        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<>();
        params.put("survey_id", info.result.survey_id);
        if (submitReportCallback == null) {
            submitReportCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(Request request, Response response, String responseBody, String msg) {
                    super.onFailure2(request, response, responseBody, msg);
                    showLoadingDialog(false);
                    ToastUtil.showToast(SignInActivity.this, "提交报告失败");
                }

                @Override
                public void onComplete(Request call, Response response, BaseNetBean bean) {
                    showLoadingDialog(false);
                    ToastUtil.showSuccess(getApplicationContext(), "提交报告成功");
                    finish();
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.SURVEY_SUBMIT_URL, params, submitReportCallback, BaseNetBean.class, this);
    }

    /**
     * The left button keeps the current info and resets to unsigned, so the unfinished record is
     * not adopted. The right button adopts the record and draws it as signed.
     */
    private void promptUnfinishedSurvey(final SurveyInfo surveyInfo) {
        showNormalDialog("",
                "您最近一次签到后未完成巡视报告",
                "重新签到", "去填写", new NormalDialogListener() {
                    @Override
                    public void onCancelClick() {
                        showUnsignedState();
                    }

                    @Override
                    public void onRightClick() {
                        info = surveyInfo;
                        showSignedState();
                    }
                });
    }

    /**
     * Sends the press time, the chosen shop and the current address and coordinates, all read from
     * info.result at call time.
     */
    private void signIn() {
        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<>();
        signInTimeMillis = System.currentTimeMillis();
        // Epoch milliseconds taken when the button is pressed; the reused callback reads the
        // field, so it shows this attempt's time.
        params.put("time", signInTimeMillis);
        params.put("shop_id", info.result.shop_id);
        params.put("address", info.result.address);
        params.put("longitude", info.result.longitude);
        params.put("latitude", info.result.latitude);
        if (signInCallback == null) {
            signInCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request call, Response response, String jsonData, BaseNetBean bean) {
                    showLoadingDialog(false);
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String data = object.optString("data");
                        // The server's data field must hold an object with survey_id. If parsing
                        // fails, survey_id keeps its earlier value, yet the screen still reports
                        // success and redraws as signed.
                        JSONObject jsonObject = new JSONObject(data);
                        info.result.survey_id = jsonObject.getInt("survey_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For example, a press at 14:05 local time shows "您已于14:05签到成功".
                    info.result.time = DateUtil.formatTime("HH:mm", signInTimeMillis);
                    // Set before the redraw so showSignedState skips the reverse-geocode lookup.
                    hasSignedIn = true;
                    ToastUtil.showToast(SignInActivity.this, "签到成功");
                    showSignedState();
                }

                @Override
                public void onFailure2(Request request, Response response, String responseBody, String msg) {
                    super.onFailure2(request, response, responseBody, msg);
                    showLoadingDialog(false);
                    ToastUtil.showToast(SignInActivity.this, "签到失败");
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.SIGN_IN_URL, params, signInCallback, BaseNetBean.class, this);
    }

    @Override
    public void onClick(View v) {
        // Disabled views are ignored here. Cases that return handle everything themselves, while
        // cases that break fall through to open a web page with url under request 101.
        if (!v.isEnabled()) {
            return;
        }
        String url = null;
        switch (v.getId()) {
            case R.id.title_button_left:
            case R.id.title_left_tv:
                finish();
                return;
            case R.id.title_button_right:
                StatisticsUtils.logEvent(mContext, "VisitShop", "历史记录");
                url = ApiUrls.SURVEY_LIST_URL;
                break;
            case R.id.ll_location: // 跳转到地图选点
                // Opening the map picker needs coordinates, and it is refused once a survey
                // exists, so the position is fixed after sign-in.
                if (TextUtils.isEmpty(info.result.latitude) || TextUtils.isEmpty(info.result.longitude)) {
                    ToastUtil.showToast(this, "请先定位");
                    return;
                }
                if (info.result.survey_id != -1) {
                    return;
                }
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击地图");
                Intent intent = new Intent(SignInActivity.this, ChooseAddressActivity.class);
                intent.putExtra("lon", info.result.longitude);
                intent.putExtra("lat", info.result.latitude);
                startActivityForResult(intent, 100);
                return;
            case R.id.rl_shop_visite:
                // The shop cannot be changed once a survey exists. The shop list page replies with
                // type "shoplist".
                if (info.result.survey_id != -1) {
                    return;
                }
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击选择门店入口");
                url = ApiUrls.SHOP_LIST_URL;
                break;
            case R.id.btn_sign_in:
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击签到");
                signIn();
                return;
            case R.id.rl_take_photo:
                // Photos need both a chosen shop and a sign-in. For example, survey 12 with
                // industry 2 opens SURVEY_IMG_URL + "?surveyid=12&industrytype=2".
                if (TextUtils.isEmpty(info.result.shop_id)) {
                    ToastUtil.showToast(mContext, "请先选择门店");
                    return;
                }
                if (info.result.survey_id == -1) {
                    ToastUtil.showToast(mContext, "请先签到");
                    return;
                }
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击去拍照");
                url = ApiUrls.SURVEY_IMG_URL + "?surveyid=" + info.result.survey_id + "&industrytype=" + info.result.industry_type;
                break;
            case R.id.rl_report:
                if (TextUtils.isEmpty(info.result.shop_id)) {
                    ToastUtil.showToast(mContext, "请先选择门店");
                    return;
                }
                if (info.result.survey_id == -1) {
                    ToastUtil.showToast(mContext, "请先签到");
                    return;
                }
                StatisticsUtils.logEvent(mContext, "VisitShop", "点击去填写");
                // The report page depends on the shop's industry type: 3 and 2 each open their own
                // form.
                if (info.result.industry_type == 3) {
                    url = ApiUrls.REPORT_INDUSTRY_3_URL + "?surveyid=" + info.result.survey_id;
                } else if (info.result.industry_type == 2) {
                    url = ApiUrls.REPORT_INDUSTRY_2_URL + "?surveyid=" + info.result.survey_id;
                }
                break;
            case R.id.btn_shop_visit_commit:
                // Submission runs only at 100% photo and question progress, whatever the button's
                // enabled state.
                if (info.result.photo_progress == 100 && info.result.question_progress == 100) {
                    StatisticsUtils.logEvent(mContext, "VisitShop", "提交报告");
                    submitReport();
                } else {
                    ToastUtil.showToast(this, "请先完成巡店报告");
                }
                return;
        }
        Intent intent = new Intent(SignInActivity.this, WebviewActivity.class);
        intent.putExtra("url", url);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and destroys the geocoder before the map view, so no callback
        // writes to a destroyed map. The map is also told to stop showing my-location.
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
    protected void onPause() {
        // MapView gets the activity's pause and resume so map rendering follows the screen.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }
}
