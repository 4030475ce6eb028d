/*
 * Screens built on this class get a login and gesture-lock check on each resume, shared status-bar
 * and dialog helpers, and the entry points the web bridge calls to take photos, pick pictures or
 * files, place a call or ask for location. Each picture flow stores its JsCallback in
 * pendingCallback and starts another activity under its own request code. onActivityResult routes
 * the result by that code, either into a follow-up activity or to answer/answerPictures, which
 * empty the slot and reply once. Only one callback is held at a time, so a second flow started
 * before the first returns replaces the first one's callback. mTakePicturePath is written before
 * the camera starts and read when its result comes back.
 */
package com.sylara.bshop;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;

import com.sylara.bshop.dialog.DialogFactory;
import com.sylara.bshop.dialog.MyAlertDialog;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.identity.LockActivity;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.utils.CameraUtils;
import com.sylara.bshop.utils.DialogHelper;
import com.sylara.bshop.utils.FileUtils;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.ImageUtils;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.StatusBarUtil;
import com.sylara.bshop.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the app's screens: login and gesture-lock gate on resume, status bar, dialogs, and the
 * camera / album / file flows the web bridge asks for. A flow's pending JsCallback is answered in
 * onActivityResult; picture replies carry data.pictures[] of {name, size, url (data: URL)}.
 */
public class BaseActivity extends FragmentActivity {

    public static String TAG = BaseActivity.class.getSimpleName();

    /** Camera shot that goes on to UploadPictureActivity (uploaded to the order). */
    private static final int REQUEST_TAKE_PHOTO_UPLOAD = 10002;
    /** Camera shot that goes on to NewUploadPictureActivity (handed back to the page). */
    private static final int REQUEST_TAKE_PHOTO_NEW_UPLOAD = 10003;
    /** UploadPictureActivity / SelectPictureActivity: the order's pictures changed. */
    private static final int REQUEST_PIC_UPLOAD = 10004;
    /** NewUploadPictureActivity: returns 100 with the chosen "paths". */
    private static final int REQUEST_PIC_NEW_UPLOAD = 10005;
    /**
     * The chooser opened by take(); its result goes to the WebView file callbacks, not to
     * pendingCallback.
     */
    private static final int REQUEST_FILE_CHOOSER = 10006;
    /** Coming back after this long away (or on a fresh start) locks a session that has a gesture key. */
    private static final long LOCK_TIMEOUT_MILLIS = 5 * 60 * 1000;

    /**
     * Set to this in onCreate and null before it runs.
     */
    public Context mContext;
    /** Set when the screen's content should reload on resume (after login or a picture upload). */
    public boolean mRefresh;
    /**
     * Image file created for the latest camera or chooser launch; onActivityResult scans and reads
     * this path, so it must be set before the camera returns.
     */
    public String mTakePicturePath;
    /**
     * Not assigned in this class; the REQUEST_FILE_CHOOSER result sends it a one-element array, or
     * null on cancel, and then clears it.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Single-Uri counterpart of mUploadCallbackAboveL; when both are set, both receive the same
     * result.
     */
    public ValueCallback<Uri> mUploadMessage;

    /**
     * Read in onResume; false skips checkLoginState completely.
     */
    private boolean checkLogin = true;
    /**
     * Created on the first showLoadingDialog(true) and reused after that.
     */
    private Dialog loadingDialog;
    /**
     * The one reply slot shared by takePhoto, selectFile, showPicDialog and intoPicUpload; answer
     * empties it before replying, so a flow's callback fires at most once.
     */
    private JsCallback pendingCallback;
    /**
     * Set when the camera is chosen in showPicDialog and passed to the upload screen once the shot
     * returns.
     */
    private int pendingOrderId;

    /**
     * Button callbacks for showNormalDialog.
     */
    public interface NormalDialogListener {
        void onRightClick();

        void onCancelClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping a finishing screen keeps login or lock from being started by an activity that
        // is already closing.
        if (checkLogin && !isFinishing()) {
            checkLoginState();
        }
    }

    @Override
    protected void onPause() {
        // The leave time decides on the next resume whether the gesture lock comes back.
        GlobalState.timeMillis = System.currentTimeMillis();
        super.onPause();
    }

    /**
     * The login check is on by default; screens reached before login turn it off.
     */
    public void setCheckLogin(boolean checkLogin) {
        this.checkLogin = checkLogin;
    }

