/*
 * Handles the result of the quick upgrade check. A usable upgrade response shows the upgrade
 * dialog and leaves the maintenance step to an UpgradeDismissListener that runs when that dialog
 * closes. Some other codes go straight to maintenance.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;

import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.LogHelper;

class UpgradeCheckCallback implements ResultCallback<UpgradeModel> {
    final Activity activity;
    final AppConfig config;

    UpgradeCheckCallback(Activity ctx, AppConfig appConfig) {
        this.activity = ctx;
        this.config = appConfig;
    }

    @Override
    public void onResult(Result<UpgradeModel> result) {
        // Code 200 with a usable response shows the upgrade dialog. Code 200 without one, and
        // codes 10501 and 610, go to the maintenance step. Any other code is only logged, so
        // neither maintenance nor the main flow runs from here.
        switch (result.getCode()) {
            case 200:
                if (result.getData().isRequestOk()) {
                    UpgradeManager.showDialog(result.getData(), new UpgradeDismissListener(this));
                } else {
                    Initializer.showMaintenance(activity, config);
                }
                break;
            case 10501:
            case 610:
                Initializer.showMaintenance(activity, config);
                break;
            default:
                LogHelper.SKETCH_LOGGER.verbose("Quick check upgrade failed: {0}", result.getMessage());
                break;
        }
    }
}
