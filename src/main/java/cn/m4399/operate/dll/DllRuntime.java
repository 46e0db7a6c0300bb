/*
 * Holds the single process-wide view of the loaded plugin: its class loader, assets, resources and
 * package name; the mode, version and track id given to setup; and the implementation object and
 * DllImplApi. initFromContext or initFromParams fills the loading fields and sets the slide
 * animations, while setup and setDllImpl fill the rest. Activities and inflaters read these fields
 * to load plugin classes and resources.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActivityLauncher;

public final class DllRuntime {
    private static final DllRuntime INSTANCE = new DllRuntime();
    /**
     * Both style ids are resolved once, when the singleton is created at class initialisation.
     */
    private final int dialogTransition = ResUtils.getStyleId("OpeApi_Anim_Slide");
    private final int dialogTheme = ResUtils.getStyleId("OpeApi_Theme_Dialog_Base");
    /**
     * Placeholder until setup runs, so isExternal reports false before then.
     */
    private String mode = "--";
    private AssetManager assets;
    private Resources resources;
    private String packageName;
    private ClassLoader classLoader;
    private Object implObject;
    private DllImplApi dllImpl;
    private String versionName;
    private int versionCode;
    private String trackId;

    private DllRuntime() {
    }

    private void applySlideAnimation() {
        ActivityLauncher.setAnimations(
                ResUtils.getAnimId("m4399_ope_support_slide_in_right"),
                ResUtils.getAnimId("m4399_ope_support_slide_out_left"),
                ResUtils.getAnimId("m4399_ope_support_slide_in_left"),
                ResUtils.getAnimId("m4399_ope_support_slide_out_right")
        );
    }

    public static DllRuntime getInstance() {
        return INSTANCE;
    }

    public AssetManager getAssetsOf() {
        return assets;
    }

    public ClassLoader getClassLoaderOf() {
        return classLoader;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }

    public int getDialogTransition() {
        return dialogTransition;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Casts the stored implementation object to the requested type; it returns null until setup
     * has stored one.
     */
    public <T> T getImplObject(Class<T> clazz) {
        return clazz.cast(implObject);
    }

    /**
     * Each call builds a new wrapper whose base is the activity's base context but whose assets
     * and resources come from this runtime, so inflated layouts resolve plugin resources.
     */
    public LayoutInflater createInflater(Activity activity) {
        DllContextWrapper contextWrapper = new DllContextWrapper();
        contextWrapper.attachActivity(activity);
        return LayoutInflater.from(contextWrapper);
    }

    public String getMode() {
        return mode;
    }

    public String getPackageName() {
        return packageName;
    }

    public DllImplApi getDllImpl() {
        return dllImpl;
    }

    /**
     * Needs resources to be set; the new theme is created from plugin resources and takes the
     * outer theme's attributes.
     */
    public Resources.Theme wrapTheme(Resources.Theme outer) {
        Resources.Theme inner = resources.newTheme();
        inner.setTo(outer);
        return inner;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Snapshot builds get an s suffix: versionName 1.2-SNAPSHOT with versionCode 12 yields 12s,
     * otherwise just 12.
     */
    public String getVersionTag() {
        if (versionName != null && versionName.contains("SNAPSHOT")) {
            return versionCode + "s";
        }
        return String.valueOf(versionCode);
    }

    /**
     * True only after setup is called with mode "External"; DllLoader reports results to the
     * plugin only then.
     */
    public boolean isExternal() {
        return "External".equals(mode);
    }

    public void setup(String mode, String versionName, int versionCode, String trackId, Object impl) {
        this.mode = mode;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.trackId = trackId;
        this.implObject = impl;
    }

    public void setDllImpl(DllImplApi impl) {
        dllImpl = impl;
    }

    public DllRuntime initFromContext(Context ctx) {
        packageName = ctx.getPackageName();
        classLoader = ctx.getClassLoader();
        assets = ctx.getAssets();
        resources = ctx.getResources();
        applySlideAnimation();

        return this;
    }

    /**
     * Either initializer overwrites all four loading fields and reapplies the slide animations,
     * and both return this for chaining.
     */
    public DllRuntime initFromParams(String pkgName, ClassLoader classLoader, AssetManager assets, Resources resources) {
        packageName = pkgName;
        this.classLoader = classLoader;
        this.assets = assets;
        this.resources = resources;
        applySlideAnimation();

        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "DLLImplApk{" +
                "mMode='" + mode + '\'' +
                ", mAssets=" + assets.getClass().getName() +
                ", mResources=" + resources.getClass().getName() +
                ", mPkgName='" + packageName + '\'' +
                ", mClassLoader=" + classLoader.getClass().getName() +
                ", mImplObject=" + implObject +
                ", mDialogTransition=" + dialogTransition +
                ", mDialogTheme=" + dialogTheme +
                '}';
    }

    /**
     * attachActivity attaches a base context only once, since ContextWrapper allows a single
     * attachBaseContext call.
     */
    private class DllContextWrapper extends ContextThemeWrapper {
        void attachActivity(Activity activity) {
            if (getBaseContext() == null) {
                attachBaseContext(activity.getBaseContext());
            }
        }

        @Override
        public AssetManager getAssets() {
            return DllRuntime.this.assets;
        }

        @Override
        public Resources getResources() {
            return DllRuntime.this.resources;
        }
    }
}
