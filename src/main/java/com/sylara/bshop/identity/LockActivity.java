/*
 * Gesture lock screen that turns the drawn pattern into a string and compares it with the key
 * stored through PrefsUtil. On a match it resets the error count, clears the gesture-lock flag,
 * and silently logs in again with the saved name and password. It stores the returned session
 * values before finishing. Five misses in a row, or the forget link, clear the key and log the
 * user out. A wrong pattern is wiped one second later through the handler, unless the user starts
 * drawing again first. Back reports UCLoginActivity.RESULT_LOGIN_CANCELED.
 */
package com.sylara.bshop.identity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.bean.BaseNetBean;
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
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.LockPatternView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockActivity extends Activity implements LockPatternView.OnPatternListener {
    /**
     * Message code and delay in milliseconds used to wipe a wrong pattern from the view.
     */
    public static final int CLEAR_PATTERN = 1;
    public static final int CLEAR_DELAYED_TIME = 1000;
    private LockPatternView lockPatternView;
    private TextView lockHintView;
    private Context context;
    private HttpLogCallback<BaseNetBean> ucLoginCallback;
    private Dialog loadingDialog;
    private TextView forgetView;
    /**
     * True while a wipe message is queued, so onPatternStart knows there is one to remove.
     */
    private boolean clearPending = false;
    public static final String EXTRA_HIDE_FORGET = "hide_Forget";

    /**
     * Created with the activity on the UI thread, so messages are handled there and may touch the
     * pattern view.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAR_PATTERN) {
                lockPatternView.clearPattern();
            }
        }

    };

    public void dismissLoadingDialog() {
        // Once the activity is finishing, the dialog is left alone.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the MainActivity launch in the login failure path; a cancelled login
        // there cancels this screen as well.
        if (requestCode == 2 && resultCode == UCLoginActivity.RESULT_LOGIN_CANCELED) {
            setResult(UCLoginActivity.RESULT_LOGIN_CANCELED);
            finish();
        }
    }

    /**
     * Back counts as a cancelled login, not as an unlock.
     */
    @Override
    public void onBackPressed() {
        setResult(UCLoginActivity.RESULT_LOGIN_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        String savedLockKey = PrefsUtil.getNewLockKey(this);
        // With no stored key there is nothing to check against: the gesture-lock flag is turned
        // off and the screen closes before any layout is set.
        if (savedLockKey == null) {
            PrefsUtil.setGestureLock(this, false);
            finish();
            return;
        }
        setContentView(R.layout.activity_lock);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);

        lockHintView = (TextView) findViewById(R.id.input_lock_text);
        lockHintView.setTextColor(getResources().getColor(R.color.color_cc));

        Intent intent = getIntent();
        // The "modifylock" extra only changes the prompt, asking for the old pattern instead of
        // the current one.
        if (intent != null && intent.getBooleanExtra("modifylock", false)) {
            lockHintView.setText("请输入旧的手势密码");
        } else {
            lockHintView.setText("请输入手势密码");
        }
        forgetView = (TextView) findViewById(R.id.forget_lock);
        forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.logEvent(LockActivity.this, "Lock", "忘记手势密码");
                // Forgetting the pattern does the same as a fifth wrong try: clear the key, log
                // out, finish with RESULT_OK.
                PrefsUtil.setNewLockKey(LockActivity.this, null);
                LogoutManager.getInstance().logout(getApplicationContext());
                setResult(RESULT_OK);
                finish();
            }
        });
        if (getIntent().getBooleanExtra(EXTRA_HIDE_FORGET, false)) {
            forgetView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        String input = LockPatternView.patternToString(this, pattern);
        String savedLockKey = PrefsUtil.getNewLockKey(this);
        if (input.equals(savedLockKey)) {
            // When both extras are set, LockSetupActivity is opened to record a new pattern.
            // Execution then continues through the reset and auto-login below.
            if (getIntent().getBooleanExtra("modifylock", false) && getIntent().getBooleanExtra("isfromme", false)) {
                Intent intent = new Intent(this, LockSetupActivity.class);
                intent.putExtra("modifylock", true);
                intent.putExtra("isfromme", true);
                this.startActivity(intent);
                finish();
            }
            // The persisted error count starts again at zero after any correct pattern.
            PrefsUtil.setLockKeyErrorCount(this, 0);
            PrefsUtil.setGestureLock(this, false);
            setResult(RESULT_OK);
            ucAutoLogin();
        } else {
            // The count lives in preferences, so it survives leaving and reopening this screen.
            // For example, a stored 3 becomes 4 and the hint shows 5 - 4 = 1 attempt left;
            // reaching 5 takes the logout branch.
            int count = PrefsUtil.getLockKeyErrorCount(this);
            Logger.logWarn("LockActivity", "count" + count);
            count++;
            PrefsUtil.setLockKeyErrorCount(this, count);
            if (5 <= count) {
                PrefsUtil.setNewLockKey(this, null);
                LogoutManager.getInstance().logout(getApplicationContext());
                setResult(RESULT_OK);
                finish();
            } else {
                lockHintView.setText(String.format(getString(R.string.lock_error), (5 - count)));
                lockHintView.setTextColor(getResources().getColor(R.color.color_e846));
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // The wrong pattern stays visible for 1 000 ms, then the handler clears it.
                handler.sendEmptyMessageDelayed(CLEAR_PATTERN, CLEAR_DELAYED_TIME);
                clearPending = true;
            }
        }
    }

    @Override
    public void onPatternStart() {
        // Starting a new pattern drops a queued wipe, so it cannot erase the pattern being drawn.
        if (clearPending) {
            handler.removeMessages(CLEAR_PATTERN);
            clearPending = false;
        }
    }

    @Override
    protected void onPause() {
        // Stores the moment this screen is left in shared global state before the superclass pause
        // runs.
        GlobalState.timeMillis = System.currentTimeMillis();
        Logger.logWarn("手势密码", "leaveTime" + GlobalState.timeMillis);
        super.onPause();
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    /**
     * The dialog is built once and reused. It cannot be cancelled by back or an outside touch, and
     * it is shown only if it is not already up and the activity is not finishing.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
            loadingDialog.setContentView(R.layout.dialog_loading);
        }
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void ucAutoLogin() {
        showLoadingDialog();
        String ucName = PrefsUtil.getUcName(context);
        String ucPwd = PrefsUtil.getUcPwd(context);
        // Without a saved name or password no request is made; the screen just closes, keeping any
        // result set earlier.
        if (ucName == null || ucPwd == null) {
            dismissLoadingDialog();
            finish();
            return;
        }
        // Credentials go as a two-element JSON array string under "add", name at index 0 and
        // password at index 1.
        JSONArray array = new JSONArray();
        Map<Object, Object> params = new HashMap<Object, Object>();
        try {
            array.put(0, ucName);
            array.put(1, ucPwd);
            params.put("add", array.toString());
            params.put("channelId", PrefsUtil.getChannelId(context));
            params.put("appVersion", AppUtils.getVersionName(context));
            params.put("lbsInfo", LocationUtil.getInstance().getLastLocation().splitLocation());
            if (ucLoginCallback == null) {
                ucLoginCallback = new HttpLogCallback<BaseNetBean>() {

                    @Override
                    public void onSuccess2(Request request, Response response, String oriJson, BaseNetBean netBean) {
                        try {
                            JSONObject jobj = new JSONObject(oriJson);
                            JSONObject data = jobj.optJSONObject("data");
                            String st = data.optString("st");
                            String ucid = data.optString("ucid");
                            PrefsUtil.setUcId(context, ucid);
                            PrefsUtil.setSt(context, st);
                            PrefsUtil.setXmt(context, data.optBoolean("isXmt"));
                            PrefsUtil.setMshopAuthorization(context, data.optString("mshop_authorization"));
                            UserInfo.getInstance().update(data);
                            PrefsUtil.setUcValid(context, true);
                            CookieUtil.syncCookie(".baidu.com", BshopApplication.getInstance());
                            CookieUtil.syncCookie(".sylara.com", BshopApplication.getInstance());
                        } catch (Exception e) {
                            Logger.logInfo("自动登录", e.getMessage());
                        }
                        dismissLoadingDialog();
                        LockActivity.this.finish();
                    }

                    @Override
                    public void onFailure2(Request request, Response response, String oriJson, String errorMsg) {
                        super.onFailure2(request, response, oriJson, errorMsg);
                        dismissLoadingDialog();
                        // errorCode stays 0 when the body cannot be parsed as JSON, which sends it
                        // to the generic branch.
                        int errorCode = 0;
                        try {
                            JSONObject jobj = new JSONObject(oriJson);
                            errorCode = jobj.optInt("code");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Codes 502 and 5001 log the user out and bring MainActivity to the top
                        // for result code 2. Any other code shows the error and wipes the pattern
                        // after the usual delay so the user can try again.
                        if (errorCode == 502 || errorCode == 5001) {
                            LogoutManager.getInstance().logout(context);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 2);
                        } else {
                            ToastUtil.showError(context, errorMsg);
                            handler.sendEmptyMessageDelayed(CLEAR_PATTERN, CLEAR_DELAYED_TIME);
                        }
                    }
                };
            }
            // The catch below covers only the JSONException declared by JSONArray.put; the HTTP
            // result arrives later through ucLoginCallback.
            HttpUtil.getInstance().post2(ApiUrls.UC_AUTO_LOGIN, params, ucLoginCallback, BaseNetBean.class, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
