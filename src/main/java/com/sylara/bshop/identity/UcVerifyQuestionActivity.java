/*
 * Shows a security question passed in extras and posts the typed answer with the question id,
 * intUcid and strSt values to the verify endpoint. Only after the server accepts the answer does
 * it save those session values in PrefsUtil, mark the session valid and reset the lock key error
 * count. It then routes to lock setup or home.
 */
package com.sylara.bshop.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sylara.bshop.MainActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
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

public class UcVerifyQuestionActivity extends Activity implements
        View.OnClickListener {
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_QID = "qid";
    /**
     * EXTRA_UCID and EXTRA_ST are saved to prefs only in onComplete, so a rejected answer leaves
     * the stored session as it was.
     */
    public static final String EXTRA_UCID = "ucid";
    public static final String EXTRA_ST = "st";
    private ClearEditText answerInput;
    private TextView questionView;
    private String qid;
    private String ucid;
    private String st;
    private HttpLogCallback<BaseNetBean> callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_question);
        // initViews must run first, because readIntentExtras writes the question into
        // questionView, which initViews assigns.
        initViews();
        readIntentExtras();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        String content = intent.getStringExtra(EXTRA_CONTENT);
        questionView.setText(content);
        qid = intent.getStringExtra(EXTRA_QID);
        ucid = intent.getStringExtra(EXTRA_UCID);
        st = intent.getStringExtra(EXTRA_ST);
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.uc_verify_title_bar);
        titleBar.getLeftBtn().setOnClickListener(this);
        titleBar.setTitle(R.string.uc_question_title);
        answerInput = (ClearEditText) findViewById(R.id.et_answer);
        ChangeStateButton confirmBtn = (ChangeStateButton) findViewById(R.id.bt_confirm);
        confirmBtn.setOnClickListener(this);
        confirmBtn.setEnabled(false);
        confirmBtn.setEditTexts(answerInput);
        questionView = (TextView) findViewById(R.id.tv_question);

    }

    /**
     * Sends the answer text as typed, with the qid, ucid and st values held since onCreate.
     */
    private void submitAnswer() {
        Map queryMap = new HashMap<Object, Object>();
        queryMap.put("intQid", qid);
        queryMap.put("strAnswer", answerInput.getText().toString());
        queryMap.put("intUcid", ucid);
        queryMap.put("strSt", st);
        // Built on the first submit and reused on retries after a wrong answer.
        if (callback == null) {
            callback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(final Request request, final Response response,
                                       String str, String description) {
                    super.onFailure2(request, response, str, description);
                    try {
                        // getString throws JSONException when "msg" is missing, and that case is
                        // caught, so no toast is shown.
                        String msg = new JSONObject(str).getString("msg");
                        ToastUtil.showError(getApplicationContext(), msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(final Request request, final Response response,
                                       BaseNetBean result) {
                    Logger.logInfo("verify", response.toString());
                    ToastUtil.showSuccessRes(getApplicationContext(), R.string.uc_question_success);
                    // 取值之后，保存到prefs中
                    PrefsUtil.setUcId(getApplication(), ucid);
                    PrefsUtil.setSt(getApplication(), st);
                    PrefsUtil.setUcValid(getApplication(), true);
                    // Resets the count to zero once the answer is accepted.
                    PrefsUtil.setLockKeyErrorCount(getApplication(), 0);
                    navigateAfterVerify();
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.VERIFY_QUESTION, queryMap,
                callback, BaseNetBean.class, this);
    }

    private void navigateAfterVerify() {
        // This uses the same rule as after a password change: lock setup (request 111) if a lock
        // is required and no new key exists, otherwise home. This screen finishes in both branches.
        if (PrefsUtil.isLockSetting(this) && TextUtils.isEmpty(PrefsUtil.getNewLockKey(this))) {
            Intent intent = new Intent(this, LockSetupActivity.class);
            startActivityForResult(intent, 111);
            // RESULT_OK is set before finish, so the caller sees success even though lock setup is
            // now in front.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            PrefsUtil.setGestureLock(this, false);
            setResult(Activity.RESULT_OK);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("TO_HOME", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button_left:
                finish();
                break;
            case R.id.bt_confirm:
                // Unlike the password screen, there is no local check before the request.
                submitAnswer();
                break;
            default:
                break;
        }
    }
}
