package com.sylara.bshop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.wallet.api.BaiduWallet;
import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.WebviewFullscreenActivity;
import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.bean.MeTabUpdateEvent;
import com.sylara.bshop.bean.MsgCountBean;
import com.sylara.bshop.bean.RefreshHomeDataEvent;
import com.sylara.bshop.bean.UserInfo;
import com.sylara.bshop.bean.UserInfoBean;
import com.sylara.bshop.dialog.DialogFactory;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.identity.LockSetupActivity;
import com.sylara.bshop.identity.LogoutManager;
import com.sylara.bshop.identity.UcModifyPwdActivity;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppConfigManager;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.DialogHelper;
import com.sylara.bshop.utils.FuncRequests;
import com.sylara.bshop.utils.ImageLoader;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.StatisticsUtils;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.ObservableScrollView;
import com.sylara.bshop.widget.ScrollListener;
import com.sylara.bshop.widget.TabRedView;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment implements View.OnClickListener, ScrollListener {

    public static final int REQUEST_CODE_MSG = 1002;
    private ObservableScrollView scrollView;
    private Button gestureButton;
    private RelativeLayout modifyGestureLayout;
    private TextView unbindText;
    private TabRedView msgRedView;
    private ImageView headImage, titleHeadImage;
    private LinearLayout meTitleLayout;
    private TextView userNameText, titleNameText, ucNameText;
    private RelativeLayout inviteCodeLayout;
    private TextView inviteCodeText;

    private long msgTimeline = 0;

    private HttpLogCallback<UserInfoBean> userInfoCallback;
    private HttpLogCallback<MsgCountBean> msgCountCallback;
    private HttpLogCallback<BaseNetBean> unbindCallback;

    /**
     * These are read once when the fragment is constructed. After that they change only through
     * the user info response and a successful unbind.
     */
    private String authStatus = UserInfo.getInstance().getPassportId();
    private String passportName = UserInfo.getInstance().getPassportName();

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout params on the root element of fragment_me are ignored.
        View view = inflater.inflate(R.layout.fragment_me, null);

        bindViews(view);

        requestUserInfo();
        requestMsgCount();

        refreshGestureState();

        EventBus.getDefault().register(this);
        return view;
    }

    private void bindViews(View view) {
        gestureButton = (Button) view.findViewById(R.id.gesture_button);
        gestureButton.setOnClickListener(this);

        modifyGestureLayout = (RelativeLayout) view
                .findViewById(R.id.modify_gesture_password);
        modifyGestureLayout.setOnClickListener(this);

        RelativeLayout authView = (RelativeLayout) view.findViewById(R.id.rl_auth);
        authView.setOnClickListener(this);

        ((RelativeLayout) view.findViewById(R.id.modify_login_password)).setOnClickListener(this);
        ((RelativeLayout) view.findViewById(R.id.exit_layout)).setOnClickListener(this);

        ((RelativeLayout) view.findViewById(R.id.rl_kefu)).setOnClickListener(this);
        ((RelativeLayout) view.findViewById(R.id.rl_feed_back)).setOnClickListener(this);

        ((RelativeLayout) view.findViewById(R.id.rl_msg_center)).setOnClickListener(this);
        msgRedView = (TabRedView) view.findViewById(R.id.red_view_msg);
        msgRedView.setShowType(TabRedView.RedCircleType.SMALL);
        // The badge starts at zero until the message count arrives.
        msgRedView.setMessageUnreadCount(0);
        ((TextView) view.findViewById(R.id.tv_version)).setText(AppUtils.getVersionName(mContext));

        headImage = (ImageView) view.findViewById(R.id.iv_head);
        // The default head stays in place unless the user info carries an avatar URL.
        ImageLoader.loadResourceImage(mContext, R.mipmap.img_default_head, headImage);

        userNameText = (TextView) view.findViewById(R.id.tv_user_name);
        userNameText.setText(UserInfo.getInstance().getMemo());

        ucNameText = (TextView) view.findViewById(R.id.tv_uc_name);
        ucNameText.setText(UserInfo.getInstance().getUcname());

        meTitleLayout = (LinearLayout) view.findViewById(R.id.ll_me_title);

        titleNameText = (TextView) view.findViewById(R.id.tv_title_name);

        titleNameText.setText(UserInfo.getInstance().getUcname());

        titleHeadImage = (ImageView) view.findViewById(R.id.iv_title_head);
        inviteCodeLayout = (RelativeLayout) view.findViewById(R.id.rl_invite_code);
        inviteCodeText = (TextView) view.findViewById(R.id.tv_invite_code);

        scrollView = (ObservableScrollView) view.findViewById(R.id.scroll_me);
        scrollView.setOnScrollListener(this);


        View developer = view.findViewById(R.id.developer);
        // The developer entry is always hidden.
        developer.setVisibility(View.GONE);

        unbindText = (TextView) view.findViewById(R.id.unbind);
        unbindText.setOnClickListener(this);
    }

    /**
     * This drives both the toggle and the modify row from the stored pref. The modify row is only
     * visible while the gesture is enabled.
     */
    private void refreshGestureState() {
        if (PrefsUtil.isLockSetting(mContext)) {
            gestureButton.setSelected(true);
            modifyGestureLayout.setVisibility(View.VISIBLE);
        } else {
            gestureButton.setSelected(false);
            modifyGestureLayout.setVisibility(View.GONE);
        }
    }

    private void updateAuthStatusText(String id) {

        // Only "0", "1" and "2" change the text; any other value leaves the previous text in
        // place.
        switch (id) {
            case "0":
                unbindText.setText("去认证");
                break;
            case "1":
                unbindText.setText("待完善");
                break;
            case "2":
                // getResources() throws when the fragment is not attached, and this can be reached
                // from a network callback after detach.
                if (isAdded()) {
                    unbindText.setText(String.format(getResources().getString(R.string.bind_passport), passportName));
                }
                break;
        }
    }

    private void openWebview(String url) {
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    private void unbindPassport() {
        HashMap<Object, Object> params = new HashMap<>();
        // Each callback is created once and reused by every later request of the same kind.
        if (unbindCallback == null) {
            unbindCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(Request request, Response response, String errNo, String errMsg) {
                    super.onFailure2(request, response, errNo, errMsg);
                    ToastUtil.showError(mContext, "解绑失败");
                }

                @Override
                public void onComplete(Request request, Response response, BaseNetBean requestBean) {
                    // This resets to the unbound state ("0" with an empty name) and keeps
                    // HomeFragment's static copy of authStatus in step.
                    UserInfo.getInstance().setPassportName("");
                    UserInfo.getInstance().setPassportId("0");
                    AppUtils.clearWalletState(mContext);
                    ToastUtil.showSuccess(mContext, "解绑成功");
                    updateAuthStatusText("0");
                    authStatus = "0";
                    // HomeFragment.authStatus is static and shared, so both pages see the same
                    // status.
                    HomeFragment.authStatus = authStatus;
                }
            };
        }
        HttpUtil.getInstance().post2(ApiUrls.UNBIND, params, unbindCallback, BaseNetBean.class, this);
    }

    private void openGestureSetting() {
        if (PrefsUtil.isLockSetting(mContext)) {
            Intent intent = new Intent(mContext, LockActivity.class);
            intent.putExtra("hide_Forget", true);
            // Code 500 verifies the existing gesture before it is turned off. Code 600 sets up a
            // new gesture to turn it on. The pref changes only when the result is RESULT_OK.
            startActivityForResult(intent, 500);
        } else {
            Intent intent = new Intent(mContext, LockSetupActivity.class);
            intent.putExtra("modifylock", true);
            intent.putExtra("isfromme", true);
            startActivityForResult(intent, 600);
        }
    }

    private void requestMsgCount() {
        if (msgCountCallback == null) {
            msgCountCallback = new HttpLogCallback<MsgCountBean>() {
                @Override
                public void onFailure2(Request request, Response response, String errNo, String errMsg) {
                    super.onFailure2(request, response, errNo, errMsg);

                }

                @Override
                public void onComplete(Request request, Response response, MsgCountBean requestBean) {
                    if (requestBean.data != null) {
                        // The latest timeline is kept even when no badge is shown, so opening the
                        // message center marks everything up to it as seen.
                        msgTimeline = requestBean.data.timeline;
                        // The badge shows only when the server reports unread messages newer than
                        // the timeline stored on the last visit to the message center. For
                        // example, with 120 stored, a server timeline of 150 and a count of 3 show
                        // "3". After the center is opened, 150 is stored, so a later 150 is not
                        // newer and no badge appears.
                        if (requestBean.data.msgCount > 0 && requestBean.data.timeline > PrefsUtil.getMsgTimeline(mContext)) {
                            msgRedView.setMessageUnreadCount(requestBean.data.msgCount);
                            EventBus.getDefault().post(new MeTabUpdateEvent(requestBean.data.msgCount));
                        }
                    }
                }
            };

        }
        HttpUtil.getInstance().get2(ApiUrls.MSG_COUNT, null, msgCountCallback, MsgCountBean.class, this);
    }

    private void requestUserInfo() {
        if (userInfoCallback == null) {
            userInfoCallback = new HttpLogCallback<UserInfoBean>() {
                @Override
                public void onFailure2(Request request, Response response, String errNo, String errMsg) {
                    super.onFailure2(request, response, errNo, errMsg);
                }

                @Override
                public void onComplete(Request request, Response response, UserInfoBean requestBean) {
                    // This hides the loading dialog only on success. The failure path leaves it as
                    // it is.
                    showLoadingDialog(false);
                    if (requestBean != null && requestBean.data != null ) {
                        // An empty field keeps whatever is already shown. The invite code is the
                        // exception: its row is hidden when the code is empty.
                        if (!TextUtils.isEmpty(requestBean.data.avatar)) {
                            ImageLoader.loadImageWithPlaceholder(mContext, requestBean.data.avatar,
                                    headImage, R.mipmap.img_default_head);
                            ImageLoader.loadImageWithPlaceholder(mContext, requestBean.data.avatar,
                                    titleHeadImage, R.mipmap.img_default_head);
                        }

                        if (!TextUtils.isEmpty(requestBean.data.displayName)) {
                            userNameText.setText(requestBean.data.displayName);
                            titleNameText.setText(requestBean.data.displayName);
                        }

                        if (!TextUtils.isEmpty(requestBean.data.account))
                            ucNameText.setText(requestBean.data.account);

                        if (!TextUtils.isEmpty(requestBean.data.inviteCode)) {
                            inviteCodeLayout.setVisibility(View.VISIBLE);
                            inviteCodeText.setText(requestBean.data.inviteCode);
                        } else {
                            inviteCodeLayout.setVisibility(View.GONE);
                        }

                        // passportName must be updated before updateAuthStatusText runs below, or
                        // status "2" would show the previous name.
                        if (!TextUtils.isEmpty(requestBean.data.wallet)) {
                            passportName = requestBean.data.wallet;
                        }
                        if (!TextUtils.isEmpty(requestBean.data.authStatus)) {
                            updateAuthStatusText(requestBean.data.authStatus);
                            authStatus = requestBean.data.authStatus;
                            HomeFragment.authStatus = authStatus;
                        }
                        // The image dialog needs both an image and a link. It is shown on every
                        // response that carries them, and onResume refetches each time.
                        if (requestBean.data.dialog != null && !TextUtils.isEmpty(requestBean.data.dialog.imgUrl)
                                && !TextUtils.isEmpty(requestBean.data.dialog.linkUrl)) {
                            DialogFactory.createImageDialog(
                                    mContext, requestBean.data.dialog.imgUrl,
                                    requestBean.data.dialog.linkUrl,
                                    requestBean.data.dialog.linkType,
                                    requestBean.data.dialog.addBury,
                                    FuncRequests.ME_DIALOG_BURY
                            ).show();
                        }
                    }

                }
            };
        }

        HashMap<Object, Object> params = new HashMap<>();


        HttpUtil.getInstance().get2(ApiUrls.USER_INFO, params, userInfoCallback, UserInfoBean.class, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1002 and 700 refetch data whatever the result code is, including when the user
        // backs out.
        if (requestCode == REQUEST_CODE_MSG) {
            requestMsgCount();
        }
        if (requestCode == 700) {
            requestUserInfo();
        }
        // A cancelled lock or setup screen leaves the gesture setting unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 600:
                    modifyGestureLayout.setVisibility(View.VISIBLE);
                    PrefsUtil.setLockSetting(mContext, true);
                    Logger.logDebug("switch1", PrefsUtil.isLockSetting(mContext) + "");
                    break;
                case 500:
                    modifyGestureLayout.setVisibility(View.GONE);
                    PrefsUtil.setLockSetting(mContext, false);
                    break;
            }
            // This re-derives the button and row from the stored pref, so the visibility set just
            // above always ends up consistent with it.
            refreshGestureState();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_auth:
                // Statuses "0" and "1" both lead to wallet binding. Only "2" asks to confirm an
                // unbind.
                switch (authStatus) {
                    case "0":
                    case "1":
                        FuncRequests.sendFunc(FuncRequests.BIND_WALLET_BURY, mContext);
                        BaiduWallet.getInstance().openH5Module(mContext, AppConfigManager.getInstance().getBindWalletUrl(), false);
                        break;
                    case "2":
                        showAlertDialog("确认解绑", "解绑操作将解除有钱花App与您账户的绑定，确认解绑吗？", "解绑", "取消", new BaseActivity.NormalDialogListener() {

                            @Override
                            public void onRightClick() {
                            }

                            @Override
                            public void onCancelClick() {
                                unbindPassport();
                            }
                        });
                        break;
                }
                break;
            case R.id.gesture_button:
                StatisticsUtils.logEvent(mContext, "Setting", "打开/关闭手势密码");
                openGestureSetting();
                break;
            case R.id.modify_gesture_password:
                StatisticsUtils.logEvent(mContext, "Setting", "修改手势密码");

                // With no stored gesture password, there is nothing to verify, so the user goes
                // straight to setup.
                if (PrefsUtil.getNewLockKey(mContext) == null) {
                    Intent intent = new Intent(mContext, LockSetupActivity.class);
                    intent.putExtra("isfromme", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, LockActivity.class);
                    intent.putExtra("modifylock", true);
                    intent.putExtra("isfromme", true);
                    startActivity(intent);
                }
                break;
            case R.id.modify_login_password:
                StatisticsUtils.logEvent(mContext, "Setting", "修改密码");

                Intent intent = new Intent(mContext,
                        UcModifyPwdActivity.class);
                intent.putExtra("from", "setting");
                startActivity(intent);
                break;
            case R.id.exit_layout:
                StatisticsUtils.logEvent(mContext, "Setting", "退出度小满账号");
                showExitDialog();
                break;
            case R.id.rl_kefu:
                // The config URLs may be empty, and in that case the tap does nothing.
                if (!TextUtils.isEmpty(AppConfigManager.getInstance().getKefuUrl())) {
                    openWebview(AppConfigManager.getInstance().getKefuUrl());
                }
                break;
            case R.id.rl_feed_back:
                if (!TextUtils.isEmpty(AppConfigManager.getInstance().getFeedbackUrl())) {
                    Intent feedbackIntent = new Intent(mContext, WebviewFullscreenActivity.class);
                    feedbackIntent.putExtra("url", AppConfigManager.getInstance().getFeedbackUrl());
                    mContext.startActivity(feedbackIntent);
                }
                break;
            case R.id.rl_msg_center:
                msgRedView.setMessageUnreadCount(0);
                // Persisting the timeline here is what keeps the badge hidden on later fetches.
                // The tab badge is cleared through the event as well, and the count is requested
                // again when the page returns through REQUEST_CODE_MSG.
                PrefsUtil.setMsgTimeline(mContext, msgTimeline);
                EventBus.getDefault().post(new MeTabUpdateEvent(0));
                String url = AppConfigManager.getInstance().getMsgUrl();
                // If no message URL is configured, the built-in address is used.
                if (TextUtils.isEmpty(url)) {
                    url = ApiUrls.MSG_CENTER;
                }
                Intent msgIntent = new Intent(mContext, WebviewActivity.class);
                msgIntent.putExtra("url", url);
                startActivityForResult(msgIntent, REQUEST_CODE_MSG);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregister pairs with the register in doCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, because the response updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshMsgCount(RefreshHomeDataEvent event) {
        requestMsgCount();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The user info is fetched on every resume. On first display, this repeats the request
        // made in doCreateView.
        requestUserInfo();
    }

    // Shows the title bar once the page has scrolled past 20dp
    @Override
    public void onScrollChanged(int l, int t) {
        float p = Math.min(t / AppUtils.dp2px(getContext(), 20f), 1f);
        if (p < 100000f) {
            // do nothing
            Math.abs(p);
        }
        // The dp threshold is converted to pixels, because t is a pixel offset.
        if (t > AppUtils.dp2px(getContext(), 20f)) {
            meTitleLayout.setVisibility(View.VISIBLE);
        } else {
            meTitleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onShowChanged(boolean isShow) {
        super.onShowChanged(isShow);
        // The gesture pref can change while this tab is hidden, so it is reread whenever the tab
        // is shown again.
        if (isShow) {
            refreshGestureState();
        }
    }


    public void showExitDialog() {
        DialogHelper dialog = new DialogHelper(mContext);
        dialog.createDialog(R.layout.dialog_exit, 0);
        dialog.showBottomDialog();
        View contentView = dialog.getContentView();
        ((TextView) contentView.findViewById(R.id.done))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed first. Then the session is logged out, the login
                        // screen opens, and the host activity finishes, so the old screen cannot
                        // be returned to.
                        dialog.dismissDialog();
                        LogoutManager.getInstance().logout(mContext);
                        mContext.ucLogin();
                        mContext.finish();
                    }
                });
        ((TextView) contentView.findViewById(R.id.cancel))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismissDialog();
                    }
                });
    }

    public void onTouchDown() {

    }

    public void onTouchUp() {

    }

}
