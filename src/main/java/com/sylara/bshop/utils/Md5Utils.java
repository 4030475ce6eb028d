/*
 * Computes the MD5 digest of a file's contents in 1 KB chunks and returns it as lowercase
 * hexadecimal text, or null when the path is not a regular file or reading fails.
 */
package com.sylara.bshop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {

    public static String computeMd5(File localFile) {
        if (!localFile.isFile()) {
            return null;
        }
        int read_size = 1024;
        byte buffer[] = new byte[read_size];
        MessageDigest digest = null;
        try (FileInputStream inputStream = new FileInputStream(localFile)) {
            digest = MessageDigest.getInstance("MD5");
            while (true) {
                int read_num = inputStream.read(buffer, 0, read_size);
                if (read_num == -1) break;
                digest.update(buffer, 0, read_num);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 reads the digest bytes as a positive number, so no minus sign appears in the
        // hex text.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }


}
