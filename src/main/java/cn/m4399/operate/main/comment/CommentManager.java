/*
 * Drives the rating prompt: asks the server whether a comment is still wanted, fetches a
 * CommentConfig, applies the local daily limits, and shows CommentDialog either at once or after
 * an ActiveTimer has counted config.cycle. tryShowCommentPrompt is the automatic path (type "2",
 * limits, timer), while showCommentDialog is the manual one (type "1", no limits, immediate).
 * ticker, tickerListener, dialogShowing and commentConfig are shared by these calls and by the
 * dialog's retryPrompt. User changes are observed between startTicker and stopTicker and cancel
 * the timer.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.ActiveTimer.AbsoluteConditionTask;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    private static final String COMMENT_CHECK_URL = "https://m.sdkapi.example/openapiv2/comment-check.html";
    private static final String COMMENT_URL = "https://m.sdkapi.example/openapiv2/comment.html";
    private cn.m4399.operate.provider.ActiveTimer ticker;
    private AbsoluteConditionTask tickerListener;
    /**
     * Set by the manual path and cleared by retryPrompt; while it is true, the automatic path
     * keeps the config but starts no timer.
     */
    private boolean dialogShowing;
    /**
     * Kept so that retryPrompt can restart the timer after a dismissal; cleared once the timer
     * fires.
     */
    private CommentConfig commentConfig;

    private void requestComment(final String api_func_type, final ResultCallback<CommentConfig> callback) {
        // The device parameter map is extended with the user state and the request type before
        // posting.
        final Map params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("type", api_func_type);

        Request.post().setUrl(COMMENT_URL)
                .addBodyParams(params)
                .executeTyped(CommentConfig.class, new ResultCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> result) {
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Only a record dated today counts. With experienceTimes 3, "today,3" is reached, "today,2" is
     * not, and any earlier date is not.
     */
    private boolean isExperienceLimitReached(CommentConfig config) {
        if (config == null) return false;
        final String times = EncryptedPrefs.readString(CommentDialog.KEY_EXPERIENCE_TIMES, "");
        if (!TextUtils.isEmpty(times)) {
            final String[] split = times.split(",");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (split[0].equals(today)) {
                return Integer.parseInt(split[1]) >= config.experienceTimes;
            }
        }
        return false;
    }

    /**
     * No record means not reached. A record dated today always counts as reached, so a refusal
     * suppresses the rest of the day. An older record is reached when its count is at least
     * notPromptTimes, e.g. 2 with a limit of 2, and config is read only in that last case.
     */
    private boolean isNotPromptLimitReached(CommentConfig config) {
        final String readString = EncryptedPrefs.readString(CommentDialog.KEY_NOT_PROMPT_TIMES, "");
        boolean flag = true;
        if (!TextUtils.isEmpty(readString)) {
            final String[] split = readString.split(",");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (split[0].equals(today)) {
                flag = true;
            } else {
                flag = Integer.parseInt(split[1]) >= config.notPromptTimes;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    public void tryShowCommentPrompt() {
        if (!SdkProvider.getInstance().getServerInfo().commentOption.enabled) {
            return;
        }

        // A successful check means the server wants no prompt; only a non-success, including a
        // failed request, goes on to fetch the config.
        checkCommentPermission(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    return;
                }

                requestComment("2", new ResultCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> resResult) {
                        // The user's validity is checked again when the config arrives, and an
                        // invalid user gets no prompt.
                        if (!SdkProvider.getInstance().getUser().isValid()) {
                            return;
                        }

                        if (resResult.isSuccess()) {
                            final CommentConfig config = resResult.getData();
                            if (isNotPromptLimitReached(config)) { // 不再提示次数限制
                                return;
                            }
                            if (isExperienceLimitReached(config)) { // 再体验次数限制
                                return;
                            }
                            CommentManager.this.commentConfig = config; // 保留配置引用

                            if (dialogShowing) {
                                return;
                            }
                            startTicker(config);
                        }
                    }
                });
            }
        });
    }

    public void showCommentDialog(final Activity activity) {
        final ProgressDialog progressDialog = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
        checkCommentPermission(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // An existing comment ends the flow, with the server's message shown as a toast.
                if (result.isSuccess()) {
                    progressDialog.dismiss();
                    UiHelper.showToastText(result.getMessage());
                    return;
                }

                requestComment("1", new ResultCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> resResult) {
                        progressDialog.dismiss();

                        if (!SdkProvider.getInstance().getUser().isValid()) {
                            return;
                        }

                        if (resResult.isSuccess()) {

                            // Any running timer is stopped and dialogShowing is set, so the
                            // automatic path cannot start a timer until retryPrompt clears it.
                            stopTicker();
                            dialogShowing = true;
                            new CommentDialog(activity, resResult.getData()).show();
                        } else {
                            UiHelper.showToastText(resResult.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Converts the check response into a Result whose status is code, whose success flag is the
     * boolean result, and whose message is message; a failed request becomes Result.FAILURE.
     */
    void checkCommentPermission(final ResultCallback<Void> callback) {
        final Map params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().setUrl(COMMENT_CHECK_URL)
                .addBodyParams(params)
                .executeWithCallback(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        if (result.isSuccess()) {
                            final JSONObject json = result.getData().getJsonObject();
                            int status = json.optInt("code");
                            boolean isSuccess = json.optBoolean("result");
                            String message = json.optString("message");
                            callback.onResult(new Result<Void>(status,isSuccess, message));
                        } else {
                            callback.onResult(Result.FAILURE);
                        }
                    }
                });
    }

    void retryPrompt() {
        // When today's experience limit is reached, it returns before clearing dialogShowing, so
        // automatic attempts keep stopping before the timer.
        if (isExperienceLimitReached(commentConfig)) {
            return;
        }
        if (commentConfig != null) {
            // Re-asks the server first; the timer restarts only when no comment exists.
            checkCommentPermission(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        return;
                    }
                    startTicker(commentConfig);
                }
            });
        }
        dialogShowing = false;
    }

    /**
     * Removes the observer every time, but cancels the timer only when both ticker and listener
     * are set; repeated calls do nothing more.
     */
    void stopTicker() {
        SdkProvider.getInstance().removeUserObserver(this);
        if (ticker != null && tickerListener != null) {
            ticker.cancelTimer();
            ticker.removeTickListener(tickerListener);
            ticker = null;
            tickerListener = null;
        }
    }

    void startTicker(final CommentConfig config) {
        // Stopping first keeps at most one timer and listener alive.
        stopTicker();
        SdkProvider.getInstance().addUserObserver(this);
        commentConfig = config;
        ticker = new cn.m4399.operate.provider.ActiveTimer(1L);
        // The task is built from config.cycle, and onTick compares the accumulated duration
        // against its threshold.
        tickerListener = new AbsoluteConditionTask(config.cycle) {
            @Override
            public void onTick(boolean active, long checkCount, long duration, long ticks) {
                // An invalid user ends the timer without showing anything.
                if (!SdkProvider.getInstance().getUser().isValid()) {
                    stopTicker();
                    return;
                }

                if (duration >= threshold) {
                    stopTicker();
                    checkCommentPermission(new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                return;
                            }
                            new CommentDialog(SdkProvider.getInstance().getActivity(), config).show();
                        }
                    });
                    // Cleared as soon as the check is sent, before its answer arrives; the dialog
                    // uses the captured config.
                    commentConfig = null;
                }
            }
        };
        ticker.addTickListener(tickerListener);
        ticker.startNow();
    }

    @Override
    public void update(Observable o, Object arg) {
        // cancel all retry
        if (arg instanceof cn.m4399.operate.provider.UserModel) {
            // Any user change cancels a pending timer.
            stopTicker();
        }
    }
}
