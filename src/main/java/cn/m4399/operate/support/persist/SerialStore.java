/*
 * Writes an object with Java serialisation into the SDK's main directory, in a file named after
 * its fully qualified class, so each class has one file and a later save replaces it.
 */
package cn.m4399.operate.support.persist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import cn.m4399.operate.support.SdkCore;

/**
 * Java-serialises an object to {@code <mainDir>/<class name>}.
 */
public class SerialStore {
    public static boolean save(Serializable obj) {
        ObjectOutputStream os = null;
        try {
            File file = new File(SdkCore.getOptions().getMainDir(), obj.getClass().getName());
            FileUtil.createFile(file);
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(obj);
            return true;
        } catch (IOException e) {
            // A non-serialisable object or a write error ends here as false.
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }
}
