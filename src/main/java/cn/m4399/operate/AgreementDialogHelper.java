/*
 * Shows an agreement or activation dialog while keeping at most one pending instance in a static
 * field. The first call builds an ActivationPresenter or a CdkActivator, chosen by a server
 * switch. A call made while one is pending hands the existing task a new callback instead. Each
 * wrapper clears the field before passing the result on, so the next call after a result builds a
 * fresh dialog.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

public class AgreementDialogHelper {
    /**
     * Null when no dialog is pending; static and unsynchronized.
     */
    private static CancellableTask pendingDialog;

    public static void showAgreement(@NonNull final Activity activity, @NonNull final ResultCallback<Void> callback) {
        if (pendingDialog == null) {
            pendingDialog = createAgreementDialog(activity, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    pendingDialog = null;
                    callback.onResult(result);
                }
            });
        } else {
            pendingDialog.showWithCallback(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    pendingDialog = null;
                    callback.onResult(result);
                }
            });
        }

        // Runs in both branches, so a pending dialog is shown again.
        pendingDialog.show();
    }

    @NonNull
    private static CancellableTask createAgreementDialog(@NonNull Activity activity,
                                                         @NonNull ResultCallback<Void> callback) {
        if (SdkProvider.getInstance().getServerInfo().switches.useActivationPresenter()) {
            return new ActivationPresenter(activity, callback);
        } else {
            return new CdkActivator(activity, callback);
        }
    }
}