    /**
     * An invalid session goes straight to login and skips the lock check. Otherwise the lock flag
     * is set when a lock key exists, locking is on, and either no leave time is recorded yet (0)
     * or more than LOCK_TIMEOUT_MILLIS has passed since the last onPause. For example, leaving at
     * t and resuming at t+400000 ms locks, but resuming at t+200000 ms does not. This method only
     * ever sets the flag, so while it stays true LockActivity opens on each resume. Its result
     * returns under REQUEST_CODE_LOCK_LOGIN.
     */
    private void checkLoginState() {
        if (!PrefsUtil.isUcValid(this)) {
            ucLogin();
            return;
        }
        boolean hasLockKey = PrefsUtil.getNewLockKey(this) != null;
        if (hasLockKey && PrefsUtil.isLockSetting(this) && (GlobalState.timeMillis == 0
                || System.currentTimeMillis() - GlobalState.timeMillis > LOCK_TIMEOUT_MILLIS)) {
            PrefsUtil.setGestureLock(this, true);
        }
        if (hasLockKey && PrefsUtil.isGestureLock(this)) {
            startActivityForResult(new Intent(this, LockActivity.class), MainActivity.REQUEST_CODE_LOCK_LOGIN);
        }
    }

    /**
     * The result comes back to onActivityResult, where a canceled login exits the app and success
     * sets mRefresh.
     */
    public void ucLogin() {
        startActivityForResult(new Intent(this, UCLoginActivity.class), MainActivity.REQUEST_CODE_UC_LOGIN);
    }

