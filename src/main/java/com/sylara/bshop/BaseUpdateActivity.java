/*
 * Checks for a newer app version through the ClientUpdater singleton and walks the user through
 * downloading it. initUpdater configures the updater and registers mCallBack. onCompleted compares
 * the server's version code with the installed one, stores the info and shows the update dialog.
 * The dialog's update button checks the storage-write permission: it either requests it, with
 * onRequestPermissionsResult resuming later, or calls startDownload. startDownload registers
 * downloadReceiver and shows a locked progress dialog; the receiver updates that dialog from
 * broadcasts and unregisters itself on finish, cancel or failure.
 */
package com.sylara.bshop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.IClientUpdaterCallback;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.Logger;

import org.json.JSONObject;

/**
 * Base for activities that need update checks; a subclass calls initUpdater and may set
 * mIsAboutActivity.
 */
public class BaseUpdateActivity extends BaseActivity {
    /**
     * The action strings must match the update library's broadcasts exactly, since
     * registerDownloadReceiver filters on all four and onReceive branches on them.
     */
    public static final String STATUS_CHANGE = "com.baidu.clientupdate.download.STATUS_CHANGE";
    public static final String PROGRESS_CHANGE = "com.baidu.clientupdate.download.PROGRESS_CHANGE";
    //安装包存在被企图挟持的风险动作
    public static final String STATUS_FAIL = "com.baidu.clientupdate.RSA.STATUS_FAIL";
    public static final String STATUS_MERGE = "com.baidu.clientupdate.download.STATUS_MERGE";

    public static final String TAG = BaseUpdateActivity.class.getSimpleName();

    /**
     * Links the permission request in checkPermissionAndDownload to its case in
     * onRequestPermissionsResult.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    /**
     * Subclasses set this true to get a toast when already up to date, and to keep the app open
     * when a forced update's finished dialog is cancelled.
     */
    protected boolean mIsAboutActivity = false;
    /**
     * Set by either dialog button; nothing in this class reads it.
     */
    public boolean mIsAlreadyAlert;     //提示过升级已经

    /**
     * Created during instance construction, so it is bound to the looper of the thread that builds
     * the activity.
     */
    private Handler updateHandler = new Handler();
    /**
     * Assigned only when a newer version is found; showUpdateDialog, startDownload and the cancel
     * listener all read it.
     */
    public ClientUpdateInfo mClientUpdateInfo;     //升级信息

    /**
     * Built once on first use and then reused.
     */
    private AlertDialog updateDialog;               //升级dialog
    private ProgressDialog progressDialog;          //升级进度dialog

