package com.sylara.bshop.utils;

import android.content.Context;

import java.io.File;

/**
 * App folders under the cache dir, which file_paths.xml shares through the FileProvider.
 */
public class FileDirUtil {

    /**
     * Compressed copies of pictures waiting for upload.
     */
    public static File getCacheDir(Context context) {
        return mkdirs(new File(context.getCacheDir(), "upload"));
    }

    /**
     * Photos taken by the app (cache-path "MyPicture/").
     */
    public static File getPhotoDir(Context context) {
        return mkdirs(new File(context.getCacheDir(), "MyPicture"));
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
