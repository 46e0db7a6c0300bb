package org.renvora.sdk;

/**
 * A result the aggregator hands to the game, as text.
 */
public interface XfxCallback {
    void run(String result);
}
