/*
 * Holds the cloud pay data sources and keeps per-user order history in step with the SDK's
 * logged-in user. The sources cover pay config, balance, coupons, tips, pay info and status. Once
 * a pay config loads, loadUser registers this manager as a user observer and binds the current
 * user; update then rebinds or clears on later changes. Binding creates an OrderHistoryStore that
 * uses the config's orderLifetime, restarts the OrderInquirer when an interceptor is set, and
 * clears the balance cache. fetchPayData and fetchGiftData fire their requests together and report
 * through a BatchCallback sized to the request count.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.history.OrderInquirer;
import cn.m4399.operate.recharge.status.StatusLoader;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayManager implements Observer {

    final PayConfigLoader payConfigRepo;
    final BalanceQuery balanceStore;
    final CouponRepository payRecordStore;
    final PayTipsManager giftStore;
    final PayInfoRequester rechargeStore;
    final StatusLoader rechargeStatus;
    OrderHistoryStore historyStore;
    OrderInquirer historyHolder;
    // Re-inquired orders go to the order history unless a caller registers its own interceptor.
    private OrderNotifier.OrderInterceptor historyCallback = OrderNotifier.HISTORY;

    /**
     * Device summary JSON captured in loadUser. checkCloudConfig compares its GAME_KEY with a
     * newly supplied summary.
     */
    private String cloudConfig;
    private String uid;

    public CloudPayManager() {
        payConfigRepo = new PayConfigLoader();
        balanceStore = new BalanceQuery();
        payRecordStore = new CouponRepository();
        giftStore = new PayTipsManager();
        rechargeStore = new PayInfoRequester();
        rechargeStatus = new StatusLoader();
    }

    /**
     * Same steps as bindUser. payConfig must be non-null, because orderLifetime is read from it.
     */
    private void initHistory(String uid) {
        this.uid = uid;
        historyStore = new OrderHistoryStore(uid, payConfigRepo.payConfig.orderLifetime);
        if (historyCallback != null) {
            if (historyHolder != null) {
                // The old inquirer is stopped before it is replaced, so the dropped instance does
                // not keep running.
                historyHolder.stop();
            }
            historyHolder = new OrderInquirer(historyCallback);
            historyHolder.start2();
        }
        balanceStore.clearCache();
    }

    private void loadUser() {
        cloudConfig = SdkProvider.getInstance().getDeviceSummary();
        // Runs after every successful config load from refreshPayConfig or refreshUser.
        SdkProvider.getInstance().addUserObserver(this);
        UserModel user = SdkProvider.getInstance().getUser();
        // Only a valid user is bound here; otherwise binding waits for a later update
        // notification.
        if (user.isValid()) {
            bindUser(user.uid);
        }
    }

    /**
     * Used when the user's uid becomes empty. historyStore becomes null afterwards, so readers
     * must allow for null.
     */
    private void clearUser() {
        uid = null;
        historyStore = null;
        if (historyHolder != null) {
            historyHolder.stop();
            historyHolder = null;
        }
        balanceStore.clearCache();
    }

    PayConfig getCurrentPay() {
        return payConfigRepo.payConfig;
    }

    /**
     * 获取支付及余额信息。
     *
     * @param host     当前页面
     * @param callback 回调
     */
    void fetchPayData(Activity host, final OperateCallback callback) {
        // Count 3 matches the three requests below (balance, pay info, coupons), whose answers may
        // arrive in any order.
        BatchCallback bc = new BatchCallback(3) {
            @Override
            public void onResult(int count, String error) {
                callback.onResult(count, error);
            }
        };

        // 获取账号余额
        balanceStore.clearCache();
        balanceStore.fetchBalance(host, new ResultCallback<Double>() {
            @Override
            public void onResult(Result<Double> result) {
                bc.onResult(result);
            }
        });
        // 获取支付通道、优惠等和充值相关的数据
        rechargeStore.requestPayInfo(PayManager.getInstance().getSession().origin.getMoney(),
                new ResultCallback<RechargeResponse>() {
                    @Override
                    public void onResult(Result<RechargeResponse> result) {
                        bc.onResult(result);
                    }
                });
        // 获取优惠券数据
        payRecordStore.fetchCoupons(PayManager.getInstance().getSession().origin.getMoney(),
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        bc.onResult(result);
                    }
                });
    }

    /**
     * 获取游戏福利相关信息。
     *
     * @param callback 回调
     */
    void fetchGiftData(final OperateCallback callback) {
        // Count 1: only the tips request reports into this batch.
        BatchCallback bc = new BatchCallback(1) {
            @Override
            public void onResult(int count, String error) {
                callback.onResult(count, error);
            }
        };

        giftStore.requestTips(new ResultCallback<PayTipsManager.PayTipsData>() {
            @Override
            public void onResult(Result<PayTipsManager.PayTipsData> result) {
                bc.onResult(result);
            }
        });
    }

    /**
     * If no uid is bound yet and the current user is valid, the user is bound at once, which needs
     * a loaded payConfig. An already bound user keeps its current OrderInquirer until the next
     * bind.
     */
    void setHistoryCallback(@NonNull OrderNotifier.OrderInterceptor callback) {
        historyCallback = callback;
        UserModel user = SdkProvider.getInstance().getUser();
        if (TextUtils.isEmpty(uid) && user.isValid()) {
            bindUser(user.uid);
        }
    }

    /**
     * The callback gets the result either way; on success loadUser runs first, so a valid user is
     * already bound when the callback sees the result.
     */
    void refreshPayConfig(final ResultCallback<PayConfig> callback) {
        payConfigRepo.loadPayConfig(new ResultCallback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    loadUser();
                }

                callback.onResult(result);
            }
        });
    }

    /**
     * Compares GAME_KEY in the stored and new device summaries. A different game, no stored
     * summary, or unparsable JSON drops the pay config. The same game with another uid rebuilds
     * history for that uid, and the same game with the same uid does nothing. The stored summary
     * itself is not replaced here.
     */
    void checkCloudConfig(String cloudConfig, String uid) {
        boolean sameGame = false;
        try {
            if (this.cloudConfig != null) {
                JSONObject a = new JSONObject(this.cloudConfig);
                JSONObject b = new JSONObject(cloudConfig);
                sameGame = TextUtils.equals(a.optString("GAME_KEY"), b.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!sameGame) {
            PayManager.LOG.debug("CloudPay: clear previous pay config");
            // With the config null, hasPayConfig returns false and update skips binding until a
            // config is loaded again.
            payConfigRepo.payConfig = null;
        } else if (!TextUtils.equals(uid, this.uid)) {
            PayManager.LOG.debug("CloudPay: create new user pay history");
            initHistory(uid);
        }
    }

    /**
     * Like initHistory, this stops an existing historyHolder. payConfig must be loaded
     * before this call.
     */
    void bindUser(String uid) {
        this.uid = uid;
        this.historyStore = new OrderHistoryStore(uid, payConfigRepo.payConfig.orderLifetime);
        if (historyCallback != null) {
            if (historyHolder != null) {
                historyHolder.stop();
            }
            historyHolder = new OrderInquirer(historyCallback);
            historyHolder.start2();
        }
        balanceStore.clearCache();
    }

    /**
     * True only for a loaded config with at least one channel.
     */
    boolean hasPayConfig() {
        PayConfig config = payConfigRepo.payConfig;
        return config != null && !config.isChannelListEmpty();
    }

    /**
     * Same reload as refreshPayConfig but with no callback; a failed load changes nothing.
     */
    void refreshUser() {
        payConfigRepo.loadPayConfig(new ResultCallback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    loadUser();
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;
            if (payConfigRepo.payConfig == null) {
                // Without a pay config, loadUser binds the user once the config is loaded.
                if (TextUtils.isEmpty(user.uid)) {
                    clearUser();
                }
                return;
            }
            if (this.uid == null) {
                bindUser(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                clearUser();
            } else if (!TextUtils.equals(user.uid, this.uid)) {
                initHistory(user.uid);
            }
        }
    }
}
