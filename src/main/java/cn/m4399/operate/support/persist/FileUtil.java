/*
 * Creates, reads, writes and deletes files and directories with java.io.File and turns I/O
 * failures into false or "" results. Most String overloads return false or "" for a null path and
 * otherwise wrap the path in a File. createFile makes missing parent directories first; writeFile,
 * PropsStore and SerialStore call it before they open an output stream.
 */
package cn.m4399.operate.support.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;

/**
 * File helpers for the SDK's own directories; failures are reported by return values, not
 * exceptions.
 */
public class FileUtil {
    private static final String UTF_8 = "UTF-8";

    public static boolean ensureDir(String path) {
        return path != null && ensureDir(new File(path));
    }

    public static boolean ensureDir(File dir) {
        // An existing plain file at the path makes mkdirs fail, so the result is false.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean ensureDirs(String path) {
        return ensureDir(path);
    }

    public static boolean ensureDirs(File base, String child) {
        return base != null && ensureDir(new File(base, child == null ? "" : child));
    }

    /**
     * Makes the parent directories; true when the file exists afterwards.
     */
    public static boolean createFile(String path) {
        return path != null && createFile(new File(path));
    }

    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // The result is not checked; if the parent is still missing, createNewFile throws
                // and the method returns false.
                ensureDir(parent);
            }
            // An already existing file counts as success.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // File.delete does not remove a non-empty directory; deleteRecursively handles
        // directories.
        return path != null && new File(path).delete();
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because a directory must be empty before it can be deleted;
                // their results are not collected, so the return value reflects only the top
                // entry.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean isReadable(String path) {
        return path != null && isReadable(new File(path));
    }

    public static boolean isReadable(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    /**
     * The whole file as UTF-8 text, or "" when it cannot be read.
     */
    public static String readFile(String path) {
        return path == null ? "" : readFile(new File(path));
    }

    public static String readFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            // An empty file and an unreadable one both give "".
            return bos.toString(UTF_8);
        } catch (IOException e) {
            return "";
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    public static boolean writeFile(String path, String text) {
        OutputStream os = null;
        try {
            createFile(path);
            // FileOutputStream truncates, so the text replaces any earlier content; a null text
            // leaves an empty file.
            os = new FileOutputStream(path);
            os.write((text == null ? "" : text).getBytes(UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public static String joinPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A separator is added only between parts, and only when the previous text does not
            // already end in one: "/a/", "b", "c" gives "/a/b/c".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar) {
                sb.append(File.separatorChar);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * chmod a+r, so that the package installer can read an apk in the app's own directory.
     */
    public static boolean makeWorldReadable(String path) {
        // Passing false for ownerOnly grants read access to everyone, not just the owner.
        return path != null && new File(path).setReadable(true, false);
    }
}
