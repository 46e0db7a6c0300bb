package cn.m4399.operate.support.xbus;

import androidx.annotation.NonNull;

/**
 * Events and subscriptions match by fullId value, not by tag instance. sticky is mutable and is
 * read when a subscription registers.
 */
public class XEventTag {

    /**
     * Computed from the event class (eg. `PublicEvent`), see {@link EventIds#idOf(Class)}.
     */
    public final int segmentId;
    /**
     * Offset of the event inside the segment of its class.
     */
    public final int offsetId;
    boolean sticky = false;

    public XEventTag(Class<?> eventClass, int offsetId) {
        this.segmentId = EventIds.idOf(eventClass);
        this.offsetId = offsetId;
    }

    public int fullId() {
        return segmentId + offsetId;
    }

    public XEventTag setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                '}';
    }
}
