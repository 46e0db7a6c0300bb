package cn.m4399.operate.support.data;

/**
 * Base of cache strategies.
 * <p>
 * Cached data containing value and timestamp when last retrieval was made. It checks whether the
 * cached value has expired.
 */
abstract class TimedCache<T> {
    // 30s
    protected static final int DEFAULT_EXPIRY_MS = 30 * 1000;

    volatile T value;
    long timestamp;
    final long maxAgeMillis;

    public TimedCache(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * Checks whether the cached value has expired and should not be used anymore.
     */
    protected boolean isExpired() {
        return value == null || System.currentTimeMillis() - timestamp > maxAgeMillis;
    }

    /**
     * Invalidate current cache, so the value is obtained again later.
     */
    public void invalidate() {
        value = null;
    }
}
