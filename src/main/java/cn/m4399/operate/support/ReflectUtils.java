package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-arg constructor, also a private one; null on any failure.
 */
public class ReflectUtils {
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null also when the named class is not a base.
     */
    public static <T> T newInstanceByName(String className, Class<T> base) {
        try {
            Class<?> clazz = Class.forName(className);
            return base.isAssignableFrom(clazz) ? base.cast(newInstance(clazz)) : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
