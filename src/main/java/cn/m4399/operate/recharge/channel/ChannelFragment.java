/*
 * Shows the pay screen for the current channel, lets the channel view change channel and coupon,
 * and runs the channel's confirm action from the pay button. A confirm result is handled at once
 * if the fragment is resumed; otherwise it is parked in pendingResult and replayed by onResume.
 * handleResult replaces this page with a success HTML page or the abnormal status page. At level 0
 * with status code -1, back presses open a retain dialog instead of leaving.
 */
package cn.m4399.operate.recharge.channel;

import android.text.TextUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxErrorCodes;
import cn.m4399.operate.KeyBooleanCallback;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RechargeRetainDialog;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.recharge.status.AbnormalFragment;
import cn.m4399.operate.recharge.status.SuccessFragment;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Build pay channel view here.
 */
public class ChannelFragment extends AbsPayFragment implements KeyBooleanCallback,
        ResultCallback2 {
    /**
     * Passed to the channel view on every initViews; set from the trigger argument of the
     * channel-select callback.
     */
    boolean notifyFlag;
    /**
     * Becomes true once the channel view reports no coupon; after that, onResult(String, boolean)
     * keeps the stored coupon id instead of looking one up for the new channel.
     */
    boolean skipped;
    /**
     * Holds a coupon id; both callbacks write it, and a channel change copies it into the order's
     * coupon id.
     */
    private String message;
    /**
     * Result that arrived while the fragment was not resumed; onResume replays it and clears it.
     */
    Result<PayStatus> pendingResult;

    @Override
    protected int getLayoutId() {
        // isReady normally sets channel; if it is missing, the payment is cancelled with the
        // broken-state message and 0 is returned as the layout.
        if (channel == null) {
            PayManager.getInstance().cancelWithCode(getActivity(),
                    ResUtils.getStringId("m4399_error_broken_state"));
            return 0;
        }
        return channel.getLayoutId();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment switches wait until the page is resumed, so a result that landed while paused
        // is applied here.
        if (pendingResult != null) {
            handleResult(pendingResult);
            pendingResult = null;
        }
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();
        channel.getInflator().show6(activity, rootView, notifyFlag, skipped, this, this);

        // Only the first build seeds the coupon from the session; later rebuilds keep the value
        // the callbacks stored.
        if (message == null) {
            message =
                    PayManager.getInstance().getSession().getCouponId();
        }
        bindPayButton();

        EventReporter.report(101);
    }

    /**
     * Called when the channel view selects a channel: updates the order's channel and coupon,
     * then rebuilds the first-level channel.
     *
     * @param code    Channel id
     * @param trigger Stored as the notify flag passed to the channel view.
     */
    @Override
    public void onResult(String code, boolean trigger) {
        OrderModel payInfo =
                PayManager.getInstance().getSession();
        payInfo.setChannelId(code);

        // Unless the view was skipped, the coupon is looked up again from PayManager for the newly
        // chosen channel id.
        if (!skipped) {
            message = PayManager.getInstance().getPayChannelId(payInfo.getChannelId());
        }

        // A blocking channel code clears the order's coupon; any other code takes the stored
        // coupon id.
        payInfo.setCouponId(GameBoxErrorCodes.isBlockingCode(code) ? null : message);
        notifyFlag = trigger;

        // Rebuilds the channel at level 0 and rebinds the button, so its text and action follow
        // the new channel.
        channel = new PayChannelFactory().createChannel(this.payInfo.getChannelId(), 0);
        bindPayButton();
    }

    @Override
    public boolean consumeBackPressed() {
        int code = PayManager.getInstance().getCurrentStatus().code;
        // Not select to pay.
        if (level == 0 && code == -1) {
            // Returning true consumes the back press; the activity finishes only if the dialog
            // reports success.
            RechargeRetainDialog dialog = new RechargeRetainDialog();
            dialog.showRetainDialog(getActivity(), new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        finishActivity2();
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected void bindPayButton() {
        setTextRes(ResUtils.getIdId("m4399_ope_pay_view_confirm_text"), channel.getConfirmText());

        setClickListener(ResUtils.getIdId("m4399_ope_pay_view_confirm_text"), new View.OnClickListener() {
            // Defend against click fast.
            long lastClick;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Clicks within 2000 ms of the previous click are ignored. For example, clicks at
                // 1000 and 2500 ms are 1500 ms apart, which is not over 2000, so the second is
                // dropped. lastClick updates even on dropped clicks, so rapid tapping keeps
                // extending the block.
                if (now - lastClick > 2000) {
                    AbsActivity activity = (AbsActivity) getActivity();
                    channel.getConfirmAction().confirm(activity,
                            payInfo,
                            new ResultCallback<PayStatus>() {
                                @Override
                                public void onResult(Result<PayStatus> result) {
                                    PayManager.LOG.log("*************: {0}, fragment resumed? {1}, " +
                                                    "isForeground: {2}",
                                            result,
                                            isResumed(),
                                            AppUtils.isForegroundCached());
                                    // A result is applied only while the fragment is resumed;
                                    // otherwise it waits in pendingResult for onResume.
                                    if (isResumed()) {
                                        handleResult(result);
                                    } else {
                                        pendingResult = result;
                                    }
                                }
                            });
                    EventReporter.report(114);
                }
                lastClick = now;
            }
        });
    }

    private void handleResult(Result<PayStatus> result) {
        PayStatus status = result.getData();
        // A detached fragment has no activity to switch in, so the result is dropped.
        if (getActivity() == null) {
            return;
        }

        // Code 0 opens the success page at the account's resultSuccessUrl. Without that url, and for
        // any other code, it opens the status page, which refreshes when the channel id is a
        // warning code or the result itself succeeded.
        if (status.code == 0 && !TextUtils.isEmpty(PayManager.getInstance().getAccount().resultSuccessUrl)) {
            String successUrl =
                    PayManager.getInstance().getAccount().resultSuccessUrl;
            switchFragment(
                    HtmlFragment.builder().setFragmentClass(SuccessFragment.class)
                            .setTitleRes(ResUtils.getStringId("m4399_ope_pay_status"))
                            .setUrl(successUrl).build(), false);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("AbnormalFragment.KEY_NEED_REFRESH",
                    GameBoxErrorCodes.isWarningCode(payInfo.getChannelId()) || result.isSuccess());
            AbsFragment fragment = AbsFragment.create(AbnormalFragment.class, bundle);
            switchFragment(fragment, false);
        }
    }

    /**
     * Stores the coupon id reported by the channel view; a false flag marks the view as skipped.
     *
     * @param hasCoupon    Keeps the skipped flag unchanged if true
     * @param firstCoupon  Coupon id to use for the order
     */
    @Override
    public void onResult(boolean hasCoupon, String firstCoupon) {
        message = firstCoupon;
        // Once set, skipped stays true for the life of the fragment; a true hasCoupon never resets
        // it.
        if (!hasCoupon) {
            skipped = true;
        }
    }
}
