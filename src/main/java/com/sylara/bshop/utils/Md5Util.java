/*
 * Computes MD5 digests as lowercase hex strings. md5Text converts text to bytes and calls
 * md5Digest, which hashes them and passes the result to byteArrayToHex.
 */
package com.sylara.bshop.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5Digest(byte[] byteArrayData) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return "";
        }
        if (md5 == null) {
            return "";
        }
        byte[] theDigest = md5.digest(byteArrayData);
        return byteArrayToHex(theDigest);
    }

    public static String byteArrayToHex(byte[] ba) {
        StringBuilder sb = new StringBuilder(ba.length * 2);
        for (int i = 0; i < ba.length; i++) {
            // Pads values below 0x10 with a zero so every byte gives two characters. For example,
            // 0x0A gives "0a" and -1 masked to 0xFF gives "ff", so a 16-byte digest yields 32
            // characters.
            if ((ba[i] & 0xFF) < 0x10)
                sb.append("0");
            sb.append(Integer.toHexString(ba[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String md5Text(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // getBytes uses the platform default charset, so non-ASCII text hashes according to that
        // charset. Null or empty text returns "" without hashing.
        byte[] byteArrayData = text.getBytes();
        return md5Digest(byteArrayData);
    }
}
