/*
 * Recovers the user names tied to a phone number in two requests: one sends an SMS code to the
 * phone, the other queries the names using phone plus code. Sending the code locks the get-code
 * button behind a 60-second countdown, and a failed send unlocks it at once. A successful query
 * opens ChooseUserNameActivity for result, and its RESULT_OK reply is passed straight to this
 * screen's own caller. Each HTTP callback is built on first use and reused after that.
 */
package com.sylara.bshop.identity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.UserName;
import com.sylara.bshop.bean.UserNameBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.ClearEditText;
import com.sylara.bshop.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetUserNameActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three keys are intent extras read by ChooseUserNameActivity. REQUEST_CHOOSE_USER ties
     * startActivityForResult to the check in onActivityResult.
     */
    public static final String VERIFY_CODE = "verify_code";
    public static final String PHONE = "phone";
    public static final String USER_LIST = "user_name_list";
    public static final int REQUEST_CHOOSE_USER = 100;

    private TitleBar titleBar;
    private ClearEditText phoneInput;
    private ClearEditText codeInput;
    private TextView getCodeView;
    private Button confirmButton;
    private TextView noCodeView;

    /**
     * Both callbacks start null and are created lazily by the method that first needs them.
     */
    private HttpLogCallback<BaseNetBean> sendCodeCallback;
    private HttpLogCallback<UserNameBean> queryCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_user_name);
        setCheckLogin(false);
        initView();
    }

    private void initView() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        phoneInput = (ClearEditText) findViewById(R.id.et_phone_num);
        codeInput = (ClearEditText) findViewById(R.id.et_verifi_code);
        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        noCodeView = (TextView) findViewById(R.id.tv_no_verifi_code);
        TextView errorView = (TextView) findViewById(R.id.tv_num_error);

        // Confirm starts disabled; the two text watchers below enable it once both fields hold
        // text.
        confirmButton.setEnabled(false);
        titleBar.setBottomLineIsVisible(true);
        titleBar.setTitle("找回用户名");
        titleBar.getLeftBtn().setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        noCodeView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the phone field disables confirm. Filling it enables confirm only if
                // the code field already has text.
                if (TextUtils.isEmpty(s.toString())) {
                    confirmButton.setEnabled(false);
                } else {
                    if (!TextUtils.isEmpty(codeInput.getText())) {
                        confirmButton.setEnabled(true);
                    }
                }
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text in the code field enables confirm only when the phone field is also
                // non-empty.
                if (!TextUtils.isEmpty(s.toString())) {
                    if (!TextUtils.isEmpty(phoneInput.getText())) {
                        confirmButton.setEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the chooser is forwarded, together with its "user_name" extra.
        // Backing out of the chooser leaves this screen open.
        if (requestCode == REQUEST_CHOOSE_USER && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Runs 60 000 ms in 1 000 ms ticks and shows the whole seconds left, for example 59 999 / 1000
     * = 59 shown as "59s". The field is built with the activity, so the null check covers any tick
     * that arrives before initView has run.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (getCodeView != null) {
                getCodeView.setTextColor(getResources().getColor(R.color.color_cc));
                getCodeView.setText(millisUntilFinished / 1000 + "s");
            }
        }

        @Override
        public void onFinish() {
            resetGetCodeButton();
        }
    };

    private void sendVerifyCode() {
        String phone = phoneInput.getText().toString().trim();
        // The number is validated before the countdown starts, so a bad number never locks the
        // button.
        if (!AppUtils.isPhoneNumber(phone)) {
            ToastUtil.showToast(this, "请先输入正确的手机号码");
            return;
        }
        // The button is locked before the request is sent, so it cannot be tapped again while the
        // request is pending; the failure path below unlocks it.
        startCountDown();

        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("phone", phone);
        if (sendCodeCallback == null) {
            sendCodeCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onComplete(Request request, Response response, BaseNetBean netBean) {
                    showLoadingDialog(false);
                    ToastUtil.showToast(ForgetUserNameActivity.this, "验证码发送成功");
                }

                @Override
                public void onFailure2(Request request, Response response, String oriJson, String errorMsg) {
                    super.onFailure2(request, response, oriJson, errorMsg);
                    showLoadingDialog(false);
                    ToastUtil.showToast(ForgetUserNameActivity.this, "验证码发送失败");
                    // A failed send cancels the countdown and re-enables the button right away,
                    // without waiting the full minute.
                    resetGetCodeButton();
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.FIND_NAME_SEND_CODE, params, sendCodeCallback, BaseNetBean.class, this);

    }

    /**
     * Called from the timer's onFinish and from a failed send; in the second case cancel stops the
     * still-running countdown.
     */
    private void resetGetCodeButton() {
        getCodeView.setClickable(true);
        getCodeView.setTextColor(getResources().getColor(R.color.color_blue));
        getCodeView.setText("重新获取");
        countDownTimer.cancel();
    }

    private void startCountDown() {
        getCodeView.setTextColor(getResources().getColor(R.color.color_cc));
        getCodeView.setClickable(false);
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                sendVerifyCode();
                break;
            case R.id.tv_no_verifi_code:
                StatisticsUtils.logEvent(this, "Login", "常见问题");
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("url", ApiUrls.COMMON_QUESTION);
                intent.putExtra("is_check_login", false);
                startActivity(intent);
                break;
            case R.id.btn_confirm:
                queryUserName();
                break;
            case R.id.title_button_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: phone format, then a non-empty code, then a code of exactly six
     * characters. For example, "12345" fails the third check and no request is sent.
     */
    private void queryUserName() {
        final String phone = phoneInput.getText().toString().trim();
        final String code = codeInput.getText().toString().trim();

        if (!AppUtils.isPhoneNumber(phone)) {
            ToastUtil.showToast(this, "请先输入正确的手机号码");
            return;
        } else if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast(this, "请先输入验证码");
            return;
        } else if (code.length() != 6) {
            ToastUtil.showToast(this, "请输入正确的验证码");
            return;
        }

        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("phone", phone);
        params.put("code", code);
        // pn and ps ask for page 1 with page size 10; only this first page is ever requested.
        params.put("pn", 1);
        params.put("ps", 10);
        if (queryCallback == null) {
            queryCallback = new HttpLogCallback<UserNameBean>() {
                @Override
                public void onComplete(Request request, Response response, UserNameBean netBean) {
                    showLoadingDialog(false);
                    ArrayList<UserName> list = new ArrayList<>();
                    // A response with no data or no list becomes an empty list, and the chooser
                    // still opens and shows its empty page.
                    if (netBean.data != null && netBean.data.list != null) {
                        list.addAll(netBean.data.list);
                    }
                    Intent intent = new Intent(ForgetUserNameActivity.this, ChooseUserNameActivity.class);
                    intent.putExtra(PHONE, phone);
                    intent.putExtra(VERIFY_CODE, code);
                    intent.putExtra(USER_LIST, list);
                    startActivityForResult(intent, REQUEST_CHOOSE_USER);
                }

                @Override
                public void onFailure2(Request request, Response response, String oriJson, String errorMsg) {
                    showLoadingDialog(false);
                    // The server's "msg" field is shown when the body parses. A missing body,
                    // unparsable JSON or an absent "msg" key (getString throws JSONException)
                    // falls back to the generic failure text.
                    if (oriJson == null) {
                        ToastUtil.showToast(ForgetUserNameActivity.this, "提交失败");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(oriJson);
                            String msg = jsonObject.getString("msg");
                            ToastUtil.showToast(ForgetUserNameActivity.this, msg);
                        } catch (JSONException e) {
                            ToastUtil.showToast(ForgetUserNameActivity.this, "提交失败");
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.FIND_USER_NAME, params, queryCallback, UserNameBean.class, this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops ticks from writing into views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
