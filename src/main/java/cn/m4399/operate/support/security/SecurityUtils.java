package cn.m4399.operate.support.security;

public class SecurityUtils {
    /**
     * MD5 of the bytes as lower-case hex.
     */
    public static String digest(byte[] data) {
        return DigestUtils.md5Hex(data);
    }
}