    /**
     * 初始化UpdateSDK回调接口
     * onCompleted onError onException onFetched
     * 更新升级信息
     */
    public IClientUpdaterCallback mCallBack = new IClientUpdaterCallback() {
        /**
         * 更新文件检测完毕回调
         * @param clientUpdateInfo 安装信息
         * @param ruleInfo 规则信息
         */
        @Override
        public void onCompleted(final ClientUpdateInfo clientUpdateInfo, final RuleInfo ruleInfo) {
            // A null result means there is nothing to compare, so neither a dialog nor a toast
            // appears.
            if (clientUpdateInfo == null) {
                return;
            }
            Logger.logDebug(TAG, "onCompleted " + clientUpdateInfo.toString());
            if (updateHandler != null) {
                // UI work is posted to updateHandler so it runs on that handler's looper rather
                // than in the updater's callback.
                updateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //如果是当前最新版的话，不提示
                        if (!TextUtils.isEmpty(clientUpdateInfo.mVercode)
                                && (Integer.parseInt(clientUpdateInfo.mVercode) > AppUtils.getVersionCode(mContext))) {
                            // Example: with installed version 24, an mVercode of "25" shows the
                            // dialog, while "24", "23" or an empty string falls to the else
                            // branch.
                            Logger.logDebug(TAG, "show");
                            mClientUpdateInfo = clientUpdateInfo;       //保存下升级信息
                            showUpdateDialog();                         //提示升级
                        } else {
                            // Only the about screen reports "already latest"; other screens stay
                            // silent.
                            if (mIsAboutActivity) {
                                Toast.makeText(mContext, R.string.already_laster_version, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {
                Logger.logDebug(TAG, "onCompleted mUpdateHandler == null");
            }
        }

        // Errors, exceptions and fetch events are only logged, and the user sees nothing.
        @Override
        public void onError(JSONObject jsonObject) {
            Logger.logDebug(TAG, "onError " + jsonObject);
        }

        @Override
        public void onException(JSONObject jsonObject) {
            Logger.logDebug(TAG, "onException " + jsonObject);
        }

        @Override
        public void onFetched(JSONObject json) {
            Logger.logDebug(TAG, "onFetched " + json);
        }

    };

    /**
     * 下载进度及状态变化广播
     * states：
     * FINISH       下载完成
     * DOWNLOADING  下载中
     * PAUSE        下载暂停
     * CANCEL       下载取消
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 下载进度 progress
            if (PROGRESS_CHANGE.equals(intent.getAction())) {
                // Falls back to 0 when the broadcast carries no progress extra.
                int progress = intent.getIntExtra("progress", 0);
                Logger.logInfo(TAG, "progress :" + progress);

                Download download = (Download) intent.getSerializableExtra("download");
                progressDialog.setMessage("正在下载" + download.mFileName);
                progressDialog.setProgress(progress);
            } else if (STATUS_CHANGE.equals(intent.getAction())) {
                Download download = (Download) intent.getSerializableExtra("download");
                Logger.logDebug(TAG, "download: " + download.toString());
                // 下载完成 finish
                if (DownloadState.FINISH == download.getState()) {
                    Logger.logDebug(TAG, "FINISH");

                    // The bar is set to 100 explicitly at finish rather than relying on the last
                    // progress broadcast.
                    progressDialog.setMessage("请安装最新版示例应用");
                    progressDialog.setProgress(100);
                    // The dialog becomes cancellable only after the file is finished;
                    // startDownload locks it until then.
                    progressDialog.setCancelable(true);
                    //非关于页且强制升级时，取消后退出应用
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Example: with mIsForceUpdate "1" outside the about screen,
                            // cancelling ends the process; with "0", cancelling just closes the
                            // dialog.
                            if (!mIsAboutActivity && "1".equals(mClientUpdateInfo.mIsForceUpdate)) {
                                System.exit(0);
                            }
                        }
                    });
                    // Unregistered once finished (or cancelled or failed), so every later download
                    // must register the receiver again in startDownload.
                    unregisterReceiver(downloadReceiver);
                } else if (DownloadState.DOWNLOADING == download.getState()) {      // 开始下载
                    // DOWNLOADING and PAUSE only log, leaving the dialog and receiver in place.
                    Logger.logDebug(TAG, "DOWNLOADING");

                } else if (DownloadState.PAUSE == download.getState()) {
                    Logger.logDebug(TAG, "PAUSE");
                } else if (DownloadState.CANCEL == download.getState()) {
                    Logger.logDebug(TAG, "CANCEL");
                    // A cancelled download closes the progress dialog and stops listening, as
                    // finish does.
                    dismissDialog(progressDialog);
                    unregisterReceiver(downloadReceiver);
                }
            } else if (STATUS_MERGE.equals(intent.getAction())) {
                // Merge events are only logged, and the receiver stays registered.
                Logger.logDebug(TAG, "STATUS_MERGE>>>  ");
            } else if (STATUS_FAIL.equals(intent.getAction())) {
                Logger.logDebug(TAG, "安装包存在被劫持风险>>>  ");
                // Uses the application context for the toast.
                Toast.makeText(getApplicationContext(), "安装包存在被劫持风险，已删除", Toast.LENGTH_LONG).show();
                dismissDialog(progressDialog);
                unregisterReceiver(downloadReceiver);
            }
        }
    };

    /**
     * The receiver is registered before the download is queued so the first broadcasts are not
     * missed; a fresh progress dialog is built on every call.
     */
    private void startDownload() {
        registerDownloadReceiver();             //注册广播
        //初始化对话框
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        // Back and outside touches are blocked until the FINISH branch makes the dialog
        // cancellable.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        showDialog(progressDialog);
        //异步下载
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // Because this runs through a newly posted message, the download starts after
                // startDownload returns and the dialog has been shown.
                ClientUpdater.getInstance(mContext).startDownload(mClientUpdateInfo, null);
            }
        });
    }


    /**
     * 下载Receiver（进度）
     */
    private void registerDownloadReceiver() {
        // One filter covers every action onReceive handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PROGRESS_CHANGE);
        intentFilter.addAction(STATUS_CHANGE);
        intentFilter.addAction(STATUS_MERGE);
        intentFilter.addAction(STATUS_FAIL);
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * 开始下载
     * SDCard写入权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionAndDownload() {
        // On devices where the permission is granted at install, this returns granted and the
        // download starts at once.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            //请求写入权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            // The download does not start here; it waits for a grant in
            // onRequestPermissionsResult.
            Toast.makeText(this, "请打开权限，以下载新的安装包", Toast.LENGTH_SHORT).show();
        } else {
            startDownload();
        }
    }


    /**
     * Each setting goes through ClientUpdater.getInstance, so every call configures the same
     * shared updater that startDownload later uses.
     */
    protected void initUpdater() {
        ClientUpdater.getInstance(mContext).setOsName("baidumshop");              //设置操作系统
        ClientUpdater.getInstance(mContext).setTypeId("0");                         //设置类型
        ClientUpdater.getInstance(mContext).setFrom(AppUtils.getChannel(mContext));          //设置来源信息
        ClientUpdater.getInstance(mContext).appLaunchedCheckUpdate(mCallBack);      //检测升级回调
        ClientUpdater.getInstance(mContext).setUseCFG(false);                      //不使用cfg配置
        ClientUpdater.getInstance(mContext).addParamValue("istext", "1");
    }

    /**
     * 权限请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty result (an interrupted request) or a denial does nothing; the user must
                // press update again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
            default:
                // Request codes not handled here go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 弹出升级对话框
     * changelog 更新内容
     * mIsForceUpdate 是否强制升级
     */
    public void showUpdateDialog() {
        // Nothing is shown until onCompleted has stored update info.
        if (mClientUpdateInfo == null) {
            return;
        }
        // Since the dialog is cached, later calls show the changelog and buttons built from the
        // first mClientUpdateInfo.
        if (updateDialog == null) {
            //构建对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mClientUpdateInfo.mChangelog);
            builder.setTitle(R.string.new_version);

            //【立即升级】
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsAlreadyAlert = true;
                    //开始下载
                    checkPermissionAndDownload();
                }
            });
            //非强制升级：是否alert提示升级
            if ("0".equals(mClientUpdateInfo.mIsForceUpdate)) {
                // Only "0" counts as optional; any other value, including null, is treated as
                // forced and gets no later button.
                builder.setCancelable(true);
                //【稍后再说】
                builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsAlreadyAlert = true;
                    }
                });

            } else {    //强制升级
                builder.setCancelable(false);
            }

            updateDialog = builder.create();
            // This overrides the builder's setting, so even an optional update dialog can only be
            // left through a button.
            updateDialog.setCancelable(false);

        }
        showDialog(updateDialog);
    }
}
