/*
 * Checks the server for a newer app version and installs it. initUpdater makes sure
 * GlobalState.encryptKey holds a non-empty string, fetching it first when empty, then checkUpdate
 * sends the version name plus the CryptoUtil key and IV, each passed through RsaUtils.rsaEncrypt
 * with the decoded server key. A reply with isRequire 1 is stored in updateData and shown in a
 * dialog; choosing update leads through the storage permission to downloadApk. The download goes
 * to a file from createDownloadFile, and installation starts only when the file's MD5 equals
 * packageSign decrypted with the same key and IV that were sent.
 */
package com.sylara.bshop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.sylara.bshop.bean.EncryBean;
import com.sylara.bshop.bean.UpdateInfo;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.CryptoUtil;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.Md5Utils;
import com.sylara.bshop.utils.RsaUtils;
import com.sylara.bshop.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class BaseUpdate1Activity extends BaseActivity {

    /**
     * Set true when the user taps either dialog button.
     */
    public boolean mIsAlreadyAlert;

    private AlertDialog updateDialog;

    /**
     * Filled only by a check reply with data; downloadApk reads its downloadURL and packageSign,
     * so a download can run only after such a reply.
     */
    private UpdateInfo.UpdateData updateData;

    /**
     * Built once on the first check and reused by later checks.
     */
    private HttpLogCallback<UpdateInfo> updateCallback;

    private ProgressDialog progressDialog;

    /**
     * Ties the storage permission request to the case in onRequestPermissionsResult that resumes
     * the download.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    // 请求文件权限
    @TargetApi(Build.VERSION_CODES.M)
    private void startDownloadWithPermission() {
        // 先判断有没有权限
        if (!(ContextCompat.checkSelfPermission(BaseUpdate1Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // The request is asynchronous; the download resumes in onRequestPermissionsResult once
            // the user grants it.
            ActivityCompat.requestPermissions(BaseUpdate1Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            Toast.makeText(BaseUpdate1Activity.this, "请打开权限，以下载新的安装包", Toast.LENGTH_SHORT).show();
        } else { // 已经拥有文件读写权限
            downloadApk();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // Only one permission is requested, so only the first result is checked; a denial
                // or an empty result, as when the request is interrupted, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadApk();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * 查询如果有新的更新
     */
    protected void initUpdater() {
        // The encryption key is cached in GlobalState.encryptKey, so it is fetched at most once
        // until it is set.
        if (!TextUtils.isEmpty(GlobalState.encryptKey)) {
            checkUpdate();
        } else {
            fetchEncryptKey();
        }
    }

    /**
     * The key request sends no parameters.
     */
    private void fetchEncryptKey() {
        HashMap<Object, Object> map = new HashMap<>();
        HttpLogCallback<EncryBean> callback = new HttpLogCallback<EncryBean>() {
            @Override
            public void onFailure2(Request request, Response response, String bizCode, String message) {
                super.onFailure2(request, response, bizCode, message);
            }

            @Override
            public void onComplete(Request request, Response response, EncryBean obj) {
                // The key is stored even when empty, but the update check runs only for a
                // non-empty key. A reply without data leaves it unset.
                if (obj != null && obj.data != null && !TextUtils.isEmpty(GlobalState.encryptKey = obj.data.key)) {
                    checkUpdate();
                }
            }
        };
        HttpUtil.getInstance().get2(ApiUrls.URL_ENCRYPT_KEY, map, callback, EncryBean.class, this);

    }

    private void checkUpdate(){
        if (updateCallback == null) {
            updateCallback = new HttpLogCallback<UpdateInfo>() {

                @Override
                public void onFailure2(Request request, Response response, String bizCode, String message) {
                    super.onFailure2(request, response, bizCode, message);
                }

                @Override
                public void onComplete(Request request, Response response, UpdateInfo obj) {
                    if (obj != null && obj.data != null) {
                        // Stored even when no update is needed, so a later download uses the
                        // latest reply.
                        updateData = obj.data;
                        if (obj.data.isRequire == 1) {//是否需要更新
                            // isForce 1 builds the dialog with no later option.
                            showUpdateDialog(obj.data.description, obj.data.isForce == 1);
                        }
                    }
                }
            };
        }
        Map<Object, Object> map = new HashMap<>();
        map.put("version", AppUtils.getVersionName(this.mContext));
        // Both values are encrypted with the same decoded key, so the server can later encrypt
        // packageSign with this key and IV.
        map.put("iv", RsaUtils.rsaEncrypt(CryptoUtil.getInstance().getIv(), CookieUtil.decodeKey(GlobalState.encryptKey)));
        map.put("key", RsaUtils.rsaEncrypt(CryptoUtil.getInstance().getKey(), CookieUtil.decodeKey(GlobalState.encryptKey)));
        HttpUtil.getInstance().get2(ApiUrls.URL_CHECK_UPDATE, map, updateCallback, UpdateInfo.class, this);
    }

    /**
     * 下载安装包
     */
    private void downloadApk() {
        // A new progress dialog per download; it cannot be dismissed by the user while the
        // transfer runs.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        showDialog(progressDialog);
        File updateFile = createDownloadFile(this);
        final String path = updateFile.getAbsolutePath();
        // updateData must already be set here, or the download cannot start.
        HttpUtil.getInstance().download(updateData.downloadURL, path, new HttpUtil.DownloadListener() {

            //以最后下载md5通过时才成功
            @Override
            public void onSuccess() {
                progressDialog.setMessage("请安装最新版示例应用");
                progressDialog.setProgress(100);
                progressDialog.setCancelable(true);
                // The dialog is dismissed before verification, so a failed MD5 check leaves no
                // visible message.
                progressDialog.dismiss();

                String realMd5 = Md5Utils.computeMd5(new File(path));
                // The expected MD5 is the server's packageSign decrypted with the key and IV sent
                // in checkUpdate.
                String expectMd5 = CryptoUtil.getInstance().decrypt(updateData.packageSign, CryptoUtil.getInstance().getKey(),
                        CryptoUtil.getInstance().getIv());

                // A null or differing digest skips installation, so an altered or incomplete file
                // is never installed.
                if (realMd5 != null && realMd5.equals(expectMd5)) {
                    installApk(path);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFail(String msg) {
                dismissDialog(progressDialog);
                ToastUtil.showError(mContext, "下载安装包失败");
            }

            @Override
            public void onProgress(int progress, long total, long speed) {
                // ProgressDialog's default maximum is 100, so progress is taken as a percentage.
                progressDialog.setProgress(progress);
            }
        });
    }

    private void installApk(String filePath) {
        File apkFile = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0及以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 读权限
            // FileProvider turns the cache-directory file into a content URI under the authority
            // packageName plus ".fileprovider", which the installer can read through the read
            // grant.
            Uri apkUri = FileProvider.getUriForFile(mContext, getApplicationContext().getPackageName() + ".fileprovider", apkFile);// 包名.fileprovider
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // Below Android 7.0 a plain file URI is passed to the installer.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }


    public void showUpdateDialog(String description, final boolean force) {
        // The dialog is built once; later calls show it again with the first description and force
        // setting.
        if (updateDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(description);
            builder.setTitle(R.string.new_version);
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsAlreadyAlert = true;
                    startDownloadWithPermission();
                }
            });

            // 强制更新
            if (!force) {
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsAlreadyAlert = true;
                    }
                });
                // 不让点其他地方
            } else {
                // In forced mode only the update button remains, so the user cannot close the
                // prompt without updating.
                builder.setCancelable(false);
            }
            updateDialog = builder.create();
            // Set on the created dialog, this blocks the back key in both modes; in the optional
            // mode the later button is the way out.
            updateDialog.setCancelable(false);
        }
        showDialog(updateDialog);
    }

    /**
     * 创建下载文件
     */
    public File createDownloadFile(Context context) {
        StringBuffer sb = new StringBuffer();
        // From Android 7.0 the package lives in the app cache and is shared through FileProvider;
        // older versions use external storage when mounted and fall back to the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0及以上通过FileProvider授权安装，安装包保存在应用私有目录
            sb.append(context.getCacheDir().getPath() + "/apk/");
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sb.append(Environment.getExternalStorageDirectory() + "/apk/");
        } else {
            sb.append(context.getCacheDir().getPath() + "/apk/");
        }
        File downloadDir = new File(sb.toString());
        if (!downloadDir.exists()) {
            // The mkdirs result is not checked; a missing directory shows up later as a download
            // failure.
            downloadDir.mkdirs();
        }
        // Naming by current milliseconds gives each download a new file, so an earlier package is
        // never overwritten.
        return new File(downloadDir, System.currentTimeMillis() + ".apk");
    }

}
