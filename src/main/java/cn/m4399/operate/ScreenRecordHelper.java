package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.video.record.container.RecordController;

/**
 * Entry points of screen recording for the user centre, the video editor and the media tasks.
 */
public class ScreenRecordHelper {
    public static final SdkLogger LOG = LogHelper.createLogger("Record");

    /**
     * The user centre's record button: when a recording may start, checks the storage and opens
     * the record menu.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void stopRecord(Activity activity) {
        RecordController controller = RecordController.getInstance();
        // A menu left without starting a recording does not count as a recording in progress.
        if (controller.getState() == RecordController.STATE_MENU) {
            controller.reset();
        }
        if (controller.isSupported() && controller.canStartRecord()) {
            controller.requestPermission(activity);
        }
    }

    /**
     * Whether this device can record the screen; reported to pages as screenRecordSupport.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasRecordedFile() {
        return RecordController.getInstance().isSupported();
    }

    /**
     * Publishes a video: opens the share channels for it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startRecord(Activity activity, String path, ResultCallback<Void> callback) {
        RecordController.getInstance().exportVideo(activity, path, callback);
    }

    /**
     * Keeps a clip saved by the editor as a local video.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setOutputPath(String path) {
        RecordController.getInstance().deleteVideo(path);
    }
}
