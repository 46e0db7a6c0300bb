/*
 * Singleton that runs one recharge at a time. recharge() shows a dialog, prepareRecharge() loads
 * the pay config if it is missing, and startPayFlow() builds the shared OrderModel session and
 * sends a pay-index request whose code picks a path. The paths are a cloud handoff, a popup
 * followed by precheck, or an error. precheck() fetches pay data and the white list, then
 * openRechargeUi() picks a channel and coupon and starts the recharge activity. The recharging
 * flag, callback, status and session are shared across these steps, and notifyResult() and
 * finishRecharge() clear callback and recharging after delivering, so each recharge's callback
 * fires at most once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.history.OrderInquirer;
import cn.m4399.operate.recharge.status.StatusLoader;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.account.AccountFacade;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayManager {
    /**
     * Marks a launched recharge UI with no outcome yet; the 2-second check in openRechargeUi()
     * looks for this value.
     */
    public static final int STATUS_PROCESSING = -2;
    public static final int STATUS_NONE = -1;
    public static final SdkLogger LOG = LogHelper.createLogger("Pay");

    private static final PayManager INSTANCE = new PayManager();
    // 充值状态及引用的持有
    private final CloudPayManager rechargeState;
    /**
     * Main-looper handler used for the delayed launch check.
     */
    private final Handler handler;
    final WhiteListChecker payChecker;

    /**
     * Latest outcome of the current recharge; it is null before any UI launch and after cancel(),
     * in which case getCurrentStatus() returns a code 9 status.
     */
    private PayStatus status;
    /**
     * Rebuilt by startPayFlow() for every recharge and shared by all pages; isBroken() treats null
     * as broken.
     */
    private OrderModel rechargeSession;
    private OperateCenter.PayCallback callback;
    /**
     * Set by startPayFlow() and cleared by notifyResult(), finishRecharge() or cancel(); while it
     * is true, recharge() and cloudRecharge() reject new calls with code 5.
     */
    private boolean recharging;
    private boolean cloudPay;

    private PayManager() {
        handler = new Handler(Looper.getMainLooper());
        rechargeState = new CloudPayManager();
        payChecker = new WhiteListChecker();
    }

    public static PayManager getInstance() {
        return INSTANCE;
    }

    public void resetState() {
        rechargeState.refreshUser();
    }

    /**
     * The session is checked before the user, so a null session short-circuits before getUser() is
     * called.
     */
    public boolean isBroken() {
        SdkProvider sdkProvider = SdkProvider.getInstance();
        return !sdkProvider.hasContext()
                || rechargeSession == null
                || !sdkProvider.getUser().isValid()
                || !rechargeState.hasPayConfig();
    }

    /**
     * Runs after precheck succeeds. With no usable channel it fails at once with code 5 through
     * finishRecharge(); otherwise it stores the channel and coupon on the session, marks the
     * status as processing and launches the activity.
     */
    final void openRechargeUi(Activity topActivity) {
        String lastChannelId = findAvailableChannel();
        if (lastChannelId == null) {
            status = new PayStatus(5)
                    .setDetailsRes(ResUtils.getStringId("m4399_ope_pay_error_no_available_channel"));

            finishRecharge();
        } else {
            rechargeSession.setChannelId(lastChannelId);
            // 选择优先级最高的可用代金券
            rechargeSession.setCouponId(getPayChannelId(lastChannelId));
            rechargeState.giftStore.clear();
            status = new PayStatus(STATUS_PROCESSING)
                    .setDetailsRes(ResUtils.getStringId("m4399_ope_pay_status_processing_details"))
                    .setTipRes(ResUtils.getStringId("m4399_ope_pay_status_processing_tips"));
            AbsActivity.newBuilder(topActivity, RechargeActivity.class)
                    .withFragment(ChannelFragment.class)
                    .start();

            // 2s 检测是否打开充值页面，否则返回吊起失败
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires after 2000 ms. If the status is still processing, the caller gets code
                    // 5 and all pending work on this handler is dropped.
                    if (status != null && status.code == STATUS_PROCESSING) {
                        notifyResult(new Result<Void>(5, false,
                                ResUtils.getStringId("m4399_ope_pay_error_activity_not_start")));
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Prefers the stored latest channel, passing the first sorted channel's id to ChannelPref,
     * when that channel is a known code and usable for this session. Otherwise it returns the
     * first sorted channel the session accepts. For example, with sorted [a, b] and a stored c
     * that is unusable, it returns a if a is usable, else b, else null.
     */
    private String findAvailableChannel() {
        List<PayChannel> channels = getAccount().getSortedChannels();
        // An empty list gives null, which openRechargeUi() turns into a code 5 failure.
        if (channels.isEmpty()) {
            return null;
        }

        // 如果该缓存失效，使用排序后的第一个可用渠道替换
        String channelId = ChannelPref.getLatestChannel(channels.get(0).id);
        // 该已知渠道可能没有包含在“账号配置-充值渠道”中，需要再次判断
        if (rechargeSession == null) {
            return null;
        }
        if (GameBoxErrorCodes.isKnownCode(channelId) && rechargeSession.isChannelUsable(channelId)) {
            return channelId;
        }
        for (PayChannel channel : channels) {
            if (rechargeSession.isChannelUsable(channel.id)) {
                return channel.id;
            }
        }
        return null;
    }

    /**
     * Fails with code 5 straight away when isBroken(). Otherwise it fetches pay data and then the
     * white list, and opens the recharge UI only if both succeed. Each path dismisses the dialog
     * only while the activity is alive.
     */
    final void precheck(final Activity activity, final ProgressDialog dialog) {
        if (isBroken()) {
            if (AppChecker.isActivityAlive(activity)) {
                dialog.dismiss();
            }

            notifyResult(new Result<Void>(5, false, ResUtils.getStringId("m4399_error_broken_state")));
            return;
        }

        rechargeState.fetchPayData(activity, new OperateCallback() {
            @Override
            public void onResult(int code, String message) {
                if (code == 0) {
                    // On code 0 the white-list result decides the outcome, and the return below
                    // skips the shared failure path.
                    payChecker.checkWhiteList(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Result<Boolean> result) {
                            if (AppChecker.isActivityAlive(activity)) {
                                dialog.dismiss();
                            }

                            if (!result.isSuccess()) {
                                notifyResult(new Result<Void>(5, false, result.getMessage()));
                            } else {
                                openRechargeUi(activity);
                            }
                        }
                    });
                    return;
                }

                if (AppChecker.isActivityAlive(activity)) {
                    dialog.dismiss();
                }

                notifyResult(new Result<Void>(5, false, message));
            }
        });
    }

    /**
     * A null callback is only logged. A second call during a recharge gets code 5 on its own
     * callback, and the ongoing recharge's callback is left untouched.
     */
    public void recharge(Activity topActivity, Order inOrder, OperateCenter.PayCallback inCallback) {
        LOG.verbose("*****************: {0}, {1}", recharging, inOrder);
        if (inCallback == null) {
            LOG.error("Acme Pay SDK: recharge callback CANNOT be null!");
            return;
        }

        // 防止充值结果返回前，再次调用充值接口
        if (recharging) {
            inCallback.onResult(false, 5, ResUtils.getString(
                    ResUtils.getStringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        // The dialog is passed down the chain so that the step which ends the flow can dismiss it.
        ProgressDialog dialog = ProgressDialog.show2(topActivity,
                ResUtils.getStringId("m4399_ope_loading"));
        prepareRecharge(topActivity, dialog, inOrder, inCallback);
    }

    /**
     * True only when the account's bzTestSwitched flag is set and the white-list check passed;
     * when true, getPayChannelId() skips coupon selection.
     */
    public boolean isRechargeEnabled() {
        return getAccount().bzTestSwitched && payChecker.isWhiteListed();
    }

    /**
     * Meant for pages already open. When the state is broken it toasts the reason, falling back to
     * a fixed string if there is no app context, records the reason as status code 5 and finishes
     * the activity; it returns whether this happened.
     */
    public boolean checkBrokenState(FragmentActivity activity) {
        if (isBroken()) {
            String reason;
            Context appContext = SdkCore.getAppContext();
            if (appContext != null) {
                reason = appContext.getString(ResUtils.getStringId("m4399_error_broken_state"));
            } else {
                reason = "Acme Pay sdk: state broken";
            }

            UiHelper.showToastText(reason);
            status = new PayStatus(5).setDetails(reason);
            if (AppChecker.isActivityAlive(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    public boolean isCloudPay() {
        return cloudPay;
    }

    public void setCloudPay(boolean cloudPay) {
        this.cloudPay = cloudPay;
    }

    /**
     * A failed config load calls the given callback directly with code 5, because recharging is
     * not set yet and notifyResult() would ignore the result.
     */
    void prepareRecharge(final Activity activity,
                         final ProgressDialog dialog,
                         final Order order,
                         final OperateCenter.PayCallback callback) {
        LOG.verbose("----------: prepareRecharge: {0}", order);
        if (rechargeState.hasPayConfig()) {
            startPayFlow(activity, dialog, order, callback);
        } else {
            rechargeState.refreshPayConfig(new ResultCallback<PayConfig>() {
                @Override
                public void onResult(Result<PayConfig> result) {
                    if (result.isSuccess()) {
                        startPayFlow(activity, dialog, order, callback);
                    } else {
                        dialog.dismiss();

                        callback.onResult(false, 5, result.getMessage());
                    }
                }
            });
        }
    }

    void startPayFlow(final Activity activity, final ProgressDialog dialog,
                      final Order order, final OperateCenter.PayCallback callback) {
        // 充值状态初始化，此后各页面持有的订单信息是同一份。
        rechargeSession = OrderModel.create(order);
        // From this point, notifyResult() and finishRecharge() deliver to this callback.
        this.callback = callback;
        recharging = true;

        ChannelPref.refreshChannel(rechargeState.getCurrentPay());

        RechargeChecker checker = new RechargeChecker();
        // 确认是否可以充值
        if (!checker.checkAll(order, getAccount(), activity)) {
            dialog.dismiss();
            return;
        }

        // 初始化要充值的币种
        rechargeSession.setCurrency(getAccount().currency);

        // The pay-index response chooses the path. With a cloud config, every response goes
        // straight to precheck whatever its code.
        new PayIndexRequest().requestPayIndex(order, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                if (OperateCenter.getInstance().getConfig().isForCloud()) {
                    precheck(activity, dialog);
                    return;
                }

                final int code = result.getCode();
                switch (code) {
                    // 200: a response with yun_game set to 1 goes to CloudPayHandler with the
                    // caller's callback; any other response continues to precheck.
                    case 200:
                        if (isYunGame(result.getData().getJson())) {
                            dialog.dismiss();
                            new CloudPayHandler(callback).forwardToGameBox(order);
                        } else {
                            precheck(activity, dialog);
                        }
                        break;
                    // 11320 and 11321 show a popup built from the response JSON. Success continues
                    // to precheck, and failure reports the pay-index code together with the
                    // popup's message.
                    case 11320:
                    case 11321:
                        dialog.dismiss();
                        new FvPopupController().showFvPopup(activity,
                                result.getData().getJson(), new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        if (result.isSuccess()) {
                                            precheck(activity, dialog);
                                        } else {
                                            notifyResult(new Result<Void>(code, false, result.getMessage()));
                                        }
                                    }
                                });
                        break;
                    // 11323: the popup path reports only on failure, using the pay-index message;
                    // on success nothing is delivered here.
                    case 11323:
                        dialog.dismiss();
                        // 失败时返回的是预检请求的错误信息
                        final Result<JsonResponse> precheckResult = result;
                        new FvPopupController().showPopupFromJson(activity,
                                result.getData().getJson(), new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> popupResult) {
                                        if (!popupResult.isSuccess()) {
                                            notifyResult(
                                                    new Result<Void>(code, false, precheckResult.getMessage()));
                                        }
                                    }
                                });
                        break;
                    // Any other code is shown as a login error. Code 58 is reported as success;
                    // every other code is reported as failure and also sent to ErrorReporter under
                    // the action pay.precheck, together with the order parameters.
                    default:
                        dialog.dismiss();

                        AccountFacade.showLoginError(activity, code, result.getMessage());
                        notifyResult(new Result<Void>(code, code == 58, result.getMessage()));

                        if (code != 58) {
                            new ErrorReporter()
                                    .withAction("pay.precheck")
                                    .withParams(PayIndexRequest.buildPayParams(order))
                                    .withErrorResponse(String.valueOf(result))
                                    .withStatusCode(result.getCode())
                                    .send();
                        }
                        break;
                }
            }
        });
    }

    /**
     * A null JSON or a missing key gives false.
     */
    final boolean isYunGame(JSONObject json) {
        return json != null && json.optInt("yun_game", 0) == 1;
    }

    /**
     * Applies the same null-callback and repeat-call guards as recharge(), then passes the raw
     * args to CloudPayHandler; no session is built and recharging is not set here.
     */
    public void cloudRecharge(final Activity topActivity, final Map<String, String> args, OperateCenter.PayCallback callback) {
        LOG.verbose("*******-------####: on going? {0}, cloud pay args: {1}", recharging, args);
        if (callback == null) {
            LOG.error("Acme Pay SDK: recharge callback CANNOT be null!");
            return;
        }
        // 防止充值结果返回前，再次调用充值接口
        if (recharging) {
            callback.onResult(false, 5,
                    ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        new CloudPayHandler(callback).handleRequest(topActivity, args);
    }

    public OrderInquirer getOrderHistory() {
        return rechargeState.historyHolder;
    }

    /**
     * Acts only during a recharge. finishRecharge() reports status code 1 with the cancelled
     * message, then status and session are cleared, so getCurrentStatus() falls back to code 9 and
     * isBroken() becomes true.
     */
    public void cancel() {
        if (recharging) {
            status = new PayStatus(1)
                    .setDetailsRes(ResUtils.getStringId("m4399_ope_pay_status_cancelled_details"));
            finishRecharge();
            recharging = false;

            // 清空充值记录
            status = null;
            rechargeSession = null;
        }
    }

    /**
     * The code 3 result reaches a callback only if a recharge is ongoing, because notifyResult()
     * ignores it otherwise.
     */
    public void cancelWithCode(FragmentActivity activity, int errId) {
        UiHelper.showToastResource(errId);
        notifyResult(new Result<Void>(3, false, errId));
        if (AppChecker.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * Starts a gift-data fetch on rechargeState that reports through the given callback.
     */
    public void addRefreshListener(OperateCallback callback) {
        rechargeState.fetchGiftData(callback);
    }

    public void addCallback(@NonNull OrderNotifier.OrderInterceptor callback) {
        rechargeState.setHistoryCallback(callback);
    }

    /**
     * Synchronized with finishRecharge(), so the two never deliver at the same time. Whichever
     * runs first clears callback and recharging, and any later result for the same recharge is
     * dropped.
     */
    synchronized void notifyResult(Result<Void> result) {
        LOG.verbose("+++++++++++++++++>>>>>: {0}, {1}, {2}", recharging, rechargeSession, result, callback == null);
        if (recharging) {
            if (callback != null) {
                callback.onResult(result.isSuccess(), result.getCode(), result.getMessage());
                callback = null;
            }
            recharging = false;
        }
    }

    public void setOrderInfo(String orderNo, String orderVerify) {
        rechargeState.checkCloudConfig(orderNo, orderVerify);
    }

    /**
     * Reports the value held in status, so status must be set before this is called. An unfinished
     * status whose session holds a coupon unlocks that coupon using the session's mark, payable
     * amount and status. A finished status saves the channel for the next findAvailableChannel().
     */
    public synchronized void finishRecharge() {
        LOG.verbose("*****************>>>>>: {0}, {1}, {2}, {3}", recharging, rechargeSession, status, callback == null);
        if (recharging) {
            // 充值未成功时，释放占用的优惠券
            if (!status.isFinished() && rechargeSession.hasCoupon()) {
                getSession().getCoupon()
                        .unlock(rechargeSession.getMark(),
                                rechargeSession.payableAmount(), rechargeSession.getStatus());
            }

            // 只有已成功的充值，才保存选择的充值渠道
            if (status.isFinished()) {
                ChannelPref.saveLatestChannel(rechargeSession.getChannelId());
            }

            if (callback != null) {
                callback.onResult(status.isFinished(), status.code, status.details);
                callback = null;
            }
            recharging = false;
        }
    }

    public OrderModel getSession() {
        return rechargeSession;
    }

    public CouponRepository getPayStore() {
        return rechargeState.payRecordStore;
    }

    public PayConfig getAccount() {
        return rechargeState.getCurrentPay();
    }

    public PayInfoRequester getWallet() {
        return rechargeState.rechargeStore;
    }

    public PayTipsManager getSubmitter() {
        return rechargeState.giftStore;
    }

    public StatusLoader getStatusTracker() {
        return rechargeState.rechargeStatus;
    }

    /**
     * Never returns null; with no status, a code 9 status carrying the null-details message is
     * returned.
     */
    public PayStatus getCurrentStatus() {
        return status == null ?
                new PayStatus(9).setDetailsRes(ResUtils.getStringId("m4399_ope_pay_status_failed_details_null"))
                : status;
    }

    // 可用代金券
    public List<Coupon> getItemList() {
        return rechargeState.payRecordStore.coupons.usableCoupons;
    }

    /**
     * Returns the coupon store's unusable list, the counterpart of getItemList().
     */
    public List<Coupon> getRechargeItems() {
        List<Coupon> mAvailablePayItems = rechargeState.payRecordStore.coupons.unusableCoupons;
        return mAvailablePayItems;
    }

    public double getAmount() {
        return rechargeState.balanceStore.getBalance();
    }

    /**
     * Returns a coupon id for the channel. The result is empty when isRechargeEnabled() is true or
     * the channel is a blocking code. Otherwise it is the first usable coupon's id, provided a
     * bestCoupon exists: usable [c1, c2] with a bestCoupon gives c1, and an empty list gives "".
     */
    public String getPayChannelId(String channelId) {
        if (isRechargeEnabled()) {
            return "";
        }
        if (GameBoxErrorCodes.isBlockingCode(channelId)) {
            return "";
        }

        final List<Coupon> couponList = getItemList();
        return couponList.size() > 0 && rechargeState.payRecordStore.coupons.bestCoupon != null ?
                couponList.get(0).id : "";
    }

    public CouponRepository getPayModel() {
        return rechargeState.payRecordStore;
    }

    public OrderHistoryStore getLatestOrder() {
        synchronized (rechargeState) {
            return rechargeState.historyStore;
        }
    }
}
