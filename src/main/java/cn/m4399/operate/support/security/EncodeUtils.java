/*
 * Turns text into UTF-8 bytes or URL-encoded form.
 */
package cn.m4399.operate.support.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class EncodeUtils {
    private static final String UTF_8 = "UTF-8";

    /**
     * The text's UTF-8 bytes.
     */
    public static byte[] encode(CharSequence text) {
        return text.toString().getBytes(Charset.forName(UTF_8));
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset the text comes back unencoded; UTF-8 is a standard
            // charset, so this branch is not expected to run.
            return text;
        }
    }
}
