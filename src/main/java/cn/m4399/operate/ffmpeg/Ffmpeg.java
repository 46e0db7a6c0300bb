package cn.m4399.operate.ffmpeg;

/**
 * Entry points of the ffmpeg native library. FfmpegLoader downloads that library, checks its
 * signed md5 and loads it with System.load, which binds these methods; before that every call
 * throws UnsatisfiedLinkError.
 */
public class Ffmpeg {
    /**
     * Starts ffmpeg with the given arguments (without the program name), writing its log to
     * logFile. Returns a handle above 0, or 0 or less when it could not start.
     */
    public static native int exec(String[] args, String logFile);

    /**
     * Waits for the run behind the handle and returns its exit code, 0 on success.
     */
    public static native int waitFor(int handle);

    public static native void cancel(int handle);
}
