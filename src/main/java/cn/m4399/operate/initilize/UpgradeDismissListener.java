/*
 * Continues init after the upgrade dialog closes by going to the maintenance step, using the
 * activity and config held by the UpgradeCheckCallback that created this listener.
 */
package cn.m4399.operate.initilize;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckCallback callback;

    UpgradeDismissListener(UpgradeCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Initializer.showMaintenance(callback.activity, callback.config);
    }
}
