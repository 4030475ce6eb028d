/*
 * File helpers built around two roots fixed when the class loads. internalDir is the app's private
 * files directory. baseDir is the external files directory when storage is mounted and that
 * directory is available, and internalDir otherwise. Reading runs from readFile through readUri to
 * readStream, size queries run from getFileSize through directorySize and fileSize to formatSize,
 * and writeText hands off to writeBytes. I/O failures in these paths are caught and printed and
 * show up as a null, false or 0 result.
 */
package com.sylara.bshop.utils;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sylara.bshop.BshopApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileUtils {
    /**
     * Evaluated at class load, so BshopApplication.getInstance() must already be set before
     * FileUtils is first used.
     */
    private final static String internalDir = BshopApplication.getInstance()
            .getFilesDir().getAbsolutePath();

    private static String baseDir;

    static {
        // getExternalFilesDir can return null even when storage reports mounted, hence the second
        // fallback to internalDir.
        if (isSdCardMounted()) {
            File baseFileDir = BshopApplication.getInstance()
                    .getExternalFilesDir(null);
            if (baseFileDir != null) {
                baseDir = baseFileDir.getAbsolutePath();
            } else {
                baseDir = internalDir;
            }
        } else {
            baseDir = internalDir;
        }
        joinPath(baseDir, "crash");
        joinPath(baseDir, "apk");
        joinPath(baseDir, "pic");
        joinPath(baseDir, "tmp");
        // beanDir is built from internalDir, so it stays in private storage whatever baseDir
        // resolved to.
        beanDir = joinPath(internalDir, "bean");
        joinPath(internalDir, "statistics");
    }

    /**
     * Declared after the static block yet assigned inside it. Java allows this assignment to a
     * blank final by simple name, and the field holds the joined path once the class is
     * initialized.
     */
    public static final String beanDir;

    /**
     * 转为文件大小，保留两位小数
     *
     * @param level B=1;KB=2;MB=3;GB=4
     */
    private static double formatSize(long length, int level) {
        // "#.00" keeps two decimals, and the US symbols force '.' so Double.valueOf can parse the
        // text back in any default locale. For example 1536 bytes at level 2 formats as "1.50" and
        // returns 1.5.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        switch (level) {
            case 1:
                return Double.valueOf(df.format((double) length));
            case 2:
                return Double.valueOf(df.format(length / (double) 1024));
            case 3:
                return Double.valueOf(df.format(length / (double) 1048576));
            case 4:
                return Double.valueOf(df.format(length / (double) 1073741824));
            // Any level outside 1 to 4 yields 0.
            default:
                return 0;
        }
    }

    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    public static String readUri(Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        // The Uri is converted through java.net.URI into a File, so only file: URIs map to a path.
        // readStream is asked to close the stream.
        File file = new File(URI.create(fileUri.toString()));
        String str = null;
        try {
            FileInputStream is = new FileInputStream(file);
            str = readStream(is, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String readStream(InputStream is, boolean isClosed) {
        if (is == null) {
            return null;
        }
        String res = null;
        try {
            // The buffer is sized by available() and filled by a single read(), and the bytes are
            // decoded with the platform default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            res = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The caller decides whether the stream is closed here; with isClosed false it stays
            // open, even after a failure.
            if (isClosed) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public static String readFile(String path) {
        // A null, empty or nonexistent path returns null before any stream is opened.
        if (!fileExists(path)) {
            return null;
        }
        return readUri(Uri.fromFile(new File(path)));
    }

    /**
     * 读取指定目录的文件大小
     *
     * @param level B=1;KB=2;MB=3;GB=4
     */
    public static double getFileSize(String file, int level) {
        // If sizing throws part way through, lenght stays 0, so the result is 0 rather than a
        // partial sum.
        File target = new File(file);
        long lenght = 0;
        try {
            if (target.isDirectory()) {
                lenght = directorySize(target);
            } else {
                lenght = fileSize(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatSize(lenght, level);
    }

    private static long fileSize(File file) throws Exception {
        long size = 0;
        // Size comes from available() on a fresh stream. A missing file is created empty and
        // counted as 0.
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } else {
            file.createNewFile();
        }
        return size;

    }

    private static long directorySize(File dir) throws Exception {
        long size = 0;
        File[] files = dir.listFiles();
        // Recurses into subdirectories and adds fileSize for every other entry.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += directorySize(files[i]);
            } else {
                size += fileSize(files[i]);
            }
        }
        return size;
    }

    public static boolean isWritable(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A path that does not exist yet reports true without checking its parent directory.
        if (file.exists()) {
            return file.canWrite();
        }
        return true;
    }

    /**
     * 通过getExternalStorageState()确定SDcard是否挂载
     */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }


    /**
     * 拼接字符串
     */
    public static String joinPath(String a, String b) {
        // Either null side returns the other side, and both null return "". ("/a", "b") and
        // ("/a/", "/b") both give "/a/b". When both sides carry a separator, only the first
        // character of b is dropped.
        if (a == null && b == null) {
            return "";
        }
        if (a == null && b != null) {
            return b;
        } else if (a != null && b == null) {
            return a;
        }
        if (a.endsWith(File.separator) && !b.startsWith(File.separator)) {
            return a + b;
        }
        if (!a.endsWith(File.separator) && b.startsWith(File.separator)) {
            return a + b;
        }
        if (!a.endsWith(File.separator) && !b.startsWith(File.separator)) {
            return a + File.separator + b;
        }
        return a + b.substring(1, b.length());
    }

    /**
     * 删除文件或文件夹(递归)
     */
    public static void delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // A directory's children are deleted first, because File.delete() does not remove a
        // non-empty directory.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    delete(f.getAbsolutePath());
                }
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    /**
     * 把字符串写到指定的文件里面
     */
    public static boolean writeText(String filepath, String text) {
        if (text == null) {
            return false;
        }
        // getBytes() uses the platform default charset, the same one readStream decodes with.
        byte[] bytes = text.getBytes();
        return writeBytes(filepath, bytes);
    }

    /**
     * 把byte数组写到指定的文件里面
     */
    @SuppressLint("NewApi")
    public static boolean writeBytes(String filepath, byte[] bytes) {
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        // Empty content is refused, so writeText("") also returns false and leaves any existing
        // file untouched.
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        File file = new File(filepath);
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so the write replaces its contents.
            fos = new FileOutputStream(filepath);
            fos.write(bytes);
            // The finally block still flushes and closes the stream before this true reaches the
            // caller.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
