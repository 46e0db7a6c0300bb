/*
 * Matches a payment result back to the order that started it. The uid is captured at construction,
 * update stores the state and code reported later, and matchesResult compares them with the
 * order's coupon. matchesOrder compares mark plus uid against the current user.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;

class OrderMatcher {
    final int payType;
    final String orderMark;
    final String uid = SdkProvider.getInstance().getUser().uid;

    String state;
    int code;

    OrderMatcher(int type, String mark) {
        payType = type;
        orderMark = mark;
    }

    void update(String state, int code) {
        this.state = state;
        this.code = code;
    }

    boolean matchesResult(OrderModel order) {
        if (order.hasCoupon()) {
            // A coupon order needs the state to equal the coupon id and the code to equal the
            // payable amount. An order without a coupon matches whenever state is null or empty.
            return TextUtils.equals(order.getCouponId(), state) && code == order.payableAmount();
        } else {
            return TextUtils.isEmpty(state);
        }
    }

    boolean matchesOrder(OrderModel order) {
        Order o = order.origin;
        String uid = SdkProvider.getInstance().getUser().uid;

        // Because each mark is joined with its uid, a change of user since construction makes the
        // match fail even with the same mark.
        return TextUtils.equals(o.getMark() + uid, orderMark + this.uid);
    }
}
