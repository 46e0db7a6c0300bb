/*
 * Bus event carrying an int code; obtain builds a fresh instance and tag pairs this class with a
 * code to form the XEventTag.
 */
package cn.m4399.operate.main;

import androidx.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

@Keep
public class PublicEvent extends XEvent {
    public final static int E_CLICK_REPORT = 1;

    public PublicEvent(int code) {
        super(code);
    }

    public static PublicEvent obtain(int code) {
        return new PublicEvent(code);
    }

    public static XEventTag tag(int code) {
        return new XEventTag(PublicEvent.class, code);
    }
}
