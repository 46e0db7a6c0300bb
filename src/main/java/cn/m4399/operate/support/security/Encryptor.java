package cn.m4399.operate.support.security;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Wraps text typed into the native input overlay before it goes to the web page: UTF-8, then
 * Base64 without line breaks. The page decodes it the same way.
 */
public class Encryptor {
    public static String encrypt(CharSequence text) {
        String plain = text == null ? "" : text.toString();
        return Base64.encodeToString(plain.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
