/*
 * Changes the user's password in two modes, chosen by the "from" extra. In settings mode the user
 * types the old password and the saved intUcid/strSt are sent. In any other mode the name and old
 * password come from extras. On confirm, onClick checks that the two new-password fields match,
 * then gets the RSA key from GlobalState or requests it. submitPasswordChange encrypts the name
 * and both passwords and posts them. Afterwards settings mode goes to lock setup or home, and the
 * other mode returns RESULT_OK and closes.
 */
package com.sylara.bshop.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.MainActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.EncryBean;
import com.sylara.bshop.bean.UserInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.RsaUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.ChangeStateButton;
import com.sylara.bshop.widget.ClearEditText;
import com.sylara.bshop.widget.TitleBar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码的Activity
 */
public class UcModifyPwdActivity extends BaseActivity implements View.OnClickListener {
    public static final String FROM_UC = "uc";
    //从设置本身过来
    public static final String FROM_SETTING = "setting";

    /**
     * Any value other than FROM_SETTING, FROM_UC included, takes the non-settings path. Several
     * methods call fromSource.equals, so this extra is expected to be present.
     */
    public static final String EXTRA_FROM = "from";

    /**
     * This and EXTRA_PWD are used only outside settings mode. In settings mode,
     * submitPasswordChange uses UserInfo's name and the typed old password instead.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PWD = "pwd";
    private String fromSource;

    private String userName;
    private String oldPassword;
    /**
     * Set from the cache or from the key response before submitPasswordChange runs, which passes
     * it through CookieUtil.decodeKey for each field.
     */
    private String cryptKey;

    private Context context;

    private ClearEditText newPwdInput;
    private ClearEditText oldPwdInput;
    private ClearEditText confirmPwdInput;

