/*
 * Turns a pay request that arrives as a string map into a platform pay flow, and can send an order
 * the other way as a broadcast. handleRequest checks the amount, mark, user state and device JSON,
 * then stamps the SDK version into the device info and stores it on SdkProvider and PayManager. It
 * then queries the user and, on success, starts PayManager's pay flow. Each reported validation
 * failure goes to the shared PayCallback with code 5 and a localized message. The progress dialog
 * shown at the start is dismissed on each early exit or handed on to the pay flow.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.SdkLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {

    // 目标应用(游戏盒子)接收充值请求的 Action.
    static final private String CLOUD_PAY_ACTION = "PayForCloud.ACTION_CLOUD_PAY";

    /**
     * Receives every error reported here and is passed on to startPayFlow, so one callback sees
     * both validation failures and the later pay result.
     */
    final OperateCenter.PayCallback listener;

    public CloudPayHandler(OperateCenter.PayCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns null after reporting an error when money is missing, not a number or zero, or when
     * mark is empty. Example: money "abc" fails parseInt, stays 0 and reports the order-args
     * error.
     */
    private Order buildPayRequest(Map<String, String> options) {
        // Check order
        int money = 0;
        String moneyStr = options.get("money");
        if (null != moneyStr) {
            try {
                money = Integer.parseInt(moneyStr);
            } catch (Throwable ignore) {
            }
        }

        if (money == 0) {
            reportError(ResUtils.getStringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        String mark = options.get("mark");
        if (TextUtils.isEmpty(mark)) {
            reportError(ResUtils.getStringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        Order order = new Order(money, mark);

        String supportExcess = options.get("support_excess");
        boolean excess = false;
        // parseBoolean yields true only for "true" in any letter case, so "1" or "yes" leave
        // excess false.
        if (supportExcess != null) {
            try {
                excess = Boolean.parseBoolean(supportExcess);
            } catch (Throwable ignore) {
            }
        }
        order.setSupportExcess(excess);

        String desc = options.get("commodity");
        if (!TextUtils.isEmpty(desc)) {
            order.setCommodity(desc);
        }

        // Passthrough is always set, even when the options lack it, because buildPassthrough never
        // returns null.
        String passthrough = buildPassthrough(options.get("passthrough"));
        order.setPassthrough(passthrough);

        return order;
    }

    /**
     * Parses the caller's JSON, or starts from an empty object when the input is empty or not
     * valid JSON, then sets source to 8002 and replaces any existing source. Example: {"a":1}
     * becomes an object holding a=1 and source=8002, while "oops" becomes one holding only
     * source=8002.
     */
    private String buildPassthrough(String passthrough) {
        JSONObject pt = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                pt = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (pt == null) pt = new JSONObject();

        try {
            pt.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pt.toString();
    }

    private void reportError(int msgId) {
        listener.onResult(false, 5, ResUtils.getString2(msgId));
    }

    /**
     * StringUtils.areAllNotEmpty must hold for both state and uid; otherwise the user-args error
     * is reported.
     */
    private boolean checkUserArgs(String state, String uid) {
        if (!StringUtils.areAllNotEmpty(state, uid)) {
            reportError(ResUtils.getStringId("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }
        return true;
    }

    /**
     * Requires deviceInfo to be a JSON object with a non-empty DEVICE_MODEL. Input that cannot be
     * parsed prints the stack trace and returns false.
     */
    private boolean checkDevice(String deviceInfo) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(deviceInfo);
            String model = obj.optString("DEVICE_MODEL", "");
            if (TextUtils.isEmpty(model)) {
                reportError(ResUtils.getStringId("m4399_ope_pay_cloud_error_device_error"));
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 捕获云游发起的支付请求，转为平台支付请求。
     *
     * @param act       当前 {@link Activity} 用于启动支付引导界面
     */
    public void handleRequest(final Activity act, final Map<String, String> arguments) {
        PayManager.LOG.verbose("Handle cloud pay request: {0}", arguments.keySet());

        // User info.
        final String state = arguments.get("state");
        final String uid = arguments.get("uid");
        String deviceInfo = arguments.get("device");

        // The dialog is shown before any check and stays up through the asynchronous user query.
        // Each path below must either dismiss it or pass it on.
        final ProgressDialog progress = ProgressDialog.show2(act, ResUtils.getStringId("m4399_ope_pay_cloud_message_processing"));

        final Order order = buildPayRequest(arguments);

        // The || short-circuits, so when the order is rejected checkUserArgs is not called and the
        // callback gets a single error.
        if (order == null || !checkUserArgs(state, uid)) {
            progress.dismiss();
            return;
        }

        if (!checkDevice(deviceInfo)) {
            progress.dismiss();
            return;
        }

        // Set SDK Version
        try {
            // checkDevice has already parsed this string. putOpt skips the key when the version is
            // null, and on a JSONException the unstamped string is kept.
            JSONObject obj = new JSONObject(deviceInfo);
            obj.putOpt("SDK_VERSION", SdkProvider.getVersion());
            deviceInfo = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final SdkProvider provider = SdkProvider.getInstance();
        // Both singletons receive the version-stamped device string before the user query starts.
        provider.setDeviceInfo(deviceInfo);

        final PayManager manager = PayManager.getInstance();
        manager.setOrderInfo(deviceInfo, uid);

        // 成功后将跳转支付引导界面
        provider.queryUser(state, uid, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> data) {
                // On success the user returned by provider.getUser() gets the request's server_id.
                // The pay flow then takes over the progress dialog and the listener.
                if (data.isSuccess()) {
                    provider.updateActivity(act);
                    UserModel user = provider.getUser();
                    user.server = arguments.get("server_id");
                    manager.startPayFlow(act, progress, order, listener);
                } else {
                    reportError(ResUtils.getStringId("m4399_ope_pay_cloud_error_user"));
                    progress.dismiss();
                }
            }
        });
    }

    // Forwards the order and the user state to the game box by broadcast.
    public void forwardToGameBox(Order order) {
        SdkLogger logger = PayManager.LOG;
        logger.verbose("4399 Operate SDK: recharge forward to game box client");

        // setPackage limits the broadcast to one app's receivers. Amount and flag values go as
        // strings under the same keys handleRequest reads from its map.
        Intent intent = new Intent(CLOUD_PAY_ACTION);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("money", String.valueOf(order.getMoney()));
        intent.putExtra("mark", order.getMark());
        intent.putExtra("commodity", order.getCommodity());
        intent.putExtra("support_excess", String.valueOf(order.isSupportExcess()));
        intent.putExtra("passthrough", order.getPassthrough());

        SdkProvider provider = SdkProvider.getInstance();
        // 额外携带用户状态信息。
        UserModel user = provider.getUser();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        // server_id carries user.server, which handleRequest fills from the same key.
        intent.putExtra("server_id", user.server);

        // Other args
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        intent.putExtra("orientation", String.valueOf(config.getLoginOrientation()));
        intent.putExtra("game_key", config.getGameKey());
        intent.putExtra("game_union", PayManager.getInstance().getAccount().gameUnion);
        intent.putExtra("device", provider.getDeviceSummary());

        SdkCore.getAppContext().sendBroadcast(intent);

        logger.verbose("Forward pay request: {0}", intent.getExtras().keySet());

        // Once the broadcast is sent, the result is reported through PayManager as success with
        // code 42 and the forward message, without waiting for any reply.
        PayManager.getInstance().notifyResult(new Result<>(42,
                true, ResUtils.getStringId("m4399_ope_pay_cloud_message_forward")));
    }
}
