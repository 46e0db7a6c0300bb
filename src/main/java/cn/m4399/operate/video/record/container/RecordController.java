/*
 * Singleton that drives screen recording through a small integer state machine, whose
 * package-private state field RecordMenu also sets directly. startRecording records whether the
 * session saves on suspend, shows the permission guide and registers a LifecycleWatcher once. That
 * watcher resumes recording when the host activity returns in STATE_PERMISSION, first installing
 * the ffmpeg library when saveOnSuspend is set. Start, resume, suspend and cut steps reach
 * RecordService as numbered actions in Intents. measureAndCut reads the finished video's duration
 * and trims it to the selected length, and every delayed step runs on the main thread through
 * mainHandler.
 */
package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.support.ResUtils.getStringId;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.VideoActions;
import cn.m4399.operate.ffmpeg.FfmpegInstaller;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionWindow;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordController {
  public static final int STATE_IDLE = -1;
  public static final int STATE_MENU = 1;
  public static final int STATE_RECORDING = 2;
  public static final int STATE_PERMISSION = 3;
  public static final int STATE_SUSPEND_PAUSED = 4;

  public static final int STATE_CUTTING = 5;
  public static final int STATE_FINISHED = 6;

  private static final RecordController INSTANCE = new RecordController();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final VideoStorage storage = new VideoStorage();
  /**
   * Starts at STATE_IDLE. canStartRecord accepts only IDLE or FINISHED, and reset moves the state
   * to FINISHED.
   */
  int state = STATE_IDLE;
  /**
   * Copied from startRecording's needPermission argument. When true, resuming first installs
   * ffmpeg, and a suspend pause keeps and cuts the video instead of stopping.
   */
  boolean saveOnSuspend;
  /**
   * Null until the first startRecording, and null again after stopRecording unregisters it. As a
   * result, at most one watcher is held and registered through this field at a time.
   */
  private ActivityLifecycleCallbacks lifecycleWatcher;

  private RecordController() {
  }

  public static RecordController getInstance() {
    return INSTANCE;
  }

  private void registerLifecycle(Activity host) {
    lifecycleWatcher = new LifecycleWatcher(host);
    host.getApplication().registerActivityLifecycleCallbacks(lifecycleWatcher);
  }

  /**
   * The cut output goes to a fresh path from storage, and the transcoding task is posted to run
   * one second later on the main handler.
   */
  private void cutVideo(final String origin, long start, long length) {
    String target = storage.createVideoPath();
    postDelayed(new CutVideoTask(origin, start, length, target), 1000);
  }

  private class LifecycleWatcher extends ActivityLifecycleCallbacks {
    final Activity hostActivity;
    // Always runs on main thread.
    boolean loading;

    LifecycleWatcher(Activity hosted) {
      hostActivity = hosted;
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
      if (state == RecordController.STATE_CUTTING) {
        restartSuspension(activity);
        SuspensionWindow.getInstance().hide();
      }
      if (state == STATE_SUSPEND_PAUSED) {
        handlePause(activity);
      }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
      if (state != STATE_PERMISSION) {
        return;
      }

      // Resumes of other activities are ignored, so only the host activity coming back restarts
      // recording.
      if (!activity.equals(hostActivity)) {
        return;
      }

      if (saveOnSuspend) {
        // The loading flag stops a second resume from starting another install while one is still
        // pending.
        if (loading) {
          return;
        }
        loading = true;
        new FfmpegInstaller(hostActivity).install(new ResultCallback<Void>() {
          @Override
          public void onResult(Result<Void> result) {
            loading = false;
            if (result.isSuccess()) {
              resumeRecording(hostActivity);
            } else {
              // On failure, the menu is shown, the partial video file is deleted and the state is
              // set to STATE_RECORDING. Because this assignment follows RecordMenu.show, it
              // replaces the STATE_MENU that show set.
              RecordMenu.show(hostActivity);
              FileUtil.deleteFile(storage.obtainVideoPath(false));
              UiHelper.showToastResource(getStringId("m4399_record_container_sus_dynamic_load_failure"));
              state = STATE_RECORDING;
            }
          }
        });
      } else {
        resumeRecording(hostActivity);
      }
    }
  }

  private class CutVideoTask implements Runnable {
    final String sourcePath;
    final long startMs;
    final long lengthMs;
    final String outputPath;

    CutVideoTask(String sourcePath, long startMs, long lengthMs, String outputPath) {
      this.sourcePath = sourcePath;
      this.startMs = startMs;
      this.lengthMs = lengthMs;
      this.outputPath = outputPath;
    }

    @Override
    public void run() {
      VideoActions.transcodeVideo(sourcePath, startMs, lengthMs, outputPath, new ResultCallback<Void>() {
        @Override
        public void onResult(Result<Void> result) {
          if (result.isSuccess()) {
            // Only a successful transcode removes the uncut source. On failure the source is kept
            // and no thumbnail is generated.
            FileUtil.deleteFile(sourcePath);
            storage.generateThumbnail(outputPath, 2);
          }
        }
      });
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  final void resumeRecording(final Activity host) {
    // After a 10ms delay, shows the suspension window in the mode given by saveOnSuspend and sends
    // action 2 to RecordService.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        SuspensionWindow.getInstance().show(saveOnSuspend);
        Intent intent = new Intent(host, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.start(host, intent);
      }
    }, 10);
  }

  final void restartSuspension(final Activity host) {
    // Does nothing unless the session saves on suspend; in that case it sends action 4.
    if (saveOnSuspend) {
      Intent intent = new Intent(host, RecordService.class);
      intent.putExtra("RecordService.KEY_ACTION", 4);
      RecordService.start(host, intent);
    }
  }

  /**
   * Checks the duration of the recorded video and cuts it when it exceeds the selected length.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void measureAndCut(final Activity activity, final String origin) {
    // The state changes to STATE_CUTTING before the service receives action 3, so an activity
    // pause in the meantime takes the cutting branch of the lifecycle watcher.
    state = RecordController.STATE_CUTTING;

    Intent intent = new Intent(activity, RecordService.class);
    intent.putExtra("RecordService.KEY_ACTION", 3);
    RecordService.start(activity, intent);

    postDelayed(new Runnable() {
      @Override
      public void run() {
        // Duration stays 0 when the file can't be opened or has no parsable duration. The method
        // then returns without a thumbnail or either event report.
        long duration = 0L;

        try {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
            retriever.setDataSource(origin);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(value);
          } finally {
            retriever.release();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (duration <= 0) {
          return;
        }

        JSONObject info = new JSONObject();
        try {
          info.put("duration", String.valueOf(duration));
          EventReporter.reportWithExtend(74, String.valueOf(info));
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Converts the selected seconds to milliseconds. A longer recording keeps only its last
        // expected milliseconds: for example, 45000ms recorded with 30s selected gives expected
        // 30000, a start of 15000 and a length of 30000.
        long expected = RecordSettings.getSelectedDuration() * 1000L;
        // Cut video when it's expected duration less than recorded.
        if (duration > expected) {
          cutVideo(origin, duration - expected, expected);
        } else {
          storage.generateThumbnail(origin, 0);
        }

        try {
          // Event 75 reports the length kept, which is 30000 in the example above, or the full
          // duration when no cut was needed.
          long trimedLength = duration > expected ? expected : duration;
          info.put("duration", String.valueOf(trimedLength));
          EventReporter.reportWithExtend(75, String.valueOf(info));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, 100);
  }

  public void exportVideo(Activity activity, String actual, ResultCallback<Void> callback) {
    PublishDialog.open(activity, actual, callback);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void stopRecording(Activity activity, boolean requestedByUser) {
    // A stop requested by the user discards the current video file.
    if (requestedByUser) {
      FileUtil.deleteFile(storage.obtainVideoPath(false));
    }
    // The watcher and the service are released only in STATE_SUSPEND_PAUSED. In any other state,
    // only the optional file delete happens.
    if (state == STATE_SUSPEND_PAUSED) {
      if (lifecycleWatcher != null) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleWatcher);
        lifecycleWatcher = null;
      }
      activity.stopService(new Intent(activity, RecordService.class));
    }
  }

  public void startRecording(final Activity activity, boolean needPermission, boolean loadLibrary) {
    if (!isSupported()) {
      return;
    }

    // loadLibrary forces STATE_RECORDING. Without it, a call proceeds only when the state is
    // already recording or cutting.
    if (loadLibrary) {
      state = RecordController.STATE_RECORDING;
    }
    // Only go on while recording or cutting.
    if (state != STATE_RECORDING && state != STATE_CUTTING) {
      return;
    }
    saveOnSuspend = needPermission;
    // The guide is shown on every call that gets this far, but a watcher is registered only when
    // none is held.
    new PermissionGuide().showGuide(activity);
    // Add lifecycle callbacks to launch or quit suspension record.
    if (lifecycleWatcher == null) {
      registerLifecycle(activity);
    }
  }

  public void postDelayed(Runnable runnable, long delayMillis) {
    mainHandler.postDelayed(runnable, delayMillis);
  }

  public void deleteVideo(String path) {
    storage.generateThumbnail(path, 1);
  }

  public boolean canStartRecord() {
    // Recording is refused when the provider's current activity is not the activity holding the
    // float button.
    boolean notSupport = SdkProvider.getInstance().getActivity() != SdkProvider.getInstance().getFloatButton().getActivity();
    if (notSupport) {
      UiHelper.showToastResource(getStringId("m4399_record_msg_current_not_support"));
      return false;
    }
    if (state != STATE_IDLE && state != STATE_FINISHED) {
      UiHelper.showToastResource(getStringId("m4399_record_msg_already_started"));
      return false;
    }
    return true;
  }

  public void reset() {
    state = STATE_FINISHED;
  }

  /**
   * Acts only in STATE_SUSPEND_PAUSED. A save-on-suspend session is measured and cut, and the
   * suspension is restarted 200ms later, after measureAndCut's own 100ms step. Otherwise recording
   * stops and the file is kept. The suspension window is hidden in every state.
   */
  public void handlePause(final Activity activity) {
    if (state == STATE_SUSPEND_PAUSED) {
      if (saveOnSuspend) {
        measureAndCut(activity, storage.obtainVideoPath(false));
        postDelayed(new Runnable() {
          @Override
          public void run() {
            restartSuspension(activity);
          }
        }, 200);
      } else {
        stopRecording(activity, false);
      }
      UiHelper.showToastResource(getStringId("m4399_record_suspension_interrupt_save"));
    }
    SuspensionWindow.getInstance().hide();
  }

  /**
   * Checks free space in the video directory and shows the record menu only when that check
   * succeeds.
   */
  public void requestPermission(final Activity activity) {
    StorageSpaceChecker checker = new StorageSpaceChecker();
    checker.checkSpaceAndWarn(activity, storage.getVideoDir(), new ResultCallback<Void>() {
      @Override
      public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
          RecordMenu.show(activity);
        }
      }
    });
  }

  public boolean isFirstEnter() {
    return HelpDialog.checkFirstEnter(false);
  }

  public synchronized int getState() {
    return state;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void startSuspension(Activity activity) {
    // Sends the same Intent twice: first with action 1, then with action 2 after the extra is
    // replaced.
    SuspensionWindow.getInstance().show(true);
    Intent intent = new Intent(activity, RecordService.class);
    intent.putExtra("RecordService.KEY_ACTION", 1);
    RecordService.start(activity, intent);
    intent.putExtra("RecordService.KEY_ACTION", 2);
    RecordService.start(activity, intent);
  }

  /**
   * API level 21 is Lollipop, the level named by every RequiresApi annotation in this class.
   */
  public boolean isSupported() {
    return DeviceInfo.SDK_INT >= 21;
  }
}
