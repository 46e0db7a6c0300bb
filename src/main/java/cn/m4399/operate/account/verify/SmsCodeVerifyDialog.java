/*
 * Phone-number and SMS-code verification screen. A tap on the send button asks SmsVerifyController
 * for a captcha. On code 200 the controller calls onSendCode, which checks the typed number and
 * shows smsSender. When smsSender reports onSuccess, a 60-second countdown starts and the send
 * button is hidden. The confirm button is enabled only while the number has 11 characters and a
 * code is present; it submits through the controller, and a successful verification goes to the
 * callback before the dialog closes. Dismissal stops the timer, closes smsSender and detaches the
 * text watchers.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

class SmsCodeVerifyDialog extends BaseVerifyDialog implements
        View.OnClickListener, SmsVerifyDialog.SmsVerifyListener,
        SmsVerifyController.SmsVerifyCallback {

    /**
     * Countdown length: the timer runs 60 × 1000 = 60000 ms and ticks once per second.
     */
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * Exact phone length required by every check here; it is also the most the phone field accepts
     * through its length filter.
     */
    private static final int PHONE_LENGTH = 11;
    /**
     * Maximum code length, set as the code field's filter; submitVerify only requires the code to
     * be non-empty.
     */
    private static final int CODE_LENGTH = 6;

    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private TextView countdownText;
    private Button confirmButton;

    private final ProgressDialog loadingDialog;
    private final SmsVerifyDialog smsSender;
    /**
     * Phone given at construction. onClick passes it to sendCaptcha as the second argument,
     * separately from the number typed into phoneInput.
     */
    private final String phone;
    /**
     * Created in initBody; onClick and submitVerify use it, so they need initBody to have run
     * first.
     */
    private SmsVerifyController controller;

    public SmsCodeVerifyDialog(@NonNull Activity activity, String phone, ResultCallback<VerifyResult> listener) {
        super(activity, new Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_verify_sms_fragment")), listener);
        setOwnerActivity(activity);
        loadingDialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        smsSender = new SmsVerifyDialog(activity, phone);
        this.phone = phone;
    }

    private void sendCode() {
        // This local shadows the field. It holds the typed number, and that is what smsSender
        // receives.
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            UiHelper.showToastResource(
                    ResUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        smsSender.show();
        smsSender.setPhone(phone);
    }

    private void submitVerify() {
        // The number is checked before the code, so a bad number reports the phone error even when
        // the code is also empty.
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        if (code.isEmpty()) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        // The controller shows the loading dialog and answers through onVerifySuccess or
        // showToast.
        controller.verifySmsCode(code, phone);
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Called back by smsSender after it succeeds. Cancelling before start restarts the countdown
     * at the full 60 seconds, even if a previous countdown is still running.
     */
    @Override
    public void onSuccess() {
        countdownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.INVISIBLE);
        countDownTimer.cancel();
        countDownTimer.start();
    }

    /**
     * The controller calls this after the captcha request returns code 200. The typed number is
     * validated again before smsSender is shown.
     */
    @Override
    public void onSendCode() {
        sendCode();
    }

    @Override
    public void showToast(String message) {
        UiHelper.showToastText(message);
    }

    @Override
    public void onVerifySuccess(VerifyResult verifyResult) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        UiHelper.showToastText(verifyResult.get("message"));
        callback.onResult(new Result<>(Result.SUCCESS, verifyResult));
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by resource name on each click and compared; clicks from any other
        // view fall through with no effect.
        int clickId = v.getId();
        if (clickId == ResUtils.getIdId("m4399_sms_verify_code_btn")) {
            // Sends the typed number plus the construction-time phone. No length check happens
            // here; the check runs only in sendCode, after the server has answered with code 200.
            controller.sendCaptcha(phoneInput.getText().toString(), phone);
        } else if (clickId == ResUtils.getIdId("m4399_ope_sms_verify_confirm_btn")) {
            submitVerify();
        }
    }

    @Override
    public void onCancel() {
        // Do nothing
    }

    @Override
    protected void initBody() {
        // Runs the base setup first, so the navigation bar exists before the form views are bound.
        super.initBody();

        phoneInput = findViewById(ResUtils.getIdId("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(ResUtils.getString2(ResUtils.getStringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResUtils.getIdId("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.getIdId("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_confirm_btn"));
        countdownText = findViewById(ResUtils.getIdId("m4399_sms_verify_down_timer_text"));

        controller = new SmsVerifyController(this);

        // The tips text is filled in asynchronously, and only when the request succeeds with code
        // 200; otherwise the tips view is left as it was.
        VerifyTipsLoader.fetchTips("sdk_captcha_sms", new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                setText2(ResUtils.getIdId("m4399_ope_verify_sms_tips"), result.getData());
            }
        });
        
        // The length filters cap input at 11 and 6 characters, so the phone length check can only
        // fail on shorter numbers.
        InputFilter[] phone = {new InputFilter.LengthFilter(PHONE_LENGTH)};
        phoneInput.setFilters(phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        InputFilter[] code = {new InputFilter.LengthFilter(CODE_LENGTH)};
        codeInput.setFilters(code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(ResUtils.getString2(ResUtils.getStringId("m4399_action_done")), EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        smsSender.setListener(this);
        confirmButton.setOnClickListener(this);

        // Stopping the timer here keeps onTick and onFinish from touching the views after the
        // dialog is gone. hideLoading also closes a spinner left open by a pending verification.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                smsSender.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);

                hideLoading();
            }
        });
    }

    @Override
    public void showPopup(JSONObject config) {
        // A null config shows nothing. When a buttons array is present, only its first entry's
        // name is used; without one, the button label stays empty.
        if (config != null) {
            JSONArray buttons = config.optJSONArray("buttons");
            String buttonName = "";
            if (buttons != null) {
                buttonName = buttons.optJSONObject(0).optString("name", "");
            }
            ConfirmDialog dialog = new ConfirmDialog(getOwnerActivity(), new Params()
                    .setPositiveButtonText(buttonName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing the button closes the popup and also finishes the owner
                            // activity, not just this dialog.
                            dialog.dismiss();
                            getOwnerActivity().finish();
                        }
                    }),
                    config.optString("content"));
            dialog.show();
        }
    }

    /**
     * onFinish restores the send button. onTick shows whole seconds left: for example, 42700 ms
     * left displays 42.
     */
    private final CountDownTimer countDownTimer =
            new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000) {
                @Override
                public void onFinish() {
                    countdownText.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTick(long millisecondsUntilDone) {
                    String text = ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_verify_sms_down_timer_text"),
                            millisecondsUntilDone / 1000L);
                    countdownText.setText(text);
                }
            };

    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Each watcher re-checks both fields. The button is enabled only when the number is
            // exactly 11 characters and the code is non-empty, whichever field changed last.
            confirmButton.setEnabled(s.toString().length() == PHONE_LENGTH &&
                    !codeInput.getText().toString().isEmpty());
        }
    };

    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(!s.toString().isEmpty() &&
                    phoneInput.getText().toString().length() == PHONE_LENGTH);
        }
    };
}
