/*
 * Prepares the runtime for an implementation APK described by a DllDescriptor. It makes a
 * per-workspace jniLibs folder under files/dll. It builds an AssetManager through the reflective
 * addAssetPath and Resources that use the host's metrics and configuration. It then creates a
 * DexClassLoader whose parent is the host's class loader and hands all of it to the DllRuntime
 * singleton. newInstance later creates objects from that loader. On Android 14 and above the APK
 * file is made read-only before the loader is built.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.FileUtil;

/**
 * Load implementation apk of this sdk
 */
class ImplApkLoader {
    // The full path is like: $fileHome/dll/{workspace}/{implApk}
    private static final String DLL_DIR = "dll";

    /**
     * Folder to extract jni libs
     */
    private static final String JNI_LIBS_DIR = "jniLibs";

    /**
     * Reflection failures are not caught; they reach the caller as the declared exceptions.
     */
    public static DllRuntime loadImplApk(Context context, DllDescriptor descriptor)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, SecurityException {
        final String implApkPath = descriptor.getApkPath();
        // "internal" or "external"
        final String workspace = descriptor.workspace;

        // getDllDir resolves files/dll inside the app's private storage.
        final String baseDir = getDllDir();
        // .../files/dll/external/jniLibs or .../files/dll/internal/jniLibs
        final String jniLibsDir = FileUtil.joinPath(baseDir, workspace, JNI_LIBS_DIR);
        // The folder must exist before it is given to DexClassLoader as the native library path.
        FileUtil.ensureDir(jniLibsDir);

        // Create an AssetManager instance by reflection
        final AssetManager assetManager = AssetManager.class.newInstance();
        // Add implApk into assets
        Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
        // addAssetPath is not public API, so it is invoked by reflection; its return value is not
        // checked.
        addAssetPath.invoke(assetManager, implApkPath);
        // Resources for implApk
        Resources span = context.getResources();
        // Using the host's display metrics and configuration makes the APK's resources resolve for
        // the same density and locale as the host.
        Resources resources =
                new Resources(assetManager, span.getDisplayMetrics(), span.getConfiguration());

        // Output goes to files/dll/{workspace}, and native libraries come from its jniLibs. The
        // host's loader is the parent, so classes the host already has are resolved by the host
        // first.
        ClassLoader classLoader;
        // On Android 14 and above, make the impl apk read-only before loading it
        File implApk = new File(implApkPath);
        // Android 14 refuses to load dynamically loaded code from writable files. The setReadOnly
        // result is only logged, and loading goes on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean ro = implApk.setReadOnly();
            DllLoader.log.info("set impl apk readonly: {0}", ro);
        }

        // Create the class loader for the implApk environment
        classLoader = new DexClassLoader(implApkPath, FileUtil.joinPath(
                baseDir, workspace
        ), jniLibsDir, context.getClassLoader());

        // The returned runtime is the shared singleton, now set up with the impl package, loader,
        // assets and resources.
        return DllRuntime.getInstance().initFromParams(
                descriptor.implPkg, classLoader, assetManager, resources);
    }

    public static Object newInstance(ClassLoader classLoader, String clazzName)
            throws ClassNotFoundException, InvocationTargetException,
            IllegalAccessException, InstantiationException {
        Class<?> clz = classLoader.loadClass(clazzName);
        // Takes the first declared constructor in reflection order; it must take no arguments,
        // since newInstance is called without any.
        Constructor<?> constructor = clz.getDeclaredConstructors()[0];
        Object impl;
        // Lets a non-public constructor be invoked.
        constructor.setAccessible(true);
        impl = constructor.newInstance();
        return impl;
    }

    static String getDllDir() {
        return SdkCore.getAppContext()
                .getFileStreamPath(ImplApkLoader.DLL_DIR).getAbsolutePath();
    }
}
