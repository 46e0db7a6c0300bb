/*
 * Accumulates FFmpeg command-line arguments in call order and returns them as a String array. Each
 * setter appends an option flag and, usually, its value to one shared list and returns the builder
 * so calls can be chained. build copies the list, and clear empties it so the builder can be
 * reused. Nothing checks for repeats, so calling a setter twice leaves both pairs in the command.
 * FFmpeg applies an option to the next input or output that follows it, so the order of calls
 * decides what each option affects.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * FFmpeg 命令
 *
 */
public class FfmpegCommandBuilder {
    private final List<String> args = new ArrayList<>();

    /**
     * Adds the "ms" unit that FFmpeg accepts in time values, so 1500 becomes "1500ms".
     */
    private String toMillisString(long millis) {
        return millis + "ms";
    }

    public @NonNull FfmpegCommandBuilder setFrameRate(float rate) {
        args.add("-r");
        // Float.toString always keeps a decimal point, so a rate of 25 is written as "25.0".
        args.add(Float.toString(rate));
        return this;
    }

    public @NonNull FfmpegCommandBuilder setThreads(int threads) {
        args.add("-threads");
        args.add(Integer.toString(threads));
        return this;
    }

    public @NonNull FfmpegCommandBuilder setSize(int width, int height) {
        args.add("-s");
        args.add(width + "x" + height);
        return this;
    }

    public @NonNull FfmpegCommandBuilder setDuration(long millis) {
        args.add("-t");
        args.add(toMillisString(millis));
        return this;
    }

    public @NonNull FfmpegCommandBuilder addArgument(@NonNull String option) {
        args.add(option);
        return this;
    }

    /**
     * Build command parts.
     *
     * @return The command args.
     */
    public @NonNull String[] build() {
        // Returns a new array, so later appends or a clear do not change a command that was
        // already built.
        return args.toArray(new String[0]);
    }

    public @NonNull FfmpegCommandBuilder setAudioCodec(@NonNull String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    public void clear() {
        args.clear();
    }

    public @NonNull FfmpegCommandBuilder setOverwrite() {
        args.add("-y");
        return this;
    }

    public @NonNull FfmpegCommandBuilder setSeekTime(long millis) {
        args.add("-ss");
        args.add(toMillisString(millis));
        return this;
    }

    public @NonNull FfmpegCommandBuilder setKeyFrames(@NonNull String expr) {
        args.add("-force_key_frames");
        args.add(expr);
        return this;
    }

    public @NonNull FfmpegCommandBuilder setFormat(@NonNull String format) {
        args.add("-f");
        args.add(format);
        return this;
    }

    public @NonNull FfmpegCommandBuilder setInput(@NonNull String file){
        args.add("-i");
        args.add(file);
        return this;
    }

    public @NonNull FfmpegCommandBuilder addValue(@NonNull String value) {
        args.add(value);
        return this;
    }

    public @NonNull FfmpegCommandBuilder setVideoCodec(@NonNull String codec) {
        args.add("-vcodec");
        args.add(codec);
        return this;
    }

    public @NonNull FfmpegCommandBuilder setVsync(@NonNull String method) {
        args.add("-vsync");
        args.add(method);
        return this;
    }
}
