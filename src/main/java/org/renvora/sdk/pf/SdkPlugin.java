package org.renvora.sdk.pf;

/**
 * An add-on behind the aggregator (ads, statistics ...): started once and told when the game pauses
 * and resumes.
 */
public abstract class SdkPlugin {
    public abstract void init();

    public abstract void onPause();

    public abstract void onResume();
}
