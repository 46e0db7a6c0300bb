/*
 * Asks the user for an image captcha before an SMS code is sent to a phone number. show clears the
 * input and loads a captcha through SmsPresenter. Confirm sends the typed code with the phone last
 * stored by setPhone. The presenter's callbacks then switch the views between picture and loading
 * text, and between the confirm button and its spinner. A success calls the listener's onSuccess
 * and dismisses. Cancel dismisses and then calls onCancel.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

public class SmsVerifyDialog extends BaseDialog implements View.OnClickListener, SmsPresenter.SmsViewCallback {
    private static final String EMPTY_TEXT = "";

    private EditText codeInput;
    private ImageView pictureView;
    private TextView loadingText;

    private SmsVerifyListener listener;

    private final String token;
    private SmsPresenter presenter;
    private String phone;
    private Button confirmButton;
    private View confirmLoading;

    public SmsVerifyDialog(Activity activity, String token) {
        super(activity, new Params()
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_verify_sms_dialog")));
        this.token = token;
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the disabled loading text in place of any picture while the captcha request runs.
     */
    private void loadCaptcha() {
        presenter.loadCaptcha(token);
        showLoading();
    }


    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        pictureView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Enabling the text lets a tap reach onClick and reload the captcha. showLoading disables
        // it, and a disabled view gets no clicks, so taps during a load do nothing.
        loadingText.setEnabled(true);
        loadingText.setText(ResUtils.getStringId("m4399_ope_verify_loading_fail_text"));
    }

    private void showLoading() {
        pictureView.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setEnabled(false);
        loadingText.setText(ResUtils.getString2(ResUtils.getStringId("m4399_ope_loading")));
    }

    private void showPicture() {
        pictureView.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }

    @Override
    public void showCaptcha(Bitmap bitmap) {
        showPicture();
        pictureView.setImageBitmap(bitmap);
    }

    @Override
    public void showPhoneError(String message) {
        UiHelper.showToastText(message);
        // A phone-number error closes the dialog without calling the listener, after restoring the
        // confirm button for the next show.
        showConfirmButton();
        dismiss();
    }

    @Override
    public void showCaptchaError(String message) {
        showLoadFailed();
    }

    @Override
    public void showSmsError(String message) {
        // After any other send failure, a new captcha is loaded and the input cleared, so the next
        // attempt uses a new captcha id. The server message is toasted only when it is non-empty.
        showConfirmButton();
        loadCaptcha();
        codeInput.setText(EMPTY_TEXT);
        if (!message.isEmpty()) {
            UiHelper.showToastText(message);
        }
    }

    @Override
    public void onSmsSuccess() {
        showConfirmButton();
        if (listener != null) {
            listener.onSuccess();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // 验证输入的验证码
        int id = v.getId();
        // The ids come from ResUtils at run time and are not constants, so an if chain is used
        // instead of a switch.
        if (id == ResUtils.getIdId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            presenter.sendSms(codeInput.getText().toString(), phone, token);
        } else if (id == ResUtils.getIdId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // dismiss runs before onCancel, so the listener is called only after the dialog has
            // closed.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResUtils.getIdId("m4399_ope_sms_verify_pic_view")
                || id == ResUtils.getIdId("m4399_ope_sms_verify_loading_view")) {
            loadCaptcha();
        }
    }

    @Override
    protected void initBody() {
        codeInput = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_dialog_editor"));
        codeInput.setImeActionLabel(ResUtils.getString2(ResUtils.getStringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);

        pictureView = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_pic_view"));
        loadingText = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_loading_view"));
        confirmButton = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_dialog_confirm_loading"));
        presenter = new SmsPresenter(this);

        // The cancel button is bound through bindClick, and the other three views get this class
        // as their listener directly. onClick tells them apart by id.
        bindClick(ResUtils.getIdId("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        pictureView.setOnClickListener(this);
        loadingText.setOnClickListener(this);
    }

    public void setListener(SmsVerifyListener listener) {
        this.listener = listener;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Left empty; all view setup happens in initBody.
     */
    @Override
    protected void initViews() {

    }

    @Override
    public void show() {
        super.show();
        // Each show starts from an empty input and a new captcha, so reopening the same dialog
        // does not reuse an old image.
        codeInput.setText(EMPTY_TEXT);
        loadCaptcha(); // get captcha image
    }

    public interface SmsVerifyListener {
        void onSuccess();

        void onCancel();
    }
}
