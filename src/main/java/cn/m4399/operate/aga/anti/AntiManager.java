/*
 * Drives anti-addiction popups for the signed-in user by acting as the AntiView that its
 * controller, popup manager and watch scheduler all call back into. init must run first, because
 * nearly every other method dereferences the objects it builds. Once started, the WatchScheduler
 * calls setCancelable every five seconds. Each unpaused call advances the remaining and elapsed
 * counters by step, and asks the controller to refresh when elapsed crosses its interval. The
 * controller's callbacks then show bubbles and dialogs, some only once per user, and
 * onDelayedCheck arms a repeating Countdown that shows staged bubbles and finally a blocking
 * dialog.
 */
package cn.m4399.operate.aga.anti;

import android.text.TextUtils;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.Notice;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.PopupResponse;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyTipInfo;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Control popups for anti-addiction, such as request behaviours, show/hide dialogs
 * etc.
 * <p>
 * The popups are updated by the data from the controller, while the data is
 * refreshed by a watch scheduler.
 */
public class AntiManager implements AntiView {

    /**
     * Base tick in milliseconds; the Countdown is reposted every TICK_MS * 5, that is 5000 ms.
     */
    private static final int TICK_MS = 1000;
    /**
     * Default per-tick step in the counters, and also the fixed per-run decrement and stage window
     * width in Countdown, whatever setStep later sets.
     */
    private static final int DEFAULT_STEP = 5;
    static SdkLogger LOG = LogHelper.createLogger("Aga");
    private final MainHandler handler = new MainHandler();
    /**
     * Posted on handler to make the controller refresh its data outside the scheduler's regular
     * tick.
     */
    private final Runnable watchTick = new Runnable() {
        @Override
        public void run() {
            controller.refresh();
        }
    };
    private AntiPopupManager dialogs;
    private AntiAddictionHandler controller;
    private Countdown countdown;
    // Every step is added to these counters
    private int remaining = 1;
    /**
     * Both counters restart at 1 when watching starts and are set to -1 when a popup shows or
     * watching stops; getStage reports remaining, while only elapsed decides when to refresh, and
     * onCancel resets only elapsed.
     */
    private int elapsed = 1;
    /**
     * Changed by setStep; it is added to both counters and to the stored count, and it is the
     * window tested against controller.interval.
     */
    private int step = DEFAULT_STEP;
    // Pauses the countdown, but the scheduler is still going
    private boolean paused;
    private WatchScheduler scheduler;

    /**
     * Does nothing when controller.checkUidChanged() returns false; otherwise it starts the
     * scheduler, drops queued work and restarts both counters so the first interval is measured
     * from now.
     */
    private void startWatch(boolean onceNow) {
        if (!controller.checkUidChanged())
            return;

        LOG.debugObj("start watch");
        // Start a timer to trigger the update units periodically.
        scheduler.start();

        // Clears anything still queued on this handler, such as an earlier watchTick or Countdown,
        // before counting anew.
        handler.cancelAll();

        remaining = 1;
        elapsed = 1;
        // Run it now if you need to refresh the data immediately.
        if (onceNow) {
            handler.postNow(watchTick);
        }
    }

    private void clearController() {
        controller.dismissDialog();
    }

    @Override
    public void onData(Map<String, Object> attr) {
        controller.resumeWithParams(attr);
    }

    /**
     * WatchScheduler's tick calls this with true while SdkProvider is not ready, which pauses both
     * this counting and any running Countdown. Example with step 5 and interval 60: starting from
     * 1, elapsed reaches 56 (56 % 60 = 56, no refresh), then 61, where 61 % 60 = 1 < 5 triggers an
     * immediate refresh.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        paused = cancelable;
        if (cancelable) return;

        remaining += step;
        elapsed += step;

        // Record for the statistic.
        AntiPrefs.addCount(controller.getUid(), step);

        // Refresh immediately once the elapsed time reaches the controller's interval.
        if (elapsed % controller.interval < step) {
            handler.postNow(watchTick);
        }
    }

    /**
     * A shown popup stops the countdown, marks both counters -1 and resets the controller.
     */
    @Override
    public void onShow() {
        // Hide the old countdown callback.
        onHide();
        remaining = -1;
        elapsed = -1;
        controller.reset();
    }

    /**
     * Only the elapsed count restarts, so with step 5 and interval 60 the next refresh comes when
     * elapsed is 61 again; remaining keeps its value.
     */
    @Override
    public void onCancel() {
        elapsed = 1;
    }

    @Override
    public void onReady() {
        // Hide the prompt
        dialogs.dismissPrompt();
    }

    @Override
    public int getStage() {
        return remaining;
    }

