/*
 * Holds three completion actions that each take an OperateCallback and decide what result to
 * report once a payment flow ends. OrderQueryAction passes on the result of a tips request.
 * StatusCheckAction loads the order status and registers the callback as a refresh listener.
 * PayStatusQueryAction first queries the order state with one of two inquiry tasks. It stores the
 * returned code in the shared current status, then reports "processing", hands over to
 * StatusCheckAction's behaviour, or falls back to the tips request. All three read their state
 * from the PayManager singleton.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.CompleteCallback;
import cn.m4399.operate.InquiryTask;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.PayStatusQuery;
import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.PrePayTask;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;

public class PayStatusChecks {

    /**
     * Taken from the singleton once, when the class loads, and shared by every action below, so
     * they all act on the same submitter, tracker and current status.
     */
    private static final PayManager sdk = PayManager.getInstance();

    static class OrderQueryAction implements CompleteCallback {

        @Override
        public void onComplete(final OperateCallback checkCallback) {
            sdk.getSubmitter().requestTips(new ResultCallback<PayTipsManager.PayTipsData>() {
                @Override
                public void onResult(Result<PayTipsManager.PayTipsData> result) {
                    // The tips result's code and message go to the caller unchanged, so the tips
                    // request alone decides the reported outcome.
                    checkCallback.onResult(result.getCode(), result.getMessage());
                }
            });
        }
    }

    static class StatusCheckAction implements CompleteCallback {
        @Override
        public void onComplete(final OperateCallback checkCallback) {
            // The paid order's follow-up (VIP, activity, coupons) is loaded first for the success page.
            sdk.getStatusTracker().loadStatus(new ResultCallback<StatusData>() {
                @Override
                public void onResult(Result<StatusData> result) {
                    // The callback is not answered here. Once loading reports any result,
                    // successful or not, the callback is registered as a refresh listener, and the
                    // answer comes later through PayManager.
                    sdk.addRefreshListener(checkCallback);
                }
            });
        }
    }

    static class PayStatusQueryAction extends StatusCheckAction {
        @Override
        public void onComplete(final OperateCallback checkCallback) {
            // Session and channel are read once, before the query starts, so the branch below and
            // the query itself both use the same order.
            final OrderModel order = PayManager.getInstance().getSession();
            final String channel = order.getChannelId();
            ResultCallback callback = new ResultCallback<Void>() {

                @Override
                public void onResult(Result<Void> result) {
                    PayManager.LOG.debug("///////*******: {0}", result);
                    int code = result.getCode();
                    // The broken-state check comes before the code is recorded, so in that case
                    // the current status keeps its old code and the caller gets 3 with the
                    // localized broken-state message.
                    if (sdk.isBroken()) {
                        checkCallback.onResult(3, ResUtils.getString2(ResUtils.getStringId("m4399_error_broken_state")));
                    } else {
                        // The code and message are written into the shared current status before
                        // branching, so status pages that read getCurrentStatus later show this
                        // query's outcome.
                        sdk.getCurrentStatus().setCode(code).setDetails(result.getMessage());
                        switch (code) {
                            case 2:
                                checkCallback.onResult(2, "processing");
                                break;
                            case 0:
                                // Runs StatusCheckAction.onComplete, so a code of 0 leads to
                                // status loading and refresh-listener registration instead of a
                                // direct answer.
                                PayStatusQueryAction.super.onComplete(checkCallback);
                                break;
                            default:
                                // Any code other than 0 or 2 is not reported as it stands; the
                                // tips request's own code and message replace it.
                                sdk.getSubmitter().requestTips(new ResultCallback<PayTipsManager.PayTipsData>() {
                                    @Override
                                    public void onResult(Result<PayTipsManager.PayTipsData> result) {
                                        checkCallback.onResult(result.getCode(), result.getMessage());
                                    }
                                });
                                break;
                        }
                    }
                }
            };

            InquiryTask task;
            // Channel "55" is queried by pay id through PayStatusQuery. Every other channel uses
            // PrePayTask with the inquiry URL stored in the current status and a parser chosen for
            // that channel.
            if ("55".equals(channel)) {
                task = new PayStatusQuery(order.getPayId(), callback);
            } else {
                PayStatus status = PayManager.getInstance().getCurrentStatus();
                task = new PrePayTask(status.getInquiryUrl(), PayStatusParser.forStatus(channel), callback);
            }
            // Only starts the query; the outcome arrives later through the callback built above.
            task.query();
        }
    }
}
