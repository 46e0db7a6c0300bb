/*
 * Shows a countdown dialog built from either a Notice or an AddictionModel. It fills the
 * "%before_start%" placeholders in the title, content and remaining-time text with a formatted
 * duration, and refreshes them on each tick of one shared ActiveTimer. When a task's threshold is
 * reached, the timer is cancelled and the user is verified again. On any result other than an auth
 * error, the dialog dismisses itself and releases the anti-addiction manager. HTML links in the
 * button texts are turned into clickable spans that go through LinkRouter. Links in the title and
 * content report their URL back through onResult.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AddictionModel;
import cn.m4399.operate.Notice;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ActiveTimer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class CountdownDialog extends ActionDialog implements ResultCallback<String> {
    /**
     * One timer is shared by every countdown this dialog starts. cancelTimer() sets it back to
     * null so the next startCountdown creates a new one.
     */
    private ActiveTimer timer;
    /**
     * Only the most recently created task is held here. Earlier tasks added to the same timer are
     * not referenced after creation.
     */
    private ActiveTimer.AbsoluteConditionTask timerTask;
    private final CharSequence negativeText;
    private final CharSequence positiveText;
    public String title;
    private final String content;
    private final String detail;
    private final View.OnClickListener detailClickListener;

    /**
     * Starting countdown length in seconds. It is used both as the initial value substituted into
     * placeholders and as the timeout for each task.
     */
    public long elapsedSec;
    /**
     * When this is greater than zero, together with elapsedSec, the remaining-time block is
     * enabled. The remaining text only starts updating once the time left drops below this value.
     */
    public long thresholdSec;
    /**
     * Template for formatTime, filled by the %day%, %hour%, %min% and %sec% tokens.
     */
    public String timeTemplate;
    public String remainingTimeTemplate;
    public String remainingTitleDone;
    public String remainingTitleWaiting;
    public String remainingTimeText;
    private final float dimAmount;

    CountdownDialog(Activity activity, Notice notice, View.OnClickListener detailClickListener,
                    DialogInterface.OnClickListener negativeClickListener,
                    DialogInterface.OnClickListener positiveClickListener) {
        // The wider dialog is used only when the notice has non-empty tips.
        super(activity, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_aga_dialog"))
                .setWidth(ResUtils.getDimenId(TextUtils.isEmpty(notice.tips)
                        ? "m4399_dialog_width_normal" : "m4399_ope_dialog_width_big"))
                .setNegativeButtonText(notice.getNegativeText(), negativeClickListener)
                .setPositiveButtonText(notice.getPositiveText(), positiveClickListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = notice.getNegativeText();
        positiveText = notice.getPositiveText();

        this.title = notice.content;
        this.content = notice.tips;
        // A null link leaves detail empty, which keeps the detail row hidden in initBody.
        this.detail = notice.link == null ? "" : notice.link.name;
        this.detailClickListener = detailClickListener;

        elapsedSec = notice.beforeStart;
        thresholdSec = notice.beforeStartCountdown;
        this.timeTemplate = notice.beforeStartFormat;
        this.remainingTimeTemplate = notice.beforeStartCountdownFormat;
        this.remainingTitleDone = notice.beforeStartTitle;
        this.remainingTitleWaiting = notice.beforeStartCountdownTitle;
        this.remainingTimeText = notice.beforeStartText;
        this.dimAmount = notice.transparency;

        // The cached login is cleared only when both the server's anti-addiction settings and this
        // notice request a logout.
        if (SdkProvider.getInstance().getServerInfo().antiAddiction.forceLogout && notice.doLogout) {
            AccountFacade.clearLoginCache();
        }
    }

    public CountdownDialog(Activity activity, AddictionModel model, String tips,
                    View.OnClickListener detailClickListener,
                    DialogInterface.OnClickListener positiveClickListener) {
        // In this variant the negative button always just cancels the dialog. Both button labels
        // are parsed as HTML.
        super(activity, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_aga_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_normal"))
                .setNegativeButtonText(Html.fromHtml(model.button1Content),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButtonText(Html.fromHtml(model.button2Content),
                        positiveClickListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = Html.fromHtml(model.button1Content);
        positiveText = Html.fromHtml(model.button2Content);

        this.title = tips;
        this.content = model.tips;
        // The detail row shows a fixed string resource, and only when the model has a detail URL.
        this.detail = TextUtils.isEmpty(model.detailUrl) ? "" :
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_remain_time_check_detail"));
        this.detailClickListener = detailClickListener;

        elapsedSec = model.beforeStart;
        thresholdSec = model.beforeStartCountdown;
        this.timeTemplate = model.beforeStartFormat;
        this.remainingTimeTemplate = model.beforeStartCountdownFormat;
        this.remainingTitleDone = model.beforeStartTitle;
        this.remainingTitleWaiting = model.beforeStartCountdownTitle;
        this.remainingTimeText = model.beforeStartText;
        this.dimAmount = model.transparency;
    }

    /**
     * Verifies the user again once a countdown finishes. On an auth error only a toast is shown
     * and the dialog stays open. Otherwise a success or pending result also triggers the
     * phone-binding check, then the dialog is dismissed and the manager released.
     */
    private void checkSessionState() {
        SdkProvider.getInstance().getAntiAddictionManager().verifyUser(
                SdkProvider.getInstance().getUser(),
                true, false, new ResultCallback<PopupConfig3>() {
                    @Override
                    public void onResult(Result<PopupConfig3> result) {
                        if (LoginChecks.isAuthError(result)) {
                            UiHelper.showToastText(result.getMessage());
                        } else {
                            if (LoginChecks.isSuccessOrPending(result)) {
                                LoginChecks.checkPhoneBinding();
                            }
                            dismiss();
                            SdkProvider.getInstance().getAntiAddictionManager().release();
                        }
                    }
                });
    }

    private void cancelTimer() {
        // Does nothing unless both the timer and the task are set. Nulling both afterwards makes
        // repeated calls harmless.
        if (null != timer && null != timerTask) {
            timer.cancelTimer();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, with no zero padding. For example,
     * 90061 becomes d=1, h=1, m=1, s=1, and 65 with "%min%:%sec%" becomes "1:5". Hours never carry
     * the days, so "%hour%:%min%" for 90061 gives "1:1". An empty template returns "". A template
     * with no tokens is returned unchanged.
     */
    private String formatTime(long sec, String template) {
        long d = sec / 86400;
        long h = sec % 86400 / 3600;
        long m = sec % 3600 / 60;
        long s = sec % 60;

        if (TextUtils.isEmpty(template)) {
            return "";
        }

        if (!(template.contains("%day%") || template.contains("%hour%")
                || template.contains("%min%") || template.contains("%sec%"))) {
            return template;
        }

        // The result stays empty until the first token is replaced, so each later token is
        // replaced in the partly filled string rather than the raw template. This is possible
        // because a replaced number is never empty.
        String result = "";
        if (template.contains("%day%")) {
            result = template.replace("%day%", d + "");
        }
        if (template.contains("%hour%")) {
            if (result.isEmpty()) {
                result = template.replace("%hour%", h + "");
            } else {
                result = result.replace("%hour%", h + "");
            }
        }
        if (template.contains("%min%")) {
            if (result.isEmpty()) {
                result = template.replace("%min%", m + "");
            } else {
                result = result.replace("%min%", m + "");
            }
        }
        if (template.contains("%sec%")) {
            if (result.isEmpty()) {
                result = template.replace("%sec%", s + "");
            } else {
                result = result.replace("%sec%", s + "");
            }
        }
        return result;
    }

    private void setDimAmount(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = alpha;
        window.setAttributes(wl);
    }

    private void replaceLinkSpan(SpannableStringBuilder ssb, final URLSpan span) {
        int flag = ssb.getSpanFlags(span);
        // The new span covers the whole text rather than just the link's range, keeping the
        // original span's flags. A tap anywhere on the label therefore follows the link.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                LinkRouter.jumpTo(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, ssb.length(), flag);
        ssb.removeSpan(span);
    }

    /**
     * Only changes views whose text contains URLSpans. The transparent highlight hides the press
     * color, and LinkMovementMethod is needed for the spans to receive clicks. Removing the click
     * listener means a tap reaches the span instead of the button's handler.
     */
    private void stripLinks(TextView textView) {
        CharSequence text = textView.getText();

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        URLSpan[] spans = ssb.getSpans(0, text.length(), URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                replaceLinkSpan(ssb, span);
            }

            textView.setText(ssb);
            textView.setHighlightColor(ResUtils.getColor2(android.R.color.transparent));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(null);
        }
    }

    private void startCountdown(TextView doneView, final View v, final long timeout, final String template, final String word) {
        if (null == timer) {
            timer = new ActiveTimer(1);
        }
        // The task compares its timer value with threshold, which is in the same units as the
        // timeout passed here. Once the value reaches the threshold, the task stops the timer and
        // verifies the session. In the same tick it still renders once, with the time left clamped
        // to 0.
        timerTask = new ActiveTimer.AbsoluteConditionTask(timeout) {
            @Override
            public void onTick(boolean sync, long currentElapsedMillis, long currentClockMillis, long initialClockMillis) {
                AntiManager.LOG.debugObj("AbsoluteConditionTask {0} : Do task when threshold {1} sec reached, now sleepSec: {2} sec", hashCode(), threshold, currentClockMillis);
                if (currentClockMillis >= threshold) {
                    cancelTimer();
                    checkSessionState();
                }
                long next = threshold - currentClockMillis;
                long nextSec;
                // AlignTextView targets, such as the title and content, are bound again from the
                // raw template on each tick. The placeholder is therefore substituted fresh every
                // time and never compounds.
                if (v instanceof AlignTextView) {
                    if (template.contains(word)) {
                        nextSec = next < 0 ? 0 : next;
                        ((AlignTextView) v).bindAndRefresh(template.replaceAll(word,
                                formatTime(nextSec, timeTemplate)),
                                ResUtils.getColorId("m4399_ope_color_666666"), 4, 14);
                    }
                } else if (v instanceof TextView) {
                    TextView txtView = (TextView) v;
                    // A doneView is passed only when the countdown started at or above
                    // thresholdSec. For example, with thresholdSec=60 and elapsedSec=90, the title
                    // switches to the waiting text when 59 remain, and the remaining time starts
                    // updating at that same point.
                    if (null != doneView) {
                        if (next == (thresholdSec - 1)) {
                            doneView.setText(remainingTitleWaiting);
                        }
                        if (next < thresholdSec) {
                            nextSec = next < 0 ? 0 : next;
                            txtView.setText(Html.fromHtml(
                                    formatTime(nextSec, remainingTimeTemplate)));
                        }
                    } else {
                        if (template.contains(word)) {
                            nextSec = next < 0 ? 0 : next;
                            txtView.setText(Html.fromHtml(template.replaceAll(word,
                                    formatTime(nextSec, timeTemplate))));
                        }
                    }
                }
            }
        };
        timer.addTickListener(timerTask);

        timer.startNow();
    }

    @Override
    public void onResult(Result<String> result) {
        // Receives URLs from links in the title and content labels, which register this dialog
        // with setOnALabelClick, and routes them through LinkRouter.
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void dismiss() {
        // Closing is delayed by 800 ms, and the timer is only cancelled inside the delayed
        // runnable. Ticks can therefore still fire, and may call dismiss() again, during that
        // window. Errors from the actual dismissal are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                try {
                    CountdownDialog.super.dismiss();
                } catch (Throwable ignore) {
                }
            }
        }, 800);
    }

    @Override
    protected void initViews() {
        // super.initViews() must run first because it creates the button views whose text is
        // converted here.
        super.initViews();
        if (!TextUtils.isEmpty(negativeText)) {
            stripLinks((TextView) findViewById(ResUtils.getIdId("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            stripLinks((TextView) findViewById(ResUtils.getIdId("m4399_id_tv_positive")));
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Each touch on the dialog is also passed to the floating button before the normal
        // handling.
        SdkProvider.getInstance().getFloatButton().dispatchTouch(event);

        return super.onTouchEvent(event);
    }

    @Override
    protected void initBody() {
        // With no button text at all, bottom padding is added to the body.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResUtils.getIdId("m4399_ope_id_fll_aga_parent")).setPadding(0, 0, 0, ResUtils.dpToPx(20));
        }
        AlignTextView txtTitle = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        String nextTitle = !TextUtils.isEmpty(title) && title.contains("%before_start%") ? title.replaceAll("%before_start%", formatTime(elapsedSec, timeTemplate)) : title;
        txtTitle.bind(nextTitle,
                ResUtils.getColorId("m4399_ope_color_666666"), 4, 15);
        // A countdown runs for the title only when there is time left and the title contains the
        // placeholder. The same check is made for the content below.
        if (elapsedSec > 0 && !TextUtils.isEmpty(title) && title.contains("%before_start%")) {
            startCountdown(null, txtTitle, elapsedSec, title, "%before_start%");
        }

        AlignTextView txtContent = findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
        String nextContent = !TextUtils.isEmpty(content) && content.contains("%before_start%") ? content.replaceAll("%before_start%", formatTime(elapsedSec, timeTemplate)) : content;
        txtContent.bind(nextContent,
                ResUtils.getColorId("m4399_ope_color_888888"), 3, 12);
        if (elapsedSec > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            startCountdown(null, txtContent, elapsedSec, content, "%before_start%");
        }
        txtTitle.setOnALabelClick(this);
        txtContent.setOnALabelClick(this);

        if (elapsedSec > 0 && thresholdSec > 0) {
            TextView tvRemainingTitle = findViewById(ResUtils.getIdId("m4399_ope_id_tv_remaining_title"));
            TextView tvRemainingTime = findViewById(ResUtils.getIdId("m4399_ope_id_tv_remaining_time"));
            // isDone picks the initial title, and a done-state title view is also handed to
            // startCountdown so it can switch to the waiting title later. An empty title hides its
            // view.
            boolean isDone = elapsedSec >= thresholdSec;
            String title2 = isDone ? remainingTitleDone : remainingTitleWaiting;
            tvRemainingTitle.setVisibility(TextUtils.isEmpty(title2) ? View.GONE : View.VISIBLE);
            tvRemainingTitle.setText(Html.fromHtml(title2));

            boolean isShow = !TextUtils.isEmpty(remainingTimeText);
            tvRemainingTime.setVisibility(isShow ? View.VISIBLE : View.GONE);
            if (isShow) {
                String nextRemaining = remainingTimeText.contains("%before_start%") ? remainingTimeText.replaceAll("%before_start%", formatTime(elapsedSec, timeTemplate)) : remainingTimeText;
                tvRemainingTime.setText(Html.fromHtml(nextRemaining));
                startCountdown(isDone ? tvRemainingTitle : null, tvRemainingTime,
                        elapsedSec, remainingTimeText, "%before_start%");
            }
            // The remaining-time container is shown if at least one of its two text views is
            // visible.
            findViewById(ResUtils.getIdId("m4399_ope_id_ll_remaining"))
                    .setVisibility(tvRemainingTitle.getVisibility() == View.VISIBLE || tvRemainingTime.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }

        TextView tvDetail = findViewById(ResUtils.getIdId("m4399_ope_id_tv_detail"));
        if (!TextUtils.isEmpty(detail)) {
            tvDetail.setText(detail);
            View viewDetail = findViewById(ResUtils.getIdId("m4399_ope_id_ll_detail"));
            viewDetail.setVisibility(View.VISIBLE);
            viewDetail.setOnClickListener(detailClickListener);
        }

        // Dimming is applied from the notice or model transparency, and the floating button is
        // shown for the anti-addiction reason.
        setDimAmount(dimAmount);
        SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ANTI);
    }
}
