/*
 * Runs ffmpeg commands that cut a time range out of a video, on a TaskExecutor created with a
 * given capacity. clip re-encodes and fastClip copies the streams; both go through runTask, which
 * wraps the optional listener and pairs each task with a SpeedRecord. The SpeedRecord supplies
 * progress bounds. After a successful run it stores the measured speed in encrypted prefs under a
 * per-operation key, which later runs read back through getStartProgress.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import cn.m4399.operate.support.persist.EncryptedPrefs;

public class VideoEditor {
    private final TaskExecutor executor;

    /**
     * Creates a task executor with the provided capacity.
     *
     * @param capacity the capacity of the task executor.
     */
    public VideoEditor(int capacity) {
        executor = new TaskExecutor(capacity);
    }

    public VideoEditor() {
        this(1);
    }

    @NonNull
    private FfmpegTask runTask(@NonNull String[] command,
                               @NonNull SpeedRecord speedRecord,
                               @Nullable final ProgressListener listener) {
        FfmpegTask task = new FfmpegTask(command, speedRecord);
        // Every listener call is null-checked, so a null listener just runs the task silently.
        task.execute(executor, new ProgressCallback<CodeMessage>() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onSuccess(@NonNull CodeMessage codeMessage) {
                // Only exit code 0 counts as success and updates the stored speed. Other codes
                // report failure with the message and leave the speed alone.
                boolean success = codeMessage.code == 0;
                if (success) {
                    speedRecord.recordSpeed(codeMessage.timestamp);
                }
                if (listener != null) {
                    listener.onFinish(success, codeMessage.message);
                }
            }

            @Override
            public void onProgress(float value) {
                if (listener != null) {
                    listener.onProgress(value);
                }
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                // Exceptions end in onFinish(false) with the throwable's message, which may be
                // null.
                ScreenRecordHelper.LOG.d(throwable.getMessage());
                if (listener != null) {
                    listener.onFinish(false, throwable.getMessage());
                }
            }
        });
        return task;
    }

    /**
     * Clip video from input file, starting from {@code millisToSeek} milliseconds, and time for
     * {@code millisForDuration} milliseconds.
     *
     * @param input             The absolute path of the file to be clip.
     * @param millisToSeek      Time in milliseconds to seek before clipping.
     * @param millisForDuration Time in milliseconds to hold after seeking.
     * @param outputPath        Output where the clipped file writes to.
     * @param listener          Progress listener.
     */
    @NonNull
    public FfmpegTask clip(@NonNull String input,
                           long millisToSeek,
                           long millisForDuration,
                           @NonNull String outputPath,
                           @Nullable final ProgressListener listener) {
        // Re-encodes with one thread, H.264 through libopenh264 and AAC audio. It forces a
        // keyframe every 5 seconds and uses a variable frame rate, and an existing output file is
        // overwritten.
        String[] command = new FfmpegCommandBuilder()
                .setInput(input)
                .setSeekTime(millisToSeek)
                .setDuration(millisForDuration)
                .setThreads(1)
                .setVideoCodec("libopenh264")
                .setKeyFrames("expr:gte(t,n_forced*5)")
                .setVsync("vfr")
                .setAudioCodec("aac")
                .setOverwrite()
                .addValue(outputPath)
                .build();

        return runTask(command, new SpeedRecord("clip", input), listener);
    }

    /**
     * Shuts down the executor; call it once the editor is no longer needed.
     */
    public void release() {
        executor.shutdown();
    }

    @NonNull
    public FfmpegTask fastClip(@NonNull String input,
                               long millisToSeek,
                               long millisForDuration,
                               @NonNull String outputPath,
                               @Nullable final ProgressListener listener) {
        // Copies the audio and video streams without re-encoding, so it is faster than clip but
        // forces no keyframes.
        String[] command = new FfmpegCommandBuilder()
                .setInput(input)
                .setSeekTime(millisToSeek)
                .setDuration(millisForDuration)
                .setVideoCodec("copy")
                .setAudioCodec("copy")
                .setOverwrite()
                .addValue(outputPath)
                .build();

        return runTask(command, new SpeedRecord("fast_clip", input), listener);
    }

    /**
     * The key is the prefix plus the operation name, such as video_edit_fun_speed_clip, so clip
     * and fastClip keep separate speeds.
     */
    private static class SpeedRecord implements FfmpegTask.ProgressProvider {
        private static final String SPEED_KEY_PREFIX = "video_edit_fun_speed_";
        private static final float KB = 1024F;
        private final String key;
        private final float fileSize;

        public SpeedRecord(@NonNull String key, @NonNull String input) {
            this.key = SPEED_KEY_PREFIX + key;
            // File.length() gives 0 for a missing file, which makes the end progress 0.
            this.fileSize = new File(input).length();
        }

        @Override
        public float getStartProgress() {
            // Falls back to 1024 when no speed has been stored for this key.
            return EncryptedPrefs.getFloat(key, KB);
        }

        @Override
        public float getEndProgress() {
            return fileSize;
        }

        public void recordSpeed(long timecost) {
            // Bytes per unit of timecost: 10485760 bytes over 5000 gives 2097.152.
            final float speed = fileSize / timecost;
            EncryptedPrefs.writeFloat(key, speed);
        }
    }
}
