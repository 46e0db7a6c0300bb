/*
 * Turns a Link type into the action that carries it out. StPhone opens a web dialog for binding a
 * phone number. StIdCard opens the id card fragment and maps the user's validation state to a
 * result code. Each step keeps a busy flag, so a start while one is running is logged and dropped.
 * PhoneDialog.dismiss clears StPhone's flag, and StIdCard's flag is cleared after its callback
 * fires; results go to the OperateCallback passed to start.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;

public class AuthStep {
    /**
     * param carries the link value, passed on as the page URL.
     */
    interface Step {
        void start(Activity activity, String param, final OperateCallback callback);
    }

    private final static String PHONE_TYPE = "phone";
    private final static String ID_CARD_TYPE = "idcard";

    /**
     * Matches the type exactly; any type other than phone or idcard yields null, which the caller
     * has to handle.
     */
    @Nullable
    static Step createStep(AuthResponse.Link link) {
        final String type = link.type;
        if (type.equals(PHONE_TYPE)) {
            return new StPhone();
        } else if (type.equals(ID_CARD_TYPE)) {
            return new StIdCard();
        }
        return null;
    }

    /**
     * Step: process bind phone.
     */
    static class StPhone implements Step {
        /**
         * Package-visible so PhoneDialog can clear it when it is dismissed.
         */
        boolean busy;

        @Override
        public void start(
                Activity activity, String url, final OperateCallback callback
        ) {
            if (busy) {
                Authenticator.logger.error(
                        "///===///=== StIdCard already start, ignore this time..."
                );
                return;
            }
            busy = true;
            // Each accepted start opens a new dialog; its result reaches callback only when that
            // dialog is dismissed.
            new PhoneDialog(this, activity, url, 2, new BaseDialog.Params(), callback).show();
        }
    }

    /**
     * Step: process bind id card.
     */
    static class StIdCard implements Step {
        private boolean busy;

        @Override
        public void start(
                Activity activity, String url, final OperateCallback callback
        ) {
            // An already validated user gets 50 at once without the fragment; this check comes
            // before the busy flag, so the flag is left unchanged.
            if (SdkProvider.getInstance().getUser().validateState == 1) {
                callback.onResult(
                        50,
                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_auth_logic_passed"))
                );
                return;
            }

            if (busy) {
                Authenticator.logger.error(
                        "///===///=== StIdCard already start, ignore this time..."
                );
                return;
            }
            busy = true;

            BindIdCardFragment.open(
                    activity,
                    true,
                    OperateCenter.getInstance().getConfig().getOrientation(),
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_auth_real_name_title")),
                    url,
                    false,
                    new ResultCallback<Void>() {
                        // These defaults are overwritten by resolveState before they are
                        // delivered.
                        private int resultCode = 51;
                        private String resultMessage = "";

                        // Reads the user's validation state at callback time and maps it: 1 gives
                        // 50, 0 gives 51, 2 gives 57, and any other value gives 54 with the
                        // auditing message. States 0 and 2 share the rejected message.
                        private void resolveState() {
                            final int state = SdkProvider.getInstance().getUser().validateState;
                            Authenticator.logger.verbose(
                                    "***///=== map real name state: {0}", state
                            );

                            int message;
                            if (state == 1) {
                                resultCode = 50;
                                message = ResUtils.getStringId("m4399_ope_auth_logic_passed");
                            } else if (state == 0) {
                                resultCode = 51;
                                message = ResUtils.getStringId("m4399_ope_auth_logic_rejected");
                            } else if (state == 2) {
                                resultCode = 57;
                                message = ResUtils.getStringId("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                message = ResUtils.getStringId("m4399_ope_auth_logic_auditing");
                            }
                            resultMessage = ResUtils.getString2(message);
                        }

                        @Override
                        public void onResult(Result<Void> result) {
                            Authenticator.logger.verbose(
                                    "///===/// Authentication after real name: {0}",
                                    result
                            );

                            // Success reports the mapped validation state. A server error passes
                            // its own code and message through. Any other failure reports 55 with
                            // the cancel message.
                            if (result.isSuccess()) {
                                resolveState();
                                callback.onResult(
                                        resultCode,
                                        resultMessage
                                );
                            } else if (result.isServerError()) {
                                callback.onResult(result.getCode(), result.getMessage());
                            } else {
                                callback.onResult(
                                        55,
                                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_auth_logic_cancel"))
                                );
                            }

                            // Cleared only after the reply, so the next start opens the fragment
                            // again.
                            busy = false;
                        }
                    });
        }
    }
}
