package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): auth page click hook. */
public interface OnViewClickListener {
    void onClick(View view, UiHandler uiHandler);
}
