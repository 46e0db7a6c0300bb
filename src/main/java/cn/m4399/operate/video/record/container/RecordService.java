/*
 * Keeps one MediaProjection for the life of the service and writes one file at a time through a
 * ScreenRecorder. onStartCommand dispatches the action carried by each start intent. Actions 1, 2
 * and 4 first go to the foreground and build the projection from the static consent fields, so
 * those fields must be set before the service is started. startFile opens a file and stopFile
 * closes it, and screenRecorder is non-null only between the two. Both steps share
 * RecordController's state and storage, and onDestroy tears down in the order file, projection,
 * controller.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.video.record.sus.SuspensionWindow;

/**
 * Foreground service that owns the screen capture. Actions (extra "RecordService.KEY_ACTION"):
 * 1 goes to the foreground and takes the projection the user granted in PermissionFragment; 2
 * starts recording into a new file; 3 stops the current file (the controller then measures and
 * cuts it); 4 starts a new file after a cut. Destroying the service stops and keeps the current
 * file as a video.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * An intent without this extra reads as action 0, which the switch ignores.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    private static final String CHANNEL_ID = "m4399_record";
    /**
     * A fixed id, so each call to goForeground updates the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x4399;

    /**
     * The consent result from PermissionFragment; read when the projection is taken.
     */
    static int grantCode = Activity.RESULT_CANCELED;
    /**
     * While this is null no projection is built, and startFile then fails into its catch branch.
     */
    static Intent grantData;

    /**
     * Built once and reused by every later file until onDestroy stops it.
     */
    private MediaProjection projection;
    private ScreenRecorder screenRecorder;

    /**
     * From O on, startForegroundService requires the service to call startForeground soon after.
     * Actions 1, 2 and 4 do that through goForeground; action 3 does not.
     */
    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives 0, which falls to the default branch and does
        // nothing.
        int action = intent == null ? 0 : intent.getIntExtra(KEY_ACTION, 0);
        ScreenRecordHelper.LOG.debugObj("record service action {0}", action);
        switch (action) {
            case 1:
                obtainProjection();
                break;
            case 2:
            // A file started after a cut (4) follows the same path as the first file (2).
            // obtainProjection keeps the existing projection, so no new consent is needed.
            case 4:
                obtainProjection();
                startFile();
                break;
            case 3:
                // false skips the thumbnail; the file is left for RecordController to measure and
                // cut.
                stopFile(false);
                break;
            default:
                break;
        }
        // After the process is killed the system does not recreate the service or redeliver an
        // intent.
        return START_NOT_STICKY;
    }

    private void obtainProjection() {
        // From Q on, getMediaProjection requires a running foreground service of the
        // media-projection type, so the notification must come first.
        goForeground();
        // Only the first call with consent data builds a projection; later calls reuse it.
        if (projection == null && grantData != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(grantCode, grantData);
        }
    }

    private void goForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not change its importance, so repeating
            // this on every action is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(ResUtils.getStringId("m4399_record_notification_title")), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(ResUtils.getStringId("m4399_record_notification_title")))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the foreground type must name media projection for the capture to be
            // allowed.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * A capture the device refuses (no projection, encoder or microphone) ends the recording with a
     * notice and removes the empty file.
     */
    private void startFile() {
        RecordController controller = RecordController.getInstance();
        String path = controller.storage.obtainVideoPath(true);
        try {
            // The output path is set before start, which opens the capture on the projection. A
            // null projection, a missing encoder or a refused microphone throws here and lands in
            // the catch branch.
            screenRecorder = new ScreenRecorder(this).setOutputPath(path);
            screenRecorder.start(projection);
            screenRecorder.recorder.start();
            controller.state = RecordController.STATE_SUSPEND_PAUSED;
        } catch (Exception e) {
            ScreenRecordHelper.LOG.errorThrown("screen capture failed", e);
            // screenRecorder is still null if its constructor threw; otherwise the half-started
            // recorder is stopped and dropped.
            if (screenRecorder != null) {
                screenRecorder.stop();
                screenRecorder = null;
            }
            // Removes the empty output so no unplayable file stays in storage.
            FileUtil.deleteFile(path);
            UiHelper.showToastResource(ResUtils.getStringId("m4399_record_msg_capture_failed"));
            SuspensionWindow.getInstance().hide();
            controller.state = RecordController.STATE_SUSPEND_PAUSED;
            // Success and failure set the same state, so stopRecording(..., false) ends the
            // recording through its normal path.
            controller.stopRecording(SdkProvider.getInstance().getActivity(), false);
        }
    }

    /**
     * With no file open this does nothing, so a second call after a stop is harmless. keep is true
     * only from onDestroy, where a thumbnail is made at time 0.
     */
    private void stopFile(boolean keep) {
        if (screenRecorder != null) {
            // The path is read before the recorder is dropped, because the thumbnail needs it.
            String path = screenRecorder.outputPath;
            screenRecorder.stop();
            screenRecorder = null;
            if (keep) {
                RecordController.getInstance().storage.generateThumbnail(path, 0);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The file is closed while its projection is still live, and only then is the projection
        // stopped.
        stopFile(true);
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        // Reset runs after both are released, so the controller never sees a live recorder after
        // the reset.
        RecordController.getInstance().reset();
        super.onDestroy();
    }
}
