/*
 * Opens a OnekeyShare sheet with an optional title, text, image and link, and reports the outcome
 * to an optional JS callback as 0, 12001 or 12002. The sheet adds a save-image button. It asks for
 * storage permissions and, if they are granted and the URL is http or https, downloads the image
 * on a new thread, inserts it into the MediaStore gallery, broadcasts a media scan of its file
 * path and shows a toast on the UI thread. Both the permission request and runOnUiThread cast the
 * context to Activity, so callers must pass an Activity.
 */
package com.sylara.bshop.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.sylara.bshop.R;
import com.sylara.bshop.hybrid.js.JsCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageShareUtil {

    /**
     * The network request runs on a new thread because Android does not allow network I/O on the
     * main thread; connect and read each time out after 6 seconds.
     */
    private static void downloadImage(final Context context, final String url, final String title, final String description) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                InputStream inputStream = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL imageUrl = new URL(url);
                    httpURLConnection = (HttpURLConnection) imageUrl.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setConnectTimeout(6 * 1000);
                    httpURLConnection.setReadTimeout(6 * 1000);
                    inputStream = httpURLConnection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Any exception from the download, the decode or insertImageToGallery is
                    // caught below and only printed, so a failure here shows the user no toast.
                    insertImageToGallery(context, bitmap, title, description);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed before the connection is disconnected.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    private static void saveImageWithPermission(final Context context, final String url, final String title, final String description) {
        // The cast fails for a non-Activity context; the caller in shareContent catches that and
        // shows a failure toast.
        PermissionRequest permissionRequest = PermissionRequest.with((Activity) context);
        permissionRequest.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionRequest.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionRequest.whenGranted(new PermissionRequest.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean allGranted) {
                        // A URL that is not http or https gets the same permission failure toast
                        // as a refused permission.
                        if (allGranted && URLUtil.isNetworkUrl(url)) {
                            downloadImage(context, url, title, description);
                        } else {
                            ToastUtil.showToast(context, "图片保存失败,请打开读写权限");
                        }
                    }
                });
    }

    /**
     * Runs on the download thread, so the success toast below has to be posted to the UI thread.
     */
    private static void insertImageToGallery(final Context context, Bitmap bitmap, final String title, String description) {
        Cursor cursor = null;
        String imageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, description);
        // The bitmap is recycled right after insertImage and must not be used again.
        bitmap.recycle();
        // The new content URI is queried so its DATA column gives the file path needed for the
        // media scan.
        cursor = context.getContentResolver().query(Uri.parse(imageUri), null, null, null, null);
        if (cursor == null) {
            // Thrown on the download thread and caught in downloadImage.
            throw new NullPointerException("cursor is null");
        }
        try {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // The scan request lets the gallery pick up the new file at once.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, "图片保存成功");
                    }
                });
            }
        } catch (Exception e) {
            // Wraps any cursor error so that it reaches the catch in downloadImage; the finally
            // block still closes the cursor.
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * url is used as the shared image, titleUrl as both title link and share link, and
     * saveImageUrl only by the save-image button.
     */
    public static void shareContent(final Context context, final String title, final String text, String url, String titleUrl, final String saveImageUrl, final JsCallback callback) {
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // 执行分享的回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                ToastUtil.showSuccess(context, "分享成功");
                if (callback != null) {
                    // 0 reports success; errors report 12001 and cancels report 12002.
                    callback.onResult(0, null, null);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ToastUtil.showError(context, "分享失败");
                if (callback != null) {
                    callback.onResult(12001, null, null);
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtil.showError(context, "分享取消");
                if (callback != null) {
                    callback.onResult(12002, null, null);
                }
            }
        });
        // 分享时的标题
        if (!TextUtils.isEmpty(title)) {
            oks.setTitle(title);
        }
        // 分享时的正文
        if (!TextUtils.isEmpty(text)) {
            oks.setText(text);
        }
        // Empty fields are left unset on the sheet rather than set to empty text.
        if (!TextUtils.isEmpty(url)) {
            oks.setImageUrl(url);
        }
        // titleUrl is used only when it is an http or https URL.
        if (URLUtil.isNetworkUrl(titleUrl)) {
            oks.setTitleUrl(titleUrl);
            oks.setUrl(titleUrl);
        }
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_save_image), "保存图片", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The share title and text also become the gallery title and description of
                    // the saved image.
                    saveImageWithPermission(context, saveImageUrl, title, text);
                } catch (Exception e) {
                    ToastUtil.showToast(context, "图片保存失败");
                }
            }
        });
        oks.show(context);
    }

}
