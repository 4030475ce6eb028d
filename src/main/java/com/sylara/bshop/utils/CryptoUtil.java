/*
 * Makes one random key and IV per instance from letters and digits, exposed through getKey and
 * getIv, and decrypts Base64 text with AES/CBC/PKCS5Padding using a key and IV the caller passes
 * in.
 */
package com.sylara.bshop.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /**
     * 32 characters from the ASCII alphabet of randomString encode to 32 UTF-8 bytes, which is a
     * 256-bit AES key.
     */
    private String key;// 长度32

    /**
     * 16 characters give 16 bytes, the AES block size that a CBC IV must match.
     */
    private String iv;

    private static CryptoUtil instance;

    private CryptoUtil() {
        iv = generateIv();
        key = generateKey();
    }

    private String generateIv() {
        return randomString(16);
    }

    public static CryptoUtil getInstance() {
        if (null == instance) {
            synchronized (CryptoUtil.class) {
                if (null == instance) {
                    instance = new CryptoUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Each character is drawn from the 62-character alphabet (26 lower, 26 upper, 10 digits), so a
     * length of 16 gives 62^16 possible strings.
     */
    public static String randomString(int count) {
        SecureRandom rand = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        String randomString = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        for (int i = 0; i < count; i++) {
            sb.append(randomString.charAt(rand.nextInt(randomString.length())));
        }

        return sb.toString();
    }

        private String generateKey() {
            return randomString(32);
        }

        /**
         * The key and IV are taken from the arguments, not from the fields of this instance.
         */
        public String decrypt(String str, String key, String iv) {
            // Empty input returns null without trying to decrypt.
            if (key.isEmpty() || str.isEmpty() || iv.isEmpty()) {
                return null;
        }
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(
                    "UTF-8"));
            // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, and this
            // method then returns null.
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // The input is Base64-decoded before decryption, so bad Base64, a wrong key or bad
            // padding all end in the catch below.
            byte[] decrypted = cipher.doFinal(android.util.Base64.decode(str,android.util.Base64.DEFAULT));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so null means the decryption failed.
        return null;
        }

        public String getIv() {
            return iv;
        }

        public String getKey() {
            return key;
        }

}
