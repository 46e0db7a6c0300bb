/*
 * Computes MD5 digests and formats them as hex through HexUtil.
 */
package cn.m4399.operate.support.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    /**
     * 32 lower-case hex characters of the bytes' MD5.
     */
    public static String md5Hex(byte[] data) {
        try {
            return HexUtil.toHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this exception is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
