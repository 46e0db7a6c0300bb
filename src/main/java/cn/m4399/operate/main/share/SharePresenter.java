/*
 * Mediates between the share dialog and ShareHelper. The static entry point fetches share data and
 * opens the dialog; an instance, created with the dialog as its ShareView, turns clicks into
 * helper calls and reports back through the view. After a successful picture load it switches the
 * view to the picture channel lists.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.ResUtils;

/**
 * Presenter for sharing.
 *
 */
public class SharePresenter {

    private final ShareView view;

    public SharePresenter(ShareView view) {
        this.view = view;
    }

    /**
     * Shows a loading dialog, fetches ShareInfo, and opens the share fragment in an
     * OperateActivity only when the request succeeded and at least one of the four channel lists
     * is non-empty; otherwise the result message is toasted. isSuccess is tested first, so the
     * data's lists are only read on success.
     */
    public static void showShareDialog(final Activity activity) {
        final ProgressDialog p = new ProgressDialog(
                activity, ResUtils.getString("m4399_ope_loading"));
        p.show();
        ShareHelper.requestShareInfo(new ResultCallback<ShareHelper.ShareInfo>() {
            @Override
            public void onResult(Result<ShareHelper.ShareInfo> result) {
                p.dismiss();
                final ShareHelper.ShareInfo shareInfo = result.getData();
                if (result.isSuccess()
                        && (shareInfo.internalPicChannels.size() > 0
                        || shareInfo.externalPicChannels.size() > 0
                        || shareInfo.internalChannels.size() > 0
                        || shareInfo.externalChannels.size() > 0)) {
                    AbsActivity.newBuilder(activity, OperateActivity.class)
                            .withFragment(ShareDialogFragment.class)
                            .withExtra(ShareDialogFragment.SHARE_ENTITY_KEY, shareInfo)
                            .start();
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });
    }

    /**
     * Toasts the server-provided save success or failure tip.
     */
    void savePicture(Context context, Bitmap picture, final ShareHelper.ShareInfo shareInfo) {
        ShareHelper.savePictureToGallery(context, picture, shareInfo.pictureUrl,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        view.showToast(result.isSuccess() ? shareInfo.saveSuccessTip
                                : shareInfo.saveFailTip);
                    }
                });
    }

    /**
     * On success the grids are rebuilt from the picture lists and clicks rebound to those same
     * lists so positions line up; a failed load leaves the current grids as they are.
     */
    void loadPicture(final ShareHelper.ShareInfo shareInfo) {
        view.loadPicture(shareInfo, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    view.refreshChannels(shareInfo);
                    view.bindItemClicks(shareInfo, shareInfo.internalPicChannels,
                            shareInfo.externalPicChannels);
                }
            }
        });
    }

    /**
     * The result is ignored: this runs only in picture-only mode, where the grids already show the
     * picture channels.
     */
    void preloadPicture(AbsFragment fragment, final ShareHelper.ShareInfo shareInfo) {
        view.loadPicture(shareInfo, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
    }

    /**
     * Clearing the pictures directory first means the new file is written even if an old one with
     * the same name existed.
     */
    void cachePicture(String url, Bitmap pictureBitmap) {
        ShareHelper.clearPictureCache();
        ShareHelper.cachePicture(url, pictureBitmap);
    }

    void shareTo(String func, ShareHelper.ShareInfo shareInfo) {
        view.shareTo(func, shareInfo);
    }
}
