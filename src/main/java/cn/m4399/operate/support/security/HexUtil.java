/*
 * Formats bytes as lower-case hexadecimal text.
 */
package cn.m4399.operate.support.security;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift and mask pick the high nibble, so a negative byte such as -1 (0xff) gives
            // "ff" rather than a sign-extended index.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
