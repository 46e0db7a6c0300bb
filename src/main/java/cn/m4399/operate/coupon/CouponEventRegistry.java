/*
 * Listens on the XBus for CouponEvent tags 1 to 4 and uses them as the show gate for coupon
 * popups. Codes 1 and 3 reopen the gate and then show the next popup for CouponManager's current
 * coupon type; codes 2 and 4 close the gate. CouponManager creates and registers it after a
 * successful popup request and unregisters it when the user changes.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

class CouponEventRegistry {
    private final Subscriber listener = new Subscriber() {
        public void onEvent(XEvent event) {
            // CouponDialog's web page posts 2 when it opens and 1 when it is cancelled, so closing
            // it lets the next popup of the current type appear.
            int eventCode = event.tag.offsetId;
            if (eventCode == 1 || eventCode == 3) {
                // 弹窗显示状态重置
                CouponManager.getInstance().setCanShow(true);
                switch (CouponManager.getInstance().getCouponType()) {
                    case CouponResponse.TYPE_CODE_2:
                        CouponHelper.showReminderIfNeeded();
                        break;
                    case CouponResponse.TYPE_CODE_3:
                        ManualCouponDialogs.showNextCoupon();
                        break;
                    case CouponResponse.TYPE_CODE_5:
                        ManualCouponDialogs.showManualCoupon();
                        break;
                    default:
                        break;
                }
            } else if (eventCode == 2 || eventCode == 4) {
                // 弹窗显示状态
                CouponManager.getInstance().setCanShow(false);
            }
        }
    };

    void register() {
        XBus.getDefault().subscribe(CouponEvent.tag(1), listener);
        XBus.getDefault().subscribe(CouponEvent.tag(2), listener);
        XBus.getDefault().subscribe(CouponEvent.tag(4), listener);
        XBus.getDefault().subscribe(CouponEvent.tag(3), listener);
    }

    void unregister() {
        XBus.getDefault().unsubscribe(listener);
    }
}