    /**
     * Leaving login or the lock screen without success closes the app: MainActivity finishes on
     * its EXIT extra, and CLEAR_TOP closes the screens above it.
     */
    private void exitApp() {
        // MainActivity itself only finishes; any other screen first brings MainActivity to the
        // front with the EXIT extra.
        if (!(this instanceof MainActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(MainActivity.EXIT, true);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Subclasses tune this through the three overridable hooks below, and the dark-font call is
     * made only when isUseBlackFontWithStatusBar returns true.
     */
    public void setStatusBar() {
        StatusBarUtil.setStatusBarColor(this, getStatusBarColor());
        if (isUseBlackFontWithStatusBar()) {
            StatusBarUtil.setStatusBarDarkMode(this, true, isUseFullScreenMode());
        }
    }

    protected int getStatusBarColor() {
        return getResources().getColor(R.color.white);
    }

    protected boolean isUseBlackFontWithStatusBar() {
        return true;
    }

    /**
     * Passed as the last argument of setStatusBarDarkMode.
     */
    protected boolean isUseFullScreenMode() {
        return false;
    }

    /**
     * Does nothing while the activity is finishing, for null, or when the dialog is already
     * showing, so repeated calls have no effect.
     */
    public void showDialog(Dialog dialog) {
        if (isFinishing() || dialog == null || dialog.isShowing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Counterpart of showDialog: it only dismisses a dialog that is showing on an activity that is
     * not finishing.
     */
    public void dismissDialog(Dialog dialog) {
        if (isFinishing() || dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Not cancellable while shown; false hides it.
     */
    public void showLoadingDialog(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this, R.style.backgroundDimDialogStyle);
                loadingDialog.setContentView(R.layout.dialog_loading);
            }
            // The cancellable flags are reset on every show because hiding turns them back on.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            showDialog(loadingDialog);
        } else if (loadingDialog != null) {
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(true);
            dismissDialog(loadingDialog);
        }
    }

    public void dismissLoadingDialog() {
        showLoadingDialog(false);
    }

    public void showSingleDialog(String title, String msg) {
        showSingleDialog(title, msg, null);
    }

    /**
     * A null okListener still shows the OK button; tapping it only closes the dialog.
     */
    public void showSingleDialog(String title, String msg, DialogInterface.OnClickListener okListener) {
        MyAlertDialog dialog = DialogFactory.createAlertDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok), okListener);
        showDialog(dialog);
    }

    /**
     * The left button calls onCancelClick, the right one onRightClick.
     */
    public void showNormalDialog(String title, String msg, String left, String right, final NormalDialogListener listener) {
        MyAlertDialog dialog = DialogFactory.createAlertDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        // A null listener throws when either button is tapped.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, left, (di, which) -> listener.onCancelClick());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, right, (di, which) -> listener.onRightClick());
        showDialog(dialog);
    }

    /**
     * True only for the MOUNTED state; storage mounted read-only gives false.
     */
    public static boolean hasSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Camera shot into mTakePicturePath, returned to onActivityResult under requestCode.
     */
    public void takePhoto(final int requestCode, JsCallback callback) {
        // Stored before the permission prompt, so a denial can still reply through answer with
        // 10000.
        pendingCallback = callback;
        PermissionRequest.with(this).addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).whenGranted(granted -> {
            if (granted) {
                // The file exists before capture, so onActivityResult scans and reads the same
                // path.
                File file = CameraUtils.createImageFile(this);
                mTakePicturePath = file.getPath();
                CameraUtils.captureImage(this, file, requestCode);
            } else {
                ToastUtil.showError(this, "请先开启相机权限");
                answer(10000, null, null);
            }
        });
    }

    /**
     * The page's file input: a picker for acceptType with the camera offered beside it. The
     * result goes to mUploadCallbackAboveL / mUploadMessage.
     */
    public void take(String acceptType) {
        // Unlike takePhoto, this asks for no permission and leaves pendingCallback alone.
        File file = CameraUtils.createImageFile(this);
        mTakePicturePath = file.getPath();
        Uri photoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(acceptType);
        Intent chooser = Intent.createChooser(pick, "选择文件");
        // EXTRA_INITIAL_INTENTS puts the camera beside the content pickers in the same chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{capture});
        startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
    }

    /**
     * One picture from the album (NewSelectPictureActivity) handed back to the page.
     */
    public void selectFile(JsCallback callback) {
        // The result returns under RC_CODE_SELECT_PHOTO and is answered as one picture.
        pendingCallback = callback;
        startActivityForResult(new Intent(this, NewSelectPictureActivity.class),
                NewSelectPictureActivity.RC_CODE_SELECT_PHOTO);
    }

    /**
     * Camera or album. Type 1 uploads to order orderId (UploadPictureActivity, through
     * SelectPictureActivity for the album); type 2 hands the pictures back to the page
     * (NewUploadPictureActivity after a shot, one album picture through selectFile).
     */
    public void showPicDialog(final int orderId, final JsCallback callback, final int type) {
        DialogHelper helper = new DialogHelper(this);
        final Dialog dialog = helper.createExitDialog();
        helper.getFirstText().setText("拍照");
        helper.getFirstText().setTextColor(getResources().getColor(R.color.color_22));
        helper.getDoneText().setText("从手机相册选择");
        helper.getDoneText().setTextColor(getResources().getColor(R.color.color_22));
        helper.bindCallback(new DialogHelper.DialogCallback() {
            @Override
            public void onFirstTextClick() {
                dialog.dismiss();
                // Only the camera path sets this, because only the shot's follow-up screen reads
                // it.
                pendingOrderId = orderId;
                takePhoto(type == 1 ? REQUEST_TAKE_PHOTO_UPLOAD : REQUEST_TAKE_PHOTO_NEW_UPLOAD, callback);
            }

            @Override
            public void onDone() {
                if (type == 1) {
                    // The album upload for type 1 returns under REQUEST_PIC_UPLOAD, which answers
                    // 0.
                    pendingCallback = callback;
                    Intent intent = new Intent(BaseActivity.this, SelectPictureActivity.class);
                    intent.putExtra(UploadPictureActivity.ORDER_ID, orderId);
                    startActivityForResult(intent, REQUEST_PIC_UPLOAD);
                } else {
                    selectFile(callback);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    // Cancel replies to the callback directly with 10000 and does not touch
                    // pendingCallback.
                    callback.onResult(10000, "取消", null);
                }
            }
        });
    }

    /**
     * The order's uploaded pictures, to change and submit again (UploadPictureActivity, web mode).
     */
    public void intoPicUpload(int orderId, JsCallback callback) {
        // Any return from this screen is answered with 0 under REQUEST_PIC_UPLOAD.
        pendingCallback = callback;
        Intent intent = new Intent(this, UploadPictureActivity.class);
        intent.putExtra("type", UploadPictureActivity.WEB);
        intent.putExtra(UploadPictureActivity.ORDER_ID, orderId);
        startActivityForResult(intent, REQUEST_PIC_UPLOAD);
    }

    /**
     * After the call starts the callback gets 0, or 10000 on denial; the number is appended to
     * tel: unchanged.
     */
    public void checkCall(final String phone, final JsCallback callback) {
        PermissionRequest.with(this).addPermission(Manifest.permission.CALL_PHONE).whenGranted(granted -> {
            if (granted) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
            } else {
                ToastUtil.showError(this, "请先开启电话权限");
            }
            if (callback != null) {
                callback.onResult(granted ? 0 : 10000, null, null);
            }
        });
    }

