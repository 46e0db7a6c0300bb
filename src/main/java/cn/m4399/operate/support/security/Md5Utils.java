package cn.m4399.operate.support.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.m4399.operate.support.persist.IoUtils;

/**
 * MD5 as 32 lower-case hex characters, of text (UTF-8) or of a file's content.
 */
public class Md5Utils {
    public static String md5(String text) {
        return DigestUtils.md5Hex(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String digest(String text) {
        return md5(text);
    }

    /**
     * The file's MD5, or "" when it cannot be read.
     */
    public static String md5sum(File file) {
        InputStream is = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return HexUtil.toHexString(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    public static String getFileMd5(File file) {
        return md5sum(file);
    }

    /**
     * True when the file at path has the given MD5 (compared without regard to case).
     */
    public static boolean verify(String path, String md5) {
        String sum = path == null ? "" : md5sum(new File(path));
        return !sum.isEmpty() && sum.equalsIgnoreCase(md5);
    }

    public static boolean checkFile(String path, String md5) {
        return verify(path, md5);
    }

    public static boolean checkMd5(String path, String md5) {
        return verify(path, md5);
    }
}
