/*
 * Manages recorded video files in an op_video folder under the app's external files directory, and
 * their records in a VideoDatabase table. A recording gets its file from obtainVideoPath(true);
 * generateThumbnail later runs a background task that reads the finished file's duration, grabs a
 * frame, writes a JPEG beside the video and inserts the record. Lookups, inserts and deletes
 * synchronize on a static LOCK shared by all instances, while markRecent synchronizes on the
 * database object. currentVideoPath keeps the last path chosen, which obtainVideoPath(false)
 * returns.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Manage video files on one path(object).
 */
public class VideoStorage {

    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String DIR_NAME = "op_video";
    private static final String DB_FILE_NAME = "OpVideo.db";
    private static final String TABLE_NAME = "op_video";
    /**
     * Static, so access from separate VideoStorage instances is also serialized.
     */
    private static final Object LOCK = new Object();

    private final String videoDir;
    private final VideoDatabase database;
    /**
     * Null until obtainVideoPath(true) first picks a path.
     */
    private String currentVideoPath;

    public VideoStorage() {
        // Only the path is computed here; the folder is created by obtainVideoPath or getVideoDir.
        this.videoDir = FileUtil.joinPath(
                SdkCore.getAppContext().getExternalFilesDir(null).getAbsolutePath(), DIR_NAME);
        // Throws SQLException when the database file cannot be created.
        this.database = new VideoDatabase(DB_FILE_NAME, TABLE_NAME);
    }

    public VideoModel findByPath(String path) {
        synchronized (LOCK) {
            return database.queryByPath(path);
        }
    }

