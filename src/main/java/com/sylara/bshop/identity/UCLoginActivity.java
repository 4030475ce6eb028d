/*
 * Handles username and password login. On submit it gets an RSA key, either the one cached in
 * GlobalState or a newly fetched one. It then encrypts the name and the password, each followed by
 * a tab and the current time in seconds, and posts them with channel, version, location and device
 * identifiers. A successful response saves session values through PrefsUtil and UserInfo and
 * routes to the main screen or the lock setup. A failure is routed by its response code to a
 * toast, a security-question screen, a password-change screen, or an account check that can switch
 * on an image captcha through captchaRequired and captchaSsid. The screen also obtains a device
 * identifier, hides the logo while the keyboard is up, and plays an entrance animation.
 */
package com.sylara.bshop.identity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.EncryBean;
import com.sylara.bshop.bean.HomeBean;
import com.sylara.bshop.bean.UserInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.RsaUtils;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.ChangeStateButton;
import com.sylara.bshop.widget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCLoginActivity extends FragmentActivity implements View.OnClickListener {
    public static final String TAG = UCLoginActivity.class.getSimpleName();
    /**
     * REQUEST_READ_PHONE_STATE is used for the phone-state permission request, and LOGIN_MODIFY for the
     * password-change screen, VERIFY_QUESTION for the security question. RESULT_LOGIN_CANCELED is returned whenever the screen is left
     * without logging in.
     */
    public static final int REQUEST_READ_PHONE_STATE = 0;
    /**
     * These request codes are matched again in onActivityResult.
     */
    public static final int LOGIN_MODIFY = 1;
    public static final int RESULT_LOGIN_CANCELED = 49;
    public static final int VERIFY_QUESTION = 2;
    /**
     * Set to this activity in onCreate and used by the callbacks for preferences and toasts.
     */
    private Context context;
    private ClearEditText usernameInput, passwordInput, captchaInput;
    private ImageView captchaImage;
    /**
     * Must be set before doLogin runs; onClick fills it from GlobalState, or the key request fills
     * it.
     */
    private String encryptionKey;
    /**
     * Created on the first submit and reused for every later login request.
     */
    private HttpLogCallback<BaseNetBean> loginCallback;
    /**
     * Set true by an account check that fails with code 137 and false by a successful check. While
     * it is true, doLogin sends the captcha text and captchaSsid.
     */
    private boolean captchaRequired = false;
    /**
     * Set true by both outcomes of the account check.
     */
    private boolean accountChecked;
    private RelativeLayout captchaLayout;
    private Dialog loadingDialog;
    /**
     * Id of the captcha image from the account check, sent back with the typed captcha code.
     */
    private String captchaSsid;
    private ChangeStateButton submitButton;
    private RelativeLayout rootLayout;
    private ImageView logoImage;
    /**
     * Created on the first account check and reused for later checks.
     */
    private HttpLogCallback<BaseNetBean> checkCallback;

    /**
     * Fetches the encryption key and caches it in GlobalState.encryptKey, so later submits skip
     * this request. Login then continues right away. On failure the loading dialog is hidden and
     * the error is shown.
     */
    private void fetchEncryptionKey() {
        // The key request sends no parameters.
        Map<Object, Object> map = new HashMap<>();
        HttpLogCallback<EncryBean> httpLogCallback = new HttpLogCallback<EncryBean>() {

            @Override
            public void onFailure2(Request request, Response response, String message,
                    String errCodeMsg) {
                super.onFailure2(request, response, message, errCodeMsg);
                showLoadingDialog(false);
                ToastUtil.showError(context, errCodeMsg);
            }

            @Override
            public void onComplete(Request request, Response response, EncryBean baseBean) {
                // A response without data goes through onFailure2 with a fixed message, so the
                // loading dialog is still hidden.
                if (baseBean.data == null) {
                    onFailure2(request, response, null, "登录失败，请重试");
                    return;
                }
                encryptionKey = baseBean.data.key;
                // The key is cached globally before doLogin runs, so the next submit skips this
                // request.
                GlobalState.encryptKey = encryptionKey;
                doLogin();
                Logger.logInfo(TAG, "key" + encryptionKey);
            }
        };
        HttpUtil.getInstance().get2(ApiUrls.encryptKeyUrl, map, httpLogCallback, EncryBean.class, this);
    }

    /**
     * Reads only the first question in the list. It stores the two "add" values as the UC name and
     * password and starts the question screen; a RESULT_OK from that screen ends this one with
     * RESULT_OK.
     */
    private void handleVerifyQuestion(JSONObject object) {
        Intent intent = new Intent(this, UcVerifyQuestionActivity.class);
        try {
            JSONObject data = object.getJSONObject("data");
            String ucid = data.getString("ucid");
            String st = data.getString("st");
            JSONArray questions = data.getJSONArray("questions");
            JSONObject question = questions.getJSONObject(0);
            String qid = question.getString("qid");

            String content = question.getString("content");
            intent.putExtra("qid", qid);
            intent.putExtra("ucid", ucid);
            intent.putExtra("content", content);
            intent.putExtra("st", st);

            JSONArray addJson = data.getJSONArray("add");
            PrefsUtil.setUcName(getApplicationContext(), addJson.getString(0));
            PrefsUtil.setUcPwd(getApplicationContext(), addJson.getString(1));
            PrefsUtil.setUsername(context, usernameInput.getText().toString());
            UserInfo.getInstance().update(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivityForResult(intent, VERIFY_QUESTION);
    }

    // 检测键盘弹起
    private boolean isKeyboardVisible(View rootView) {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // Compares the root view's bottom with the bottom of the visible window frame. A gap
        // larger than 100 dp counts as the keyboard being open; at density 2.75 the threshold is
        // 275 px, so an 800 px gap returns true.
        int diff = rootView.getBottom() - rect.bottom;
        return diff > 100 * dm.density;
    }

    private void addKeyboardListener() {
        final View rootView = rootLayout.getRootView();
        // The listener runs on every layout pass of the window, so the logo follows each change in
        // keyboard state.
        rootView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isKeyboardVisible(rootView)) {
                            logoImage.setVisibility(View.INVISIBLE);
                        } else {
                            logoImage.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    private void showCaptchaImage(String data) {
        captchaLayout.setVisibility(View.VISIBLE);
        // The image data arrives as Base64 text and is decoded to bytes and then to a bitmap.
        byte[] imageData = Base64.decode(data.getBytes(), Base64.DEFAULT);
        Logger.logInfo(TAG, "imageData" + imageData);
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(imageData,
                0, imageData.length));
        captchaImage.setOnClickListener(this);
    }

    /**
     *  删除首页数据缓存
     */
    private void clearCachedFiles() {
        // The home data cache is deleted on a background thread, so the file work stays off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HomeBean.HomeDataBean.deletFile();
            }
        }).start();
    }

    private void playEntranceAnimation() {
        final LinearLayout inputLayout = (LinearLayout) findViewById(R.id.ll_input);
        // The inputs stay hidden until the logo animation ends; initView already hid the submit
        // button.
        inputLayout.setVisibility(View.INVISIBLE);
        // The logo slides up from 0.8 of its own height below its place to its place, over 400 ms.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.8f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        logoImage.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                // Once the slide ends, the inputs and the button fade in over 100 ms.
                AlphaAnimation am = new AlphaAnimation(0f, 1f);
                am.setDuration(100);
                am.setFillAfter(true);
                inputLayout.startAnimation(am);
                submitButton.startAnimation(am);
                // The slide ended at the logo's own layout position, so clearing the animation
                // does not move it.
                logoImage.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Expects encryptionKey to be set and the loading dialog to be showing. Every early return
     * hides that dialog.
     */
    private void doLogin() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Each value gets a tab and whole seconds appended; for example 5999 ms gives 5, so the
        // name is sent as "name\t5" before encryption.
        String ucname = username + "\t" + System.currentTimeMillis() / 1000;
        String pwd = password + "\t" + System.currentTimeMillis() / 1000;
        try {
            ucname = RsaUtils.rsaEncrypt(ucname,
                    CookieUtil.decodeKey(encryptionKey));
            pwd = RsaUtils.rsaEncrypt(pwd,
                    CookieUtil.decodeKey(encryptionKey));
        } catch (Exception e) {
            e.printStackTrace();
            showLoadingDialog(false);
            ToastUtil.showError(context, "登录失败，请重试");
            return;
        }
        Map<Object, Object> map = new HashMap<>();
        map.put("strUcname", ucname);
        map.put("strPwd", pwd);
        map.put("channelId", PrefsUtil.getChannelId(context));
        map.put("appVersion", AppUtils.getVersionName(context));
        map.put("lbsInfo", LocationUtil.getInstance().getLastLocation()
                .splitLocation());
        map.put("cuid", StatService.getCuid(context));
        //如果需要验证码则添加
        if (captchaRequired) {
            map.put("strImgCode", captchaInput.getText().toString());
            map.put("strImgSsid", captchaSsid);
        }
        if (loginCallback == null) {
            loginCallback = new HttpLogCallback<BaseNetBean>() {

                @Override
                public void onSuccess2(Request request, Response response, String jsonBody, BaseNetBean baseBean) {

                    // Success path: clears the cached home data, hides the dialog, then saves the
                    // session fields from the response's data object.
                    clearCachedFiles();
                    showLoadingDialog(false);
                    ToastUtil.showSuccessRes(getApplicationContext(), R.string.uc_login_success);
                    JSONObject dataJson;
                    try {
                        dataJson = new JSONObject(jsonBody);
                        JSONObject data = dataJson.optJSONObject("data");
                        String st = data.optString("st");
                        String ucid = data.optString("ucid");
                        boolean isXmt = data.optBoolean("isXmt");
                        PrefsUtil.setUcId(context, ucid);
                        PrefsUtil.setSt(context, st);
                        PrefsUtil.setXmt(context, isXmt);
                        String mshopAuthorization = data.optString("mshop_authorization");
                        PrefsUtil.setMshopAuthorization(context, mshopAuthorization);

                        //登陆后 重置错误次数
                        PrefsUtil.setLockKeyErrorCount(UCLoginActivity.this, 0);

                        JSONArray addJson = data.optJSONArray("add");
                        PrefsUtil.setUcName(getApplicationContext(), addJson.optString(0));
                        PrefsUtil.setUcPwd(getApplicationContext(), addJson.optString(1));

                        UserInfo.getInstance().update(data);
                        // Cookies are synced for both cookie domains.
                        CookieUtil.syncCookies(".baidu.com", BshopApplication.getInstance());
                        CookieUtil.syncCookies(".sylara.com", BshopApplication.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These lines run even when parsing above threw, so any success response marks
                    // the session valid and navigates on.
                    PrefsUtil.setUcValid(context, true);
                    PrefsUtil.setUsername(context, usernameInput.getText().toString());
                    navigateAfterLogin();
                }

                @Override
                public void onFailure2(Request request, Response response, String jsonBody,
                        String errCodeMsg) {
                    super.onFailure2(request, response, jsonBody, errCodeMsg);
                    showLoadingDialog(false);
                    // With no body there is no code to inspect, so only the transport message is
                    // shown.
                    if (jsonBody == null) {
                        ToastUtil.showError(context, errCodeMsg);
                        return;
                    }
                    try {
                        JSONObject dataJson = new JSONObject(jsonBody);
                        int code = dataJson.getInt("code");
                        // Codes in this first group all show the same name-or-password error; 191
                        // and 134 open follow-up screens instead of a toast.
                        switch (code) {
                            case 130:
                            case 132:
                            case 133:
                            case 190:
                            case 194:
                            case 502:
                            case 500:
                                ToastUtil.showErrorRes(getApplicationContext(), R.string.uc_name_pwd_error);
                                break;
                            case 191:
                                // 需要回答验证问题
                                handleVerifyQuestion(dataJson);
                                break;
                            case 134:
                                // 需要修改密码
                                Intent intent = new Intent(UCLoginActivity.this, UcModifyPwdActivity.class);
                                intent.putExtra("name", usernameInput.getText().toString());
                                intent.putExtra("pwd", passwordInput.getText().toString());
                                intent.putExtra("from", "uc");
                                UCLoginActivity.this.startActivityForResult(intent, LOGIN_MODIFY);
                                break;
                            case 131:
                                ToastUtil.showError(getApplicationContext(), "验证码错误");
                                // A wrong captcha runs the account check again. A check that
                                // returns 137 shows a new captcha image, and a check that succeeds
                                // hides a visible captcha.
                                checkAccount(usernameInput.getText().toString());
                                break;
                            case 600:
                            case 601:
                                ToastUtil.showErrorRes(getApplicationContext(), R.string.uc_600_error);
                                break;
                            case 135:
                                ToastUtil.showErrorRes(getApplicationContext(), R.string.uc_135_error);
                                break;

                            default:
                                // Codes that are not listed show the server's own msg text.
                                ToastUtil.showError(getApplicationContext(), dataJson.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showError(context, errCodeMsg);
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.loginUrl, map, loginCallback, BaseNetBean.class, this);
    }

    private void navigateAfterLogin() {
        // Goes straight to the main screen when no lock is set up, or when a lock key is already
        // stored. Example: the lock setting is on and no key is saved, so LockSetupActivity opens.
        if (!PrefsUtil.isLockSetting(this)
                || !TextUtils.isEmpty(PrefsUtil.getNewLockKey(this))) {
            PrefsUtil.setGestureLock(this, false);
            setResult(RESULT_OK);
            Intent intent = new Intent(UCLoginActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(UCLoginActivity.this, LockSetupActivity.class);
            startActivityForResult(intent, 111);
            finish();
        }
    }

    private void initView() {
        // The developer entry is hidden and made unclickable.
        TextView developerView = (TextView) findViewById(R.id.developer);
        developerView.setVisibility(View.GONE);
        developerView.setClickable(false);
        logoImage = (ImageView) findViewById(R.id.iv_logo);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        passwordInput = (ClearEditText) findViewById(R.id.et_pwd);
        usernameInput = (ClearEditText) findViewById(R.id.et_name);
        captchaLayout = (RelativeLayout) findViewById(R.id.rl_captcha);
        captchaImage = (ImageView) findViewById(R.id.iv_captcha);
        captchaInput = (ClearEditText) findViewById(R.id.et_captcha);
        submitButton = (ChangeStateButton) findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);
        submitButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.tv_forget_pwd).setOnClickListener(this);
        findViewById(R.id.tv_faq).setOnClickListener(this);
        findViewById(R.id.tv_forget_user).setOnClickListener(this);
        submitButton.setEnabled(false);
        // The button is given the name and password fields; when a captcha is required, the
        // captcha field is added as well.
        submitButton.setEditTexts(usernameInput, passwordInput);
        // Prefills the username saved by the last login.
        if (!TextUtils.isEmpty(PrefsUtil.getUsername(context))) {
            usernameInput.setText(PrefsUtil.getUsername(context));
        }

        //点击任意区域进行软键盘隐藏
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppUtils.hideKeyboard(UCLoginActivity.this);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the root view only hides the
                // keyboard on ACTION_DOWN.
                return false;
            }
        });
        addKeyboardListener();
    }

    /**
     * Posts only the username.
     */
    private void checkAccount(String username) {
        Map<Object, Object> map = new HashMap<>();
        map.put("strUcname", username);
        if (checkCallback == null) {
            checkCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onComplete(Request request, Response response, BaseNetBean baseBean) {
                    // A successful check clears the captcha requirement. If a captcha was visible
                    // it is hidden and the login is not retried; otherwise the login runs right
                    // away.
                    accountChecked = true;
                    captchaRequired = false;
                    if (captchaLayout.getVisibility() == View.VISIBLE) {
                        captchaLayout.setVisibility(View.GONE);
                        submitButton.setEditTexts(usernameInput, passwordInput);
                    } else {
                        doLogin();
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String jsonBody,
                        String errCodeMsg) {
                    super.onFailure2(request, response, jsonBody, errCodeMsg);
                    // A failed check always hides the loading dialog; it shows a captcha only for
                    // code 137.
                    showLoadingDialog(false);
                    Logger.logInfo(TAG, "error");
                    accountChecked = true;
                    if (jsonBody != null) {
                        try {
                            JSONObject dataJson = new JSONObject(jsonBody);
                            JSONObject data = dataJson.getJSONObject("data");
                            int code = dataJson.getInt("code");
                            switch (code) {
                                case 137:
                                    // 需要图片验证码
                                    captchaRequired = true;
                                    captchaSsid = data.getString("imgssid");
                                    String imageData = data.getString("imgdata");
                                    showCaptchaImage(imageData);
                                    submitButton.setEditTexts(usernameInput, passwordInput, captchaInput);
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.checkAccountUrl, map, checkCallback, BaseNetBean.class, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_submit:
                StatisticsUtils.logEvent(this, "Login", "登录");
                showLoadingDialog(true);

                // A key cached in GlobalState skips the key request.
                if (!TextUtils.isEmpty(GlobalState.encryptKey)) {
                    encryptionKey = GlobalState.encryptKey;
                    doLogin();
                } else {
                    fetchEncryptionKey();
                }
                break;
            case R.id.tv_faq:
                StatisticsUtils.logEvent(this, "Login", "常见问题");
                Intent intent = new Intent(UCLoginActivity.this, WebviewActivity.class);
                intent.putExtra("url", ApiUrls.faqUrl);
                intent.putExtra("is_check_login", false);
                startActivity(intent);
                break;
            case R.id.tv_forget_pwd:
                StatisticsUtils.logEvent(this, "Login", "忘记密码");
                Uri uri = Uri.parse(ApiUrls.forgetPwdUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // The link opens only when some installed app can handle the URL.
                if (it.resolveActivity(getPackageManager()) != null) {
                    startActivity(it);
                }
                break;
            case R.id.tv_forget_user:
                // Request code 100 returns the recovered username in onActivityResult.
                startActivityForResult(new Intent(UCLoginActivity.this, ForgetUserNameActivity.class), 100);
                break;
            case R.id.title_button_left:
                setResult(RESULT_LOGIN_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_uc_login1);
        // FLAG_SECURE keeps the window out of screenshots and out of the previews in the
        // recent-apps screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        initView();
        // The device identifier is requested before the animation starts; denying the permission
        // closes the screen.
        getImei();
        playEntranceAnimation();
    }


    protected void dismissDialog(Dialog dialog) {
        // Skips the call when the activity is finishing, the dialog is null, or the dialog is not
        // showing.
        if (isFinishing() || dialog == null
                || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    public void getImei() {
        // An identifier saved earlier ends the method at once.
        if (!TextUtils.isEmpty(CookieUtil.getSavedImei(context))) {
            return;
        }
        // On API levels above P the OAID is saved in place of the IMEI, with no permission
        // request.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
            String oaid = CookieUtil.getOaid();
            CookieUtil.saveImei(context, oaid);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            String imei = CookieUtil.getImei(this);
            CookieUtil.saveImei(context, imei);
            Logger.logInfo(TAG, "UcUtils.getImei(this)" + CookieUtil.getImei(this));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // Only a grant reads and saves the IMEI; a denial or an empty result ends the
                // screen with RESULT_LOGIN_CANCELED.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String imei = CookieUtil.getImei(this);
                    CookieUtil.saveImei(context, imei);
                    Logger.logInfo(TAG, "UcUtils.getImei(this)" + CookieUtil.getImei(this));
                } else {
                    Logger.logInfo(TAG, "UcUtils.getImei(this)");
                    setResult(RESULT_LOGIN_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful password change the old password is cleared from the field.
        if (requestCode == LOGIN_MODIFY && resultCode == RESULT_OK) {
            passwordInput.setText("");
        }

        if (requestCode == VERIFY_QUESTION && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        // Fills in the username returned by the forgot-username screen, if any.
        if ( requestCode == 100 && resultCode == RESULT_OK) {
            if (data!= null){
                usernameInput.setText(data.getStringExtra("user_name"));
            }
        }

    }

    /**
     * 显示登陆加载对话框
     */
    public void showLoadingDialog(boolean show) {
        // The dialog is created once and reused. It cannot be cancelled while a request runs and
        // becomes cancelable again when it is hidden.
        if (show) {
            if (null == loadingDialog) {
                loadingDialog = new Dialog(this,
                        R.style.transparentFrameWindowStyle);
                loadingDialog.setContentView(R.layout.dialog_loading);
            }
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            showDialog(loadingDialog);
        } else {
            if (null != loadingDialog) {
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);
                dismissDialog(loadingDialog);
            }

        }
    }

    public void showDialog(Dialog loadingDialog) {
        // Skips the call when the activity is finishing, the dialog is null, or it is already
        // showing, so repeated calls never stack dialogs.
        if (isFinishing() || loadingDialog == null
                || loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.show();

    }

    @Override
    protected void onPause() {
        // Stores the time the screen was left in the shared GlobalState.timeMillis, as the lock
        // setup screen also does.
        GlobalState.timeMillis = System.currentTimeMillis();
        Logger.logWarn(TAG, "leaveTime" + GlobalState.timeMillis);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen with RESULT_LOGIN_CANCELED rather than the default canceled result.
        setResult(RESULT_LOGIN_CANCELED);
        finish();
    }
}
