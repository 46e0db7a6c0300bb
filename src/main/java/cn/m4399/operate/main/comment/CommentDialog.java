/*
 * Shows the rating prompt described by a CommentConfig and keeps two per-day counters, stored as
 * "yyyy-MM-dd,count", that CommentManager reads before prompting again. The constructor installs
 * SdkProvider.quitCallback, which CommentFragment invokes after the rating screen returns; a
 * success counts an experience and dismisses. The buttons close the dialog, open CommentFragment,
 * record a refusal, or may restart the manager's timer. Every dismissal unregisters the user
 * observer added in initBody, and with a cycle of 0 it also asks the manager to retry.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends BaseDialog implements ResultCallback<String>, View.OnClickListener,
        Observer {
    final static String KEY_NOT_PROMPT_TIMES = "key_comment_not_prompt_times";
    final static String KEY_EXPERIENCE_TIMES = "key_comment_experience_again_times";
    private final CommentConfig config;


    public CommentDialog(@NonNull Activity activity, CommentConfig config) {
        super(activity, new Params().setLayout(ResUtils.getLayoutId("m4399_ope_comment_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304")));
        setOwnerActivity(activity);
        this.config = config;

        // A failed result leaves the dialog open; either way the matching toast text from the
        // config is shown.
        SdkProvider.getInstance().quitCallback = new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                final boolean commented = result.isSuccess();
                if (commented) {
                    checkExperienceAgain();
                    dismiss();
                }
                UiHelper.showToastText(commented ? config.commentSuccessText : config.notCommentText);
            }
        };
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResUtils.getIdId("m4399_ope_id_iv_close")) {
            checkExperienceAgain();
            dismiss();
        } else if (id == ResUtils.getIdId("m4399_ope_id_btn_top")) {
            AbsActivity.newBuilder(getOwnerActivity(), OperateActivity.class)
                    .withFragment(CommentFragment.class)
                    .withTheme(ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == ResUtils.getIdId("m4399_ope_id_btn_negative")) {
            recordNotPrompt();
            dismiss();
        } else if (id == ResUtils.getIdId("m4399_ope_id_btn_positive")) {
            // Dismissed first, so with a cycle of 0 dismiss() has already asked the manager to
            // retry; the timer is started only while today's experience count stays below the
            // limit.
            dismiss();
            if (checkExperienceAgain()) {
                return;
            }
            SdkProvider.getInstance().commentManager.startTicker(config);
        }
    }

    /**
     * Returns true when today's count reaches experienceTimes. With experienceTimes 3, "today,1"
     * becomes "today,2" and returns false, and "today,2" becomes "today,3", records a refusal and
     * returns true. "today,3" returns true without writing. No record, or one from another day, is
     * reset to "today,1" and returns false.
     */
    private boolean checkExperienceAgain() {
        final String times = EncryptedPrefs.readString(KEY_EXPERIENCE_TIMES, "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(times)) {
            final String[] split = times.split(",");
            if (split[0].equals(today)) {
                if (Integer.parseInt(split[1]) < config.experienceTimes) {
                    int update = Integer.parseInt(split[1]) + 1;
                    EncryptedPrefs.writeString(KEY_EXPERIENCE_TIMES, today + "," + update);
                    if (update < config.experienceTimes) {
                        return false;
                    }
                    recordNotPrompt();
                }
                return true;
            } else {
                EncryptedPrefs.writeString(KEY_EXPERIENCE_TIMES, today + ",1");
            }
        } else {
            EncryptedPrefs.writeString(KEY_EXPERIENCE_TIMES, today + ",1");
        }
        return false;
    }

    /**
     * Counts refusals across days. No record writes "today,1", and a record from an earlier day
     * that is below notPromptTimes is advanced: an earlier "…,1" with a limit of 2 becomes
     * "today,2". A record dated today, or one already at the limit, is left as is.
     */
    private void recordNotPrompt() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        final String readString = EncryptedPrefs.readString(KEY_NOT_PROMPT_TIMES, "");
        if (!TextUtils.isEmpty(readString)) {
            final String[] split = readString.split(",");
            if (!split[0].equals(today)) {
                if (Integer.parseInt(split[1]) < config.notPromptTimes) {
                    EncryptedPrefs.writeString(KEY_NOT_PROMPT_TIMES, today + "," + (Integer.parseInt(split[1]) + 1));
                }
            }
        } else {
            EncryptedPrefs.writeString(KEY_NOT_PROMPT_TIMES, today + ",1");
        }
    }

    /**
     * Null or empty text hides the button and attaches no listener; otherwise the text is rendered
     * as HTML.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void initBody() {
        // Without a config nothing is bound and the dialog closes after an error toast.
        if (config == null) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_error_broken_state"));
            dismiss();
            return;
        }
        // Removed again in dismiss(); a user change in the meantime closes the dialog through
        // update().
        SdkProvider.getInstance().addUserObserver(this);
        final ImageView closeView = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        closeView.setVisibility(config.hasCloseButton ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(this);
        final AlignTextView contentView = findViewById(ResUtils.getIdId("m4399_ope_id_atv_message"));
        contentView.bind(config.content,
                ResUtils.getColorId("m4399_ope_color_333333"),
                3,
                16);
        // Link taps in the message text arrive in onResult, which routes their data through
        // LinkRouter.
        contentView.setOnALabelClick(this);
        Button topButton = findViewById(ResUtils.getIdId("m4399_ope_id_btn_top")),
                negativeButton = findViewById(ResUtils.getIdId("m4399_ope_id_btn_negative")),
                positiveButton = findViewById(ResUtils.getIdId("m4399_ope_id_btn_positive"));
        bindButton(topButton, config.topButton == null ? null : config.topButton.name);
        bindButton(negativeButton, config.negativeButton == null ? null : config.negativeButton.name);
        bindButton(positiveButton, config.positiveButton == null ? null : config.positiveButton.name);
        // The divider appears only when both the negative and positive buttons are visible.
        findViewById(ResUtils.getIdId("m4399_ope_id_line")).
                setVisibility(negativeButton.getVisibility() == View.VISIBLE &&
                        positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResult(Result<String> result) {
        LinkRouter.jumpTo(SdkProvider.getInstance().getActivity(), this, result.getData());
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            try {
                // Any throwable from dismissing here is swallowed.
                dismiss();
            } catch (Throwable ignored) {

            }
        }
    }

    @Override
    public void dismiss() {
        // Runs on every dismissal path, including the close button, the user observer and a
        // successful quitCallback.
        if (config != null && config.cycle == 0) {
            SdkProvider.getInstance().commentManager.retryPrompt();
        }
        SdkProvider.getInstance().removeUserObserver(this);
        super.dismiss();
    }

    @Override
    protected void initViews() {
    }
}
