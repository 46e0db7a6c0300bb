/*
 * Coupon bus event carrying one of four status codes. tag builds the matching XEventTag for
 * subscribing to a status, and obtain creates a new event for posting.
 */
package cn.m4399.operate.coupon;

import androidx.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

@Keep
public class CouponEvent extends XEvent {
    public static final int USER_CENTER_CANCEL = 1;
    public static final int USER_CENTER_OPEN = 2;
    public static final int BOX_DOWNLOAD_CLOSE = 3;
    public static final int BOX_DOWNLOAD_OPEN = 4;

    public CouponEvent(int whatStatus) {
        super(whatStatus);
    }

    public static XEventTag tag(int whatStatus) {
        return new XEventTag(CouponEvent.class, whatStatus);
    }

    public static CouponEvent obtain(int whatStatus) {
        return new CouponEvent(whatStatus);
    }
}
