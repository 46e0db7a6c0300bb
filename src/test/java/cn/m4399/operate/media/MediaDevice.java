package cn.m4399.operate.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.example.game.Player;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * The device's side of the media jobs on the Robolectric host, which has no system UI, media
 * stack or service runner: the user's answer to the system's microphone and screen-capture
 * prompts, the system running the services the SDK starts and stops, the game going to the
 * background and back, the display creating a SurfaceView's surface, the device's ABI, a
 * recording the device's media framework can read, and a finger dragging across a view.
 */
public final class MediaDevice {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static ShadowActivity.PermissionsRequest answered;
    private static int startId;

    private MediaDevice() {
    }

    /** The user centre page's script calls its bridge's screenRecordAct (the record button). */
    public static void record(Player p) {
        Activity game = p.game();
        new UserCenterJsInterface(game, new AlWebView(game), null, "").screenRecordAct();
    }

    /** The user answers the system prompt on top: a pending permission request, else the screen-capture consent. */
    public static void answer(Player p, boolean allow) {
        Activity top = p.top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            p.print("system: " + Arrays.toString(request.requestedPermissions) + (allow ? " granted" : " denied"));
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        if (capture != null) {
            p.print("system: " + capture.intent.getComponent() + (allow ? " allowed" : " refused"));
            shadow.receiveResult(capture.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        }
    }

    /** The system delivers the services the app started (one instance per class) and destroys the stopped ones. */
    @SuppressWarnings("unchecked")
    public static void services(Player p) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = SERVICES.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, c);
            }
            p.print("service: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            c.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = SERVICES.remove(intent.getComponent().getClassName());
            if (c != null) {
                p.print("service stopped: " + intent.getComponent().getShortClassName());
                c.destroy();
            }
        }
    }

    /** The game goes to the background (another window covers it) and comes back. */
    public static void background(Player p) {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(p.game());
        instrumentation.callActivityOnResume(p.game());
    }

    /** The device's primary ABI (the host reports "unknown"). */
    public static void abi(String abi) {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    /**
     * A recording SECONDS long in the SDK's video folder, readable by the device's media framework,
     * kept by the SDK's storage as RecordService keeps a finished recording.
     */
    public static String video(Player p, int seconds) {
        RecordController controller = RecordController.getInstance();
        String path = controller.storage.obtainVideoPath(true);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        controller.storage.generateThumbnail(path, 0);
        waitForStorage(controller, path);
        p.print("device: recording " + path + " (" + seconds + " s)");
        return path;
    }

    private static void waitForStorage(RecordController controller, String path) {
        long deadline = System.currentTimeMillis() + 5000;
        while (controller.storage.findByPath(path) == null && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The video editor's publish: the newest stored video goes to the share channels. */
    public static void publish(final Player p) {
        VideoModel video = RecordController.getInstance().storage.getLatestModel();
        ScreenRecordHelper.startRecord(p.game(), video.getMp4(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                p.print("callback: publish.onResult(" + result.isSuccess() + ", " + result.getMessage() + ")");
            }
        });
    }

    /** The display creates the surfaces of the SurfaceViews on screen. */
    public static void surface(Player p) {
        for (View window : p.windows()) {
            for (SurfaceView view : find(window, SurfaceView.class)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                p.print("display: surface created");
            }
        }
    }

    /** The user taps item POSITION of a list or grid. */
    public static void item(Player p, String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(p, idName);
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    /** A finger presses the view at FROM percent of its width and lifts at TO percent. */
    public static void drag(Player p, String idName, float from, float to) {
        View view = view(p, idName);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from / 100f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, view.getWidth() * to / 100f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, view.getWidth() * to / 100f, y, 0));
    }

    private static View view(Player p, String idName) {
        View root = p.topWindow();
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    private static <T extends View> java.util.List<T> find(View v, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }
}