    /**
     * Bubbles without content are skipped rather than shown empty.
     */
    @Override
    public void onResultData(NoticeInfo bubble, Map<String, Object> attr) {

        LOG.debugObj("onBubbleShow->={0}", bubble);
        if (TextUtils.isEmpty(bubble.content)) return;

        dialogs.showBubble(bubble, attr);
    }

    /**
     * For onlyFirst dialogs, the per-uid flag is read and then set to true, so the dialog appears
     * on the first call for that user and not again while the stored flag stays set.
     */
    @Override
    public void onRefreshData(Notice dialog, Map<String, Object> attr) {

        boolean dialogShouldShow = true;
        if (dialog.onlyFirst) {
            String installKey = SdkProvider.getInstance().getUser().uid
                    + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            dialogShouldShow = !EncryptedPrefs.readBoolean(installKey, false);
            EncryptedPrefs.writeBoolean(installKey, true);
        }

        LOG.debugObj("onDialogShow->show={0},dialog={1}", dialogShouldShow, dialog);

        if (dialogShouldShow) {
            dialogs.showDialogInUI(dialog, attr);
        }
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void fetchUser(UserModel userScope, ResultCallback<PopupConfig3> callback) {
        controller.request(userScope, callback);
    }

    /**
     * Wraps the caller's callback so that a successful result first completes SDK initialization
     * with the user's validity and data; the caller's callback then runs for every result, success
     * or not.
     */
    public void verifyUser(UserModel userScope,
                           boolean blockingUI,
                           boolean check,
                           final ResultCallback<PopupConfig3> then) {
        controller.requestWithCheck(userScope, blockingUI, check, new ResultCallback<PopupConfig3>() {
            @Override
            public void onResult(Result<PopupConfig3> result) {
                if (LoginChecks.isCodeOk(result)) {
                    Initializer.finishInit(userScope.isValid(), userScope.toUser());
                }
                then.onResult(result);
            }
        });
    }

    public void setAntiEnabled(boolean enable) {
        controller.handled = enable;
    }

    /**
     * Because destroy releases dialogs and sets handled to false, a restarted watch begins with
     * anti-addiction disabled until a Countdown reaches zero or setAntiEnabled is called.
     */
    public void restart(boolean immediate) {
        // stop the old watcher
        destroy();
        // occur new watcher, start immediately if need
        startWatch(immediate);
    }

    /**
     * Like destroy, but it keeps the dialogs and the enabled flag; it returns early if init has
     * not created the scheduler.
     */
    public void stopAll() {
        if (scheduler == null) return;

        scheduler.cancel();

        onHide();
        remaining = -1;
        elapsed = -1;
        controller.reset();
    }

    /**
     * Cancels the scheduler, releases dialogs and disables anti-addiction, then stops the
     * countdown and resets the counters and controller; before init it returns without doing
     * anything.
     */
    public void destroy() {
        LOG.debugObj("anti destroy");

        if (scheduler == null) return;

        scheduler.cancel();

        release();

        onHide();

        remaining = -1;
        elapsed = -1;
        controller.reset();
    }

    public void release() {
        if (null != dialogs) {
            dialogs.release();
        }
        setAntiEnabled(false);
        clearController();
    }

    public int getLimit() {
        return controller.resultCode;
    }

    public boolean isEnabled() {
        return controller.handled;
    }

    public void init() {
        String pf = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());

        // A zero count under today's date key means today is not recorded yet, so every stored
        // count is cleared and today is marked with 1, making counts start over each day.
        int count = AntiPrefs.getCount(pf);
        if (count == 0) {
            AntiPrefs.clearAll();
            AntiPrefs.putCount(pf, 1);
        }

        // Anti-addiction dialogs manager
        dialogs = new AntiPopupManager(this);

        controller = new AntiAddictionHandler(this);

        // Timer scheduler to conduct the manager.
        scheduler = new WatchScheduler(this);
    }

    public boolean isOpen() {
        return controller.useToken;
    }

    @Override
    public void onEventData(FaceVerifyTipInfo bubble,
                            Map<String, Object> attr) {

        LOG.debugObj("onBubbleShow->={0}", bubble);
        if (TextUtils.isEmpty(bubble.content)) return;

        dialogs.showBubbleEntity(bubble, attr);
    }

    /**
     * Uses the same once-per-user rule as onRefreshData but with its own key, so each popup kind
     * tracks its first showing separately.
     */
    @Override
    public void onNoticeData(LoginConfig dialog,
                                   Map<String, Object> attr) {

        boolean dialogShouldShow = true;
        if (dialog.onlyFirst) {
            String installKey = SdkProvider.getInstance().getUser().uid
                    + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            dialogShouldShow = !EncryptedPrefs.readBoolean(installKey, false);

            EncryptedPrefs.writeBoolean(installKey, true);
        }

        LOG.debugObj("onAntiAuthDialogShow->show={0},dialog={1}", dialogShouldShow, dialog);

        if (dialogShouldShow) {
            dialogs.showTipDialog(dialog, attr, null);
        }
    }

