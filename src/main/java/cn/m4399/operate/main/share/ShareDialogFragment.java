/*
 * Hosts the share dialog as a fragment, showing server-supplied share channels in two grids and
 * turning a tapped channel into an intent for the game center app. It reads a ShareInfo from its
 * arguments in isReady, builds the grids in initViews, and routes clicks through SharePresenter,
 * which calls back into the ShareView methods here. Picture sharing adds a second path:
 * loadPicture downloads the picture under a progress dialog and a timeout timer, caches it through
 * the presenter, sets pictureReady and lets the presenter swap both grids to the picture channel
 * lists. The picture, pictureReady and timer fields are state shared between these callbacks.
 */
package cn.m4399.operate.main.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RequestKeyBuilder;
import cn.m4399.operate.main.share.ShareHelper.ShareChannel;
import cn.m4399.operate.main.share.ShareHelper.ShareInfo;
import cn.m4399.operate.provider.ActiveTimer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the view to display the share channels dialog fragment.
 */
public class ShareDialogFragment extends AbsFragment implements ShareView {

    /**
     * Argument key under which SharePresenter.showShareDialog passes the ShareInfo; isReady reads
     * it back with the same key.
     */
    static String SHARE_ENTITY_KEY = "key_share_entity";

    /**
     * Set only in isReady from the fragment arguments; initViews dereferences it, so the arguments
     * must carry a ShareInfo.
     */
    private ShareInfo shareInfo;

    private SharePresenter presenter;
    private GridView internalGrid;
    private GridView externalGrid;
    private ShareChannelAdapter internalAdapter;
    private ShareChannelAdapter externalAdapter;

    /**
     * Bitmap kept from the last successful download; the save channel hands it to the gallery
     * save, which reports failure while it is still null.
     */
    private Bitmap picture;
    /**
     * True after a download succeeds and false after a failed one; it decides whether
     * buildShareIntent sends an image URI or game share data.
     */
    private boolean pictureReady;

    /**
     * Timeout timer for the current download; it and its listener are set together in
     * startPictureLoad and cleared together in dismissAndCancel.
     */
    private ActiveTimer loader;
    private ActiveTimer.AbsoluteConditionTask loaderListener;

    /**
     * Turns the cached picture file into a content URI under the authority packageName +
     * ".operate.FileProvider", which must match a FileProvider declared for this app. Read access
     * is then granted to the game center package, because the file sits in app storage that the
     * other app cannot open directly.
     */
    private Uri grantFileUri(Context context, File file) {
        Uri imageUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".operate.FileProvider", file);

        // Grant read permission for game center
        context.grantUriPermission("com.m4399.gamecenter", imageUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return imageUri;
    }

