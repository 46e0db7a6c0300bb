/*
 * Shows a confirm dialog on the SDK's current activity whose positive button label counts down
 * once a second and dismisses the dialog when the count reaches zero. show11 keeps at most one
 * dialog up through the static sShowing flag, which the dismiss listener clears. It also stores
 * the user state to expect. On a button click or on timeout, the close broadcast is sent and login
 * is unlocked only if the current user's state still equals that expected state. The timer posts
 * its ticks on the positive button's view, and dismiss removes the pending tick.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Confirm dialog whose positive button counts down and dismisses the dialog when it reaches zero.
 */
class CountdownDialog extends ConfirmDialog {
    /**
     * Positive-button text, reused on every tick as the message part of the formatted countdown
     * label.
     */
    private final String message2;
    private final int seconds;
    private CountdownTimer countdown;

    /**
     * Class-wide, so a second show11 call is ignored while any instance is showing; only the
     * dismiss listener set in show11 resets it.
     */
    private static boolean sShowing = false;
    /**
     * User state captured by show11; compared with the live user state before broadcasting and
     * unlocking login.
     */
    private static String sExpectedState;

    public CountdownDialog(final Activity activity, String title, String message,
                           int countdownSeconds) {
        super(activity, new BaseDialog.Params()
                .setTitle2(title)
                .setPositiveButtonText(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the state changed while the dialog was open, the click only
                        // dismisses.
                        if (sExpectedState.equals(SdkProvider.getInstance().getUser().state)) {
                            UserCenterHelper.sendCloseBroadcast(activity);
                            AccountFacade.setLoginLocked(false);
                        }
                        dialog.dismiss();
                    }
                }));
        message2 = message;
        seconds = countdownSeconds;
        setOwnerActivity(activity);
    }

    static synchronized void show11(String title, String message, int countdownSeconds,
                                    String expectedState) {
        final Activity owner = SdkProvider.getInstance().getActivity();
        // Returns without showing if the owner activity is gone or a dialog is already up.
        if (!AppChecker.isActivityAlive(owner) || sShowing) {
            return;
        }
        CountdownDialog dialog = new CountdownDialog(owner, title, message, countdownSeconds);
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowing = false;
            }
        });
        dialog.show();
        sShowing = true;
        sExpectedState = expectedState;
    }

    @Override
    public void dismiss() {
        // Removes the pending tick, so a dismissed dialog no longer updates its label and the
        // timeout branch does not run later.
        countdown.cancel();
        super.dismiss();
    }

    @Override
    protected void initBody() {
        super.initBody();
        // The countdown label is the positive button itself, found by resource id once the body is
        // built.
        TextView tvPositive = (TextView) findViewById(ResUtils.getIdId("m4399_id_tv_positive"));

        countdown = new CountdownTimer(tvPositive);
        countdown.start();

    }

    private class CountdownTimer {
        private int seconds;
        private final TextView tvPositive;
        private Runnable tick;

        CountdownTimer(TextView tv) {
            tvPositive = tv;
            // Copies the starting count so the outer field keeps its original value while this
            // copy is decremented.
            seconds = CountdownDialog.this.seconds;
        }

        void start() {
            final int fmtId = ResUtils.getStringId("m4399_ope_init_kickoff_fmt");
            // The first label shows the full count right away; ticks start one second later.
            tvPositive.setText(ResUtils.getStringFormat(fmtId, message2, seconds));

            tick = new Runnable() {
                @Override
                public void run() {
                    // Example: with 3 seconds the label reads 3, then 2 and 1 on the next ticks,
                    // and the third tick reaches 0 and dismisses. A start count of 0 or less goes
                    // negative on the first tick, so neither branch runs.
                    seconds--;
                    if (seconds > 0) {
                        tvPositive.setText(ResUtils.getStringFormat(fmtId, message2, seconds));
                        tvPositive.postDelayed(this, 1000);
                    } else if (seconds == 0) {
                        dismiss();
                        if (sExpectedState.equals(SdkProvider.getInstance().getUser().state)) {
                            UserCenterHelper.sendCloseBroadcast(SdkProvider.getInstance().getActivity());
                            AccountFacade.setLoginLocked(false);
                        }
                    }
                }
            };
            tvPositive.postDelayed(tick, 1000);
        }

        void cancel() {
            // getHandler is null when the view is not attached to a window, and the removal is
            // then skipped.
            Handler handler = tvPositive.getHandler();
            if (handler != null) {
                handler.removeCallbacks(tick);
            }
        }
    }
}