    /**
     * Created on the first submit and reused on each later attempt.
     */
    private HttpLogCallback<BaseNetBean> changePwdCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uc_modifypwd);
        context = this;
        fromSource = this.getIntent().getStringExtra(EXTRA_FROM);
        // Opened from the login screen (code 134) before any session exists.
        setCheckLogin(FROM_SETTING.equals(fromSource));
        // Must run after fromSource is read, because initView picks the layout rows and the
        // watched fields by mode.
        initView();
        userName = getIntent().getStringExtra(EXTRA_NAME);
        oldPassword = getIntent().getStringExtra(EXTRA_PWD);
    }

    /**
     * Sends a GET with no parameters. On success the key is stored and the submit runs straight
     * away, so one click leads to both requests.
     */
    private void requestEncryptKey() {
        HashMap<Object, Object> data = new HashMap<Object, Object>();
        HttpLogCallback<EncryBean> encryKeyCallback = new HttpLogCallback<EncryBean>() {
            @Override
            public void onFailure2(final Request request, final Response response,
                                   String str, String description) {
                super.onFailure2(request, response, str, description);
            }

            @Override
            public void onComplete(final Request request, final Response response,
                                   EncryBean result) {
                // A reply without data goes to the failure path, so submitPasswordChange never
                // runs with a null key.
                if (result.data == null) {
                    onFailure2(request, response, null, "no key");
                    return;
                }
                // The key is also cached in GlobalState.encryptKey, so later clicks in onClick skip
                // this request and submit at once.
                cryptKey = result.data.key;
                GlobalState.encryptKey = cryptKey;
                submitPasswordChange();
            }
        };
        HttpUtil.getInstance().get2(ApiUrls.GET_ENCRY_KEY, data, encryKeyCallback,
                EncryBean.class, this);
    }

    private void submitPasswordChange() {
        // Hidden again on an encryption error below, or in either callback of the change request.
        showLoadingDialog(true);
        //将我们的用户名和密码拼接成字符串
        Map paramMap = new HashMap<Object, Object>();
        String name = userName;
        String oldPwd = oldPassword;
        if (fromSource.equals(FROM_SETTING)) {
            name = UserInfo.getInstance().getUcname();
            oldPwd = oldPwdInput.getText().toString();
        }
        // Integer division gives seconds. For example, 5000999 ms becomes 5000, so "alice" becomes
        // "alice\t5000" before encryption.
        name = name + "\t" + System.currentTimeMillis() / 1000;
        oldPwd = oldPwd + "\t" + System.currentTimeMillis() / 1000;
        // The new password is taken from the confirm field. onClick has already checked that it
        // equals the new-password field.
        String newPwd = confirmPwdInput.getText().toString() + "\t"
                + System.currentTimeMillis() / 1000;
        //取对方给出的公钥
        try {
            // Any exception here, such as a key that fails to decode, hides the dialog and returns
            // without a request or a message to the user.
            name = RsaUtils.rsaEncrypt(name, CookieUtil.decodeKey(cryptKey));
            oldPwd = RsaUtils.rsaEncrypt(oldPwd, CookieUtil.decodeKey(cryptKey));
            newPwd = RsaUtils.rsaEncrypt(newPwd, CookieUtil.decodeKey(cryptKey));

        } catch (Exception e) {
            e.printStackTrace();
            showLoadingDialog(false);
            return;
        }
        // Type "1" carries the saved session values. Type "0" sends only the encrypted name and
        // passwords.
        if (fromSource.equals(FROM_SETTING)) {
            paramMap.put("type", "1");
            paramMap.put("intUcid", PrefsUtil.getUcId(context));
            paramMap.put("strSt", PrefsUtil.getSt(context));
        } else {
            paramMap.put("type", "0");
        }
        paramMap.put("strOldUcname", name);
        paramMap.put("strOldPasswd", oldPwd);
        paramMap.put("strNewPasswd", newPwd);
        if (changePwdCallback == null) {
            changePwdCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(final Request request, final Response response,
                                       String str, String description) {
                    super.onFailure2(request, response, str, description);
                    showLoadingDialog(false);
                    try {
                        // The failure body is read as JSON with a "msg" field. If parsing fails,
                        // only the stack trace is printed; the dialog is already hidden.
                        String msg = new JSONObject(str).getString("msg");
                        if (msg != null) {
                            ToastUtil.showError(getApplicationContext(), msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(final Request request, final Response response,
                                       BaseNetBean result) {
                    showLoadingDialog(false);
                    Logger.logInfo("verify", response.toString());
                    if (fromSource.equals(FROM_SETTING)) {
                        ToastUtil.showSuccessRes(getApplicationContext(), R.string.uc_modify_pwdsuccess);
                        navigateAfterPwdChange();
                    } else {
                        ToastUtil.showSuccessRes(getApplicationContext(), R.string.uc_modify_pwdrelogin);
                        // Outside settings mode the caller gets RESULT_OK and decides what to do
                        // next.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.MODIFY_PASSWORD, paramMap, changePwdCallback,
                BaseNetBean.class, this);
    }

    private void navigateAfterPwdChange() {
        // If lock setting is on and no new lock key is saved, lock setup starts with request code
        // 111 and this screen stays open. Otherwise the gesture lock flag is cleared and the app
        // returns home.
        if (PrefsUtil.isLockSetting(this) && TextUtils.isEmpty(PrefsUtil.getNewLockKey(this))) {
            Intent intent = new Intent(this, LockSetupActivity.class);
            startActivityForResult(intent, 111);
        } else {
            PrefsUtil.setGestureLock(this, false);
            setResult(Activity.RESULT_OK);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TO_HOME", true);
            // With CLEAR_TOP, activities above an existing MainActivity in the task are removed,
            // and this screen also finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void initView() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.uc_modify_title_bar);
        titleBar.getLeftBtn().setOnClickListener(this);
        titleBar.setTitle(R.string.uc_modifypwd_title);
        newPwdInput = (ClearEditText) findViewById(R.id.et_newpwd);
        oldPwdInput = (ClearEditText) findViewById(R.id.et_oldpwd);
        confirmPwdInput = (ClearEditText) findViewById(R.id.et_confirm_pwd);
        ChangeStateButton confirmBtn = (ChangeStateButton) findViewById(R.id.bt_confirm);
        confirmBtn.setOnClickListener(this);
        // Starts disabled. In settings mode setEditTexts gets three fields, the old password
        // included; otherwise it gets two.
        confirmBtn.setEnabled(false);
        TextView tvTip = (TextView) findViewById(R.id.tv_tip);
        LinearLayout oldPwdRow = (LinearLayout) findViewById(R.id.ll_oldpwd);
        if (fromSource.equals(FROM_SETTING)) {
            oldPwdRow.setVisibility(View.VISIBLE);
            confirmBtn.setEditTexts(newPwdInput, confirmPwdInput, oldPwdInput);
        } else {
            tvTip.setVisibility(View.VISIBLE);
            confirmBtn.setEditTexts(newPwdInput, confirmPwdInput);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button_left:
                finish();
                break;
            case R.id.bt_confirm:
                // A mismatch stops here, before any key request or encryption.
                if (!newPwdInput.getText().toString()
                        .equals(confirmPwdInput.getText().toString())) {
                    ToastUtil.showErrorRes(getApplicationContext(), R.string.uc_pwdinput_error);
                    return;
                }
                // An empty cache triggers a key fetch. Otherwise the cached key is reused and the
                // submit happens at once.
                if (TextUtils.isEmpty(GlobalState.encryptKey)) {
                    requestEncryptKey();
                } else {
                    cryptKey = GlobalState.encryptKey;
                    submitPasswordChange();
                }
                break;
            default:
                break;
        }
    }

}
