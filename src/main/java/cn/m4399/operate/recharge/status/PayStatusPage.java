/*
 * Base for pages that show a payment's outcome, filling views from the current PayStatus and
 * session held by the PayManager singleton. bindStatus binds the title bar and the confirm button,
 * and bindHeader fills the icon, subject and details. Subclasses finish the title bar through
 * applyTitleBar. Both the confirm button and the title bar's return action just call the
 * activity's onBackPressed, so leaving the page is up to the activity.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.OnFinishListener;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * This is the PayStatusPage, abstract class.
 * <ul>
 * <li>
 * title bar
 * </li>
 * <li>
 * pay status
 * </li>
 * <li>
 * button, close current for activity
 * </li>
 * </ul>
 */
abstract class PayStatusPage {
    int statusCode;

    protected final OrderModel getSession() {
        return PayManager.getInstance().getSession();
    }

    protected final void bindDetails(View view) {
        TextView details = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_details"));
        String payDetails = PayManager.getInstance().getSubmitter().getDetail();
        PayStatus status = getPayStatus();
        // The submitter's detail, rendered as HTML, is shown only when the status code is 2 or
        // lower and the detail is non-empty; otherwise the status's plain details are used. For
        // example, code 5 always shows status.details, and code 0 with an empty detail does too.
        if (status.code <= 2 && !TextUtils.isEmpty(payDetails)) {
            details.setText(StringUtils.fromHtmlFormat(payDetails));
        } else {
            details.setText(status.details);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindConfirmButton(final AbsActivity activity, View view) {
        TextView resultConfirm = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_pay_view_confirm_text"));
        // The confirm text view may be missing from the layout, in which case no label or click
        // handler is set.
        if (resultConfirm != null) {
            int code = getPayStatus().code;
            // Codes 0 and 41 get the return-to-game label and every other code gets the retry
            // label, yet both labels run the same back-press handler.
            resultConfirm.setText(code == 0 || code == 41
                    ? ResUtils.getStringId("m4399_ope_pay_return_game") : ResUtils.getStringId("m4399_ope_pay_retry"));
            resultConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Title bar first, then confirm button; header and details are bound separately through
     * bindHeader.
     */
    void bindStatus(AbsActivity activity, View view, OnFinishListener finishListener) {
        bindTitleBar(activity, view);
        bindConfirmButton(activity, view);
    }

    protected final PayStatus getPayStatus() {
        return PayManager.getInstance().getCurrentStatus();
    }

    protected final void bindHeader(View view) {
        PayStatus status = getPayStatus();

        ImageView statusIcon = (ImageView) view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_ic"));
        statusIcon.setImageResource(status.icon);

        TextView statusSubject = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_pay_status_subject"));
        statusSubject.setTextColor(ResUtils.getColor2(status.color));
        statusSubject.setText(status.subject);

        bindDetails(view);
    }

    protected final void bindTitleBar(final AbsActivity activity, View view) {
        NavigationBar navigationBar = new NavigationBar(view)
                .setTitle(ResUtils.getStringId("m4399_ope_pay_status"))
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });

        // The bar already has its title and return handler, so a subclass only adds its own
        // settings on top.
        applyTitleBar(activity, navigationBar);
    }

    abstract void applyTitleBar(AbsActivity activity, NavigationBar navigationBar);
}
