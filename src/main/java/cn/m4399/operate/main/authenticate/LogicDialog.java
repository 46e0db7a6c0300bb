/*
 * Base dialog for the authentication flow. It shows the response's content, tips, main, close and
 * skip buttons, and caches up to two AuthStep objects that subclasses start from click handlers.
 * finish is the exit that reports a code to the callback at most once and then dismisses. While
 * the dialog exists, it listens for user changes through SdkProvider and for the close broadcast.
 * On show, it broadcasts its own action so an earlier instance dismisses itself, then registers to
 * hear later instances. dismiss removes all of these listeners.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends ActionDialog {
    /**
     * Built once when the class loads, from the game key, so an action matches only between
     * dialogs built with the same game key.
     */
    private static final String ACTION =
            "cm.m4399.operate.LogicDialog."
                    + OperateCenter.getInstance().getConfig().getGameKey();

    // states
    private boolean canceled;
    /**
     * Created lazily on the first run and reused on later clicks; finish clears it once a result
     * is delivered.
     */
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;

    OperateCallback callback;
    AuthResponse config;

    // Observer to stop if user has been changed
    private final Observer userObserver =
            new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Any UserModel notification counts as a user change. Setting canceled makes
                    // later step runs return early, then the dialog ends with 56.
                    if (arg instanceof UserModel) {
                        canceled = true;
                        finishWithResource(56,
                                ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
                    }
                }
            };

    // Receiver to stop on broadcasts matching UserCenterHelper.closeFilter()
    private final BroadcastReceiver resultReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Reports 55 to the callback and dismisses; any exception thrown while
                        // finishing is swallowed inside the receiver.
                        finishWithResource(55,
                                ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            };

    // Receiver to stop if dialog popup repetitively
    private final BroadcastReceiver repeatReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        Authenticator.logger.debugObj("Authentication dialog REPEAT, just dismiss this");
                        // Dismisses without calling finish, so this older dialog's callback
                        // receives no result.
                        dismiss();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            };

    /**
     * Create the authentication logic dialog.
     *
     * @param activity Parent activity of the dialog.
     * @param config Response.
     * @param callback Callbacks.
     */
    public LogicDialog(@NonNull Activity activity, AuthResponse config, OperateCallback callback) {
        // The dialog can be cancelled only when the response has a skip button; touching outside
        // never cancels, as set just below.
        super(activity, new BaseDialog.Params()
                .setTitle2(config.title)
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setCancelable2(config.hasSkipButton())
                .setLayout(ResUtils.getLayoutId("m4399_ope_auth_logic_dialog")));

        setCanceledOnTouchOutside(false);
        this.config = config;
        this.callback = callback;
        // The owner activity must be set before the registration below, which goes through
        // getOwnerActivity.
        setOwnerActivity(activity);

        Authenticator.logger.debugObj("///=== user LogicDialog: {0}", getClass().getName());
        // Listen user
        SdkProvider.getInstance().addUserObserver(userObserver);

        // From API 33, a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.getOwnerActivity()
                    .registerReceiver(
                            resultReceiver, UserCenterHelper.closeFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getOwnerActivity()
                    .registerReceiver(resultReceiver, UserCenterHelper.closeFilter());
        }
    }

    private static IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        return filter;
    }

    @Override
    protected void initBody() {
        AlignTextView content = findViewById(ResUtils.getIdId("m4399_ope_auth_logic_msg_tv"));
        content.bind(config.content,
                ResUtils.getColorId("m4399_ope_color_de000000"), 3, 14);
        content.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> rs) {
                // Link labels in the content route through LinkRouter with the clicked label's
                // data.
                LinkRouter.jumpTo(getOwnerActivity(), this, rs.getData());
            }
        });

        // First button
        setText2(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"),
                config.firstButton.name);

        showTipText();
        setupCloseButton();
        setupSkipButton();
    }

    /**
     * A cancelled dialog ignores the call, and a null link ends with 57. The step is created once
     * and then reused; createStep returning null also ends with 57. On later calls the link
     * supplies only value, because the cached step was created from the first link.
     */
    void runFirstStep(AuthResponse.Link link, final OperateCallback callback) {
        if (canceled) {
            return;
        }

        if (link == null) {
            onStepError();
            return;
        }

        if (firstStep == null) {
            firstStep = AuthStep.createStep(link);
        }

        Authenticator.logger.debugObj("///=== Authenticate use firstStep: {0}", String.valueOf(firstStep));
        if (firstStep != null) {
            firstStep.start(getOwnerActivity(), link.value, callback);
        } else {
            onStepError();
        }
    }

    /**
     * Same flow as runFirstStep, but with the secondStep slot, so OrLogicDialog's two buttons keep
     * separate step objects.
     */
    void runSecondStep(AuthResponse.Link link, final OperateCallback callback) {
        if (canceled) {
            return;
        }

        if (link == null) {
            onStepError();
            return;
        }

        if (secondStep == null) {
            secondStep = AuthStep.createStep(link);
        }

        Authenticator.logger.debugObj("///=== Authenticate use secondStep: {0}", String.valueOf(secondStep));
        if (secondStep != null) {
            secondStep.start(getOwnerActivity(), link.value, callback);
        } else {
            onStepError();
        }
    }

    /**
     * Close-button result, code 52; subclasses may override it, as the auditing dialog does.
     */
    protected void onDeny() {
        finishWithResource(52,
                ResUtils.getStringId("m4399_ope_auth_logic_deny"));
    }

    protected final void onStepError() {
        finishWithResource(57,
                ResUtils.getStringId("m4399_ope_auth_logic_error_step"));
    }

    /**
     * callback is nulled after its first delivery, so a later finish, for example on a user change
     * after a step result, only dismisses again and sends no second result. dismiss runs in both
     * cases.
     */
    protected void finish(final int code, final String message) {
        Authenticator.logger.debugObj("===== Authenticate finished with result: {0}, {1}", code, message);
        if (callback != null) {
            callback.onResult(code, message);

            // Release references once the result is delivered.
            this.firstStep = null;
            this.secondStep = null;
            this.callback = null;
        }

        // dismiss
        this.dismiss();
    }

    protected void finishWithResource(int code, int strId) {
        finish(code, ResUtils.getString2(strId));
    }

    @Override
    public void dismiss() {
        // Stop listening for user changes.
        SdkProvider.getInstance().removeUserObserver(userObserver);
        // Remove receivers
        try {
            // Unregistering may throw, for example for repeatReceiver when show never registered
            // it, or on a second dismiss. The catch keeps super.dismiss running.
            getOwnerActivity().unregisterReceiver(resultReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable e) {
            // Ignore
        }
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        try {
            // The broadcast goes out before repeatReceiver is registered, so this dialog does not
            // dismiss itself; only an earlier dialog still listening does.
            getOwnerActivity().sendBroadcast(new Intent(ACTION));
            // Avoid popup twice without dismiss
            if (Build.VERSION.SDK_INT >= 33) {
                getOwnerActivity()
                        .registerReceiver(
                                repeatReceiver, createActionFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getOwnerActivity().registerReceiver(repeatReceiver, createActionFilter());
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * A null button hides the view, and an id with no view in the layout is ignored.
     */
    void bindButton(int id, AuthResponse.Button2 button) {
        TextView view = findViewById(id);
        if (view != null) {
            if (button != null) {
                view.setVisibility(View.VISIBLE);
                view.setText(button.name);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void setupSkipButton() {
        bindButton(ResUtils.getIdId("m4399_ope_auth_logic_skip_btn"),
                config.skipButton);

        bindClick(ResUtils.getIdId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add the state of this user as a skipped one if skip button is clicked, No matter
                // if it's been skipped.
                Authenticator.skippedStates.add(SdkProvider.getInstance()
                        .getUser().state);

                // Code 53 for skip. The button is hidden by bindButton when config.skipButton is
                // null.
                finish(53,
                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    private void setupCloseButton() {
        // Only the presence of closeButton is checked; its fields are not read here.
        boolean show = config.closeButton != null;
        ImageView close = findViewById(ResUtils.getIdId("m4399_ope_auth_logic_close_btn"));

        if (show) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    private void showTipText() {
        TextView tipTv = findViewById(ResUtils.getIdId("m4399_ope_auth_logic_tip_tv"));
        if (tipTv != null) {
            // Tips are rendered as HTML; null or empty tips hide the view.
            if (!TextUtils.isEmpty(config.tips)) {
                tipTv.setVisibility(View.VISIBLE);
                tipTv.setText(Html.fromHtml(config.tips));
            } else {
                tipTv.setVisibility(View.GONE);
            }
        }
    }
}
