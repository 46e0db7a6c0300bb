/*
 * Runs SDK start-up configuration. init creates a ConfigLoader, which sends three requests in
 * order on a background executor: environment check, function switches, then app config. It
 * delivers the outcome on the main thread. loadConfig stores a successful AppConfig in the loader
 * field and passes it on; a server error opens a retry dialog, and any other failure opens a quit
 * dialog. The ConfigLoader keeps each response it has already received, so a retry through
 * RetryClickListener calls loadConfig on the same loader and repeats only the steps that have not
 * yet succeeded.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.util.Map;

import org.json.JSONObject;

public class InitProvider {
    /**
     * Holds the AppConfig from the last successful load.
     */
    AppConfig loader;
    /**
     * Created by init; it must exist before loadConfig, which calls load on it.
     */
    ConfigLoader config;

    /**
     * Results arrive through the loader's main-looper handler, so dialogs can be shown here
     * directly. The caller's callback gets a success at once, but a failure only when a dialog
     * button is pressed.
     */
    final void loadConfig(final Activity activity,
                          final ResultCallback<AppConfig> callback) {
        config.load(new ResultCallback<AppConfig>() {
            @Override
            public void onResult(Result<AppConfig> result) {
                if (result.isSuccess()) {
                    loader = result.getData();
                    callback.onResult(result);
                } else if (result.isServerError()) {
                    showRetryDialog(activity, callback, result);
                } else {
                    showQuitDialog(activity, callback, result);
                }
            }
        });
    }

    /**
     * Single-button dialog. Pressing quit dismisses it and forwards a new Result built from the
     * original failure to the callback.
     */
    private void showQuitDialog(final Activity activity,
                                final ResultCallback<AppConfig> callback,
                                final Result<?> result) {
        new ConfirmDialog(activity, new BaseDialog.Params()
                .setTitle2(result.getMessage())
                .setPositiveButton(ResUtils.getStringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(new Result<AppConfig>(result));
                            }
                        }))
                .show();
    }

    /**
     * The retry button reruns the load through RetryClickListener, which reuses this provider and
     * callback. The second button depends on the cloud flag in the game config. With the flag,
     * cancel closes the dialog and reports a plain Result.FAILURE. Without it, quit forwards the
     * original failure and does not dismiss the dialog.
     */
    private void showRetryDialog(final Activity activity,
                                 final ResultCallback<AppConfig> callback,
                                 final Result<?> result) {
        BaseDialog.Params params = new BaseDialog.Params();
        params.setPositiveButton(ResUtils.getStringId("m4399_ope_retry"),
                new RetryClickListener(this, activity, callback));
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            params.setNegativeButton(ResUtils.getStringId("m4399_action_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            callback.onResult(new Result<AppConfig>(Result.FAILURE));
                        }
                    });
        } else {
            params.setNegativeButton(ResUtils.getStringId("m4399_ope_quit_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(new Result<AppConfig>(result));

                        }
                    });
        }
        new NetworkErrorDialog(activity, params).show();
    }

    /**
     * Each call makes a fresh ConfigLoader, dropping any responses kept by an earlier one, so all
     * three requests run again.
     */
    public void init(final Activity activity, ResultCallback<AppConfig> callback) {
        config = new ConfigLoader();
        loadConfig(activity, callback);
    }

    /**
     * Runnable that does the network work on SdkCore's executor. Responses that succeed are kept
     * in the three fields and skipped on later runs, so a run after a failure resumes at the first
     * step that failed.
     */
    private static class ConfigLoader implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The requests are built once per loader. The data body of the first request comes from
         * buildSimpleJson at construction, so it reflects the state when init ran.
         */
        private final Request confInitRequest =
                Request.post().setUrl(CONF_INIT_URL)
                        .addBodyParam("data", SdkProvider.getInstance().dataStore.buildSimpleJson());
        private final Request funcSwitchRequest =
                Request.post().setUrl(FUNC_SWITCH_URL);
        private final Request confRequest =
                Request.post().setUrl(CONF_URL);
        private static final String CONF_INIT_URL =
                "https://m.sdkapi.example/openapiv2/conf-init.html";
        private static final String FUNC_SWITCH_URL =
                "https://m.sdkapi.example/openapiv2/func-switch.html";
        private static final String CONF_URL =
                "https://m.sdkapi.example/openapiv2/conf.html";
        /**
         * Replaced on each load; the notify methods read it only when their posted task runs.
         */
        private ResultCallback<AppConfig> callback;
        EnvCheckResponse envCheckResponse;
        ConfigResponse funcSwitchResponse;
        AppConfig confResponse; // 后台配置

        ConfigLoader() {
        }

        /**
         * Posts to the main looper. The function-switch JSON is attached to the AppConfig just
         * before delivery.
         */
        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    confResponse.setFuncSwitch(funcSwitchResponse.root);
                    callback.onResult(new Result<>(Result.SUCCESS, confResponse));
                }
            });
        }

        /**
         * Wraps the failure in a new Result so the AppConfig-typed callback can take it.
         */
        private void notifyResult(final Result<?> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new Result<>(result));
                }
            });
        }

        /**
         * Only failures that are not server errors are reported; a null result is ignored. The
         * device parameters sent with the request go into the report.
         */
        private void reportInitConfig(Map<String, String> params, Result<?> result) {
            if (result != null && !result.isServerError()) {
                new ErrorReporter()
                        .withAction("init.config")
                        .withParams(params)
                        .withStatusCode(result.getCode())
                        .withErrorResponse(result.getMessage())
                        .send();
            }
        }

        /**
         * The callback is stored before submitting, so run and the posted notifications see it.
         */
        void load(final ResultCallback<AppConfig> callback) {
            this.callback = callback;
            SdkCore.getExecutor().submit(this);
        }

        @Override
        public void run() {
            ParamsBuilder dataStore = SdkProvider.getInstance().dataStore;

            Result<?> result;

            // Check if need to encrypt device info.
            if (envCheckResponse == null) {
                // The environment check must come first: its flag is written into the shared
                // ParamsBuilder before getParams, which then emits either an env or a device
                // field.
                result = confInitRequest.executeSync(EnvCheckResponse.class);
                if (!result.isSuccess()) {
                    notifyResult(result);
                    return;
                }
                envCheckResponse = (EnvCheckResponse) result.getData();
                dataStore.encrypted = envCheckResponse.envEncrypt;
            }

            // Built once per run and added to both later requests. On a resumed run they are added
            // again to the kept Request objects.
            JsonMap<String, String> params = dataStore.getParams();

            if (funcSwitchResponse == null) {
                // Get sdk config.
                funcSwitchRequest.addBodyParams(params);
                result = funcSwitchRequest.executeSync(ConfigResponse.class);
                if (!result.isSuccess()) {
                    reportInitConfig(params, result);
                    notifyResult(result);
                    return;
                }
                funcSwitchResponse = (ConfigResponse) result.getData();
            }

            if (confResponse == null) {
                confRequest.addBodyParams(params);
                result = confRequest.executeSync(AppConfig.class);
                if (!result.isSuccess()) {
                    reportInitConfig(params, result);
                    notifyResult(result);
                    return;
                }
                confResponse = (AppConfig) result.getData();
                // Copies sdk_check from the first step; getSdkCheck gives an empty object when the
                // response had none.
                confResponse.setSdkCheck(envCheckResponse.getSdkCheck());
            }

            notifySuccess();
        }
    }

    /**
     * Parses the first response. An env_encrypt of 1 turns encryption on; any other value, or a
     * missing key, leaves it off. sdk_check is kept as given and may be null.
     */
    private static class EnvCheckResponse implements ResponseParser {
        boolean envEncrypt;
        JSONObject sdkCheck;

        JSONObject getSdkCheck() {
            return sdkCheck == null ? new JSONObject() : sdkCheck;
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            return new JsonChecker().expect(200, "code")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            if (body != null) {
                envEncrypt = body.optInt("env_encrypt", 0) == 1;
                sdkCheck = body.optJSONObject("sdk_check");
            }
        }
    }

    /**
     * Keeps the whole function-switch body as root, which notifySuccess hands to the AppConfig.
     * isSuccess also requires a result key, and a null body becomes an empty object.
     */
    static class ConfigResponse implements ResponseParser {
        JSONObject root;

        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            return new JsonChecker().expect(200, "code")
                    .require("result")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            root = body == null ? new JSONObject() : body;
        }
    }
}
