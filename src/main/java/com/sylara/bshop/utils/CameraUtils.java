/*
 * Prepares a JPEG file for the system camera app and starts the capture intent that writes into
 * it. Afterwards callers can register the photo with the media scanner or delete it. Callers
 * create the file first, pass it to captureImage and keep the returned Uri, because the camera
 * stores the picture in that file.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.sylara.bshop.BaseActivity;

import java.io.File;

public class CameraUtils {

    /**
     * Only the directory is created; the .jpg itself stays absent until the camera writes it. The
     * name is the current time in milliseconds, so two calls in the same millisecond return the
     * same file.
     */
    public static File createImageFile(Context context) {
        StringBuffer photoPath = new StringBuffer();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            photoPath.append(Environment.getExternalStorageDirectory() + "/MyPicture/");
        } else {
            photoPath.append(context.getCacheDir().getPath() + "/MyPicture/");
        }
        File storageDir = new File(photoPath.toString());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File imageFile = new File(storageDir, System.currentTimeMillis() + ".jpg");
        return imageFile;
    }

    public static void deleteFile(String imagePath) {
        final File file = new File(imagePath);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        // The existence check runs on the caller's thread; only the delete runs on a new thread,
        // and its result is ignored.
        new Thread(new Runnable() {
            public void run() {
                file.delete();
            }
        }).start();
    }

    /**
     * Asks the media scanner to add the file to the MediaStore (a row inserted with _data is
     * refused from API 29 on).
     */
    public static void scanImageFile(Context context, String imagePath) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{imagePath},
                new String[]{"image/jpeg"}, null);
    }

    public static Uri captureImage(Context context, File imageFile, int requestCode) {
        Uri fileUri = null;
        // Without a file nothing is started and null is returned. The context must be a
        // BaseActivity, because the intent is started through it for a result.
        if (null != imageFile) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider" and must match the app's
                // declared FileProvider; below Android N a plain file Uri is passed instead.
                fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", imageFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(imageFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((BaseActivity)context).startActivityForResult(intent, requestCode);
        }
        return fileUri;
    }
}
