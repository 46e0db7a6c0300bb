/*
 * Hosts a portrait, full-screen editor that previews a recorded video on a SurfaceView and lets
 * the user pick a start and end range on a seek bar, then saves or publishes that range. A
 * MediaPlayer is created whenever the surface appears and released when it goes away. Its position
 * drives the seek bar through a main-thread ticker, and bar drags drive seeks back into the
 * player. Saving builds a ClipRequest, checks free storage, installs the clipping tool and runs
 * the clip under a progress dialog. A shared busy flag keeps exit and publish from overlapping,
 * and a finished flag makes teardown run once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.LabelIndexApi;
import cn.m4399.operate.ProgressListener;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegInstaller;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen record clip editor, which contains a seek bar and a video preview.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Slack in milliseconds for treating the play position as already at the chosen end position.
     */
    private static final int TOLERANCE_MS = 100;

    /**
     * Fragment argument keys read in isReady for the source video path and the path the clipped
     * file is written to.
     */
    public static final String INPUT_KEY = "input";
    public static final String OUTPUT_KEY = "output";
    /**
     * Preferences key whose true value means the user has dismissed the editing tips, so they are
     * not fetched again.
     */
    public static final String TIPS_OKAYED_KEY = "video_edit_tips_okayed";

    /**
     * Main-looper handler for the progress ticker and the delayed busy reset, so both run on the
     * UI thread alongside the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by exitEditor so teardown and finishing the activity happen a single time, even if
     * several paths ask to exit.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Guard taken by confirmExit and publish; a second tap while a dialog, clip or publish is
     * pending is ignored until the flag is cleared.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    FfmpegInstaller editor;
    VideoEditor clipper;

    private String inputPath;
    private String outputPath;
    /**
     * The last request that clipped successfully; saveClip skips the work when an identical
     * request comes again.
     */
    ClipRequest lastRequest;

    private FrameLayout videoContainer;
    private ImageButton playButton;
    private FrameLayout tipsLayout;
    private SurfaceView surfaceView;
    private VideoEditSeekBarView seekBar;
    private ValueAnimator positionAnimator;
    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    /**
     * Playback position saved by releasePlayer and restored in onPrepared, so recreating the
     * surface keeps the user's place; it starts at 0.
     */
    private int resumePosition;
    /**
     * True only while this fragment started playback; the completion listener checks it so it
     * reacts only to playback the user began.
     */
    private boolean playing;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The player is null between surface destruction and recreation, so the ticker stops
            // quietly.
            if (mediaPlayer == null) return;

            final int endPosition = seekBar.getEndPosition();
            final int currentPosition = mediaPlayer.getCurrentPosition();
            // While before the chosen end, the bar follows the player and the ticker reschedules
            // itself; the delay is capped by the time left, e.g. end 10000 and current 9980 give a
            // 20 ms delay, so the end is not overshot by a whole frame.
            if (currentPosition < endPosition) {
                seekBar.setPlayPosition(currentPosition);
                handler.postDelayed(this,
                        Math.min(33 /*about 30fps*/, endPosition - currentPosition));
            } else {
                // Past the end, playback is paused only when the end was moved in from the full
                // duration; at the true end the completion listener handles the stop instead.
                if (endPosition != mediaPlayer.getDuration()) {
                    pausePlayback();
                }
            }
        }
    };

    /**
     * Builds the reusable animator that seekAnimated drives; each update seeks the player to the
     * interpolated value, easing over 500 ms.
     */
    private void initAnimator() {
        positionAnimator = new ValueAnimator();
        positionAnimator.setDuration(500);
        positionAnimator.setInterpolator(new DecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekTo((int) animation.getAnimatedValue(), null);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_video_edit");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        setOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean isReady() {
        clipper = new VideoEditor();
        editor = new FfmpegInstaller(requireAttachedActivity());
        editor.installWithCallback(false, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    exitEditor();
                }
            }
        });

        final Bundle args = getArguments();
        inputPath = args.getString(INPUT_KEY);
        outputPath = args.getString(OUTPUT_KEY);
        return true;
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(ResUtils.viewId("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResUtils.viewId("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtils.viewId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtils.viewId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtils.viewId("m4399_ope_id_sb_seek_bar"));

        initAnimator();

        setClickListener(ResUtils.viewId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });
        setClickListener(ResUtils.viewId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        });

        // Tips, to show or not.
        hideTips();
        if (!isTipsOkayed()) {
            loadTips();
        }
        setClickListener(ResUtils.viewId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        // Trigger playback of the video being edited.
        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int position, boolean fromUser) {
                if (fromUser) {
                    pausePlayback();
                    seekAnimated(position);
                }
            }
        });
        // Tapping the video toggles play and pause; taps before the player exists do nothing.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refit only when the bounds really change, since setting layout params in
                // fitVideoView causes another layout pass.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    fitVideoView();
                }
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Any failure while setting up the player, such as a bad data source, is logged
                // and shown as the video error dialog.
                try {
                    prepareMediaPlayer(holder);
                } catch (Exception e) {
                    ScreenRecordHelper.LOG.d(e.getMessage());
                    showVideoError();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width,
                    int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                pausePlayback();
                releasePlayer();
            }
        });
    }

    /**
     * Pauses only a player that is actually playing, then stops the ticker and brings back the
     * play button.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;

            stopProgressTicker();
            showPlayButton();
        }
    }

    private void startPlayback() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) {
            return;
        }

        // At the chosen end, first seek back to the start position and begin playback only once
        // the seek completes, so the ticker does not see the old end position and pause straight
        // away.
        if (isAtEnd()) {
            seekWithCallback(seekBar.getStartPosition(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    hidePlayButton();
                    mediaPlayer.start();
                    playing = true;
                    startProgressTicker();
                }
            });
        } else {
            hidePlayButton();
            mediaPlayer.start();
            playing = true;
            startProgressTicker();
        }
    }

    /**
     * Cancels any running seek animation first, so its updates cannot overwrite this seek or clear
     * the callback.
     */
    private void seekWithCallback(int to, @Nullable
    MediaPlayer.OnSeekCompleteListener callback) {
        cancelAnimator();
        seekTo(to, callback);
    }

    private void prepareMediaPlayer(@NonNull
    SurfaceHolder surfaceHolder) throws Exception {
        // Sets up a new player on the given surface and prepares it asynchronously; size,
        // prepared, completion and error callbacks take over from there.
        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Stores the decoded frame size so fitVideoView can fix the surface's aspect
                // ratio, then refits at once.
                videoWidth = width;
                videoHeight = height;
                fitVideoView();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Clears the placeholder background to 0, which is fully transparent, now that
                // frames can be drawn.
                surfaceView.setBackgroundColor(Color.alpha(0));

                // The bar's range is the whole video, from 0 to the player's duration; the saved
                // position is then restored.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                seekAnimated(resumePosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Show play button if video portion for editing has completed.
                if (playing) {
                    stopProgressTicker();
                    seekBar.setPlayPosition(seekBar.getEndPosition());
                    showPlayButton();
                    playing = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ScreenRecordHelper.LOG.d("video error: what {0}, extra {1}", what, extra);
                // Not handle errors/info, but show video error to prompt the user.
                showVideoError();
                // Returning true marks the error as handled, so the player does not also fire the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * Seeks the player to a bar position. Only a jump to the end position is animated; any other
     * position seeks directly.
     */
    private void seekAnimated(int position) {
        cancelAnimator();

        if (mediaPlayer == null) {
            return;
        }
        if (positionAnimator == null || position != seekBar.getEndPosition()) {
            // Animate only towards the end position, otherwise seek directly.
            seekTo(position, null);
        } else {
            // The animation starts at most 5 seconds before the end, so it stays short, e.g.
            // current 2000 and end 12000 give an animation from 7000 to 12000, while current 11000
            // animates from 11000.
            int from = Math.max(mediaPlayer.getCurrentPosition(), position - 5000);
            positionAnimator.setIntValues(from, position);
            positionAnimator.start();
        }
    }

    /**
     * Seeks the player and replaces its seek-complete listener; a null callback clears any earlier
     * one, so it cannot fire again.
     */
    private void seekTo(int position, @Nullable
    MediaPlayer.OnSeekCompleteListener callback) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(callback);
            // On API 26 and later, SEEK_CLOSEST lands on the exact frame rather than a nearby sync
            // frame, so the preview matches the trimmed edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    private void startProgressTicker() {
        handler.post(progressTicker);
    }

    private void stopProgressTicker() {
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Letterboxes the surface inside its parent to the video's aspect ratio; it returns early
     * until both the video size and the layout size are known.
     */
    private void fitVideoView() {
        ViewGroup container = (ViewGroup) surfaceView.getParent();
        int cw = container.getWidth();
        int ch = container.getHeight();
        int vw = videoWidth;
        int vh = videoHeight;
        if (vw == 0 || vh == 0 || cw == 0 || ch == 0) {
            return;
        }

        // Make the layout aspect ratio as same as the video.
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Cross-multiplying compares the two aspect ratios without division. For example, a
        // 1080x1920 container with a 1920x1080 video gives 3686400 > 1166400, so the width is 1080
        // and the height is 1080*1080/1920 = 607.
        if (vw * ch > vh * cw) {
            lp.width = cw;
            lp.height = (cw * vh) / vw;
        } else {
            lp.width = (ch * vw) / vh;
            lp.height = ch;
        }

        surfaceView.setLayoutParams(lp);
    }

    /**
     * Shows the fetched tip text and narrows the video margins to 16 and 22 dp to make room for
     * the tips panel.
     */
    private void showTips(@NonNull
    String tips) {
        setText(ResUtils.viewId("m4399_ope_id_tv_tips_text"), tips);

        tipsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        lp.topMargin = ResUtils.dpToPx(16);
        lp.bottomMargin = ResUtils.dpToPx(22);
        videoContainer.setLayoutParams(lp);
    }

    /**
     * Hides the tips panel and restores equal 40 dp margins above and below the video.
     */
    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        lp.topMargin = lp.bottomMargin = ResUtils.dpToPx(40);
        videoContainer.setLayoutParams(lp);
    }

    private boolean isTipsOkayed() {
        return EncryptedPrefs.readBoolean(TIPS_OKAYED_KEY, false);
    }

    private void markTipsOkayed() {
        EncryptedPrefs.writeBoolean(TIPS_OKAYED_KEY, true);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);

        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(300);
        playButton.startAnimation(aa);
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean consumeBackPressed() {
        confirmExit();
        return true;
    }

    /**
     * Leaves at once when there are no edits. Otherwise it asks whether to discard or save. Every
     * branch, including the close icon and a failed save, clears the busy flag it took.
     */
    private void confirmExit() {
        if (!tryAcquireBusy()) {
            return;
        }
        if (!hasEdits()) {
            exitEditor();
            clearBusy();
            return;
        }

        BaseDialog.Params params = new BaseDialog.Params()
                .setContentLayout(ResUtils.layoutId("m4399_ope_video_edit_exit_dialog"))
                .setWidth(ResUtils.dimenId("m4399_dialog_width_medium"))
                .setTitle(ResUtils.stringId("m4399_ope_video_edit_exit_dialog_title"))
                .setCancelable(false)
                .setNegativeButton(ResUtils.stringId("m4399_ope_video_edit_exit_dialog_negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                exitEditor();
                                clearBusy();
                            }
                        })
                .setPositiveButton(ResUtils.stringId("m4399_ope_video_edit_exit_dialog_positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Saving first clips the range; only on success is the output path
                                // handed to ScreenRecordHelper and the editor closed. On failure
                                // the user stays in the editor.
                                saveClip(new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        if (result.isSuccess()) {
                                            ScreenRecordHelper.setOutputPath(outputPath);
                                            exitEditor();
                                        }
                                        clearBusy();
                                    }
                                });
                            }
                        });
        ActionDialog exit = new ActionDialog(requireAttachedActivity(), params) {
            @Override
            protected void initBody() {
                final ActionDialog me = this;
                bindClick(ResUtils.viewId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        me.dismiss();
                        clearBusy();
                    }
                });
            }
        };
        exit.show();
    }

    /**
     * Fetches the tip text remotely; on failure or an empty text the tips stay hidden.
     */
    private void loadTips() {
        LabelIndexApi.fetchIndex(new ResultCallback<LabelIndexApi.LabelIndex>() {
            @Override
            public void onResult(Result<LabelIndexApi.LabelIndex> result) {
                if (!result.isSuccess()) {
                    return;
                }
                LabelIndexApi.LabelIndex index = result.getData();
                String tips = index.editTips;
                if (StringUtils.areAllNotEmpty(tips)) {
                    showTips(tips);
                }
            }
        });
    }

    private boolean tryAcquireBusy() {
        // Atomic test-and-set, so only the first of two quick taps gets through.
        return busy.compareAndSet(false, true);
    }

    private void clearBusy() {
        busy.set(false);
    }

    /**
     * Clears busy after a delay instead of at once, so a repeated tap during the publish hand-off
     * is still ignored.
     */
    private void resetBusyLater(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearBusy();
            }
        }, delayMillis);
    }

    /**
     * Publishes the clipped file when the range was changed, or the untouched input when it was
     * not; if the clip fails, busy is cleared right away so the user can retry.
     */
    private void publish() {
        if (!tryAcquireBusy()) {
            return;
        }

        if (hasEdits()) {
            saveClip(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        publishFile(outputPath);
                        resetBusyLater(500);
                    } else {
                        clearBusy();
                    }
                }
            });
        } else {
            publishFile(inputPath);
            resetBusyLater(500);
        }
    }

    /**
     * Saves the current position before releasing, then nulls the field so the later null checks
     * see that no player exists.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            resumePosition = mediaPlayer.getCurrentPosition();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void cancelAnimator() {
        if (positionAnimator != null && positionAnimator.isStarted()) {
            positionAnimator.cancel();
        }
    }

    /**
     * The range counts as edited if either end of the bar was moved from its initial position.
     */
    private boolean hasEdits() {
        return seekBar.isStartMoved() || seekBar.isEndMoved();
    }

    /**
     * Runs once: stops and frees the player and clipper, then calls install again and finishes the
     * activity when it reports back, whatever the result.
     */
    private void exitEditor() {
        if (!finished.compareAndSet(false, true)) {
            return;
        }

        pausePlayback();
        releasePlayer();
        clipper.release();
        editor.install(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                finishActivity();
            }
        });
    }

    /**
     * Non-cancelable notice whose only button leaves the editor, used for both setup exceptions
     * and player errors.
     */
    private void showVideoError() {
        BaseDialog.Params params = new BaseDialog.Params()
                .setTitle(ResUtils.stringId("m4399_ope_video_edit_video_error_dialog_title"))
                .setWidth(ResUtils.dimenId("m4399_dialog_width_medium"))
                .setCancelable(false)
                .setPositiveButton(ResUtils.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitEditor();
                    }
                });
        new ConfirmDialog(requireAttachedActivity(), params,
                ResUtils.stringId("m4399_ope_video_edit_video_error_dialog_message")).show();
    }

    /**
     * Runs the clip behind a non-cancelable progress dialog; the dialog dismisses itself when the
     * task finishes and passes on success or failure.
     */
    final void showClipProgress(@NonNull ClipRequest request,
            @NonNull final ResultCallback<Void> callback) {
        BaseDialog.Params params = new BaseDialog.Params()
                .setContentLayout(ResUtils.layoutId("m4399_ope_video_edit_progress_dialog"))
                .setWidth(ResUtils.dimenId("m4399_dialog_width_medium"))
                .setTheme(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setTitle(ResUtils.stringId("m4399_ope_video_edit_progress_bar_dialog_title"));
        BaseDialog progress = new LoadingProgressDialog(requireAttachedActivity(), params) {
            boolean cancelled = false;

            @Override
            protected void initBody() {
                super.initBody();

                // Set progress resolution.
                setMax(10000);
                setProgress(0);

                final ClipRequest req = request;
                final FfmpegTask clip = clipper.clip(req.inputPath, req.startMs, req.durationMs,
                        req.outputPath, new ProgressListener() {
                            @Override
                            public void onStart() {
                                setProgress(0);
                            }

                            @Override
                            public void onProgress(float progress) {
                                setProgress((int) (getMax() * progress));
                            }

                            @Override
                            public void onFinish(boolean done, @Nullable
                            String err) {
                                setProgress(getMax());
                                dismiss();
                                // A failure toast is shown only if the user did not cancel; a
                                // cancel still reaches the callback as FAILURE.
                                if (!cancelled && !done) {
                                    UiHelper.showToastResource(
                                            ResUtils.stringId("m4399_ope_video_clip_failed"));
                                }
                                if (done) {
                                    reportClipDuration(req.durationMs);
                                }
                                callback.onResult(done ? Result.SUCCESS : Result.FAILURE);
                            }
                        });
                bindClick(ResUtils.viewId("m4399_ope_id_btn_cancel"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before cancelling, so the onFinish it triggers knows not
                        // to toast.
                        cancelled = true;
                        clip.cancel();
                    }
                });
            }
        };
        progress.show();
    }

    /**
     * Measured against the bar's end position, not the media duration; with an end of 10000, play
     * positions from 9900 to 10100 count as near.
     */
    private boolean isNearDuration(int position) {
        int duration = seekBar.getEndPosition();
        return Math.abs(position - duration) <= TOLERANCE_MS;
    }

    private boolean isAtEnd() {
        return isNearDuration(seekBar.getPlayPosition());
    }

    /**
     * Clips from the bar's start to its end, e.g. start 3000 and end 8000 give startMs 3000 and
     * durationMs 5000. An identical earlier success returns at once; otherwise it checks storage,
     * installs, then clips.
     */
    private void saveClip(@NonNull final ResultCallback<Void> callback) {
        final ClipRequest req = new ClipRequest(inputPath, seekBar.getStartPosition(),
                seekBar.getEndPosition() - seekBar.getStartPosition(), outputPath);
        if (req.equals(lastRequest)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        long videoBytes = new File(inputPath).length();
        // Asks for the input's size plus 50,000,000 bytes of free space in the output directory,
        // since the clip is not expected to be larger than its source.
        long clipBytes = videoBytes + 50 * 1000 * 1000;
        String targetDir = "" + new File(outputPath).getParent();
        new StorageSpaceChecker(clipBytes).checkSpaceAndWarn(requireAttachedActivity(), targetDir,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (!result.isSuccess()) {
                            callback.onResult(Result.FAILURE);
                            return;
                        }

                        editor.install(new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(Result.FAILURE);
                                    return;
                                }
                                showClipProgress(req, new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        if (result.isSuccess()) {
                                            // Only a successful clip is remembered, so a failed or
                                            // cancelled one is redone next time.
                                            lastRequest = req;
                                        }
                                        callback.onResult(result);
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Hands the file to ScreenRecordHelper.startRecord and leaves the editor only when that
     * reports success.
     */
    private void publishFile(@NonNull String path) {
        ScreenRecordHelper.startRecord(requireAttachedActivity(), path,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            exitEditor();
                        }
                    }
                });
    }

    final void reportClipDuration(long millis) {
        // The duration goes into the event as a decimal string under "duration"; a JSON failure is
        // only printed.
        try {
            JSONObject detail = new JSONObject().put("duration", Long.toString(millis));
            EventReporter.reportWithExtend(77,
                    detail.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Immutable description of one clip job, compared by value so saveClip can spot a request that
     * has already been done.
     */
    static class ClipRequest {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipRequest(@NonNull String inputPath, long startMs, long durationMs,
                @NonNull String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // All four fields must match; TextUtils.equals also treats two null paths as equal.
            if (!(obj instanceof ClipRequest)) return false;
            ClipRequest that = (ClipRequest) obj;
            return TextUtils.equals(inputPath, that.inputPath) && startMs == that.startMs && durationMs == that.durationMs && TextUtils.equals(outputPath, that.outputPath);
        }
    }
}
