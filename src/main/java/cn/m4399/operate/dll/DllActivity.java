/*
 * Activity base that, once created, serves assets, class loader, resources and theme from the
 * loaded plugin runtime, and builds fragments from plugin classes.
 */
package cn.m4399.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DllActivity extends AbsActivity {
    /**
     * False until super.onCreate returns, so base creation runs against the host's own resources;
     * true from then on.
     */
    private boolean useDll;

    private DllRuntime getDllImpl() {
        return DllRuntime.getInstance();
    }

    @Override
    protected Fragment createFragment(String clazz) {
        try {
            // Loads the class by name through the runtime's class loader and calls its first
            // declared constructor with no arguments, so that constructor must take none; the four
            // caught reflection exceptions are printed and yield null.
            Constructor<?>[] cons = getDllImpl().getClassLoaderOf().loadClass(clazz).getDeclaredConstructors();
            Constructor<?> c = cons[0];
            c.setAccessible(true);
            return (Fragment) c.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AssetManager getAssets() {
        return useDll ? getDllImpl().getAssetsOf() : super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return useDll ? getDllImpl().getClassLoaderOf() : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return useDll ? getDllImpl().getResources() : super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        // The plugin theme is a fresh theme from plugin resources that copies the host theme's
        // attributes.
        return useDll ? getDllImpl().wrapTheme(super.getTheme()) : super.getTheme();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDll = true;
    }
}
