/*
 * Builds the tap-to-select captcha screen: ClickVerifyView collects the taps, and this layout
 * forwards the finished point list to ClickVerifyListener. A status bar shows the prompt text,
 * then a success or failure look. resetCaptcha, showCaptcha and the refresh control with its
 * three-second countdown move the screen between loading and ready. The constructor ends in the
 * loading state.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;

public class ClickVerifyLayout extends RelativeLayout
        implements View.OnClickListener, ClickVerifyView.PointsListener {
    private final static String EMPTY_TEXT = "";
    private final ClickVerifyView clickView;
    private final LoadingView refreshProgress;
    private final TextView countdownText;
    private final TextView statusText;
    /**
     * Same three-second countdown as the slider screen: ticks show whole seconds left, and when it
     * finishes the refresh control reappears.
     */
    private final CountDownTimer countdownTimer =
            new CountDownTimer(3000, 1000) {
                @Override
                public void onFinish() {
                    countdownText.setVisibility(GONE);
                    refreshProgress.setVisibility(VISIBLE);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    String left = String.valueOf(millisUntilFinished / 1000);
                    countdownText.setText(left);
                }
            };
    private final View loadingView;
    private ClickVerifyListener listener;

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View root =
                LayoutInflater.from(getContext())
                        .inflate(ResUtils.getLayoutId("m4399_ope_verify_click_layout"), this);

        loadingView = root.findViewById(ResUtils.getIdId("m4399_click_captcha_loading_view"));
        // onClick compares against this same ID to recognise the refresh control.
        refreshProgress = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_refresh_progress"));
        clickView = root.findViewById(ResUtils.getIdId("m4399_click_captcha_view"));
        countdownText = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_refresh_countdown"));
        statusText = root.findViewById(ResUtils.getIdId("m4399_click_captcha_bar"));

        clickView.setListener(this);
        refreshProgress.setOnClickListener(this);

        VerifyTipsLoader.fetchTips(
                "sdk_captcha_captcha",
                new ResultCallback<String>() {
                    @Override
                    public void onResult(Result<String> result) {
                        final TextView tipText =
                                root.findViewById(ResUtils.getIdId("m4399_seek_captcha_title"));
                        tipText.setText(result.getData());
                    }
                });

        // Starts with the loading view shown and the status text cleared until showCaptcha
        // supplies an image.
        resetCaptcha();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh control is given this listener, so this path is always a user-requested
        // refresh.
        if (v.getId() == ResUtils.getIdId("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Show the failed state.
     */
    public void showFailed() {
        // Sets the text from a string resource ID and pairs it with white text on the fail
        // background.
        statusText.setText(ResUtils.getStringId("m4399_ope_verify_failed"));
        statusText.setTextColor(Color.WHITE);
        statusText.setBackgroundResource(
                ResUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    /**
     * Hide the loading view, and show the pieces view.
     */
    public void showCaptcha(Bitmap backgroundBitmap, String text) {
        loadingView.setVisibility(INVISIBLE);
        clickView.setVisibility(VISIBLE);
        statusText.setText(text);
        // Restores the normal text colour and grey background, since a previous round may have
        // ended in success or failure.
        statusText.setTextColor(getResources().getColor(ResUtils.getColorId("m4399_ope_color_a3000000")));
        statusText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_gray"));

        // Keep the captcha in right size
        backgroundBitmap = BitmapUtils.scaleToHeight(backgroundBitmap, clickView.getHeight());
        backgroundBitmap = BitmapUtils.roundCorners(backgroundBitmap, ResUtils.dpToPx(5));
        clickView.setImageBitmap(backgroundBitmap);
        // Clearing the points restarts labels at 1 and reopens the view for four new taps.
        clickView.clearPoints();
    }

    /**
     * Reset the captcha.
     */
    public void resetCaptcha() {
        loadingView.setVisibility(VISIBLE);
        // INVISIBLE keeps the view's size and measured height, so the layout does not shift while
        // loading.
        clickView.setVisibility(INVISIBLE);
        statusText.setText(EMPTY_TEXT);
        statusText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_gray"));
    }

    /**
     * Show the count down text view for a number in seconds, and then hide that and show the refresh
     * icon.
     */
    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshProgress.setVisibility(GONE);
        countdownTimer.start();
    }

    public void cancelCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshProgress.setVisibility(VISIBLE);
    }

    /**
     * Start show the refreshing progress view.
     */
    public void startLoading() {
        refreshProgress.start();
    }

    /**
     * Stop showing the refreshing progress view.
     */
    public void stopLoading() {
        refreshProgress.stop();
    }

    public void showSuccess() {
        statusText.setText(ResUtils.getStringId("m4399_ope_verify_success_text"));
        statusText.setTextColor(Color.WHITE);
        statusText.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_green"));
    }

    /**
     * Called once a fourth tap completes a set; nothing is sent if no listener is registered.
     */
    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onPointsSelected(points);
        }
    }

    public void setListener(ClickVerifyListener listener) {
        this.listener = listener;
    }

    public interface ClickVerifyListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        void onRefresh(boolean byUser);
    }
}
