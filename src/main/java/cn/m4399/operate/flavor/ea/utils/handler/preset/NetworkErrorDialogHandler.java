/*
 * Handles only server errors in the chain, by showing a network error dialog with a retry button.
 * If the dialog is already up, a toast is shown instead. Any other result, success or non-server
 * failure, closes the dialog if it is open and goes on to next.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import cn.m4399.operate.OnRetryListener;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

public class NetworkErrorDialogHandler<T> extends NetworkErrorDialog implements ResultHandler<T> {
    /**
     * Only the positive button is configured; it calls retry.onRetry when pressed.
     */
    public NetworkErrorDialogHandler(@NonNull Activity context, @NonNull OnRetryListener retry) {
        super(context,
                new BaseDialog.Params()
                        .setPositiveButton(ResUtils.getStringId("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retry.onRetry();
                                    }
                                })
        );
    }

    @Override
    public void handle(@NonNull Result<T> data, @NonNull ResultCallback3<T> next) {
        // Only isServerError results stop here; other failures fall through to next like
        // successes.
        if (data.isServerError()) {
            if (isShowing()) {
                // Already showing: remind with a toast.
                UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            // next receives the data only after any open dialog has been dismissed.
            next.onResult(data);
        }
    }
}
