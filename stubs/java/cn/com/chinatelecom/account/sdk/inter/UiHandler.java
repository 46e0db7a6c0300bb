package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): the auth page's handle. */
public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
