/*
 * Keeps string settings in a Properties file under the SDK's main directory. open loads the file
 * once into memory, and getString and put work on that copy. Only save writes it back, replacing
 * the whole file through the static store helper, which creates the file and its directories
 * first.
 */
package cn.m4399.operate.support.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import cn.m4399.operate.support.SdkCore;

/**
 * java.util.Properties files; a named store lives at {@code <mainDir>/<name>.properties}.
 */
public class PropsStore {
    private final File file;
    private final Properties props;

    private PropsStore(File file) {
        this.file = file;
        // A missing or unreadable file loads as empty, so a new store starts blank.
        this.props = load(file);
    }

    public static PropsStore open(String name) {
        return new PropsStore(new File(SdkCore.getOptions().getMainDir(), name + ".properties"));
    }

    /**
     * The file's properties, empty when it cannot be read.
     */
    public static Properties load(File file) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            props.load(is);
        } catch (IOException ignored) {
        } finally {
            IoUtils.closeQuietly(is);
        }
        return props;
    }

    public static boolean store(File file, Properties props) {
        OutputStream os = null;
        try {
            FileUtil.createFile(file);
            os = new FileOutputStream(file);
            props.store(os, null);
            return true;
        } catch (IOException e) {
            // If the file cannot be created or written, the method returns false; the in-memory
            // values stay as they were put.
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public String getString(String key, String defValue) {
        return props.getProperty(key, defValue);
    }

    public PropsStore put(String key, String value) {
        props.setProperty(key, value);
        // Returns this so that several puts can be chained before save.
        return this;
    }

    public boolean save() {
        return store(file, props);
    }
}
