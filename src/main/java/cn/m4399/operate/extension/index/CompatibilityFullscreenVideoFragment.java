/*
 * Plays one video full screen in a FullscreenVideoDialog hosted by this fragment. isReady takes
 * the URL from the arguments, and initViews creates and shows the dialog. The video pauses and
 * resumes with the fragment. Dismissing the dialog finishes the host activity and sends
 * RECOVER_VIDEO_ACTION on the Application.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.ResUtils;

/**
 * 兼容android sdk全屏播放视频的方案，全屏播放一个视频。
 */
public class CompatibilityFullscreenVideoFragment extends AbsFragment {

    public static final String VIDEO_URL_KEY = "VIDEO_URL";

    private String videoUrl;
    private FullscreenVideoDialog player;

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
    }


    @Override
    public void onPause() {
        super.onPause();
        // player stays null until initViews has run, so an early pause or resume does nothing.
        if (player != null) {
            player.pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resumeVideo();
        }
    }

    @Override
    protected boolean isReady() {
        Bundle data = getArguments();
        if (data != null) {
            // A missing key gives an empty URL and still counts as ready; only a fragment with no
            // arguments at all is reported as not ready.
            videoUrl = data.getString(VIDEO_URL_KEY, "");
            return true;
        }
        return false;
    }

    @Override
    protected void initViews() {
        Activity activity = getActivity();
        if (activity != null) {
            player = new FullscreenVideoDialog(activity, videoUrl) {
                @Override
                public void dismiss() {
                    // The dialog closes first, then the activity finishes, then the broadcast goes
                    // out, so receivers see it after this page is gone.
                    super.dismiss();

                    finishActivity2();
                    activity.getApplication().sendBroadcast(
                            new Intent(UserCenterDialog.RECOVER_VIDEO_ACTION));
                }
            };
        }

        player.show();
    }
}