    /**
     * Only one Countdown runs at a time: the previous one is cancelled before the new one is
     * posted to repeat.
     */
    @Override
    public void onDelayedCheck(Notice dialog,
                               Map<String, Object> attr,
                               PopupConfig3.Countdown retain,
                               int count) {
        if (countdown != null) {
            countdown.cancel();
        }

        countdown = new Countdown(dialog, attr, retain, count);

        // Check the popup queue with period.
        handler.postForever(countdown, TICK_MS * 5);
    }

    @Override
    public void onActionData(PopupResponse config,
                             Map<String, Object> attr) {
        dialogs.showPrompt(config, attr);
    }

    @Override
    public void setLoading(boolean isLoginMode) {
        dialogs.setLoginMode(isLoginMode);
    }

    @Override
    public void onPopupData(PopupConfig dialog,
                            Map<String, Object> attr) {

        boolean dialogShouldShow = true;
        if (dialog.onlyFirst) {
            String key = SdkProvider.getInstance().getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            dialogShouldShow = !EncryptedPrefs.readBoolean(key, false);

            EncryptedPrefs.writeBoolean(key, true);
        }

        LOG.debugObj("onManualCheckDialogShow->show={0},dialog={1}", dialogShouldShow, dialog);

        if (dialogShouldShow) {
            dialogs.showOptionDialog(dialog, attr, null);
        }
    }

    @Override
    public boolean isActive() {
        return dialogs.isShowing();
    }

    /**
     * Stopping the countdown is all the hide work here; onShow, stopAll and destroy all go through
     * it.
     */
    @Override
    public void onHide() {
        if (countdown != null) {
            countdown.cancel();
        }
    }

    @Override
    public void onStatusData(FaceVerifyInfo faceVerifyInfo,
                             Map<String, Object> attr) {
        boolean dialogShouldShow = true;
        if (faceVerifyInfo.onlyFirst) {
            String installKey = SdkProvider.getInstance().getUser().uid
                    + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            dialogShouldShow = !EncryptedPrefs.readBoolean(installKey, false);

            EncryptedPrefs.writeBoolean(installKey, true);
        }

        LOG.debugObj("onFVStatusDialogShow->show={0},dialog={1}", dialogShouldShow, faceVerifyInfo);

        if (dialogShouldShow) {
            dialogs.showConfirmDialog(faceVerifyInfo, attr);
        }
    }

    /**
     * Counts a number down by DEFAULT_STEP on each run and shows the bubble for any moment it
     * lands on; at zero it enables anti-addiction, shows the final dialog and stops acting.
     * Example with moments [60, 30] and count 70: runs give 65 (nothing), 60 (bubble for 60), 55
     * through 35 (nothing), 30 (bubble for 30), then 0 (final dialog).
     */
    private class Countdown implements Runnable {
        private final PopupConfig3.Countdown callback;
        private final Notice dialog;
        private final Map<String, Object> params;
        private int count;
        private boolean cancelled;

        private Countdown(Notice dialog,
                          Map<String, Object> attr,
                          PopupConfig3.Countdown retain,
                          int count) {
            callback = retain;
            this.dialog = dialog;
            this.count = count;
            params = attr;
        }

        /**
         * Returns 0 once remaining is used up, the first stage idx with idx - 5 < remaining <=
         * idx, or -1 when none matches; the window is as wide as one decrement, so each stage is
         * hit on at most one run.
         */
        private int findStage(int remaining, List<Integer> stages) {
            if (remaining <= 0) return 0;

            for (int idx : stages) {
                if (remaining > idx - AntiManager.DEFAULT_STEP && remaining <= idx) {
                    return idx;
                }
            }

            return -1;
        }

        /**
         * Sets the flag as well as removing the pending post, so a run already under way or
         * reposted returns without acting.
         */
        private void cancel() {
            cancelled = true;
            count = 0;
            handler.removePending(this);
        }

        @Override
        public void run() {
            // While paused, runs return before decrementing, so paused time does not count down.
            if (cancelled || paused) return;

            // The decrement sits inside the log argument, so it happens whether or not debug
            // output is enabled.
            LOG.debugObj("count down remain ={0}", (count -= AntiManager.DEFAULT_STEP));

            final int showAt = findStage(count, callback.moments);
            if (showAt > 0) {
                // A stage with no entry in popupsByMoment shows nothing.
                NoticeInfo notice = callback.popupsByMoment.get(showAt);
                if (notice != null) {
                    dialogs.showBubble(notice, params);
                }
            } else if (showAt == 0) {
                // Final stage: anti-addiction is switched on, and the run marks itself cancelled
                // so later repeats return at once.
                setAntiEnabled(true);
                dialogs.showDialogInUI(dialog, params);
                cancelled = true;
            }
        }
    }
}
