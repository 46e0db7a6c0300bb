package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes a parameter for the account server: each byte of the value is XOR-ed with the key,
 * repeated, and the result is Base64 encoded.
 */
public final class SignUtils {
    private SignUtils() {
    }

    public static String buildBase64Param(String key, String value) {
        Charset utf8 = Charset.forName("UTF-8");
        byte[] k = key.getBytes(utf8);
        byte[] v = value.getBytes(utf8);
        for (int i = 0; i < v.length; i++) {
            v[i] ^= k[i % k.length];
        }
        return Base64.encodeToString(v, Base64.NO_WRAP);
    }
}
