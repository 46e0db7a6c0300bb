/*
 * Runs an ffmpeg command on a background task through the native Ffmpeg wrapper and reports
 * simulated progress while it waits. doInBackground creates a log file under the app's
 * "m4399_temp" directory and starts a main-thread ProgressTicker. It then execs the command, waits
 * for it, logs the file contents and elapsed time, and returns a CodeMessage with the exit code,
 * duration and log path. The ticker runs a time-based stage up to 0.94, then a slow fixed-step
 * stage up to 0.99, and stops as soon as stop() clears its running flag. cancel uses the process
 * id recorded after exec.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends BackgroundTask<CodeMessage> {

    private final String[] command;
    private final ProgressProvider progressProvider;

    /**
     * Volatile because doInBackground writes it on the worker thread while cancel can be called
     * from another thread.
     */
    private volatile int processId;

    public FfmpegTask(@NonNull String[] command,
                      @NonNull ProgressProvider progressProvider) {
        this.command = command;
        this.progressProvider = progressProvider;
    }

    @NonNull
    private File createTempDir() {
        File dir = new File(SdkCore.getAppContext().getFilesDir(), "m4399_temp");
        FileUtil.ensureDir(dir);

        return dir;
    }

    @Nullable
    private String createLogFile() {
        String logFile = null;
        try {
            // createTempFile picks a unique name per run; on IOException the command runs with a
            // null log path and log reading is skipped.
            logFile = File.createTempFile("ffmpeg_cmd_", ".log", createTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logFile;
    }

    public void cancel() {
        // A no-op before exec has returned a positive id.
        if (processId > 0) {
            Ffmpeg.cancel(processId);
        }
    }

    @NonNull
    @Override
    protected CodeMessage doInBackground(@NonNull ProgressListener listener) {
        long startDuration = SystemClock.elapsedRealtime();
        String logFile = createLogFile();

        // The provider's end value becomes the divisor and its start value the rate, as traced in
        // StageOneTicker.
        ProgressTicker progressTicker = new ProgressTicker(
                progressProvider.getEndProgress(),
                progressProvider.getStartProgress(),
                listener);
        progressTicker.start();

        int code = Ffmpeg.exec(command, logFile);
        processId = code;
        // A positive exec result is a process id to wait on; anything else becomes -1 without
        // waiting.
        code = code > 0 ? Ffmpeg.waitFor(code) : -1;
        if (logFile != null) {
            String log = FileUtil.readFile(logFile);
            ScreenRecordHelper.LOG.debugObj(log);
        }
        // Clears the running flag; each ticker checks it on its next run and stops rescheduling.
        progressTicker.stop();

        long costDuration = SystemClock.elapsedRealtime() - startDuration;
        ScreenRecordHelper.LOG.debugObj("duration:{0}", costDuration);

        return new CodeMessage(code, costDuration, logFile);
    }

    public interface ProgressProvider {
        float getStartProgress();

        float getEndProgress();
    }

    protected static class ProgressTicker {

        /**
         * Integer division gives 33 ms, roughly 30 ticks a second.
         */
        private static final long TICK_INTERVAL_MS = 1000 / 30;
        private static final float STAGE_ONE_LIMIT = 0.94f;
        private static final float STAGE_TWO_LIMIT = 0.99f;
        /**
         * At 33 ms per tick, stage two needs 0.05 / 2.75e-5 ≈ 1818 ticks, about 60 seconds, to go
         * from 0.94 to 0.99.
         */
        private static final float STEP = 2.7500006e-05f;

        /**
         * Main-looper handler, so every onProgress call runs on the main thread.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper());

        private final AtomicBoolean running = new AtomicBoolean(false);
        private final float startProgress;
        private final float progressRate;
        private final ProgressListener listener;

        public ProgressTicker(float startProgress, float progressRate,
                              @NonNull ProgressListener listener) {
            this.startProgress = startProgress;
            this.progressRate = progressRate;
            this.listener = listener;
        }

        /**
         * Only stage one is posted; stage two and the final no-op run directly inside the previous
         * stage's end callback.
         */
        public void start() {
            running.set(true);
            HANDLER.post(new StageOneTicker(new StageListener() {
                @Override
                public void onStageEnd(float progress) {
                    new StageTwoTicker(new StageListener() {
                        @Override
                        public void onStageEnd(float progress) {
                            // Does nothing, so progress stops changing after stage two passes its
                            // limit.
                            new NoopTicker(null).run();
                        }
                    }, progress).run();
                }
            }));
        }

        public void stop() {
            running.set(false);
        }

        private interface StageListener {
            void onStageEnd(float progress);
        }

        /**
         * Inner class so it can read the ticker's running flag, rate and ProgressListener.
         */
        private class StageOneTicker extends BaseTicker {

            /**
             * Captured when start() builds the ticker, so elapsed time counts from then.
             */
            final long startTime = SystemClock.elapsedRealtime();

            public StageOneTicker(@Nullable StageListener listener) {
                super(listener);
            }

            @Override
            public void run() {
                if (!running.get()) return;

                long duration = SystemClock.elapsedRealtime() - startTime;
                // Example: with rate 0.001 and divisor 1, progress is 0.001 per elapsed
                // millisecond and passes 0.94 after 940 ms.
                float progress = progressRate * duration / startProgress;
                if (progress <= STAGE_ONE_LIMIT) {
                    // listener here is the ProgressTicker's ProgressListener, because BaseTicker's
                    // private field is not inherited.
                    listener.onProgress(progress);
                    HANDLER.postDelayed(this, TICK_INTERVAL_MS);
                } else {
                    // Hands over exactly 0.94 rather than the overshooting value, so stage two
                    // resumes from the limit.
                    notifyProgress(STAGE_ONE_LIMIT);
                }
            }
        }

        private class StageTwoTicker extends BaseTicker {
            float progress;

            public StageTwoTicker(@Nullable StageListener listener,
                                  float progress) {
                super(listener);

                this.progress = progress;
            }

            @Override
            public void run() {
                if (!running.get()) return;

                progress += STEP;
                if (progress <= STAGE_TWO_LIMIT) {
                    listener.onProgress(progress);
                    HANDLER.postDelayed(this, TICK_INTERVAL_MS);
                } else {
                    // The value just above 0.99 goes only to the stage listener and is never
                    // reported through onProgress.
                    notifyProgress(progress);
                }
            }
        }

        private static class NoopTicker extends BaseTicker {

            public NoopTicker(@Nullable StageListener listener) {
                super(listener);
            }

            @Override
            public void run() {
            }
        }

        /**
         * The stage listener may be null, and notifyProgress then ends the chain silently.
         */
        private static abstract class BaseTicker implements Runnable {
            private final StageListener listener;

            public BaseTicker(@Nullable StageListener listener) {
                this.listener = listener;
            }

            protected void notifyProgress(float progress) {
                if (listener != null) {
                    listener.onStageEnd(progress);
                }
            }
        }
    }
}
