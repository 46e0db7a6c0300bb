/*
 * Base for payment channel handlers: createHandler picks a subclass from the pay type, and pay
 * runs a fixed chain. That chain is validateOrder, a canRefund check, the loading dialog,
 * saveAssign and the coupon check. OrderCallback then calls requestPay, PayResultCallback stores
 * the pay ID and calls the subclass's doPay, and RefreshCallback calls deliverResult and
 * deliverOrder. All handlers share state through the PayManager singleton, which holds the current
 * order, the current PayStatus and the order history. Subclasses plug in through preCheck,
 * checkPayState, extraParams, isValidOrder and doPay.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

public abstract class BasePayHandler {
    /**
     * Order number key; PayResultCallback reads the same name when "order" is empty.
     */
    protected static final String ORDER_NUM_KEY = "ordernum";

    /**
     * Pay type to handler class. Keys are strings, and several types may share one class: "126"
     * and "136" both build WebPayImpl.
     */
    private static final JsonMap<String, Class<? extends BasePayHandler>> handlerClasses = new JsonMap<String, Class<? extends BasePayHandler>>()
            .putItem("0", WebPayImpl.class)
            .putItem("39", QqPayLauncher.class)
            .putItem("54", WechatH5Launcher.class)
            .putItem("55", MiniProgramRecharge.class)
            .putItem("77", AliPayChannel.class)
            .putItem("126", WebPayImpl.class)
            .putItem("136", WebPayImpl.class)
            .putItem("222", CardPayHandler.class)
            .putItem("160", CardPayHandler.class);

    /**
     * Owned by this handler instance; null until showLoading first runs, and null again after a
     * successful dismissLoading.
     */
    private ProgressDialog loadingDialog;

    /**
     * A coupon on the session overrides the table: any pay type then goes to CouponPaymentHandler,
     * which is told the type. Otherwise a new instance of the mapped class is made, e.g. "126" and
     * "136" each give a new WebPayImpl, so handler state such as the loading dialog does not carry
     * over between calls.
     */
    public static BasePayHandler createHandler(final String payType) {
        // 已使用券时由券支付处理器处理
        if (PayManager.getInstance().getSession().isCouponApplied()) {
            final CouponPaymentHandler handler = new CouponPaymentHandler();
            handler.setPayType(payType);
            return handler;
        }
        return ReflectUtils.newInstance(handlerClasses.get(payType));
    }

    /**
     * Validate whether the pay order is legal?
     * <p>
     * Order domain model should be receivable by pay server, or pay will fail.
     */
    private Result<Void> validateOrder(final OrderModel orderModel) {
        // Network comes first, so an offline device fails with code 184 before preCheck or
        // checkPayState run; the first failing check is returned and later ones are skipped.
        if (!AppChecker.isNetworkAvailable()) {
            // 网络不可用异常分支
            return new Result<>(184, false, ResUtils.getStringId("m4399_network_error_no_connection"));
        }

        // 其他异常分支
        final Result<Void> preParseResult = preCheck(orderModel);
        if (!preParseResult.isSuccess()) {
            return preParseResult;
        }

        // 渠道异常分支
        final Result<Void> preCheckChannel = checkPayState(orderModel.getChannelId());
        if (!preCheckChannel.isSuccess()) {
            return preCheckChannel;
        }

        return Result.SUCCESS;
    }

    /**
     * Checks the coupon of the current order first, if it has one.
     *
     * @param callback A callback to receive the result and status of requesting.
     */
    private void requestPayStatus(final ResultCallback<String> callback) {
        // Reads the session's current order, not the order passed to pay; OrderCallback later
        // receives the pay argument itself.
        final OrderModel order = getCurrentOrder();
        // With a coupon, the coupon check decides the outcome and the mark handed on; without one,
        // the order's origin mark is passed on as success, and OrderCallback stores whichever mark
        // arrives.
        if (order.hasCoupon()) {
            order.getCoupon().check(order.origin.getMark(), order.getAssign(), callback);
        } else {
            // 无券时忽略此步骤
            callback.onResult(new Result<>(Result.SUCCESS, order.origin.getMark()));
        }
    }

    /**
     * Entry point. A validateOrder failure only shows a toast and the callback is never called. An
     * order failing canRefund gets code 5. Otherwise the flow continues asynchronously and ends in
     * deliverResult, which also dismisses the loading dialog.
     */
    public final void pay(FragmentActivity activity, final OrderModel order, final ResultCallback<PayStatus> callback) {
        final Result<Void> result = validateOrder(order);
        if (!result.isSuccess()) {
            UiHelper.showToastText(result.getMessage());
            return;
        }

        // This check runs before showLoading, so the early return leaves no dialog to dismiss.
        if (!order.canRefund()) {
            final int stringId = ResUtils.getStringId("m4399_ope_pay_status_failed_mark_abnormal_details");
            // Also changes the shared PayStatus to code 5 with the details text and a tip at level
            // 11, and that same object goes into the result.
            final PayStatus payStatus = getPayResult()
                    .setCode(5)
                    .setDetailsRes(stringId)
                    .setTipWithLevel(ResUtils.getStringId("m4399_ope_pay_status_failed_mark_abnormal_tips"),
                            11);
            callback.onResult(new Result<>(5, false, stringId, payStatus));
            return;
        }

        // 显示加载框
        showLoading(activity);

        // Stored before the coupon check, which reads getAssign on the current order.
        order.saveAssign();
        // 校验券
        requestPayStatus(new OrderCallback(this, order, activity, callback));
    }

    /**
     * Queries the inquiry URL held in the shared PayStatus and parses the JSON with the parser
     * selected by the current order's channel ID. On success the callback receives the parsed
     * result first, and handleStatus then stores its code and updates history. On failure only the
     * callback runs, with the request's result converted, and the shared status is left as it was.
     */
    protected final void fetchOrderInfo(final ResultCallback<Void> callback) {
        Request.get().setUrl(getPayResult().getInquiryUrl())
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(final Result<JsonResponse> result) {
                        if (result.isSuccess()) {
                            final JSONObject json = result.getData().getJson();
                            final Result<Void> parsedResult = PayStatusParser
                                    .forStatus(getCurrentOrder().getChannelId())
                                    .parseStatus(json);
                            callback.onResult(parsedResult);
                            handleStatus(parsedResult.getCode());
                        } else {
                            callback.onResult(new Result<Void>(result));
                        }
                    }
                });
    }

    /**
     * The extras are sent as text, which is "null" when the intent has none; the exception's
     * toString is the error response and the scheme is the action.
     */
    protected final void reportError(Exception e, Intent intent, String scheme) {
        final Bundle extras = intent.getExtras();

        new ErrorReporter().withAction(scheme).withParams(String.valueOf(extras))
                .withErrorResponse(e.toString()).send();

        e.printStackTrace();
    }

    /**
     * Checks that the order JSON has non-empty "order" and "url" fields.
     */
    protected boolean isValidOrder(final JSONObject order) {
        final JsonChecker checkParams = new JsonChecker();
        checkParams.addNonEmpty("order");
        checkParams.addNonEmpty("url");
        return checkParams.check(order);
    }

    /**
     * Hook for checking the order before paying.
     *
     * @return A failed result to stop paying.
     */
    protected Result<Void> preCheck(final OrderModel orderModel) {
        return Result.SUCCESS;
    }

    /**
     * Wraps a result into a pay status result.
     *
     * @param result Call result.
     * @return A result carrying the pay status.
     * @see Result
     */
    protected final Result<PayStatus> buildResult(final Result<?> result) {
        return new Result<>(result, new PayStatus(result.getCode()).setDetails(result.getMessage()));
    }

    /**
     * Pre-check pay channel state to intercept unnecessary request.
     *
     * @param channelId Channel ID.
     * @return A channel checked model.
     */
    protected Result<Void> checkPayState(String channelId) {
        return Result.SUCCESS;
    }

    /**
     * Add extra params to request when ordering.
     *
     * @return Key-value pairs for encoding to url.
     */
    protected Map<String, String> extraParams() {
        // Returns a new empty map on every call, so an override or caller can fill it without
        // touching shared data.
        return new HashMap<String, String>();
    }

    /**
     * Handle the pay result when client received status message.
     *
     * @param status payment status
     * @see PayStatus
     */
    protected final void handleStatus(final int status) {
        // Code first, then history, which switches on the current order's own status.
        getPayResult().setCode(status);
        recordOrderHistory(getCurrentOrder());
    }

    protected final void showLoading(Activity activity) {
        // Created on first use with the given activity. If it exists but is hidden, that same
        // instance is shown again whatever activity is passed now.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public final void dismissLoading() {
        // Only a showing dialog is dismissed and released. An exception from dismiss is swallowed,
        // and the field then still holds the dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Send request ordering, and handle received result.
     *
     * @param order    A model for placing an pay order.
     * @param callback A callback to receive the result and status of requesting an order.
     */
    protected void requestPay(final FragmentActivity activity,
                              final OrderModel order,
                              final ResultCallback<JsonResponse> callback) {
        // PayFlowController places the order with extraParams added, and the wrapper turns each
        // outcome into a pay status code for the callback.
        new PayFlowController().pay(
                activity,
                order,
                extraParams(),
                new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(final Result<JsonResponse> result) {
                        if (result.isSuccess()) {
                            // canPay is tested before the JSON, so a failed coupon amount check
                            // yields code 3 with the coupon message even when the order data is
                            // valid.
                            if (order.canPay()) {
                                final JSONObject json = result.getData().getJson();
                                // isValidOrder needs non-empty "order" and "url"; otherwise the
                                // result is code 3 with the data error message.
                                if (isValidOrder(json)) {
                                    callback.onResult(result);
                                } else {
                                    callback.onResult(new Result<JsonResponse>(
                                            3,
                                            false,
                                            ResUtils.getStringId("m4399_ope_pay_status_failed_details_e_data")));
                                }
                            } else {
                                // 优惠券金额校验，失败，直接返回
                                callback.onResult(new Result<JsonResponse>(
                                        3,
                                        false,
                                        ResUtils.getStringId("m4399_ope_pay_status_failed_coupon_money_abnormal")));
                            }
                        } else {
                            // Code 41 is kept and every other failure becomes 3, with the server
                            // message kept; e.g. 41 stays 41 and 500 becomes 3.
                            final int payStatus = result.getCode() == 41 ? 41 : 3;
                            callback.onResult(new Result<JsonResponse>(payStatus, false, result.getMessage()));
                        }
                    }
                }
        );
    }

    /**
     * Start the payment of the placed order.
     *
     * @param order The order JSON returned by the server.
     * @see JSONObject
     */
    protected abstract void doPay(final FragmentActivity activity, final JSONObject order, final ResultCallback<PayStatus> callback);

    protected final OrderHistoryStore getHistory() {
        return getSession().getLatestOrder();
    }

    /**
     * Null orders are ignored. Statuses 0, 2, 3 and 5 update the stored entry, 1 removes it by pay
     * ID, and any other status leaves history unchanged.
     */
    private void recordOrderHistory(final OrderModel order) {
        if (order != null) {
            final OrderHistoryStore history = getHistory();
            switch (order.getStatus()) {
                case 0:
                case 2:
                case 3:
                case 5:
                    history.updateFromOrder(order);
                    break;
                case 1:
                    history.removeOrder(order.getPayId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records history first, then hands orders in status 0 or 2 to the session's order history for
     * delivery, skipping delivery when that history is null.
     */
    final void deliverOrder(final OrderModel order) {
        if (order != null) {
            recordOrderHistory(order);

            PayManager.LOG.debug("OrderDelivery: {0}", getSession().getOrderHistory());

            if (order.getStatus() == 2
                    || order.getStatus() == 0) {
                if (getSession().getOrderHistory() != null) {
                    getSession().getOrderHistory().deliver(order);
                }
            }
        }
    }

    /**
     * Single exit of the chain: OrderCallback and PayResultCallback send failures here, and
     * RefreshCallback sends the final result. The shared PayStatus is updated before the caller is
     * told, and the loading dialog is dismissed after the callback returns.
     */
    final void deliverResult(final Result<?> result,
                             final ResultCallback<PayStatus> callback) {
        getPayResult().setCode(result.getCode()).setDetails(result.getMessage());

        // 最终回调给用户
        callback.onResult(buildResult(result));
        dismissLoading();
    }

    /**
     * The outer getSession gives the PayManager, and its own getSession gives the current
     * OrderModel.
     */
    protected final OrderModel getCurrentOrder() {
        return getSession().getSession();
    }

    protected final PayManager getSession() {
        return PayManager.getInstance();
    }

    protected final PayStatus getPayResult() {
        return getSession().getCurrentStatus();
    }
}
