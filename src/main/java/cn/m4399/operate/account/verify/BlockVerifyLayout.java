/*
 * Builds the slider captcha screen from an inflated layout and wires the seek bar to the piece
 * container. Drag progress flows from BlockSeekBar into BlockContainer.setOffset. On release, the
 * container's offset is scaled to a 544 px wide image and handed to VerifyListener.onVerify.
 * showLoading, showBlocks and resetSlider move the pair between the loading, ready and reset
 * looks. A refresh control with a three-second countdown raises onRefresh.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;

public class BlockVerifyLayout extends RelativeLayout
        implements View.OnClickListener, BlockSeekBar.SeekListener {
    private final BlockSeekBar seekBar;
    private final BlockContainer blockContainer;
    private final View loadingView;
    private final LoadingView refreshProgress;
    private final TextView countdownText;
    /**
     * Counts down three seconds in one-second ticks, showing whole seconds left through integer
     * division; when it finishes, the refresh control replaces the number.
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
    /**
     * Seek-bar starting value in caller units: a twelfth of the container width less 19 dp. It is
     * reused on every show and reset.
     */
    private final int initialProgress;
    private VerifyListener listener;

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View root =
                LayoutInflater.from(getContext())
                        .inflate(ResUtils.getLayoutId("m4399_ope_verify_block_layout"), this);

        seekBar = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_bar"));
        blockContainer = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_view"));

        loadingView = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_loading_view"));
        refreshProgress = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_refresh_progress"));
        countdownText = root.findViewById(ResUtils.getIdId("m4399_seek_captcha_refresh_countdown"));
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

        // Make the thumb move between the blocks container.
        int blocksOffsetXPadding = blockContainer.getW() / 12;
        // The container width is already known here because BlockContainer reads it from layout
        // attributes in its constructor.
        blockContainer.setMinOffset(blocksOffsetXPadding);
        // With a 600 px container at 2x density, the padding is 50 and initialProgress is 50 - 38
        // = 12.
        initialProgress = blocksOffsetXPadding - ResUtils.dpToPx(19);

        // setMax must run before setProgress, which divides by the scale that setMax computes. max
        // equals the container's upper offset bound, so reported progress feeds setOffset without
        // conversion.
        seekBar.setMax(blockContainer.getW() - blocksOffsetXPadding);
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.getIdId("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    /**
     * Hide the loading view, and show the pieces view.
     */
    public void showBlocks(CaptchaData data) {
        loadingView.setVisibility(INVISIBLE);
        blockContainer.setVisibility(VISIBLE);
        // Keep the captcha in right size
        data.backgroundBitmap = BitmapUtils.scaleToHeight(data.backgroundBitmap, blockContainer.getH());
        data.backgroundBitmap = BitmapUtils.roundCorners(data.backgroundBitmap, ResUtils.dpToPx(6));
        data.pieceBitmap = BitmapUtils.scaleToHeight(data.pieceBitmap, blockContainer.getH());
        blockContainer.setBlocks(data);
        // Returns the thumb to its start and re-enables touch, which showLoading turned off.
        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Set the progress back onto the start.
     */
    public void resetSlider(boolean animate) {
        if (!animate) {
            seekBar.resetProgress(initialProgress);
        } else {
            seekBar.animateProgress(initialProgress);
        }
        // The container always animates back, whatever the animate flag says, and onRefresh(false)
        // fires only once that tween ends.
        blockContainer.animateReset(
                new BlockContainer.ResetListener() {
                    @Override
                    public void onResetFinished() {
                        if (listener != null) {
                            listener.onRefresh(false);
                        }
                    }
                });
    }

    /**
     * Show the loading indicator view.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        blockContainer.setVisibility(INVISIBLE);
        // Moves the thumb to zero pixels rather than initialProgress, and touches are refused
        // until showBlocks runs again.
        seekBar.resetProgress(0);
        seekBar.setTouchable(false);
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
        seekBar.showSuccess();
    }

    @Override
    public void onProgressChanged(int progress) {
        // Seek-bar progress is already in container pixels, so it is passed straight through and
        // clamped by setOffset.
        blockContainer.setOffset(progress);
    }

    @Override
    public void onStartTracking() {
    }

    @Override
    public void onStopTracking() {
        // Scale the offset to a 544 px wide captcha.
        int finalX = blockContainer.getOffset() * 544 / blockContainer.getW();

        if (listener != null) {
            listener.onVerify(finalX);
        }
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public interface VerifyListener {
        void onVerify(int offset);

        void onRefresh(boolean byUser);
    }
}
