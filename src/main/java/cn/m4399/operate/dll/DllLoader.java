/*
 * Starts the plugin runtime and routes API results back to it. initDll skips loading when the
 * runtime already holds an implementation object. Otherwise it loads through the DllSource named
 * in preferences and, on success, installs DLLProviderImpl and posts DLLEvent.loaded for waiting
 * components. The call-tracking and reply helpers use the runtime's track id and mode, and the
 * strategy helpers share one preference key.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.api.QuitGameHandler;
import cn.m4399.operate.main.DLLProviderImpl;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.persist.PrefsUtil;
import cn.m4399.operate.support.xbus.XBus;

public class DllLoader {
    static SdkLogger log = LogHelper.createLogger("DLL");
    private static final String STRATEGY_KEY = "key_dll_strategy";

    private static void loadWithStrategy(final Context ctx, final DefaultCallback<DllRuntime> callback) {
        // Defaults to External when nothing is stored; a stored value that is not a DllSource
        // constant name makes valueOf throw IllegalArgumentException.
        String strategy = PrefsUtil.getString(STRATEGY_KEY, DllSource.External.name());
        log.verbose("Use strategy {0}", strategy);
        DllSource.valueOf(strategy).load(ctx, callback);
    }

    public static void initDll(final Activity activity) {
        final long startTime = System.currentTimeMillis();
        log.verbose("----------- init Operate DLL ------------");
        // An implementation object already stored through setup marks the plugin as loaded.
        if (DllRuntime.getInstance().getImplObject(QuitGameHandler.class) == null) {
            loadWithStrategy(activity, new DefaultCallback<DllRuntime>() {
                @Override
                public void onResult(Result<DllRuntime> result) {
                    log.verbose("[DLL] DLL init consumed: {0}(ms), result: {1}",
                            System.currentTimeMillis() - startTime, result);
                    // A failed load is only logged: no implementation is installed and no event is
                    // posted.
                    if (result.isSuccess()) {
                        // DLL 加载成功，设置插件实现
                        result.getData().setDllImpl(new DLLProviderImpl());
                        // 通知等待事件的组件 DLL 已就绪
                        XBus.getDefault().post(DLLEvent.loaded());
                    }
                }
            });
        } else {
            log.verbose("+++++++++++ Operate DLL had initialized already +++++++++++");
        }
    }

    /**
     * 向插件上报返回结果，仅在外部 DLL 模式下上报
     *
     * @param track DLL 事件，用于跟踪调用
     * @param rr    返回结果
     */
    public static void replyResult(DllTrack track, Result<?> rr) {
        if (DllRuntime.getInstance().isExternal()) {
            track.reportResult(rr);
        }
    }

    /**
     * 向插件上报异常返回结果
     *
     * @param track  DLL 事件，用于跟踪调用
     * @param apiKey 调用的 API
     * @param err    异常
     */
    public static void replyError(DllTrack track, String apiKey, Throwable err) {
        log.error("invoke api method ''{0}'' error", apiKey);
        log.errorThrown(err.getMessage(), err);
        // Errors are reported as a failed result with code 3 and the exception message.
        replyResult(track, new Result<>(3, false, err.getMessage()));
    }

    /**
     * 创建跟踪审计的 API 调用事件
     *
     * @param apiKey 调用的 API
     * @return DLL 事件，用于跟踪调用
     */
    public static DllTrack createApiCall(String apiKey) {
        // Each call gets a new track tagged with the runtime's current track id and with the API
        // key under func.
        return DllTrack.invokeApi(DllRuntime.getInstance().getTrackId())
                .put("func", apiKey);
    }

    /**
     * 判断当前的 DLL 策略是否是内置 DLL
     *
     * @return 是否是内置 DLL
     */
    public static boolean isBuiltinStrategy() {
        // Uses the same External default as loadWithStrategy, so an unset strategy does not count
        // as builtin.
        String strategy = PrefsUtil.getString(STRATEGY_KEY, DllSource.External.name());
        return DllSource.Builtin.name().equals(strategy);
    }
}