    /**
     * Asks for location (the cash-loan pages need it) and refreshes the stored position.
     */
    public void checkLocationPermission() {
        // The stored position is refreshed only when permission is granted; a denial only shows a
        // toast.
        PermissionRequest.with(this).addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .addPermission(Manifest.permission.ACCESS_COARSE_LOCATION).whenGranted(granted -> {
            if (granted) {
                LocationUtil.getInstance().getLocation(null, true);
            } else {
                ToastUtil.showToast(this, "请开启定位权限");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission result is passed on to PermissionRequest, the helper that issued the
        // requests above.
        PermissionRequest.onRequestResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainActivity.REQUEST_CODE_LOCK_LOGIN:
            case MainActivity.REQUEST_CODE_UC_LOGIN:
                // A canceled login or lock closes the app, RESULT_OK marks the screen for reload,
                // and any other code does nothing.
                if (resultCode == UCLoginActivity.RESULT_LOGIN_CANCELED) {
                    exitApp();
                } else if (resultCode == RESULT_OK) {
                    mRefresh = true;
                }
                break;
            // A camera result under WebviewFullscreenActivity's code is answered with the shot as
            // a one-item picture list.
            case WebviewFullscreenActivity.TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    CameraUtils.scanImageFile(this, mTakePicturePath);
                    answerPictures(Collections.singletonList(mTakePicturePath));
                } else {
                    answer(10000, "取消", null);
                }
                break;
            case REQUEST_TAKE_PHOTO_UPLOAD:
            case REQUEST_TAKE_PHOTO_NEW_UPLOAD:
                if (resultCode != RESULT_OK) {
                    answer(10000, "取消", null);
                    break;
                }
                CameraUtils.scanImageFile(this, mTakePicturePath);
                // Both codes get the same hand-off with type NATIVE. The upload code goes to
                // UploadPictureActivity and then REQUEST_PIC_UPLOAD; the other goes to
                // NewUploadPictureActivity and then REQUEST_PIC_NEW_UPLOAD.
                boolean upload = requestCode == REQUEST_TAKE_PHOTO_UPLOAD;
                Intent intent = new Intent(this, upload ? UploadPictureActivity.class : NewUploadPictureActivity.class);
                intent.putExtra("type", UploadPictureActivity.NATIVE);
                intent.putExtra(UploadPictureActivity.ORDER_ID, pendingOrderId);
                intent.putStringArrayListExtra("pathList",
                        new ArrayList<>(Collections.singletonList("file:///" + mTakePicturePath)));
                // The single shot is marked with MIN_TAKE_PICTURE_ID as its selected position.
                intent.putIntegerArrayListExtra("selectPositionList",
                        new ArrayList<>(Collections.singletonList(UploadPictureActivity.MIN_TAKE_PICTURE_ID)));
                startActivityForResult(intent, upload ? REQUEST_PIC_UPLOAD : REQUEST_PIC_NEW_UPLOAD);
                break;
            case REQUEST_PIC_UPLOAD:
                // Answered with success whatever the result code, and the screen reloads on its
                // next resume.
                mRefresh = true;
                answer(0, null, null);
                break;
            case REQUEST_PIC_NEW_UPLOAD:
                // NewUploadPictureActivity signals chosen pictures with result code 100, not
                // RESULT_OK.
                if (resultCode == 100 && data != null) {
                    answerPictures(data.getStringArrayListExtra("paths"));
                } else {
                    answer(10000, "取消", null);
                }
                break;
            case NewSelectPictureActivity.RC_CODE_SELECT_PHOTO:
                // Whatever its key name, pathList here holds one path string, which is wrapped
                // into a one-item list.
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("pathList") != null) {
                    answerPictures(Collections.singletonList(data.getStringExtra("pathList")));
                } else {
                    answer(10000, "取消", null);
                }
                break;
            case REQUEST_FILE_CHOOSER:
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    // A returned Uri means a picker was used; with none, the camera entry is
                    // assumed and the pre-created file is returned. On cancel result stays null,
                    // telling the page nothing was chosen.
                    result = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(mTakePicturePath));
                }
                if (mUploadCallbackAboveL != null) {
                    // Each callback is cleared after use, since the WebView expects one reply per
                    // file request.
                    mUploadCallbackAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
                    mUploadCallbackAboveL = null;
                }
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The slot is emptied before the call, so a flow that onResult starts keeps its new callback,
     * and a second answer for the same flow goes nowhere.
     */
    private void answer(int code, String msg, JSONObject data) {
        JsCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onResult(code, msg, data);
        }
    }

    /**
     * Reads each picture (a path or a file:// URL) into {name, size (KB), url (Base64 data URL)}.
     */
    private void answerPictures(List<String> paths) {
        // With no callback waiting, the files are not read at all.
        if (pendingCallback == null) {
            return;
        }
        try {
            JSONArray pictures = new JSONArray();
            for (String path : paths) {
                String file = path.replaceFirst("^file://", "");
                JSONObject picture = new JSONObject();
                picture.put("name", new File(file).getName());
                picture.put("size", FileUtils.getFileSize(file, 2));
                // The whole file is Base64-encoded in memory and labelled image/jpeg whatever its
                // real type.
                picture.put("url", "data:image/jpeg;base64," + ImageUtils.encodeFileToBase64(file));
                pictures.put(picture);
            }
            answer(0, null, new JSONObject().put("pictures", pictures));
        } catch (Exception e) {
            answer(10000, "读取图片失败", null);
        }
    }
}
