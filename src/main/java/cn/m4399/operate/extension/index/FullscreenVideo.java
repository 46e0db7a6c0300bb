/*
 * Shows a caller-supplied View full screen inside a FullScreenDialog, hosted by a dedicated
 * fragment in OperateActivity. show5 keeps the tracker, view and callback in the static pending
 * and starts the activity only when no fragment exists. The fragment's constructor stores itself
 * in the static videoFragment. onCreate tracks the host activity, and initViews shows the dialog
 * with pending.view inside. Back presses on the activity or the dialog report SUCCESS to the
 * callback instead of closing anything. dismissVideo closes the dialog and the activity, and
 * onDestroy untracks the activity and clears both statics, which allows the next show5.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.WebViewActivityTracker;
import cn.m4399.operate.component.FullScreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class FullscreenVideo {

    /**
     * Holds the arguments of the latest show5 until the fragment's onDestroy clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private static PendingVideo pending;

    @SuppressLint("StaticFieldLeak")
    private static FullscreenVideoFragment videoFragment;

    public static void show5(
            @NonNull Activity activity,
            @NonNull WebViewActivityTracker tracker,
            @NonNull View v,
            @NonNull ResultCallback<Void> cb) {
        // While a fragment instance exists, the call is ignored: pending keeps the earlier values
        // and the new callback is never used.
        if (videoFragment == null) {
            pending = new PendingVideo(tracker, v, cb);
            AbsActivity.newBuilder(activity, OperateActivity.class)
                    .entryFragment(FullscreenVideoFragment.class)
                    .start();
        }
    }

    public static void dismissVideo() {
        // Does nothing when no fragment is alive.
        if (videoFragment != null) {
            videoFragment.dismiss();
        }
    }

    private static class PendingVideo {
        final WebViewActivityTracker tracker;
        final View view;
        final ResultCallback<Void> callback;

        public PendingVideo(
                @NonNull WebViewActivityTracker tracker,
                @NonNull View v,
                @NonNull ResultCallback<Void> cb) {
            this.tracker = tracker;
            this.view = v;
            this.callback = cb;
        }
    }

    public static class FullscreenVideoFragment extends AbsFragment {

        private FullScreenDialog dialog;

        public FullscreenVideoFragment() {
            // Runs for every construction, including one done by the system when it recreates the
            // fragment, so the static always points at the newest instance.
            videoFragment = this;
        }

        /**
         * The dialog is dismissed and cleared before the host activity finishes, so a second
         * dismiss skips the dialog step.
         */
        @Override
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            finishActivity2();
        }

        @Override
        protected int getLayoutId() {
            return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (pending != null) {
                // The same host activity is passed to untrack in onDestroy, so tracking spans the
                // fragment's lifetime.
                pending.tracker.track(requireAttachedActivity());
            }

            UiHelper.enableActivityHardwareAcceleration(getActivity());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (pending != null) {
                pending.tracker.untrack(requireAttachedActivity());
            }

            // Both statics are cleared whether or not pending was set, which lets a later show5
            // start a new activity.
            pending = null;
            videoFragment = null;
        }

        @Override
        protected void initViews() {
            showDialog();
        }

        /**
         * Returning true consumes the back press, so the activity does not close here; the
         * callback gets SUCCESS instead.
         */
        @Override
        public boolean consumeBackPressed() {
            if (pending != null) {
                pending.callback.onResult(Result.SUCCESS);
            }

            return true;
        }

        public void showDialog() {
            dialog =
                    new FullScreenDialog(requireAttachedActivity()) {
                        @Override
                        protected void setupContent(@NonNull FrameLayout contentFrame) {
                            if (pending != null) {
                                // A View can have only one parent, so addView throws
                                // IllegalStateException if pending.view is still attached
                                // somewhere else.
                                contentFrame.addView(pending.view);
                            }
                        }

                        @Override
                        protected void onBackClicked() {
                            if (pending != null) {
                                pending.callback.onResult(Result.SUCCESS);
                            }
                        }
                    };
            dialog.show();
        }
    }
}