    /**
     * Starts a timer that ends a slow load: once elapsed reaches the task's threshold of 10, the
     * error toast is shown, the dialog closed, the image load cancelled and the caller told
     * FAILURE. A successful load stops this by calling dismissAndCancel, which removes the
     * listener first.
     */
    private void startPictureLoad(final Dialog dialog,
            final AllowSameURLNetworkImageView imageView, final ResultCallback<Void> callback) {
        loader = new ActiveTimer(1);
        loaderListener = new ActiveTimer.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean delayed, long overLead, long elapsed, long count) {
                if (elapsed >= threshold) {
                    UiHelper.showToastResource(ResUtils.getString("m4399_ope_share_pic_down_error"));
                    dismissAndCancel(dialog, imageView);
                    callback.onResult(Result.FAILURE);
                }
            }
        };
        loader.addTickListener(loaderListener);
        loader.startNow();
    }

    /**
     * Each divider is shown when its side has any channels, text or picture; with both internal
     * lists empty, for example, the internal divider is hidden.
     */
    private void updateDividers(ArrayList<ShareChannel> internalPicChannels,
                                ArrayList<ShareChannel> externalPicChannels,
                                ArrayList<ShareChannel> internalChannels,
                                ArrayList<ShareChannel> externalChannels) {
        findView(ResUtils.getId("m4399_ope_id_share_internal_line")).setVisibility(
                (internalPicChannels.size() > 0 || internalChannels.size() > 0)
                        ? View.VISIBLE : View.GONE);
        findView(ResUtils.getId("m4399_ope_id_share_external_line")).setVisibility(
                (externalPicChannels.size() > 0 || externalChannels.size() > 0)
                        ? View.VISIBLE : View.GONE);
    }

    /**
     * Picture-only mode: true when at least one picture channel exists and both text channel lists
     * are empty. Only in this mode does initViews preload the picture, since the grids then
     * already show picture channels.
     */
    private boolean isPictureShare() {
        return (shareInfo.internalPicChannels.size() > 0 || shareInfo.externalPicChannels.size() > 0)
                && (shareInfo.internalChannels.size() <= 0 && shareInfo.externalChannels.size() <= 0);
    }

    /**
     * Builds the explicit intent for the game center share action. When a picture is ready it
     * points to the cached file, whose name is derived exactly as in ShareHelper.cachePicture so
     * the path matches: a url ending in "/poster" maps to pictures/poster.jpg, one ending in
     * "/a.png" stays a.png. User id, client id, access token, device id and a trace key are added
     * in every case.
     */
    private Intent buildShareIntent(String func, String config) {
        final Intent shareIntent = new Intent("com.m4399.gamecenter.action.SHARE");
        shareIntent.setPackage("com.m4399.gamecenter");

        shareIntent.putExtra("content_type", pictureReady ? "image" : "game");
        shareIntent.putExtra("to_channel", func);

        if (pictureReady) {
            String url = shareInfo.pictureUrl;
            if (!TextUtils.isEmpty(url) && getActivity() != null) {
                String envName = url.substring(url.lastIndexOf("/")).replace("/", "");
                if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
                    envName += ".jpg";
                }
                String dir = SdkCore.getOptions().getStorageDir() + File.separator + "pictures";
                String path = dir + File.separator + envName;
                Uri imageUri = grantFileUri(getActivity(), new File(path));
                shareIntent.putExtra("image_uri", imageUri.toString());
            }
        } else {
            shareIntent.putExtra("shareData", config);
        }

        shareIntent.putExtra("shareData", config);
        shareIntent.putExtra("uid", SdkProvider.getInstance().getUser().uid);
        shareIntent.putExtra("client_id", SdkProvider.getInstance().getServerInfo().clientInfo.clientId);
        shareIntent.putExtra("access_token", SdkProvider.getInstance().getUser().accessToken);
        shareIntent.putExtra("device_id", SdkProvider.getInstance().getDeviceId());
        shareIntent.putExtra("intent_external_trace",
                new RequestKeyBuilder().appendSegment(getString(ResUtils.getString("m4399_ope_share_trace")))
                        .build());

        return shareIntent;
    }

    /**
     * Closes the dialog, cancels the image request and stops the timeout timer. Clearing both
     * timer fields makes later calls skip the timer step, so it can be called from both the
     * success and failure paths.
     */
    public void dismissAndCancel(final Dialog dialog, final AllowSameURLNetworkImageView imageView) {
        if (dialog != null) {
            dialog.dismiss();
        }
        imageView.cancelLoad();
        if (loader != null && loaderListener != null) {
            loader.cancelTimer();
            loader.removeTickListener(loaderListener);
            loader = null;
            loaderListener = null;
        }
    }

    @Override
    public void showToast(String msg) {
        UiHelper.showToastText(msg);
    }

    /**
     * Checks run in order and the first failure stops the share: without the game center app a
     * download is offered; if nothing handles the built intent a download is offered again with
     * the flag set; for qq and qzone, or wxhy and wxpyq, the matching missing-app tip from
     * ShareInfo is shown when that app is absent; and nothing happens if the activity is no longer
     * alive.
     */
    @Override
    public void shareTo(String func, final ShareInfo shareInfo) {
        if (!AppChecker.isGameCenterInstalled()) {
            new GameBoxDownloader().downloadWithDefaultUrl(getActivity(), false,
                    ResUtils.getString("m4399_ope_share_trace"));
            return;
        }

        final Intent shareIntent = buildShareIntent(func, shareInfo.config);

        if (!AppChecker.canResolveIntent(shareIntent)) {
            new GameBoxDownloader().downloadWithDefaultUrl(getActivity(), true,
                    ResUtils.getString("m4399_ope_share_trace"));
            return;
        }

        // Other func values such as feed, group or pm need no extra app check.
        switch (func) {
            case "qzone":
            case "qq":
                if (!AppChecker.isQQInstalled()) {
                    UiHelper.showToastText(shareInfo.qqTip);
                    return;
                }
                break;
            case "wxhy":
            case "wxpyq":
                if (!AppChecker.isWeChatInstalled()) {
                    UiHelper.showToastText(shareInfo.weixinTip);
                    return;
                }
            default:
                break;
        }

        if (!AppChecker.isActivityAlive(getActivity())) {
            return;
        }

        SdkLog.logErrorFormat("Use GameBox Intent, action=[%s], extra=[%s]",
                shareIntent.getAction(), shareIntent.getExtras().keySet());
        // The outcome comes back to onActivityResult, which closes the host activity whatever the
        // result.
        startActivityForResult(shareIntent, 0);
    }

    /**
     * Positions index directly into the lists passed in, so they must be the same lists the grids'
     * adapters were built with; initViews and SharePresenter.loadPicture each pass the matching
     * pair.
     */
    @Override
    public void bindItemClicks(final ShareInfo shareInfo,
            final ArrayList<ShareChannel> internalChannels,
            final ArrayList<ShareChannel> externalChannels) {
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                    long id) {
                String func = internalChannels.get(position).func;
                presenter.shareTo(func, shareInfo);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                    long id) {
                String func = externalChannels.get(position).func;
                // In the external grid, make starts the picture download and save writes the
                // current picture to the gallery; every other func goes straight to the game
                // center share.
                if (func.equals("make")) {
                    presenter.loadPicture(shareInfo);
                } else if (func.equals("save")) {
                    presenter.savePicture(getContext(), picture, shareInfo);
                } else {
                    presenter.shareTo(func, shareInfo);
                }
            }
        });
    }

    /**
     * Downloads shareInfo.pictureUrl into the layout's image view while a progress dialog and the
     * timeout timer run. The transformer receives the decoded bitmap: it keeps it, builds an 8dp
     * rounded drawable, caches the file before setting pictureReady so buildShareIntent can find
     * it, reports SUCCESS, then closes the dialog and hides the placeholder.
     */
    @Override
    public void loadPicture(final ShareInfo shareInfo, final ResultCallback<Void> callback) {
        // An empty or null url fails at once, without showing a dialog or starting the timer.
        if (TextUtils.isEmpty(shareInfo.pictureUrl)) {
            UiHelper.showToastResource(ResUtils.getString("m4399_ope_share_pic_down_error"));
            pictureReady = false;
            callback.onResult(Result.FAILURE);
            return;
        }

        final AllowSameURLNetworkImageView imageView = findView(ResUtils.getId("m4399_ope_id_niv"));

        final ProgressDialog progressDialog = ProgressDialog.show2(getActivity(),
                ResUtils.getString("m4399_ope_share_pic_progress"));
        startPictureLoad(progressDialog, imageView, callback);

        NetworkImageLoader.create(3).setUrl(shareInfo.pictureUrl)
                .setTransformers(new NetworkImageLoader.DrawableTransformer() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        picture = drawable.getBitmap();
                        // RoundedBitmapDrawable set rounded corner radius
                        RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory
                                .create(ResUtils.getResources(), picture);
                        rb.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8f, ResUtils.getResources().getDisplayMetrics()));
                        rb.setAntiAlias(true);
                        rb.setDither(true);
                        // Caching goes through the presenter, which clears the pictures directory
                        // first so only this picture is kept.
                        presenter.cachePicture(shareInfo.pictureUrl, picture);
                        pictureReady = true;
                        callback.onResult(Result.SUCCESS);
                        dismissAndCancel(progressDialog, imageView);
                        findView(ResUtils.getId("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);
                        return rb;
                    }
                }).onSuccess(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                UiHelper.showToastResource(ResUtils.getString("m4399_ope_share_pic_down_error"));
                pictureReady = false;
                callback.onResult(Result.FAILURE);
                dismissAndCancel(progressDialog, imageView);
            }
        })
                .into(imageView);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_share_layout");
    }

    /**
     * Any return from the game center share, success or cancel, closes the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishActivity2();
    }

    /**
     * initViews forces portrait, so the orientation from the SDK config is put back here before
     * the fragment goes away.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        // Restore the configured orientation
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().setRequestedOrientation(
                    OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    /**
     * Loads shareInfo from the arguments before the base check; this runs ahead of initViews,
     * which depends on the field.
     */
    @Override
    protected boolean isReady() {
        Bundle extras = getArguments();
        if (extras != null) {
            shareInfo = (ShareInfo) extras.getSerializable(SHARE_ENTITY_KEY);
        }

        return super.isReady();
    }

    /**
     * Sets up the dialog window in portrait, builds both grids and wires clicks. Each grid shows
     * its text channels when it has any and otherwise its picture channels, and the same choice is
     * passed to bindItemClicks so click positions match the cells.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initViews() {
        // prevent transition
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);

            activity.getWindow().setBackgroundDrawableResource(
                    ResUtils.getDrawable("m4399_ope_share_dialog_bg"));
            // Undone in onDestroy.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialize presenter with view
        presenter = new SharePresenter(this);

        ((TextView) findView(ResUtils.getId("m4399_ope_id_tv_share_title"))).setText(shareInfo.title);

        internalGrid = findView(ResUtils.getId("m4399_ope_id_gv_share_internal"));
        internalAdapter = new ShareChannelAdapter(internalGrid, shareInfo.internalChannels.size() > 0
                ? shareInfo.internalChannels : shareInfo.internalPicChannels, ShareChannelHolder.class,
                    ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);

        externalGrid = findView(ResUtils.getId("m4399_ope_id_gv_share_external"));
        externalAdapter = new ShareChannelAdapter(externalGrid, shareInfo.externalChannels.size() > 0
                ? shareInfo.externalChannels : shareInfo.externalPicChannels, ShareChannelHolder.class,
                    ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);

        updateDividers(shareInfo.internalPicChannels, shareInfo.externalPicChannels,
                shareInfo.internalChannels, shareInfo.externalChannels);

        final TextView view = findView(ResUtils.getId("m4399_ope_id_tv_share_cancel"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity2();
            }
        });

        this.bindItemClicks(this.shareInfo, shareInfo.internalChannels.size() > 0 ?
            shareInfo.internalChannels : shareInfo.internalPicChannels,
            shareInfo.externalChannels.size() > 0 ?
            shareInfo.externalChannels : shareInfo.externalPicChannels);

        // Preload the picture after launching the dialog fragment
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms after setup, once the dialog is on screen; only picture-only dialogs
                // load the picture up front.
                if (isPictureShare()) {
                    presenter.preloadPicture(ShareDialogFragment.this, shareInfo);
                }
            }
        }, 300);
    }

    /**
     * Turns off the exit animation, as initViews did for the entry one.
     */
    @Override
    public void onFinish() {
        super.onFinish();

        // Prevent transition
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Called after a picture download succeeds: both grids switch to new adapters on the picture
     * channel lists, and each divider now depends on its picture list alone.
     */
    @Override
    public void refreshChannels(ShareInfo shareInfo) {
        internalAdapter = new ShareChannelAdapter(internalGrid, shareInfo.internalPicChannels,
                ShareChannelHolder.class, ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        externalAdapter = new ShareChannelAdapter(externalGrid, shareInfo.externalPicChannels,
                ShareChannelHolder.class, ResUtils.getLayoutId("m4399_ope_share_channel_item"));
        this.internalGrid.setAdapter(internalAdapter);
        this.externalGrid.setAdapter(externalAdapter);
        findView(ResUtils.getId("m4399_ope_id_share_internal_line")).setVisibility(shareInfo.internalPicChannels.size() > 0
                ? View.VISIBLE : View.GONE);
        findView(ResUtils.getId("m4399_ope_id_share_external_line")).setVisibility(shareInfo.externalPicChannels.size() > 0
                ? View.VISIBLE : View.GONE);
    }
}