    /**
     * Unlike obtainVideoPath, this creates neither the folder nor the file and leaves
     * currentVideoPath unchanged.
     */
    public String createVideoPath() {
        return FileUtil.joinPath(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    /**
     * ####Format duration
     * - under one hour: 00:00 - 59:59
     * - one hour or more: H:MM:SS
     *
     * @param duration duration
     * @return FMT duration
     */
    public String formatDuration(long duration) {
        // Milliseconds are rounded to whole seconds: 61400 ms gives 61 s and "01:01"; 3599600 ms
        // rounds to 3600 s, so hour is 1 and the result is "1:00:00".
        long totalSec = Math.round(duration / 1000.0f);
        long hour = totalSec / 3600;
        long min = totalSec % 3600 / 60;
        long sec = totalSec % 60;
        return hour > 0
                ? String.format(Locale.CHINA, "%d:%02d:%02d", hour, min, sec)
                : String.format(Locale.CHINA, "%02d:%02d", min, sec);
    }

    /**
     * Get a path which would be used for video.
     *
     * @param forceNew 是否使用强制重新创建模式
     * @return 视频地址
     */
    public String obtainVideoPath(boolean forceNew) {
        // Acquire a new video file if forceNew.
        if (forceNew) {
            // Returns null when the folder or the file cannot be created; currentVideoPath is set
            // before createNewFile, so it holds the new path even when that call fails.
            boolean success = FileUtil.ensureDirs(videoDir);
            if (success) {
                currentVideoPath = FileUtil.joinPath(videoDir,
                        System.currentTimeMillis() + VIDEO_SUFFIX);
                try {
                    // createNewFile returns false if a file with this millisecond name already
                    // exists, which also leads to null.
                    success = new File(currentVideoPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                if (success) {
                    ScreenRecordHelper.LOG.f("use video file: {0}", currentVideoPath);
                    return currentVideoPath;
                }
            }
            return null;
        }

        // Without forceNew no file work is done; the last chosen path, or null, is returned.
        return currentVideoPath;
    }

    void addModel(VideoModel model) {
        synchronized (LOCK) {
            database.insert(model);
        }
    }

    public void deleteModel(VideoModel current, boolean isDeleteTmpFiles) {

        // Files are removed only on request and outside LOCK; the record is always deleted by its
        // key.
        if (isDeleteTmpFiles) {
            //  Delete files first, then the database record.
            FileUtil.deleteFile(current.mp4);
            FileUtil.deleteFile(current.thumbnail);
        }

        //  Delete database
        synchronized (LOCK) {
            database.deleteByKey(current.key);
        }
    }

    /**
     * The type travels as a String because the task's parameters are Strings; the thread-pool
     * executor lets several tasks run at once.
     */
    public void generateThumbnail(String videoPath, int videoType) {
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath,
                String.valueOf(videoType));
    }

    public void markRecent(String videoPath) {
        synchronized (database) {
            database.markRecent(videoPath);
        }
    }

    /**
     * Check if the video file exists.
     *
     * @param cache the video file record
     * @return true if exists
     */
    public boolean hasFile(VideoModel cache) {
        return new File(cache.mp4).exists();
    }

    /**
     * Rows of TYPE_LOCAL, newest first.
     */
    public VideoModel[] listTypeOneModels() {
        synchronized (LOCK) {
            return database.queryByType(VideoModel.TYPE_LOCAL);
        }
    }

    public VideoModel getLatestModel() {
        synchronized (LOCK) {
            // queryAll orders by createdAt descending, so the first element is the newest or most
            // recently marked record.
            VideoModel[] models = database.queryAll();
            if (models.length > 0) {
                return models[0];
            }
        }
        return null;
    }

    /**
     * Rows of TYPE_CACHED, newest first, including shared recordings and rows moved here by
     * markRecent.
     */
    public VideoModel[] listTypeZeroModels() {
        synchronized (LOCK) {
            return database.queryByType(VideoModel.TYPE_CACHED);
        }
    }

    public String getVideoDir() {
        // Makes sure the folder exists before handing out its path.
        FileUtil.ensureDir(videoDir);
        return videoDir;
    }


    /**
     * <p>
     * Generate thumbnail pictures for video files, it would try a frame at every interval,
     * then save the video record in the database.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {

        private static final int FRAME_TRIES = 5;
        /**
         * Frames are tried at 0, 0.5, 1.0, 1.5 and 2.0 seconds, stopping at the first one
         * returned.
         */
        private static final int FRAME_INTERVAL_US = 500_000;

        private void saveRecord(String videoPath, long duration, int type,
                                @Nullable Bitmap thumbnail) {
            // An empty path is stored when no frame was found or writing the JPEG failed.
            String thumbPath = "";
            if (thumbnail != null) {
                try {
                    // For "/dir/123.mp4" the thumbnail is written to "/dir/123-thumbnail.jpg".
                    thumbPath = videoPath.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File file = new File(thumbPath);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    ScreenRecordHelper.LOG.f("write thumbnail {0} success", thumbPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    thumbPath = "";
                }
            }

            // The record is inserted with or without a thumbnail, tagged with the current user's
            // uid.
            addModel(new VideoModel(videoPath, thumbPath, duration, type,
                    SdkProvider.getInstance().getUser().uid));
        }

        @Override
        protected Void doInBackground(String... video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String videoPath = video[0];
                retriever.setDataSource(videoPath);
                int videoType = Integer.parseInt(video[1]);
                long duration;
                Bitmap thumbnail = null;

                // Avoid extraction of video duration for TYPE_SHARED, just use the selected record duration.
                if (videoType == VideoModel.TYPE_SHARED) {
                    // The selected setting is multiplied by 1000, e.g. 30 becomes 30000, the same
                    // millisecond unit that extractMetadata gives; shared recordings are then
                    // stored as TYPE_CACHED.
                    duration = RecordSettings.getSelectedDuration() * 1_000L;
                    videoType = VideoModel.TYPE_CACHED;
                } else {
                    // A missing duration makes parseLong throw, which the outer catch prints, so
                    // no record is saved.
                    duration = Long.parseLong(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // Zero or negative durations save nothing, so no row and no thumbnail file appear.
                if (duration > 0) {

                    for (int i = 0; i < FRAME_TRIES; i++) {
                        // Get thumbnail by OPTION_CLOSEST.
                        Bitmap frame = retriever.getFrameAtTime(FRAME_INTERVAL_US * i,
                                MediaMetadataRetriever.OPTION_CLOSEST);
                        if (frame != null) {
                            thumbnail = frame;
                            break;
                        }
                    }
                    saveRecord(videoPath, duration, videoType, thumbnail);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Runs whether extraction succeeded or failed, so the retriever is always
                    // released.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

}
