/*
 * Encrypts text with an RSA public key given as Base64 X.509 data and returns the ciphertext as
 * Base64 without line breaks, or null when any step fails.
 */
package com.sylara.bshop.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    public static String rsaEncrypt(String clearText, String publicKeyBase64) {
        try {
            PublicKey publicKey = loadPublicKey("RSA", publicKeyBase64);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // 执行加密操作
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 padding allows at most the key size in bytes minus 11 bytes of UTF-8 input,
            // which is 245 bytes for a 2048-bit key. Longer text makes doFinal throw, so the
            // method returns null.
            byte[] input = clearText.getBytes("UTF-8");
            byte[] rt = cipher.doFinal(input);
            return new String(Base64.encode(rt, Base64.NO_WRAP));
        } catch (Exception e) {

        }
        return null;
    }

    private static PublicKey loadPublicKey(String algorithm, final String publicKeyStr) throws NoSuchAlgorithmException, Exception {
        byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(keySpec);
    }
}
