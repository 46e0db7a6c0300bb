/*
 * Base event whose id is the sum of its tag's segment and offset; XBus uses that id as the key for
 * subscriptions and cached sticky events. The int constructor derives the segment from the
 * concrete class through EventIds, while the tag constructor shares the caller's tag. The fluent
 * setters return this so fields can be chained before posting. target, source, next, what, when
 * and priority are only carried and printed here.
 */
package cn.m4399.operate.support.xbus;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Abstract base event object.
 */
public abstract class XEvent {
    public final XEventTag tag;
    /**
     * Fixed at construction, because the segment and offset of the tag are final.
     */
    public final int id;

    // Only for extension use. In case that you need to add more stuff in event.
    protected int what = -1;
    protected Object data;
    protected long when;
    protected int priority = -1;

    String target;
    String source;
    XEvent next;

    /**
     * getClass returns the runtime subclass, so each subclass gets its own segment. Example:
     * segment 1100 and offset 3 give id 1103.
     */
    public XEvent(int idOffset) {
        tag = new XEventTag(getClass(), idOffset);
        id = tag.segmentId + tag.offsetId;
    }

    /**
     * Events built from the same tag object share it, including its sticky flag.
     */
    public XEvent(XEventTag tag) {
        this.tag = tag;
        id = tag.segmentId + tag.offsetId;
    }

    public Object data() {
        return data;
    }

    public XEvent next() {
        return next;
    }

    public int priority() {
        return priority;
    }

    public String source() {
        return source;
    }

    public boolean sticky() {
        return tag.sticky;
    }

    public String target() {
        return target;
    }

    @Override
    @NonNull
    public String toString() {
        String str = "XEvent{" +
                "id=" + id;
        // Fields still at their defaults (-1, 0, null or empty) are left out.
        if (what > -1) {
            str += ", what=" + what;
        }
        if (!TextUtils.isEmpty(target)) {
            str += ", target='" + target + "'";
        }
        if (!TextUtils.isEmpty(source)) {
            str += ", source='" + source + "'";
        }
        if (priority > -1) {
            str += ", priority=" + priority;
        }
        if (when > 0) {
            str += ", when=" + when;
        }
        if (tag.sticky) {
            str += ", sticky=" + tag.sticky;
        }
        if (null != data) {
            str += ", data=" + data;
        }
        if (null != next) {
            str += ", next=" + next.id;
        }
        return str + '}';
    }

    public int what() {
        return what;
    }

    public long when() {
        return when;
    }

    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Writes to the tag, so it affects every event and registration that uses the same tag object.
     */
    public XEvent sticky(boolean sticky) {
        this.tag.sticky = sticky;
        return this;
    }

    /**
     * Expect the subscription to the specified event observing {@code target} to handle this event.
     */
    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public XEvent what(int key) {
        this.what = key;
        return this;
    }

    public XEvent when(long delivering) {
        this.when = delivering;
        return this;
    }
}
