/*
 * Starts session reporting once per process on the shared ActiveTimer. start registers three
 * things: a listener that posts each lifecycle event's name as an action, and a heartbeat task
 * that posts a fixed action on each interval. When the server config enables it, it also adds a
 * task that periodically asks the server whether the login is abnormal. Every report carries the
 * user's state, and a heartbeat reply with a JSON body goes to AccountFacade, which can show a
 * dialog for its code.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginBindPhone;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.ActiveTimer;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;

public class SessionWatcher {
    private static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";
    /**
     * Static, so a second instance's start() also returns early; nothing resets it.
     */
    private static boolean started;

    private ActiveTimer.LifecycleListener createActionListener() {
        return new ActiveTimer.LifecycleListener() {
            @Override
            public void onEvent(ActiveTimer.LifecycleEvent event) {
                reportAction(event.name());
            }
        };
    }

    private ActiveTimer.AbsoluteTimeTask createHeartbeatTimer(int seconds) {
        return new ActiveTimer.AbsoluteTimeTask(seconds) {
            private long lastReport;

            @Override
            public void onTick(boolean counting,
                               long lifetime,
                               long total,
                               long increment) {
                // Time only accumulates while the timer is counting, so paused time never brings
                // the next heartbeat closer.
                if (!counting) {
                    return;
                }

                elapsed += increment;
                if (elapsed >= interval) {
                    // Retain extra time millis for next timing.
                    elapsed = elapsed - interval;

                    final long current = System.currentTimeMillis();
                    // Wall-clock guard against reports bunched too closely: with an interval of
                    // 60, at least 59000 ms must pass since the last report. lastReport starts at
                    // 0, so the first due tick always reports. A blocked report resets elapsed to
                    // 0 instead of keeping the remainder.
                    if (current - lastReport >= (interval - 1L) * 1000L) {
                        reportAction(HEARTBEAT_ACTION);
                        lastReport = current;
                        Initializer.logger.f("******> My heart beating...");
                    } else {
                        elapsed = 0L;
                    }
                }
            }
        };
    }

    private ActiveTimer.AbsoluteTimeTask createKickTimer(int seconds) {
        return new ActiveTimer.AbsoluteTimeTask(seconds) {
            private static final String ABNORMAL_CHECK_URL = "https://m.4399api.com/openapiv2/oauth-abnormalCheck.html";
            private static final int ABNORMAL_CODE = 105;
            private long lastCheck;

            // Sends the state and the stored login type, which has a fixed default. A 105 reply
            // with a JSON body opens a countdown dialog using its content, its button text
            // (defaulting to the confirm string resource) and its time (defaulting to 30).
            private void checkAbnormal(String state) {
                Request.post()
                        .setUrl(ABNORMAL_CHECK_URL)
                        .addBodyParams(getProvider().getDeviceParams()
                                .putItem("state", state)
                                .putItem("source", EncryptedPrefs.readString("key_abnormal_check_login_type", "4399")))
                        .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                            @Override
                            public void onResult(Result<JsonResponse> result) {
                                if (result.getCode() == ABNORMAL_CODE) {
                                    JSONObject json = result.getData().getJson();
                                    if (json != null) {
                                        CountdownDialog.show11(json.optString("content"),
                                                json.optString("btn_ok", ResUtils.getString2(ResUtils.getStringId("m4399_action_confirm"))),
                                                json.optInt("time", 30),
                                                state);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onTick(boolean counting,
                               long lifetime,
                               long total,
                               long increment) {
                // Unlike the heartbeat, this ignores counting, so time accumulates even while the
                // timer is paused.
                elapsed += increment;
                long current = System.currentTimeMillis();
                Initializer.logger.f("[KICK] ******> on tick ... {0}, {1}, {2}", current, lastCheck, elapsed);
                if (elapsed >= interval) {
                    // Retain extra time millis for next timing.
                    elapsed = elapsed - interval;

                    // The guard is interval*1000 minus 500 ms, so an interval of 30 needs 29500
                    // ms.
                    if (current - lastCheck >= interval * 1000L - 500L) {
                        final UserModel user = getProvider().getUser();
                        // Only a valid user who has finished phone binding is checked. Otherwise
                        // lastCheck is left as it was, so the check is retried when elapsed next
                        // reaches interval.
                        if (user.isValid() && LoginBindPhone.finished) {
                            checkAbnormal(user.state);
                            lastCheck = current;
                            // elapsed is cleared after a check, dropping any remainder.
                            elapsed = 0L;
                            Initializer.logger.f("[KICK] ******> check state ... {0}", current);
                        }
                    }
                }
            }
        };
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    private static void reportAction(String action) {
        final JsonMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("action", action);
        params.put("state", SdkProvider.getInstance().getUser().state);
        // The URL comes from server config, so getServerInfo must be loaded before any report.
        Request.post().setUrl(SdkProvider.getInstance().getServerInfo().heartbeat.url).addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // A dialog is considered only when the reply has a JSON body; the code,
                        // the msg text and the buttons array are passed on.
                        if (result.getData() != null && result.getData().getJson() != null) {
                            AccountFacade.showDialogForCode(SdkProvider.getInstance().getActivity(), result.getCode(), result.getData().getJson().optString("msg"),
                                    result.getData().getJson().optJSONArray("buttons"));
                        }
                    }
                });
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final AppConfig config = getProvider().getServerInfo();
        final ActiveTimer timer = getProvider().getActiveTimer();
        timer.addLifecycleListener(createActionListener());
        timer.addTickListener(createHeartbeatTimer(config.heartbeat.interval));
        AppConfig.KickConfig kick = config.kick;
        // The kick task is registered only when kick.enabled is set, and its interval comes from
        // the same config.
        if (kick.enabled) {
            timer.addTickListener(createKickTimer(kick.interval));
        }
        timer.startNow();
    }
}
