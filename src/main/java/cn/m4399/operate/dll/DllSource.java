/*
 * Gives three ways to obtain a DllRuntime: built-in code, an apk bundled in assets, or an apk
 * downloaded after a remote version check. Each source reports through the callback, always with
 * Result.SUCCESS status. Whenever a step fails, the runtime it delivers comes from
 * createBuiltinImpl() instead, and that runtime may itself be null if the built-in class cannot be
 * instantiated. Internal works synchronously on the caller's thread. External returns at once, and
 * its callback fires later on whatever thread DllVersionChecker calls back from; after a
 * successful check, that is the download thread.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.security.Md5Utils;

public enum DllSource {
    /**
     * Load builtin enhanced dll
     */
    Builtin {
        @Override
        void load(Context context, DefaultCallback<DllRuntime> callback) {

            callback.onResult(
                    new Result<>(Result.SUCCESS, createBuiltinImpl(context)));
        }
    },

    /**
     * Load enhanced dll contained in assets
     *
     * <p>
     * An enhanced apk may be shipped in assets, and it will be used when the apk exists.
     * Otherwise the builtin implementation is used.
     */
    Internal {
        @Override
        void load(Context context, DefaultCallback<DllRuntime> callback) {

            // A fresh digest for each load ties together the setup call and, for External, every
            // DllTrack report from the same attempt.
            final String implApkDigest = newTempName();

            // 1. Get descriptor of impl apk
            final DllDescriptor descriptor = DllExtractor.readDescriptor(context);
            DllLoader.log.info("Internal DLL: read descriptor json {0}", descriptor);
            if (descriptor == null) {
                callback.onResult(
                        new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                );
                return;
            }

            // 2. Extract apk from assets
            boolean extractApkSuccess = DllExtractor.extractAsset(
                    context, descriptor.implApk, descriptor.workspace
            );
            DllLoader.log.info("Internal DLL: extract assets {0}", descriptor);
            if (!extractApkSuccess) {
                callback.onResult(
                        new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                );
                return;
            }

            // 3. Load implementation
            try {
                // The descriptor's workspace ("internal") makes ImplApkLoader look for the apk
                // where extractAsset() has just put it.
                DllRuntime impl = ImplApkLoader.loadImplApk(context, descriptor);

                final Object implObject = ImplApkLoader.newInstance(
                        impl.getClassLoaderOf(), descriptor.getImplClassName());
                impl.setup(
                        name(), descriptor.versionName, descriptor.versionCode, implApkDigest,
                        implObject);
                DllLoader.log.info("Internal DLL: create implementation success");

                callback.onResult(new Result<>(Result.SUCCESS, impl));
            } catch (Throwable e) {
                DllLoader.log.error("Internal DLL: create implementation apk failed", e);
                callback.onResult(
                        new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                );
            }
        }
    },

    /**
     * Load external enhanced apk
     *
     * <p>
     * The apk is checked and downloaded over the network; the builtin implementation is used
     * whenever any step fails.
     */
    External {
        @Override
        void load(Context context, DefaultCallback<DllRuntime> callback) {
            final String implApkDigest = newTempName();

            // 1. Check version
            DllVersionChecker.checkVersion(implApkDigest, new DefaultCallback<DllDescriptor>() {
                @Override
                public void onResult(Result<DllDescriptor> result) {
                    if (!result.isSuccess()) {
                        // Use builtin directly
                        callback.onResult(
                                new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                        );
                        return;
                    }
                    DllVersionChecker.RemoteDescriptor descriptor =
                            (DllVersionChecker.RemoteDescriptor) result.getData();

                    // 2. Load apk
                    DllRuntime impl;
                    // Holds the Result.SUCCESS constant, which is reused for both track reports
                    // and the final callback.
                    Result successResult;
                    DllTrack journeyLoad =
                            DllTrack.loadApk(implApkDigest)
                                    .withDescriptor(descriptor)
                                    .put("implApk", descriptor.getApkPath());
                    try {
                        impl = ImplApkLoader.loadImplApk(context, descriptor);
                        successResult = Result.SUCCESS;
                        journeyLoad.reportResult(new Result<>(successResult));
                    } catch (Throwable e) {
                        DllLoader.log.error("External DLL: loadApk implementation apk failed", e);

                        journeyLoad.reportResult(new Result<>(Result.FAILURE, e.getMessage()));
                        callback.onResult(
                                new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                        );
                        // Returning here means step 3 never runs without a loaded runtime, and the
                        // failed load has already been reported to its track.
                        return;
                    }

                    // 3. Create object
                    DllTrack journeyNew =
                            DllTrack.createObject(implApkDigest).withDescriptor(descriptor);
                    try {
                        final Object implObject = ImplApkLoader.newInstance(
                                impl.getClassLoaderOf(), descriptor.getImplClassName());

                        // Initialize anything here
                        impl.setup(
                                name(), descriptor.versionName, descriptor.versionCode,
                                implApkDigest, implObject);

                        // Records the concrete class that was actually instantiated from the
                        // loaded apk.
                        journeyNew.put("implObject", implObject.getClass().getName())
                                .reportResult(new Result<>(successResult));
                        // Return result
                        callback.onResult(new Result<>(successResult, impl));
                    } catch (Throwable e) {
                        DllLoader.log.error(
                                "External DLL: create external implementation object failed", e);

                        journeyNew.reportResult(
                                new Result<>(Result.FAILURE, e.getMessage()));
                        // Use builtin instead.
                        callback.onResult(
                                new Result<>(Result.SUCCESS, createBuiltinImpl(context))
                        );
                    }
                }
            });
        }
    };

    /**
     * The MD5 of the SDK identity plus the current time in milliseconds, so two calls within the
     * same millisecond produce the same value.
     */
    protected String newTempName() {
        final SdkProvider opc = SdkProvider.instance();
        return Md5Utils.md5(opc.identity() + System.currentTimeMillis());
    }

    /**
     * Gets its own digest instead of the caller's, so the built-in runtime is set up under a
     * different value from the one used by the failed attempt's track reports.
     */
    protected DllRuntime createBuiltinImpl(Context context) {
        final String implApkDigest = newTempName();
        // Use builtin info directly
        DllDescriptor descriptor = DllDescriptor.createDefault();
        DllRuntime impl = DllRuntime.getInstance().initFromContext(context);

        // Stays null when instantiating the built-in class throws, and callers still wrap the null
        // in a SUCCESS result.
        DllRuntime fallback = null;
        try {
            final Object implObject = ImplApkLoader.newInstance(
                    impl.getClassLoaderOf(), descriptor.getImplClassName());

            // Initialize anything here
            impl.setup(
                    Builtin.name(), descriptor.versionName, descriptor.versionCode, implApkDigest,
                    implObject);
            fallback = impl;
        } catch (Throwable e) {
            DllLoader.log.error("create builtin implementation object failed", e);
        }
        return fallback;
    }

    /**
     * Loading source by yourself.
     *
     * @param context Context
     * @param callback The callback of the result
     */
    abstract void load(Context context, DefaultCallback<DllRuntime> callback);
}
