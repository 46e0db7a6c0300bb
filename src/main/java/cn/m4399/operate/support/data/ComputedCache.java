/*
 * Holds a value produced by fetchValue and reuses it until the inherited max age passes or the
 * value is invalidated; a null from fetchValue keeps the old value and timestamp.
 */
package cn.m4399.operate.support.data;

/**
 * Compute value on expired.
 */
public abstract class ComputedCache<T> extends TimedCache<T> {
    public ComputedCache(long maxAgeMillis) {
        super(maxAgeMillis);
    }

    public T get() {
        if (isExpired()) {
            T localData = fetchValue();
            if (localData != null) {
                value = localData;
                timestamp = System.currentTimeMillis();
            }
        }
        return value;
    }

    /**
     * Recomputes even while the value is still fresh.
     */
    public T refresh() {
        T localData = fetchValue();
        if (localData != null) {
            value = localData;
            timestamp = System.currentTimeMillis();
        }
        return value;
    }

    /**
     * Compute a fresh value; null keeps the current one.
     */
    protected abstract T fetchValue();
}
