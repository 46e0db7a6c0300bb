/*
 * Base for pay pages: subclasses build a page in show6. The helpers here bind a back button, fill
 * order price views and read pay state. That state comes from the PayManager and SdkProvider
 * singletons at call time, not from cached fields.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.List;

public abstract class PayPageHelper {

    public abstract void show6(AbsActivity owner, View container,
                              boolean anonymous, boolean autoCreate,
                              KeyBooleanCallback onCompleted,
                              ResultCallback2 cb);

    protected final PayConfig getSession() {
        return PayManager.getInstance().getAccount();
    }

    /**
     * The return button calls onBackPressed, so the activity's own back handling decides what
     * leaving the page does.
     */
    protected NavigationBar bindBackButton(final AbsActivity activity, View container) {
        return new NavigationBar(container)
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
    }

    /**
     * Fills the commodity view with the price's HTML text and the payable view with the integer
     * amount. Both view ids must exist in container.
     */
    protected void fillOrderInfo(View container) {
        OrderModel order = getOrderInfo();
        order.getAssign();
        int payAmount = order.payableAmount();

        ((TextView) container.findViewById(ResUtils.getIdId("m4399_ope_pay_order_commodity")))
                .setText(order.createPrice().toHtml());
        ((TextView) container.findViewById(ResUtils.getIdId("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(payAmount));
    }

    /**
     * Both helpers do nothing when the id is not in container, so a layout may omit these views.
     */
    protected final void setTextById(View container, int viewId, int resId) {
        TextView view = container.findViewById(viewId);
        if (null != view) view.setText(resId);
    }

    protected final void bindClick(View container, int resId, View.OnClickListener l) {
        View view = container.findViewById(resId);
        if (null != view) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(l);
        }
    }

    protected final CouponRepository getSettings() {
        return PayManager.getInstance().getPayStore();
    }

    protected final OrderModel getOrderInfo() {
        return PayManager.getInstance().getSession();
    }

    protected final List<Coupon> getOrderList() {
        return PayManager.getInstance().getRechargeItems();
    }

    protected final List<Coupon> getPaymentList() {
        return PayManager.getInstance().getItemList();
    }

    protected final UserModel getUser() {
        return SdkProvider.getInstance().getUser();
    }
}
