package cn.m4399.operate.support.xbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event ids are a class segment plus an offset. Segments depend on the order in which classes are
 * first seen, so ids can differ between process runs.
 */
public class EventIds {

    // Key: event class name
    // Value: segment id of the class.
    private static final Map<String, Integer> classIds = new ConcurrentHashMap<>();
    private static final AtomicInteger offsetCounter = new AtomicInteger(0);

    /**
     * Create unique id (int type) for the specific event class.
     *
     * @param eventClass The event class to be identified.
     * @return A unique id.
     */
    public static int idOf(Class<?> eventClass) {
        String className = eventClass.getName();
        synchronized (classIds) {
            Integer id = classIds.get(className);
            if (id != null) {
                return id;
            }

            // The reserved event class is `PublicEvent`, id offset is 0.
            int idOffset = className.contains("PublicEvent") ? 0 : (classIds.size() + 1) * 100 + 1000;
            classIds.put(className, idOffset);
            return idOffset;
        }
    }

    /**
     * Yields 0, 1, 2, ... and is used as the unique Subscription id.
     */
    public static int nextOffset() {
        synchronized (offsetCounter) {
            return offsetCounter.getAndAdd(1);
        }
    }
}
