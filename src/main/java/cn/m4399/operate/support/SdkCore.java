/*
 * Process-wide static holder for SDK configuration and shared services. Creating an Options with a
 * context captures the application context. init then stores the options once and uses them to set
 * the log level, start NetworkManager with or without host lists, register the download completion
 * receiver and optionally install the crash handler. Before anything is set, the getters fall back
 * to a fresh Options or to stub providers returning empty strings. configureLogger should run
 * before init, because init's log-level choice reads the debug flag that configureLogger computes.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.crash.CrashHandler;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.ErrorDetail;
import cn.m4399.operate.support.network.HttpHeaders;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkCore {
    private static final int MAX_THREAD_COUNT = 12;
    private static final int MIN_THREAD_COUNT = 5;
    private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;

    /**
     * Package-private; written only by the Options constructor, and only while it is still null.
     */
    static Context appContext;
    private static Options options;
    private static HostProvider hostProvider;
    private static InfoProvider infoProvider;
    private static ExecutorService executor;

    public static SdkLogger logger = LogHelper.createLogger("Support");

    /**
     * Uses four threads per processor, clamped to the range 5..12: 1 core gives 4, raised to 5; 2
     * cores give 8; 4 cores give 16, capped at 12.
     */
    private static int calcThreadPoolSize() {
        int processorCount = Runtime.getRuntime().availableProcessors();
        final int multiplier = 4;
        int expectCount = processorCount * multiplier;
        return expectCount < MIN_THREAD_COUNT ? MIN_THREAD_COUNT : Math.min(expectCount, MAX_THREAD_COUNT);
    }

    /**
     * Returns 0 before init, since the fallback Options leaves themeId unset.
     */
    public static int getThemeId() {
        return getOptions().themeId;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Synchronized so that concurrent first calls create a single shared fixed pool.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(calcThreadPoolSize());
        }
        return executor;
    }

    public static NetworkImageLoader getNetworkManager() {
        return NetworkImageLoader.getDefault();
    }

    public static View inflateView(@LayoutRes int res) {
        // Inflates without a parent, so the root view's layout params from the XML are not
        // applied.
        return LayoutInflater.from(appContext).inflate(res, null);
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    public static void init(Options config) {
        // A second init is ignored once both options and context are set. If the Options was built
        // with a null context, appContext stays null and a later init runs again.
        if (options != null && appContext != null) {
            return;
        }
        LogHelper.SKETCH_LOGGER.verbose("{0}", config);
        options = config;

        // Passing true gives DEBUG level. Otherwise the level depends on the flag computed in
        // configureLogger: VERBOSE if it is on, INFO if it is off.
        SdkLog.setDebugMode(config.debuggable);

        // The host branch also resolves the main directory, which may create it on storage, and
        // passes the backup hosts and the domain-change listener.
        if (config.hosts != null) {
            NetworkManager.initWithHosts(appContext, config.hosts, config.extraHosts,
                    getOptions().getMainDir(), getOptions().listener);
        } else {
            NetworkManager.init(appContext);
        }

        DownloadTracker.registerCompletionReceiver(appContext);
        if (config.uploadCrash) {
            CrashHandler.install();
        }
    }

    public static void configureLogger(String tag, String sdkBuildType) {
        SdkLog.init(tag, sdkBuildType);
    }

    public static boolean isDebug() {
        // Reads options directly, without the getOptions fallback, so this needs init to have run
        // first.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static Options getOptions() {
        // Before init, each call builds a new throwaway Options with defaults. Its null context
        // leaves appContext untouched, and setters called on it are lost.
        return options == null ? new Options(null) : options;
    }

    public static HostProvider getHostProvider() {
        // Before a provider is set, a new stub is built on every call; unlike getInfoProvider,
        // this one is not cached.
        return hostProvider == null ? new HostProvider() {
            @Override
            public String getHost() {
                return "";
            }

            @Override
            public String getDeviceId() {
                return "";
            }
        } : hostProvider;
    }

    public static @NonNull
    InfoProvider getInfoProvider() {
        if (infoProvider == null) {
            // The stub is cached. setInfoProvider replaces it later, so callers holding the old
            // reference keep the stub.
            infoProvider = new InfoProvider() {
                @Override
                public String getAppKey() {
                    return "";
                }

                @Override
                public String getChannel() {
                    return "";
                }

                @Override
                public String name() {
                    return "";
                }
            };
        }
        return infoProvider;
    }

    public static void setHostProvider(HostProvider hostProvider) {
        SdkCore.hostProvider = hostProvider;
    }

    public static void setInfoProvider(InfoProvider infoProvider) {
        SdkCore.infoProvider = infoProvider;
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    /**
     * Builder-style configuration: every setter returns this, so calls chain before the object is
     * passed to init.
     */
    public static class Options {
        public boolean debuggable;
        public boolean safeMode;
        /**
         * Crash upload is off unless requested, while SSL errors are ignored unless
         * setIgnoreSslError(false) is called.
         */
        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;
        public String authority = "";
        public String appId;
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;
        public String sdkChannel;
        public String[][] hosts;
        public String[] extraHosts;
        private String mainDir;
        public int themeId;
        public final List<ErrorDetail> interceptors = new ArrayList<>();
        public int popEnterAnim;
        public int popExitAnim;
        public int windowAnimStyle;
        public int enterAnim;
        public int exitAnim;
        public boolean fullScreen;
        public DomainRecovery.DomainChangeListener listener;

        /**
         * Only the first Options built while appContext is null sets it; contexts passed to later
         * Options are ignored.
         */
        public Options(Context context) {
            if (appContext == null) {
                appContext = context;
            }
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options setSafeMode(boolean safeMode) {
            this.safeMode = safeMode;
            return this;
        }

        public Options setDebuggable(boolean debug) {
            this.debuggable = debug;
            return this;
        }

        public Options setWindowAnimStyle(int windowAnimStyle) {
            this.windowAnimStyle = windowAnimStyle;
            return this;
        }

        public Options setPopEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Options setPopExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public Options setIgnoreSslError(boolean ignoreError) {
            this.ignoreSslError = ignoreError;
            return this;
        }

        public Options setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public String getMainDir() {
            // When no directory was set, uses external files storage, falling back to internal
            // storage if that is null, and appends sdkName, e.g. <files>/<sdkName>. The path is
            // cached only if ensureDirs succeeds; otherwise the unset value is returned and the
            // next call retries.
            if (TextUtils.isEmpty(mainDir)) {
                File baseDir = SdkCore.appContext.getExternalFilesDir(null);
                if (baseDir == null) {
                    baseDir = SdkCore.appContext.getFilesDir();
                }
                if (FileUtil.ensureDirs(baseDir, sdkName)) {
                    mainDir = baseDir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        public String getStorageDir() {
            return getMainDir();
        }

        /**
         * Setting hosts makes init take the NetworkManager.initWithHosts branch instead of the
         * plain init.
         */
        public Options setHosts(String[][] hosts, String[] backups,
                                @NonNull DomainRecovery.DomainChangeListener listener) {
            this.hosts = hosts;
            this.extraHosts = backups;
            this.listener = listener;

            return this;
        }

        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options setSdkChannel(String sdkChannel) {
            this.sdkChannel = sdkChannel;
            return this;
        }

        public Options setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Options setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Options setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options setThemeId(int themeId) {
            this.themeId = themeId;
            return this;
        }

        public Options setUploadCrash(boolean upload) {
            uploadCrash = upload;
            return this;
        }

        public Options addInterceptor(ErrorDetail interceptor) {
            this.interceptors.add(interceptor);
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // Builds the user agent through HttpHeaders each time it is printed.
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + getUserAgent() + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        public String getUserAgent() {
            return HttpHeaders.buildUserAgent();
        }
    }

    public interface HostProvider {
        String getHost();

        String getDeviceId();
    }

    public interface InfoProvider {
        String getAppKey();

        String name();

        String getChannel();
    }
}
