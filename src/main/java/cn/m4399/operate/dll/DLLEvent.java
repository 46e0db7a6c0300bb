/*
 * Bus event for the plugin layer; DllLoader posts loaded() after a successful load, and tag(id)
 * builds the matching subscription key.
 */
package cn.m4399.operate.dll;

import androidx.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

@Keep
public class DLLEvent extends XEvent {
    static final int LOADED = 1;

    public DLLEvent(int id) {
        super(id);
    }

    public static DLLEvent loaded() {
        return new DLLEvent(LOADED);
    }

    public static XEventTag tag(int id) {
        return new XEventTag(DLLEvent.class, id);
    }
}
