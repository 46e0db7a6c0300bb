package org.renvora.sdk.pf;

import android.content.Intent;

/**
 * A channel SDK behind the aggregator: its start, account calls and the activity's lifecycle.
 */
public abstract class SdkChannel {
    public abstract void init();

    public abstract void postEvent(String message, String param);

    public abstract void logout();

    public abstract void onExit();

    public abstract void clear(String message);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onResume();

    public abstract void onStop();

    public abstract void onDestory();

    public abstract void login();

    public abstract void silenceLogin();
}
