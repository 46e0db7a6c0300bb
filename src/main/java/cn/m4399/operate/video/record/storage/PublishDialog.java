/*
 * Shows the post-recording share dialog for one video file and sends that file to a game-store app
 * or to one of two other apps. open keeps the path in a static field and looks up the stored
 * VideoModel for it. It wraps the caller's callback so that a successful share marks the entry as
 * the most recent. initBody shows a rounded thumbnail and a grid of three channels, and clicks on
 * the grid are dispatched by display name. When the file has no stored model yet, launchShare asks
 * storage to build one and reads it again after a delay before sharing. Game-store shares also
 * fetch a minimum duration from the server, and on Android R and later they pass content URIs with
 * read grants in place of file paths.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LabelIndexApi;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.video.record.container.RecordController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PublishDialog extends ActionDialog {
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Lowest installed game-store version that supports publishing; older versions are only
     * launched.
     */
    private static final String minVersionGameStore = "6.7.0";
    /**
     * Lowest game-store version that accepts content URIs; on R and later, older versions are only
     * launched.
     */
    private static final String minVersionUriGrant = "6.8.0";

    /**
     * Static, so every instance reads the path passed to the latest open call.
     */
    private static String videoPath;

    /**
     * Set once thumbnail generation has been requested for an unstored file. It stops the request
     * from repeating and makes later runs reload the model from storage.
     */
    private boolean loadRequested;
    /**
     * Null while the file has no stored model; launchShare fills it in after generation.
     */
    private VideoModel video;
    private final ResultCallback<Void> callback;

    PublishDialog(@NonNull Activity context, VideoModel video, ResultCallback<Void> callback) {
        super(context, new BaseDialog.Params()
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setLayout(ResUtils.getLayoutId("m4399_record_publish_dialog")));
        this.video = video;
        this.callback = callback;
        setOwnerActivity(context);
    }

    public static void open(@NonNull Activity activity, final String path,
                            final ResultCallback<Void> callback) {
        videoPath = path;
        final VideoModel video = getRecordManager().storage.findByPath(path);
        // A missing entry means the recording was never stored. That decides both where the
        // thumbnail comes from and whether the entry is marked recent below.
        final boolean isNew = null == video;

        final PublishDialog publishDialog = new PublishDialog(activity, video, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> data) {
                callback.onResult(data);

                // isNew is checked first, so video is never dereferenced when null. On success,
                // entries that were not stored before opening, or whose type is 1, become the newest
                // cached video.
                if (data.isSuccess() && (isNew || video.type == 1)) {
                    getRecordManager().storage.markRecent(videoPath);
                }
            }
        });
        publishDialog.show();
        EventReporter.report(65);
    }

    @Override
    protected void initBody() {
        bindClick(ResUtils.getIdId("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports failure to the wrapped callback, so nothing is marked recent.
                callback.onResult(Result.FAILURE);
                dismiss();
            }
        });

        GridView channelsView = (GridView) findViewById(ResUtils.getIdId("m4399_ope_share_gv_channel"));
        ImageView thumail = (ImageView) findViewById(ResUtils.getIdId("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // Not stored yet: take a frame from the video file
        if (null == video) {
            MediaMetadataRetriever ret = new MediaMetadataRetriever();
            try {
                ret.setDataSource(videoPath);
                // The time argument is in microseconds, so this takes the frame closest to 0.5 ms
                // into the video.
                Bitmap thumbnail = ret.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // release declares IOException on newer API levels, hence the nested try. It
                    // runs whether or not extraction failed.
                    ret.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), video.thumbnail);
        }
        // drawable stays null when extraction failed, which leaves the image view empty.
        if (null != drawable) {
            drawable.setCornerRadius(ResUtils.dpToPx(12));
        }
        thumail.setImageDrawable(drawable);
        setupShareGrid(getOwnerActivity(), channelsView);
    }

    private void setupShareGrid(final Activity activity, GridView channelsView) {
        final List<ShareChannelHolder.ShareChannel> channels = new ArrayList<>();
        channels.add(new ShareChannelHolder.ShareChannel(
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_share_game_store")), ResUtils.getDrawableId("m4399_ope_share_gamebox_icon")));
        channels.add(new ShareChannelHolder.ShareChannel(
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_share_qq")), ResUtils.getDrawableId("m4399_ope_share_qq_icon")));
        channels.add(new ShareChannelHolder.ShareChannel(
                ResUtils.getString2(ResUtils.getStringId("m4399_record_publish_wechat")), ResUtils.getDrawableId("m4399_ope_share_weixin")));

        // One column per channel keeps all three channels on a single row.
        channelsView.setNumColumns(channels.size());
        channelsView.setAdapter(new ListItemAdapter<>(channelsView, channels,
                ShareChannelHolder.class, ResUtils.getLayoutId("m4399_ope_share_channel_item")));
        channelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every channel needs the network; without it, only a toast is shown.
                if (!AppChecker.isNetworkAvailable()) {
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_network_error_no_connection"));
                    return;
                }

                ShareChannelHolder.ShareChannel channel = (ShareChannelHolder.ShareChannel) parent.getAdapter().getItem(position);
                // Channels are told apart by their localized names, so these three strings must
                // stay distinct.
                if (channel.name.equals(ResUtils.getString2(ResUtils.getStringId("m4399_ope_share_game_store")))) {
                    if (AppChecker.isGameCenterInstalled()) {
                        // This path does not call launchShare directly; openGameStore calls it
                        // itself when no model is stored yet.
                        openGameStore(activity);
                    } else {
                        // When the game-store app is not installed, the default download flow
                        // starts instead.
                        new GameBoxDownloader().downloadWithDefaultUrl(activity, false, ResUtils.getStringId("m4399_ope_game_box_from_publish"));
                    }
                } else if (channel.name.equals(ResUtils.getString2(ResUtils.getStringId("m4399_ope_share_qq")))) {
                    if (AppChecker.isQQInstalled()) {
                        launchShare(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);

                    } else {
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_share_install_qq_worn"));
                    }
                } else if (channel.name.equals(ResUtils.getString2(ResUtils.getStringId("m4399_record_publish_wechat")))) {
                    if (AppChecker.isWeChatInstalled()) {
                        launchShare(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                    } else {
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    private void shareToApp(String target, String className) {
        // Success is reported as soon as this method runs, before the target app is started.
        callback.onResult(Result.SUCCESS);

        Uri fileUri = Uri.fromFile(new File(video.mp4));
        // From Android N, file URIs handed to other apps throw FileUriExposedException, so a
        // FileProvider content URI is used. The authority must match a provider declared by the
        // host app.
        if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.N) {
            String agent = SdkCore.getOptions().authority;
            String pkg = getOwnerActivity().getApplicationInfo().packageName;
            fileUri = FileProvider.getUriForFile(getOwnerActivity(), pkg + "." + agent + ".FileProvider", new File(video.mp4));
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("video/*");
        ComponentName componentName = new ComponentName(target, className);
        intent.setComponent(componentName);

        // The intent is started from the SDK's current activity, not from the dialog's owner.
        Activity activity = SdkProvider.getInstance().getActivity();
        activity.startActivity(intent);

        // Every target except the package compared here reports the second event id.
        int eventId = (target.equals("com.tencent.mobileqq")) ? 105 : 106;
        EventReporter.report(eventId);
    }

    private long getFileSize(String filepath) {
        long fileSize = 0;
        // available() on a freshly opened stream is used as the size; 0 is returned if the file
        // cannot be opened.
        try (FileInputStream inputStream = new FileInputStream(filepath)) {
            fileSize = inputStream.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    private String getCoverPath() {
        Context context = SdkCore.getAppContext();

        File saveTo = context.getExternalFilesDir(null);
        // There is one cover file per game id, under op_video in the app's external files
        // directory, so later shares reuse it.
        String namedAsUid = FileUtil.joinPath(FileUtil.joinPath(saveTo.getAbsolutePath(), "op_video"),
                SdkProvider.getInstance().getServerInfo().game.gameId + "icon.jpg");

        // Save the top app's icon once as the cover
        if (!FileUtil.isReadable(namedAsUid)) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // The icon comes from the package of the top running task.
                String top = manager.getRunningTasks(1).get(0).topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(top, 0);
                Drawable icon = info.loadIcon(pm);
                Bitmap bitmap;
                // Icons that are not bitmaps are drawn onto a new bitmap of their intrinsic size.
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
                File screenshot = new File(namedAsUid);
                OutputStream out = new FileOutputStream(screenshot);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return namedAsUid;
    }

    private void launchShare(final Activity activity, final String packageName, final String actvityName) {
        // Generation is requested only for a file with no model, and only once per dialog, however
        // many channels are tapped.
        if (null == video && !loadRequested) {
            loadRequested = true;
            getRecordManager().storage.generateThumbnail(videoPath, 0);
        }
        // The delay gives storage time to create the model. If the model is still not found when
        // this runs, the tap does nothing.
        getRecordManager().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a request, every run reloads the model so that a newly generated one is
                // picked up.
                if (loadRequested) {
                    video = getRecordManager().storage.findByPath(videoPath);
                }
                if (null == video) {
                    return;
                }

                // The game-store package goes back to openGameStore, which now has a model and
                // moves on to the duration check.
                if (packageName.equals("com.m4399.gamecenter")) {
                    openGameStore(activity);
                } else {
                    shareToApp(packageName, actvityName);
                }
            }
        }, 500);
    }

    private static RecordController getRecordManager() {
        // The shared controller; its storage holds the VideoModel entries looked up by path.
        return RecordController.getInstance();
    }

    private void openGameStore(final Activity activity) {
        // A result of zero or more means the installed game store is 6.7.0 or newer; older
        // versions are just opened, without the video.
        if (ActionLauncher.compareVersion(AppUtils.getCachedVersionName(), minVersionGameStore) >= 0) {
            LabelIndexApi.fetchIndex(new ResultCallback<LabelIndexApi.LabelIndex>() {
                @Override
                public void onResult(Result<LabelIndexApi.LabelIndex> result) {
                    // A failed index fetch ends the flow with no message.
                    if (result.isSuccess()) {
                        if (null == video) {
                            launchShare(activity, "com.m4399.gamecenter", "");
                        } else if (Math.round((float) video.duration / 1000f) < result.getData().shareTime) {
                            UiHelper.showToastText(result.getData().shareTips);
                            // A clip that is too short is removed only when this dialog created
                            // its model; videos stored earlier are left alone.
                            if (loadRequested) {
                                getRecordManager().storage.deleteModel(video, false);
                            }
                        } else {
                            shareToGameBox(activity, "com.m4399.gamecenter", Math.round((float) video.duration / 1000f));
                        }
                    }
                }
            });
        } else {
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_publish")).launchGameBox(activity);
        }
    }

    private void shareToGameBox(Activity activity, String packageName, int seconds) {
        // getCoverPath may write the cover file on first use, so it runs before the paths are
        // converted.
        String img = getCoverPath();
        String mp4 = video.mp4;
        String thumbnail = video.thumbnail;
        if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later, a game store older than 6.8.0 is only launched, without the video.
            if (ActionLauncher.compareVersion(AppUtils.getCachedVersionName(), minVersionUriGrant) < 0) {
                new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_publish")).launchGameBox(activity);
                return;
            }
            // Get uri for passing to game center via providing permission
            final String pkg = activity.getApplicationInfo().packageName;
            final String plainAuthority = pkg + "." + SdkCore.getOptions().authority + ".FileProvider";
            Uri videoUri = FileProvider.getUriForFile(activity, plainAuthority, new File(mp4));
            Uri imgUri = FileProvider.getUriForFile(activity, plainAuthority, new File(img));
            Uri thumbnailUri = FileProvider.getUriForFile(activity, plainAuthority, new File(thumbnail));
            // Get access to the files:
            activity.grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, thumbnailUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // From here on, the URI strings replace the raw paths passed to the launcher.
            img = imgUri.toString();
            mp4 = videoUri.toString();
            thumbnail = thumbnailUri.toString();
        }
        GameBoxLauncher launcher = new GameBoxLauncher()
                .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_publish"))
                .videoPublish(img, mp4, thumbnail, getFileSize(video.mp4), seconds);
        launcher.startOrUpgrade(activity, callback, ResUtils.getStringId("m4399_ope_game_box_from_publish"));

        EventReporter.report(104);
    }
}
