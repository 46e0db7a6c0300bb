/*
 * Builds the authentication dialog that matches an AuthResponse, choosing a LogicDialog subclass
 * by the response's step value. Each subclass wires its buttons to the step runners in LogicDialog
 * and reads the result codes those steps return. In these handlers, 54 ends the dialog through
 * finish and 55 is dropped without a message. Any other code shows its message as a toast and
 * leaves the dialog open for another press. Code 50 either finishes or, in the chained dialog,
 * starts the second step. An unknown step value yields a plain confirm dialog that reports 57 when
 * it is dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class AuthDialogFactory {
    /**
     * Fallback for an unknown step. The callback runs from the dismiss listener, so it fires
     * however the dialog is closed, with code 57 and the same string resource the dialog was built
     * with.
     */
    private static BaseDialog createMissConfigDialog(Activity activity, OperateCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity, new BaseDialog.Params(),
                ResUtils.getStringId("m4399_ope_auth_logic_miss_config"));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(57, ResUtils.getString2(
                        ResUtils.getStringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * Dispatches on config.step, so config must not be null. For example, step 3 gives
     * AndLogicDialog, while a step of 0 or 5 falls through to the miss-config dialog.
     */
    static BaseDialog createDialog(Activity activity, AuthResponse config,
                                   OperateCallback callback) {
        if (config.step == 3) {
            return new AndLogicDialog(activity, config, callback);
        } else if (config.step == 4) {
            return new OrLogicDialog(activity, config, callback);
        } else if (config.step == 2) {
            return new UnaryLogicDialog(activity, config, callback);
        } else if (config.step == 1) {
            return new AuditingLogicDialog(activity, config, callback);
        }

        return createMissConfigDialog(activity, callback);
    }

    /**
     * Runs the first step, then the second one once the first succeeds. Important: The callback
     * ensure to be invoked.
     */
    private static class AndLogicDialog extends LogicDialog {

        public AndLogicDialog(@NonNull Activity activity, AuthResponse config,
                              OperateCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void initBody() {
            super.initBody();

            // The main button starts the first step. Only a first-step result of 50 moves on to
            // the second link of the same button, so the second step never runs without the first.
            bindClick(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.firstButton.firstLink, new OperateCallback() {
                        @Override
                        public void onResult(int code, @Nullable String message) {
                            Authenticator.logger.debugObj("///=== AndDialog AuthStep useFirstStep: {0}, {1}",
                                    code, message);

                            // Trace: the first step returns 50, then the second returns 54, so
                            // finish(54, ...) closes the dialog. If the second returns any other
                            // code except 50 or 55, a toast shows, and pressing the main button
                            // again restarts the cached first step.
                            if (code == 50) {
                                runSecondStep(config.firstButton.secondLink,
                                        new OperateCallback() {
                                            @Override
                                            public void onResult(int code, @Nullable String message) {
                                                Authenticator.logger.debugObj("///=== AndDialog AuthStep " +
                                                                "useSecondStep: {0}, {1}",
                                                        code, message);

                                                if (code == 50
                                                        || code == 54) {
                                                    finish(code, message);
                                                } else if (code != 55) {
                                                    UiHelper.showToastText(message);
                                                }
                                            }
                                        });
                            } else if (code == 54) {
                                // A 54 from the first step ends the chain without running the
                                // second step.
                                finish(54, message);
                            } else if (code != 55) {
                                UiHelper.showToastText(message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Offers the main button's step or the other button's step. Important: The
     * callback ensure to be invoked.
     */
    private static class OrLogicDialog extends LogicDialog {

        public OrLogicDialog(@NonNull Activity activity, AuthResponse config,
                             final OperateCallback callback) {
            super(activity, config, callback);
        }

        /**
         * Shared by both buttons: 50 and 54 finish with that code, 55 is ignored, and any other
         * code shows a toast while the dialog stays open.
         */
        private OperateCallback createStepCallback() {
            return new OperateCallback() {
                @Override
                public void onResult(int code, @Nullable String message) {
                    Authenticator.logger.debugObj("///=== OrDialog AuthStep: {0}, {1}", code, message);

                    if (code == 50) {
                        finish(code, message);
                    } else if (code == 54) {
                        finish(code, message);
                    } else if (code != 55) {
                        UiHelper.showToastText(message);
                    }
                }
            };
        }

        /**
         * bindButton hides the other button when otherLink is null. The margin change and the
         * click listener below only matter when it is shown.
         */
        private void setupOtherButton() {
            bindButton(ResUtils.getIdId("m4399_ope_auth_logic_other_btn"),
                    config.otherLink);

            if (config.otherLink != null) {
                // Set the main button's top margin to 4dp.
                TextView view = findViewById(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The top margin is changed only when the parent layout supplies margin params;
                // otherwise the inflated layout is kept.
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams =
                            (ViewGroup.MarginLayoutParams) layoutParams;
                    marginParams.topMargin = ResUtils.dpToPx(4.0F);
                    view.setLayoutParams(marginParams);
                }
            }

            bindClick(ResUtils.getIdId("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs through runSecondStep, so this button uses the secondStep slot and does
                    // not reuse the step object cached for the main button.
                    runSecondStep(config.otherLink.firstLink, createStepCallback());
                }
            });
        }

        @Override
        protected void initBody() {
            super.initBody();

            // Called after super.initBody so the base views and the main button text are already
            // bound.
            setupOtherButton();

            bindClick(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.firstButton.firstLink, createStepCallback());
                }
            });
        }
    }

    /**
     * Runs a single step. Important: The callback ensure to be invoked.
     */
    private static class UnaryLogicDialog extends LogicDialog {

        public UnaryLogicDialog(@NonNull Activity activity, AuthResponse config,
                                OperateCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void initBody() {
            super.initBody();

            bindClick(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.firstButton.firstLink, new OperateCallback() {
                        @Override
                        public void onResult(int code, @Nullable String message) {
                            Authenticator.logger.debugObj("///=== UnaryDialog AuthStep firstStep: {0}, {1}", code,
                                    message);

                            // A single step: 50 or 54 ends the dialog, 55 is silent, and other
                            // codes show a toast and allow a retry.
                            if (code == 50 ||
                                    code == 54) {
                                finish(code, message);
                            } else if (code != 55) {
                                UiHelper.showToastText(message);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Finishes with the auditing result.
     */
    private static class AuditingLogicDialog extends LogicDialog {

        public AuditingLogicDialog(@NonNull Activity activity, AuthResponse config,
                                   OperateCallback callback) {
            super(activity, config, callback);
        }

        /**
         * Overrides the base deny code 52. Both the close button and the main button finish with
         * 54 and the auditing text, and this dialog starts no step.
         */
        @Override
        protected void onDeny() {
            finishWithResource(54,
                    ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
        }

        @Override
        protected void initBody() {
            super.initBody();

            bindClick(ResUtils.getIdId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResource(54,
                            ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }
    }
}
