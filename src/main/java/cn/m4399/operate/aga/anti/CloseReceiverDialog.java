/*
 * Provides a dialog that closes itself when any component sends the broadcast action ACTION_CLOSE.
 * It registers an application-level receiver while it is being built and unregisters it on
 * dismiss. It then delays the real window dismissal by 800 ms.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class CloseReceiverDialog extends ActionDialog {
    /**
     * Appending the configured game key scopes the action to one game configuration. Because the
     * value is computed when the class loads, OperateCenter's config must already be set by then.
     */
    public static final String ACTION_CLOSE = "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    private BroadcastReceiver receiver;

    public CloseReceiverDialog(@NonNull Activity context, BaseDialog.Params params) {
        super(context, params);
        // The owner activity must be set before registering, because dismiss() finds the
        // application to unregister from through getOwnerActivity().
        setOwnerActivity(context);
        registerCloseReceiver(context);
    }

    private void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE);
        // The receiver calls this dialog's own dismiss(), so a close broadcast goes through the
        // same unregister-then-delay path as a normal dismissal.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
        // From API 33 on, registering a runtime receiver uses the three-argument overload that
        // takes a flags value. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getApplication().registerReceiver(receiver, filter, 2);
        } else {
            activity.getApplication().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void dismiss() {
        // Clearing receiver after unregistering makes a repeated dismiss() skip the unregister
        // call, which would throw for a receiver that is no longer registered.
        if (null != getOwnerActivity() && null != receiver) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }

        // The no-argument Handler binds to the calling thread's looper, so dismiss() must be
        // called on a thread that has one. Exceptions from the delayed super.dismiss() are
        // printed, not rethrown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseReceiverDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    @Override
    protected void initBody() {

    }
}
