/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one fixed key and
 * IV built at construction, and carries the ciphertext as Base64 text. Each call makes a fresh
 * Cipher. Any failure inside the try is printed and returned as null.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherHelper {
    private static final String KEY_TEXT = "KEY_PLACEHOLDER_";
    private static final String IV_TEXT = "IV_PLACEHOLDER__";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Key and IV bytes come from getBytes in the platform default charset. AES needs a 16, 24 or
     * 32 byte key, and CBC needs a 16 byte IV, or init throws and the call returns null.
     */
    private final SecretKey key = new SecretKeySpec(KEY_TEXT.getBytes(), "AES");
    private final IvParameterSpec iv = new IvParameterSpec(IV_TEXT.getBytes());

    @SuppressWarnings("unused")
    String decrypt(String secret) {
        // Base64.decode runs outside the try, so malformed Base64 input throws to the caller
        // instead of returning null.
        byte[] src = Base64.decode(secret, Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(src));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    String encrypt(String sSrc) {
        byte[] src = sSrc.getBytes();
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(src);
            // Base64.DEFAULT wraps long output with line breaks; decrypt reads it back with the
            // same flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
