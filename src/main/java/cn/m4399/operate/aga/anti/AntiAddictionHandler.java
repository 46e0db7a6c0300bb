/*
 * Runs the anti-addiction check for the signed-in user. requestAntiInfo sends a GET to the
 * heartbeat endpoint. With no network it schedules retries; otherwise it checks an MD5 signature
 * over the body, parses it into a PopupConfig3 in parseResult, and passes the result to onResponse
 * and handleErrorCode. onResponse stores the server token and interval and sends popups to the
 * AntiView listener by result code. handleErrorCode shows a login-policy dialog for any code
 * outside the known set. Offline time is counted per uid in AntiPrefs and sent by sendHeartbeat
 * once a token arrives; reset() clears the session state and checkUidChanged() clears the token.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.CheckOnlineGuard;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.security.Md5Utils;

import java.util.Map;

import org.json.JSONObject;

public class AntiAddictionHandler {
    private static final String HEARTBEAT_URL = "https://apps.operator.example/online/heartbeat";

    private final AntiView listener;
    private AntiDialog dialog;

    /**
     * Defaults to 75 when server info has no heartbeat block; onResponse replaces it with any
     * positive, different interval from a reply.
     */
    int interval = getProvider().getServerInfo().heartbeat == null ? 75 : getProvider().getServerInfo().heartbeat.interval;
    /**
     * Set just before checkAndShowError and read by createDialog for error reporting; null means
     * no report is sent.
     */
    private String errorKey;
    private String errorDetail;
    /**
     * Makes a non-mandatory code-202 reply be handled only once until reset().
     */
    private boolean resultHandled;
    /**
     * Float popup held back while another popup is showing; resumeWithParams delivers it later.
     */
    private NoticeInfo pendingConfig;
    /**
     * True once a dialog, tip, fullscreen or guide popup has been delivered; while true, float
     * popups are deferred into pendingConfig.
     */
    boolean handled;
    int resultCode;
    /**
     * Non-null means the callbacks are registered, which keeps registerLifecycle from registering
     * twice.
     */
    private ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Consecutive no-network replies counted by retryOnError; cleared by the first reply that
     * arrives with network.
     */
    private int retryTimes;
    /**
     * Counts error dialogs that were asked for, capped at the login policy's maxCount; success
     * codes reset it to 0.
     */
    private int retryCount;

    private UserModel userModel;
    /**
     * The reset flag of the last request, reused when a retry or the "retry" dialog action sends
     * the request again.
     */
    boolean useToken;
    boolean dialogShowing;

    /**
     * Session token from the server; it is sent only when a request passes reset = true, and an
     * empty value means no session yet.
     */
    private String token = "";

    /**
     * -1 means no uid is known yet, so AntiPrefs counts are kept under the key "-1".
     */
    private long userId = -1;

    /**
     * Class name of the activity paused most recently, used to tell a return from the background
     * apart from a move between activities.
     */
    private String lastActivity = "";
    AntiAddictionHandler(AntiView listener) {
        this.listener = listener;
    }


    /**
     * Ends the current round only by telling the listener it is ready; no request is cancelled
     * here.
     */
    private void endHeartbeat() {
        listener.onReady();

    }

    /**
     * Any dialog still open is dismissed first. Codes 100, 200, 201, 202 and 203 count as success
     * and reset retryCount. Any other code, such as the 3 built by checkAndShowError, goes to
     * showAntiDialog with the retried flag as its isFirst.
     */
    private void handleErrorCode(boolean isCurAc, boolean retried, int errorCode, ResultCallback<PopupConfig3> callback) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        switch (errorCode) {
            case 200:
            case 203:
            case 201:
            case 100:
            case 202:
                retryCount = 0;
                break;
            default:
                showAntiDialog(isCurAc, retried, callback);
        }
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Sends stored offline time. onResponse zeroes the stored count right after calling this, so a
     * failed reply that arrives later adds the duration back: stored 120 becomes 0, then 120
     * again, while success writes 0.
     */
    private void sendHeartbeat(final int duration) {
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }
        Request.get().setUrl(HEARTBEAT_URL)
                .addQueryParam("token", token)
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", userModel.uid)
                .addQueryParam("duration", duration + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", SdkProvider.getVersion())
                .addQueryParam("ptid", getProvider().getServerInfo().heartbeat.ptid)
                .addQueryParam("access_token", userModel.accessToken)
                .executeTyped(PopupConfig3.class, new ResultCallback<PopupConfig3>() {
                    @Override
                    public void onResult(Result<PopupConfig3> result) {
                        if (result.isSuccess()) {
                            AntiPrefs.putCount(getUid(), 0);
                        } else {
                            AntiPrefs.addCount(getUid(), duration);
                        }
                    }
                });
    }

    /**
     * Has two modes. With no token, one primary popup and a float popup, only the first popup is
     * delivered, in the order dialog, tip, fullscreen, guide, note, and the float popup is held.
     * Otherwise every popup present is delivered, and the float popup goes out at once only if
     * none set handled.
     */
    private void handleResponse(PopupConfig3 data) {
        if ((data.dialogPopup != null
                || data.tipPopup != null
                || data.fullscreenPopup != null
                || data.notePopup != null
                || data.guidePopup != null)
                && data.floatPopup != null
                && token.isEmpty()) {
            pendingConfig = data.floatPopup;
            if (data.dialogPopup != null) {
                handled = true;
                listener.onRefreshData(data.dialogPopup, data.otherPopups);
            } else if (data.tipPopup != null) {
                handled = true;
                listener.onNoticeData(data.tipPopup, data.otherPopups);
            } else if (data.fullscreenPopup != null) {
                handled = true;
                listener.onPopupData(data.fullscreenPopup, data.otherPopups);
            } else if (data.guidePopup != null) {
                handled = true;
                listener.onStatusData(data.guidePopup, data.otherPopups);
            } else {
                // A note popup reached here does not set handled.
                listener.onActionData(data.notePopup, data.otherPopups);
            }
            // The round stays open while a note popup is pending.
            if (data.notePopup == null) {
                endHeartbeat();
            }
            return;
        }

        if (data.dialogPopup != null) {
            handled = true;
            listener.onRefreshData(data.dialogPopup, data.otherPopups);
        }
        if (data.tipPopup != null) {
            handled = true;
            listener.onNoticeData(data.tipPopup, data.otherPopups);
        }
        if (data.fullscreenPopup != null) {
            handled = true;
            listener.onPopupData(data.fullscreenPopup, data.otherPopups);
        }
        if (data.guidePopup != null) {
            handled = true;
            listener.onStatusData(data.guidePopup, data.otherPopups);
        }
        if (data.bindPopup != null) {
            listener.onEventData(data.bindPopup, data.otherPopups);
        }
        if (data.notePopup == null) {
            endHeartbeat();
        } else {
            listener.onActionData(data.notePopup, data.otherPopups);
        }
        // handled is not cleared here, so a delivery from an earlier reply still defers this float
        // popup until resumeWithParams or reset.
        if (handled) {
            pendingConfig = data.floatPopup;
        } else if (data.floatPopup != null) {
            listener.onResultData(data.floatPopup, data.otherPopups);
        }
    }

    /**
     * Synchronized so concurrent callers and delayed retries do not interleave writes to userModel
     * and useToken. With reset = false an empty token is sent, which asks the server for a fresh
     * session.
     */
    private synchronized void requestAntiInfo(final UserModel user, final boolean reset, final boolean isFirst, final boolean isCurAc, final ResultCallback<PopupConfig3> callback) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            errorKey = "fcm.error.config";
            checkAndShowError(isCurAc, isFirst, ResUtils.getStringId("m4399_ope_request_error"), callback);
            return;
        }

        // Registered before the request so that a return to the main activity from the background
        // triggers a new request.
        registerLifecycle(callback);

        listener.setLoading(isFirst);

        // Kept in fields so retryOnError and the "retry" dialog action can repeat the same
        // request.
        userModel = user;
        useToken = reset;
        Request.get()
                .setUrl(HEARTBEAT_URL)
                .addQueryParam("token", reset ? token : "")
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", listener.getStage() + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", SdkProvider.getVersion())
                .addQueryParam("ptid", getProvider().getServerInfo().heartbeat.ptid)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("device_model", SdkProvider.getInstance().getDeviceExtra())
                .addQueryParam("access_token", user.accessToken)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        // The offline check comes before the result is read, so a no-network reply
                        // never reaches parsing.
                        if (retryOnError(isFirst, callback)) {
                            return;
                        }

                        final NetworkResponse response = result.getData();
                        if (response == null) {
                            errorKey = "fcm.error.retry.times";
                            checkAndShowError(isCurAc, isFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
                            return;
                        }

                        JSONObject jsonObject = response.getJsonObject();
                        if (jsonObject == null) {
                            errorKey = "fcm.error.retry.times";
                            checkAndShowError(isCurAc, isFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
                            return;
                        }

                        String sign = jsonObject.optString("sign");
                        if (TextUtils.isEmpty(sign)) {
                            onEmptySign(jsonObject, isCurAc, isFirst, result, callback);
                        } else {
                            verifySign(response, jsonObject, isCurAc, isFirst, sign, result, callback);
                        }
                    }
                });
    }

    /**
     * Only one registration exists at a time; the field is cleared when the main activity is
     * destroyed, so a later request registers again.
     */
    private void registerLifecycle(final ResultCallback<PopupConfig3> callback) {
        if (lifecycleCallbacks != null) {
            return;
        }

        getProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                String className = activity.getClass().getName();
                // Matched by class name against the provider's activity, not by instance.
                if (className.equals(getProvider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks = null;
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                super.onActivityPaused(activity);
                lastActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                super.onActivityStarted(activity);
                String className = activity.getClass().getName();
                // Example: the main activity pauses, the app goes home, then it starts again, and
                // lastActivity matches, so a request is sent. If another activity of the app
                // paused last, the names differ and nothing is sent.
                if (className.equals(getProvider().getActivity().getClass().getName())
                        && className.equals(lastActivity)
                        && getProvider().getUser().isValid()) {
                    // Sent with reset = true, so the current token is kept, and with isFirst =
                    // false.
                    requestWithCheck(getProvider().getUser(), true, true, callback);
                }
            }
        });
    }

    /**
     * Takes in a parsed reply: adopts the token, updates the interval, acts on the result code,
     * then zeroes the stored offline count.
     */
    private void onResponse(Result<PopupConfig3> result) {
        PopupConfig3 data = result.getData();

        if (data != null && !TextUtils.isEmpty(data.token)) {
            int count = AntiPrefs.getCount(getUid());
            // Stored offline time is sent only when the first token of a session arrives; a token
            // that is already held is just replaced.
            if (TextUtils.isEmpty(token) && count > 0) {
                sendHeartbeat(count);
            }
            token = data.token;
        }

        if (data != null && data.interval > 0 && data.interval != interval) {
            AntiManager.LOG.debugObj("interval update ={0}", interval);
            // The listener is cancelled before the new interval is stored, so it can reschedule
            // with the new value.
            listener.onCancel();
            interval = data.interval;
        }

        switch (result.getCode()) {
            case 100:
                endHeartbeat();
                // Code 100 ends this round and also stops all anti-addiction work through the
                // manager.
                getProvider().getAntiAddictionManager().stopAll();
                break;
            case 200:
                endHeartbeat();
                break;
            case 203:
                if (data == null) {
                    endHeartbeat();
                    return;
                }
                handleResponse(data);
                // 203 delivers popups like 201, then also asks the listener to hide.
                listener.onHide();
                break;
            case 201:
                if (data == null) {
                    endHeartbeat();
                    return;
                }
                handleResponse(data);
                break;
            case 202: // only handled once until reset, unless the dialog popup is mandatory
                if (data == null) {
                    endHeartbeat();
                    break;
                }

                // A mandatory dialog popup is shown every time, even after resultHandled is set.
                if (data.dialogPopup != null && data.dialogPopup.must) {
                    listener.onShow();
                    listener.onRefreshData(data.dialogPopup, data.otherPopups);
                    handled = true;
                    endHeartbeat();
                    break;
                } else if (!resultHandled) {
                    // A delayed check is scheduled only when both the offline popup and the
                    // countdown are present.
                    if (data.offlinePopup != null) {
                        if (data.countdown != null) {
                            listener.onDelayedCheck(data.offlinePopup, data.otherPopups, data.countdown, data.timeRemaining);
                        }
                    }

                    handleResponse(data);
                    resultHandled = true;
                }
                break;
            case 401:
                // Code 401 shows a warning whose only button kills the app, and the manager is
                // destroyed right away.
                new ConfirmDialog(
                        getProvider().getActivity(),
                        new BaseDialog.Params()
                                .setTitleRes(ResUtils.getStringId("m4399_ope_warning"))
                                .setPositiveButton(ResUtils.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.killApp(getProvider().getActivity());
                                    }
                                }),
                        ResUtils.getStringId("m4399_ope_anti_params_error")
                ).show();

                getProvider().getAntiAddictionManager().destroy();
                break;
            case 402:
                // 402 clears the token and falls through to default, so the next request starts
                // without a session.
                token = "";
            default:
                break;
        }
        // Runs after every code, including those that returned early above.
        AntiPrefs.putCount(getUid(), 0);
    }

    /**
     * CR, LF and tab are removed from the raw body, then the "sign" pair is cut out and the MD5 of
     * the rest plus the heartbeat secret is compared. Example: {"code":200,"sign":"abc"} cuts
     * ,"sign":"abc" and hashes {"code":200}. {"sign":"abc","code":200} cuts "sign":"abc", and
     * gives the same text.
     */
    private void verifySign(NetworkResponse response, JSONObject jsonObject, boolean isCurAc, boolean isFirst, String sign, Result<NetworkResponse> result, ResultCallback<PopupConfig3> callback) {
        String signJson = response.getBodyString().replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        int start;
        String sub;
        if (signJson.startsWith("{\"sign")) {
            start = signJson.indexOf(",");
            sub = signJson.substring(1, start + 1);
        } else {
            start = signJson.indexOf(",\"sign");
            sub = signJson.substring(start, signJson.indexOf(sign + "\"") + (sign + "\"").length());
        }
        // sub changes from the cut piece to the body without it; every occurrence of the piece is
        // removed. This text is hashed and is also the one reported on a mismatch.
        sub = signJson.replace(sub, "");
        String realSign = Md5Utils.md5(sub + getProvider().getServerInfo().heartbeat.secret);
        if (sign.equals(realSign)) {
            parseResult(result.isSuccess(), isFirst, jsonObject, callback);
        } else {
            errorKey = "fcm.error.sign";
            errorDetail = "sign is:" + sign + ";signJson is:" + sub;
            checkAndShowError(isCurAc, isFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
        }
    }

    /**
     * An unsigned reply is parsed only when the server settings do not require a signature.
     */
    private void onEmptySign(JSONObject jsonObject, boolean isCurAc, boolean isFirst, Result<NetworkResponse> result, ResultCallback<PopupConfig3> callback) {
        if (getProvider().getServerInfo().heartbeat.signRequired) {
            errorKey = "fcm.error.sign";
            errorDetail = "sign is empty";
            checkAndShowError(isCurAc, isFirst, ResUtils.getStringId("m4399_ope_anti_result_failure"), callback);
        } else {
            parseResult(result.isSuccess(), isFirst, jsonObject, callback);
        }
    }

    /**
     * If AdultVerifier reports an adult, the callback gets a made-up 200 success with an empty
     * PopupConfig3 and no dialog. Otherwise a code-3 failure is built, and isFirst decides whether
     * the dialog or the callback comes first.
     */
    private void checkAndShowError(final boolean isCurAc, final boolean isFirst, final int message, final ResultCallback<PopupConfig3> callback) {
        AdultVerifier.checkAdult(!getProvider().getServerInfo().login.enabled, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                if (result.getData()) {
                    if (callback != null) {
                        callback.onResult(new Result<PopupConfig3>(200, true, "success", new PopupConfig3()));
                    }
                } else {
                    Result<PopupConfig3> result1 = new Result<PopupConfig3>(3, false, message);
                    if (isFirst) {
                        handleErrorCode(isCurAc, true, result1.getCode(), callback);
                        if (callback != null) {
                            callback.onResult(result1);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(result1);
                        }
                        handleErrorCode(isCurAc, false, result1.getCode(), callback);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while the listener is active. When login is disabled it checks phone binding
     * instead of showing a dialog.
     */
    private void showAntiDialog(final boolean isCurAc, final boolean isFirst, final ResultCallback<PopupConfig3> callback) {
        if (listener.isActive()) {
            return;
        }

        AppConfig.LoginPolicy loginPolicy = getProvider().getServerInfo().login;
        if (!loginPolicy.enabled) {
            LoginChecks.checkPhoneBinding();
            return;
        }

        // Example: maxCount 3 and isCurAc false. The first two calls return early and the third
        // shows the dialog. The count then stays at 3, so later failures show it at once until a
        // success code resets it.
        if (retryCount < getProvider().getServerInfo().login.maxCount) {
            retryCount++;
        }

        // Show the dialog for the current activity, or once the retry count reaches the maximum
        if (!isCurAc && retryCount != loginPolicy.maxCount) {
            return;
        }

        // With two or more buttons the first goes in the negative slot and the second in the
        // positive slot. With one, it takes the negative slot. A non-null empty array shows no
        // dialog.
        if (loginPolicy.buttons != null && loginPolicy.buttons.length > 1) {
            final AppConfig.LoginPolicy.Button button1 = loginPolicy.buttons[0];
            final AppConfig.LoginPolicy.Button button2 = loginPolicy.buttons[1];
            String cancelText = null;
            String cancelAction = null;
            if (button1 != null) {
                cancelText = button1.text;
                cancelAction = button1.action;
            }

            String continueText = null;
            String continueAction = null;
            if (button2 != null) {
                continueText = button2.text;
                continueAction = button2.action;
            }

            createDialog(isCurAc, isFirst, cancelText, continueText, cancelAction, continueAction, callback);
        } else if (loginPolicy.buttons != null && loginPolicy.buttons.length > 0) {
            final AppConfig.LoginPolicy.Button button1 = loginPolicy.buttons[0];
            String continueText = null;
            String continueAction = null;
            if (button1 != null) {
                continueText = button1.text;
                continueAction = button1.action;
            }

            createDialog(isCurAc, isFirst, continueText, null, continueAction, null, callback);
        } else if (loginPolicy.buttons == null) {
            createDialog(isCurAc, isFirst, null, null, null, null, callback);
        }
    }

    /**
     * Carries out a server-defined button action. "retry" sends the request again with the stored
     * user and reset flag once CheckOnlineGuard reports success. Unknown actions do nothing.
     */
    private void onDialogAction(final boolean isCurAc, final boolean isFirst, String action, final DialogInterface dialogInterface, final ResultCallback<PopupConfig3> callback) {
        switch (action) {
            case "retry":
                CheckOnlineGuard.checkOnline(new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            requestAntiInfo(userModel, useToken, isFirst, isCurAc, callback);
                        }
                    }
                });
                break;
            case "kill_process":
                getProvider().getAntiAddictionManager().destroy();
                AppUtils.killApp(getProvider().getActivity());
                break;
            case "exit_popup":
                dialogInterface.dismiss();
                break;
            default:
                break;
        }
    }

    private void createDialog(final boolean isCurAc, final boolean isFirst, String cancelText, String continueText, final String cancelAction, final String continueAction, final ResultCallback<PopupConfig3> callback) {
        // Checked again because this can also be reached through other paths while the listener is
        // active.
        if (listener.isActive()) {
            return;
        }

        AppConfig.LoginPolicy loginPolicy = getProvider().getServerInfo().login;
        // The online guard is reset before each new dialog, so its "retry" check starts fresh.
        CheckOnlineGuard.reset();
        // Stored in the field so handleErrorCode and dismissDialog can close it later.
        dialog = new AntiDialog(
                getProvider().getActivity(),
                new BaseDialog.Params()
                        .setTitle2(loginPolicy.title)
                        .setNegativeButtonText(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isCurAc, isFirst, cancelAction, dialog, callback);
                            }
                        })
                        .setPositiveButtonText(continueText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(isCurAc, isFirst, continueAction, dialog, callback);
                            }
                        }),
                loginPolicy.message
        );
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
        ErrorReporter errorReporter = new ErrorReporter();
        // Reported only when an error key is set, so retries that ran out after no network
        // (errorKey = null) send nothing. Dialogs for the current activity report as
        // "fcm.error.login", and sign errors add the detail text.
        if (this.errorKey != null) {
            errorReporter.withAction(isCurAc ? "fcm.error.login" : this.errorKey);
            if (this.errorKey.equals("fcm.error.sign")) {
                errorReporter.put("signDescription", this.errorDetail);
            }
            errorReporter.send();
        }
    }

    /**
     * code defaults to 3 and message to "success" when missing. Without a "result" object,
     * onResponse and handleErrorCode are skipped and AdultVerifier decides between a made-up 200
     * success and a failure with the server code.
     */
    private void parseResult(boolean success, boolean isFirst, JSONObject jsonObject,  final ResultCallback<PopupConfig3> callback) {
        final PopupConfig3 data = new PopupConfig3();
        final JSONObject result = jsonObject.optJSONObject("result");
        final String message = jsonObject.optString("message", "success");
        final int errorCode = resultCode = jsonObject.optInt("code", 3);
        if (result == null) {
            AdultVerifier.checkAdult(!getProvider().getServerInfo().login.enabled, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Result<Boolean> result1) {
                    Result<PopupConfig3> result;
                    if (result1.getData()) {
                        result = new Result<>(200, true, message, data);
                    } else {
                        result = new Result<>(errorCode, false, message);
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
            return;
        }

        data.parse(result);

        // Success comes from the network result, not from the code, so a successful request can
        // carry code 401 and still report success.
        Result<PopupConfig3> response = new Result<>(new Result<>(errorCode, success, message), data);
        // On the first request the state is updated before the caller hears about it; on later
        // requests the caller is told first.
        if (isFirst) {
            onResponse(response);
            // isCurAc is always false here, so error dialogs from parsed replies wait for
            // retryCount to reach the maximum.
            handleErrorCode(false, true, errorCode, callback);
            if (callback != null) {
                callback.onResult(response);
            }
        } else {
            if (callback != null) {
                callback.onResult(response);
            }
            onResponse(response);
            handleErrorCode(false, false, errorCode, callback);
        }
    }

    /**
     * Returns true when it has handled the reply offline; this applies only with no network,
     * maxRetry above 0 and a user who is not an adult. Example: with maxRetry 2, the first two
     * offline replies are retried after delaySeconds, and the third shows the error with isCurAc =
     * true.
     */
    private boolean retryOnError(final boolean isFirst, final ResultCallback<PopupConfig3> callback) {
        if (DeviceInfo.isNoNetwork() && getProvider().getServerInfo().heartbeat.maxRetry > 0 && !AdultVerifier.isAdult()) {
            retryTimes++;
            if (retryTimes > getProvider().getServerInfo().heartbeat.maxRetry) {
                errorKey = null;
                checkAndShowError(true, isFirst, ResUtils.getStringId("m4399_ope_request_error"), callback);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Retries pass isCurAc = false, so their failures do not force the dialog
                        // open.
                        requestAntiInfo(userModel, useToken, isFirst, false, callback);
                    }
                }, getProvider().getServerInfo().heartbeat.delaySeconds * 1000L);
            }
            return true;
        }
        // retryTimes stays above the limit until a reply arrives with network available.
        retryTimes = 0;
        return false;
    }

    /**
     * dialogShowing is cleared at once, even though AntiDialog closes 800 ms later.
     */
    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }
    }

    /**
     * Clears the session state; retry counters, interval and lifecycle registration are left as
     * they are.
     */
    void reset() {
        token = "";
        userId = -1;
        handled = false;
        pendingConfig = null;
        resultHandled = false;
    }

    /**
     * Key for AntiPrefs counts; it is "-1" until checkUidChanged stores a uid.
     */
    String getUid() {
        return String.valueOf(userId);
    }

    /**
     * An empty uid leaves the state untouched and returns false. The uid must be numeric for
     * Long.parseLong. A new uid is stored and the old token dropped.
     */
    boolean checkUidChanged() {
        String uid = getProvider().getUser().uid;

        AntiManager.LOG.debugObj("old uid={0},new uid={1}", userId, uid);

        if (TextUtils.isEmpty(uid)) {
            return false;
        }

        long newUid = Long.parseLong(uid);

        if (this.userId != newUid) {
            this.userId = newUid;
            // clear token
            this.token = "";
            return true;
        }

        return false;
    }

    void refresh() {
        // Keeps the token, is not a first request, is not tied to the current activity and has no
        // callback; every callback use is null-guarded.
        requestAntiInfo(getProvider().getUser(), true, false, false, null);
    }

    void request(final UserModel user, final ResultCallback<PopupConfig3> callback) {
        // First request: sends an empty token, so the server starts a new session, and marks the
        // request as tied to the current activity.
        requestAntiInfo(user, false, true, true, callback);
    }

    void requestWithCheck(UserModel userModel, boolean reset, boolean isCurAc, ResultCallback<PopupConfig3> callback) {
        requestAntiInfo(userModel, reset, false, isCurAc, callback);
    }

    /**
     * The held float popup is delivered with the given params in place of its original otherPopups
     * and then dropped; handled is cleared so later float popups go out at once.
     */
    void resumeWithParams(Map<String, Object> params) {
        handled = false;
        if (pendingConfig != null) {
            listener.onResultData(pendingConfig, params);
        }
        pendingConfig = null;
    }

    /**
     * Delays every dismiss by 800 ms on a new Handler, so the dialog stays visible briefly after a
     * button press.
     */
    private static class AntiDialog extends ConfirmDialog {
        public AntiDialog(Activity activity, BaseDialog.Params params, CharSequence msg) {
            super(activity, params, msg);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AntiDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
