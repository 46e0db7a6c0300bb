/*
 * Runs an activation check for the current device and user and reports success or failure to a
 * ResultCallback. show() posts the device parameters, with the user state added, to the check
 * endpoint, and the parsed ActivationResponse decides what happens next. If the response is
 * allowed and either no extra check is needed or the game box is already present, activation
 * completes. If it is allowed but a missing game box is required, a dialog prompts for it. If it
 * is not allowed, a blocking intercept dialog appears. Both dialogs are held in fields so repeated
 * calls do not stack them. The cancelled flag set by cancel() stops later responses from showing
 * dialogs or calling back.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public class ActivationPresenter implements CancellableTask {
    private static final String GAMEBOX_PACKAGE = "com.xmcy.hykb";
    private final Activity activity;
    private ResultCallback<Void> callback;
    /**
     * Set only by cancel() and never reset. Once true, notifyResult, showGameBox and
     * handleIntercept all do nothing, so the presenter cannot be reused after cancellation.
     */
    private boolean cancelled;
    private BaseDialog activationDialog;
    private BaseDialog gameBoxDialog;

    ActivationPresenter(@NonNull Activity activity, @NonNull ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void handleResponse(@NonNull ActivationResponse response) {
        if (response.isAllowed()) {
            // The game box matters only when the server asks for a check. For example,
            // allowed=true and need_check=true with no game box shows the install prompt, while
            // the same response with it installed completes at once.
            if (response.isNeedCheck() && !isGameBoxInstalled()) {
                showGameBox();
            } else {
                completeActivation();
            }
        } else {
            handleIntercept(response);
        }
    }

    /**
     * Reports SUCCESS when need is true and FAILURE otherwise. Open dialogs are dismissed only on
     * success, because the failure path closes its own dialog first. Nothing is reported after
     * cancel().
     */
    private void notifyResult(boolean need) {
        if (!cancelled) {
            callback.onResult(need ? Result.SUCCESS : Result.FAILURE);
            if (gameBoxDialog != null && gameBoxDialog.isShowing() && need) {
                gameBoxDialog.dismiss();
            }
            if (activationDialog != null && activationDialog.isShowing() && need) {
                activationDialog.dismiss();
            }
        }
    }

    /**
     * The activated report is sent asynchronously and its reply is ignored, so success reaches the
     * caller without waiting for the server.
     */
    private void completeActivation() {
        requestActivated();
        notifyResult(true);
    }

    private void showActivationDialog(@NonNull ActivationResponse response) {
        BaseDialog.Params params = new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ea_activation_intercept_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setCancelable2(false);
        // Returns early while an intercept dialog is already visible, so a re-check fired by the
        // countdown does not open a second copy.
        if (activationDialog != null && activationDialog.isShowing()) {
            return;
        }
        activationDialog = new BaseDialog(activity, params) {
            // When the server-supplied countdown elapses, this re-runs the whole activation check.
            // If the server now allows it, notifyResult(true) closes this dialog.
            private final Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    ActivationPresenter.this.show();
                }
            };

            @Override
            public void dismiss() {
                super.dismiss();
                // Removing the pending re-check here means that closing the dialog, including
                // through cancel(), stops the countdown from firing later.
                MainThreadHelper.remove(timeoutTask);
            }

            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event) {
                // Touches on the dialog are also forwarded to the float button from SdkProvider
                // before normal handling.
                SdkProvider.getInstance().getFloatButton().dispatchTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void initViews() {
            }

            @Override
            protected void initBody() {
                TextView tvMessage = findViewById(ResUtils.getIdId("m4399_ope_id_tv_message"));
                tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvMessage.setText(response.getContent());
                setText2(ResUtils.getIdId("m4399_ope_id_btn_ok"), response.getButtonName());
                bindClick(ResUtils.getIdId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the intercept counts as failure: a login error with code 606 is
                        // shown, the dialog is closed, and then FAILURE is reported.
                        AccountFacade.showLoginError(ActivationPresenter.this.activity, 606, "");
                        dismiss();
                        notifyResult(false);
                    }
                });
                bindClick(ResUtils.getIdId("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The main button launches the server-configured action only when an enter
                        // object was sent. It neither closes the dialog nor reports a result.
                        JSONObject json = response.getEnterConfig();
                        if (json != null) {
                            ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
                            config.parse(json);
                            ActionLauncher.execute(ActivationPresenter.this.activity, config);
                        }
                    }
                });
                // Null when the response had no countdown key, in which case no automatic re-check
                // is scheduled.
                Long countdown = response.getCountdown();
                if (countdown != null) {
                    MainThreadHelper.postDelayed(timeoutTask, countdown);
                }
            }
        };
        activationDialog.show();
    }

    private void checkActivation(@NonNull ResultCallback<ActivationResponse> callback) {
        // The check goes through the alternate loader from LoaderFactory, and its result is
        // delivered to the callback passed in from show().
        LoaderFactory.createAltLoader(activity, new AsyncLoader<ActivationResponse>() {
            @Override
            public void load(@NonNull ResultCallback<ActivationResponse> callback) {
                // The request body is the device parameter map with the current user's state added
                // under the key state.
                Map params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                Request.post()
                        .setUrl("https://api.example/openapiv2/dujia-check.html")
                        .addBodyParams(params)
                        .executeTyped(ActivationResponse.class, callback);
            }
        }, callback).load();
    }

    private void showGameBoxDialog() {
        // The dialog title and button text come from the server's activation config.
        final AppConfig.ActivationConfig config = SdkProvider.getInstance().getServerInfo().activation;
        BaseDialog.Params params = new BaseDialog.Params()
                .setTitle2(config.title)
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setPositiveButtonText(config.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button opens the game box details page with an activation trace
                        // string, and this dialog stays open until the game box is detected.
                        new GameBoxLauncher()
                                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_activation"))
                                .gameDetails()
                                .setHtmlDialog(true)
                                .showPage(activity);
                    }
                });
        if (gameBoxDialog != null && gameBoxDialog.isShowing()) {
            return;
        }

        gameBoxDialog = new ConfirmDialog(activity, params) {
            @Override
            protected void initBody() {
                // The lifecycle listener is registered when the dialog body is built. It is
                // removed when the owning activity is destroyed or once activation completes on
                // resume.
                ActivationPresenter.this.activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        if (ActivationPresenter.this.activity == activity) {
                            ActivationPresenter.this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        // Returning to this activity after installing the game box completes
                        // activation and closes the prompt. Resuming any other activity is
                        // ignored.
                        if (ActivationPresenter.this.activity == activity && isGameBoxInstalled()) {
                            completeActivation();
                            dismiss();
                            ActivationPresenter.this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };
        gameBoxDialog.show();
    }

    private void handleIntercept(@NonNull ActivationResponse response) {
        if (!cancelled) {
            showActivationDialog(response);
        }
    }

    private void requestActivated() {
        // Tells the server that activation completed, using the same body as the check request.
        LoaderFactory.createLoader(activity, new AsyncLoader<JsonResponse>() {
            @Override
            public void load(@NonNull ResultCallback<JsonResponse> callback) {
                Map params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                Request.post()
                        .setUrl("https://api.example/openapiv2/dujia-activated.html")
                        .addBodyParams(params)
                        .executeTyped(JsonResponse.class, callback);
            }
        }, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(@NonNull Result<JsonResponse> result) {
                // The result is not used.
            }
        }).load();
    }

    private void showGameBox() {
        if (!cancelled) {
            showGameBoxDialog();
        }
    }

    private boolean isGameBoxInstalled() {
        // && binds tighter than ||, so this is true when the game center is installed, or when the
        // server's activation switch is enabled and the game box package is installed. For
        // example, with the switch off and only the game box installed, it returns false.
        return AppChecker.isGameCenterInstalled() ||
                SdkProvider.getInstance().getServerInfo().activation.enabled &&
                        AppChecker.isPackageInstalled(GAMEBOX_PACKAGE);
    }

    @Override
    public void show() {
        // Each call starts a new check request, and its data is routed through handleResponse.
        checkActivation(new ResultCallback<ActivationResponse>() {
            @Override
            public void onResult(@NonNull Result<ActivationResponse> result) {
                handleResponse(result.getData());
            }
        });
    }

    @Override
    public void cancel() {
        // Dismissing the intercept dialog also removes its pending countdown re-check. Both fields
        // are cleared after dismissal.
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        if (gameBoxDialog != null) {
            gameBoxDialog.dismiss();
            gameBoxDialog = null;
        }
        cancelled = true;
    }

    @Override
    public void showWithCallback(ResultCallback<Void> callback) {
        // Only swaps the callback; the check itself is started by show().
        this.callback = callback;
    }

    /**
     * Parsed form of the check response. Each field keeps its default (false or null) when the
     * matching key is absent.
     */
    private static class ActivationResponse implements ResponseParser {
        private boolean allowed;
        private boolean needCheck;
        private String content;
        private String buttonName;
        private String buttonFunc;
        private Long countdown;
        private JSONObject enterConfig;

        @Nullable
        public JSONObject getEnterConfig() {
            return enterConfig;
        }

        @Nullable
        public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int status, JSONObject wholeObj) {
            // A response counts as successful only when its code field equals 200.
            return new JsonChecker()
                    .addEquals(200, "code")
                    .check(wholeObj);
        }

        @Override
        public void parse(JSONObject response) {
            allowed = response.optBoolean("allow", false);
            needCheck = response.optBoolean("need_check", false);
            Object obj = response.opt("config");
            if (obj instanceof JSONObject) {
                JSONObject config = (JSONObject) obj;
                JSONArray array = config.optJSONArray("buttons");
                if (array != null) {
                    // Only the first entry of config.buttons is read and any others are ignored. A
                    // missing name or func becomes an empty string through optString.
                    JSONObject button = array.optJSONObject(0);
                    if (button != null) {
                        buttonName = button.optString("name");
                        buttonFunc = button.optString("func");
                        enterConfig = button.optJSONObject("enter");
                    }
                }
                // Content is read only when config is a JSON object. Any other type, or no config
                // at all, leaves it null.
                content = config.optString("content");
            }
            // Checked with has() so that a missing countdown stays null instead of becoming 0 from
            // optLong.
            if (response.has("countdown")) {
                countdown = response.optLong("countdown");
            }
        }
    }
}
