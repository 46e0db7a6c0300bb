/*
 * Hosts the recharge screen. It sets the orientation from the operate config before the base
 * onCreate runs. It then either finishes at once when the SDK has no app context, or resets the
 * pay status code to -1 and subscribes to user updates. Any published UserModel closes the page.
 * Teardown cancels the pay session and unsubscribes once, guarded by sdkClosed.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.Observable;
import java.util.Observer;

public class RechargeActivity extends AbsActivity implements Observer {

    /**
     * Set by releaseResources so the cancel and the unsubscribe run at most once for this
     * instance.
     */
    private boolean sdkClosed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is applied before super.onCreate so the window starts in it; a null config
        // leaves the default orientation.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);

        if (SdkCore.getAppContext() == null) {
            finish();
        } else {
            // -1 marks that nothing has been paid yet; ChannelFragment.consumeBackPressed reads
            // this code to decide whether to show the retain dialog.
            PayManager.getInstance().getCurrentStatus().setCode(-1);
            SdkProvider.getInstance().addUserObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    // Close the page once a user model is published.
    @Override
    public void update(Observable o, Object anyImpl) {
        if (anyImpl instanceof UserModel) {
            finish();
        }
    }

    private void releaseResources() {
        if (!sdkClosed) {
            PayManager.getInstance().cancel();
            sdkClosed = true;
            SdkProvider.getInstance().removeUserObserver(this);
        }
    }
}
