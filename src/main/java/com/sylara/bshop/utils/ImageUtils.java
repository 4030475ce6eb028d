/*
 * Re-encodes image files as JPEG and converts files or decoded bitmaps to Base64 strings. Both
 * compress methods follow one path: a bounds-only decode reads the pixel size, a full decode at a
 * sample size follows, the bitmap is scaled to an exact target size, and it is written at JPEG
 * quality 40.
 */
package com.sylara.bshop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {
    /**
     * Rewrites filePath as a JPEG at quality 40 into compressPath, keeping the original pixel
     * dimensions. A file that cannot be decoded leaves compressPath empty.
     */
    public static void compressToFile(String filePath, String compressPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The flag
        // must be cleared before the second decode, or that decode would also return no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        float actualWidth = options.outWidth;
        float actualHeight = options.outHeight;

        options.inSampleSize = 1;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
        if (null != bmp)
            bmp = Bitmap.createScaledBitmap(bmp, (int) (actualWidth / 1.0f), (int) (actualHeight / 1.0f), true);
        try {
            FileOutputStream out = new FileOutputStream(compressPath);
            if (null != bmp)
                bmp.compress(Bitmap.CompressFormat.JPEG, 40, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void compressHalfToFile(String filePath, String compressPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        float actualWidth = options.outWidth;
        float actualHeight = options.outHeight;

        // Sample size 2 decodes at about half of each side, and the scale step then fixes the size
        // at exactly half, truncated: a 3001 by 2000 source becomes 1500 by 1000. As in
        // compressToFile, the output file is created even when decoding fails, so it is left
        // empty.
        options.inSampleSize = 2;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
        if (null != bmp)
            bmp = Bitmap.createScaledBitmap(bmp, (int) (actualWidth / 2.0f), (int) (actualHeight / 2.0f), true);
        try {
            FileOutputStream out = new FileOutputStream(compressPath);
            if (null != bmp)
                bmp.compress(Bitmap.CompressFormat.JPEG, 40, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String encodeFileToBase64(String path) throws Exception {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        // Allocates a buffer of the file's full length and fills it with one read call.
        // Base64.DEFAULT output includes line breaks.
        byte[] b = new byte[(int) file.length()];
        fis.read(b);
        fis.close();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Decodes the image and re-encodes it as JPEG at quality 100 before Base64, so the result is
     * JPEG bytes whatever the source format. An empty path, an undecodable file or any exception
     * while encoding returns null.
     */
    public static String bitmapFileToBase64(String path, String name) {
        Bitmap bit = null;
        if (!TextUtils.isEmpty(path)) {
            bit = decodeBitmap(path);
        }

        String baFile = "";
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            byte[] bb = bos.toByteArray();
            baFile = Base64.encodeToString(bb, Base64.DEFAULT);
            return baFile;
        } catch (Exception e) {
        } finally {
            try {
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        try {
            // decodeFile returns null for missing or non-image files, and the catch also turns any
            // thrown exception into null.
            bitmap = BitmapFactory.decodeFile(path);

        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }
}
