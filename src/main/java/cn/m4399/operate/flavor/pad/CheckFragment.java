/*
 * Shows a three-step checklist: network connection, game box installed at version 3.8.1 or later,
 * and purchase of this game. Each step lives in the static stepItems array as {position, title
 * string id, action string id, state}; refreshSteps and onActivityResult change a row and then
 * call updateStepView to redraw its view. Setting the purchase step to state 2 starts a spinner
 * and PadGameCheck.startPaidCheck once per pass. onActivityResult reads request code 2 results,
 * and a result of 3 runs the verify animation, reports success to PadGameCheck.callback and
 * finishes. A receiver for connectivity and package broadcasts is registered in initViews and
 * removed in onDestroy.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Static and rebuilt by setupStepClicks. Index 0 is the 1-based position, index 2 is 0 to keep
     * the layout's action text, and index 3 is the state: 3 error, 0 done, -1 not reached, any
     * other value checking.
     */
    private static int[][] stepItems;

    /**
     * Allows one spinner start and one startPaidCheck per pass; onActivityResult clears it so a
     * later check can run.
     */
    private boolean animationStarted;
    /**
     * Also receives the package added, replaced and removed actions, not only connectivity
     * changes.
     */
    private StateChangeReceiver connectivityReceiver;
    /**
     * A value of -1 means no check result; onPause resets it. Because onActivityResult runs before
     * onResume, a fresh result survives into refreshSteps.
     */
    private int resultCode = -1;

    /**
     * Finds the row by position, so position 3 maps to child index 2. The title is capped at 172dp
     * when neither config nor activity is portrait, and 126dp otherwise.
     */
    private View bindStepItem(LinearLayout container, int[] stepItem) {
        View view = container.getChildAt(stepItem[0] - 1);
        TextView tvStep = (TextView) view.findViewById(ResUtils.getIdId("m4399_pad_tv_step"));
        tvStep.setText(String.valueOf(stepItem[0]));
        TextView tvTitle = (TextView) view.findViewById(ResUtils.getIdId("m4399_pad_tv_title"));
        tvTitle.setMaxWidth(!OperateCenter.getInstance().getConfig().isPortrait() &&
                getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? ResUtils.dpToPx(172.0F) : ResUtils.dpToPx(126.0F));
        tvTitle.setText(stepItem[1]);
        TextView tvRight = (TextView) view.findViewById(ResUtils.getIdId("m4399_pad_tv_set_action"));
        // An action id of 0 leaves whatever action text the row already has.
        if (stepItem[2] != 0) {
            tvRight.setText(stepItem[2]);
        }
        // The connector line is hidden only for not-reached steps and shown for every other state.
        if (stepItem[3] == -1) {
            container.getChildAt(stepItem[0] - 1).findViewById(ResUtils.getIdId("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            container.getChildAt(stepItem[0] - 1).findViewById(ResUtils.getIdId("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Marks the purchase step done, then 500 ms later starts the heartbeat with the report URL and
     * uid, and plays the verify animation.
     */
    private void onPurchaseVerified(String url, String uid) {
        final PadHeartbeat heartbeat = new PadHeartbeat();
        heartbeat.setUrl(url);
        heartbeat.setUid(uid);
        stepItems[2][1] = ResUtils.getStringId("m4399_pad_purchased_this_game");
        stepItems[2][3] = 0;
        updateStepView(stepItems[2]);
        // Wait for an amount of time, then play the animation for verification
        findView(ResUtils.getIdId("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                heartbeat.startHeartbeat(CheckFragment.this.getContext());
                CheckFragment.this.playVerifyAnimation();
            }
        }, 500);
    }

    /**
     * Visibilities use 0 for VISIBLE and 8 for GONE. State 3 gets a red badge with the action
     * shown and no icons. State 0 gets a primary badge with the check shown and no action. State
     * -1 gets gray text. Any other state shows the spinner.
     */
    private void updateStepView(int[] stepItems2) {
        int progressVisibility;
        int okVisibility;
        int stepBg = ResUtils.getColorId("m4399_pad_color_white_dedede");
        int stepTextColor = ResUtils.getColorId("m4399_pad_color_black_de000000");
        int action = 0;
        if (stepItems2[3] == 3) {
            stepBg = ResUtils.getColorId("m4399_ope_color_ff5b45");
            stepTextColor = ResUtils.getColorId("m4399_ope_color_ff5b45");
            progressVisibility = 8;
            okVisibility = 8;
        } else if (stepItems2[3] == 0) {
            stepBg = ResUtils.getColorId("m4399_ope_color_primary");
            stepTextColor = ResUtils.getColorId("m4399_ope_color_primary");
            okVisibility = 0;
            progressVisibility = 8;
            action = 8;
        } else if (stepItems2[3] == -1) {
            stepTextColor = ResUtils.getColorId("m4399_pad_color_gray_40000000");
            okVisibility = 0;
            progressVisibility = 8;
            action = 8;
        } else {
            progressVisibility = 0;
            okVisibility = 0;
            action = 8;
        }
        LinearLayout llItem = (LinearLayout) findView(ResUtils.getIdId("m4399_pad_id_ll_item"));
        View view = bindStepItem(llItem, stepItems2);
        GradientDrawable drawable = (GradientDrawable) view.findViewById(ResUtils.getIdId("m4399_pad_tv_step")).getBackground();
        drawable.setColor(getResources().getColor(stepBg));
        TextView tvTitle = (TextView) view.findViewById(ResUtils.getIdId("m4399_pad_tv_title"));
        tvTitle.setTextColor(getResources().getColor(stepTextColor));
        view.findViewById(ResUtils.getIdId("m4399_pad_tv_set_action")).setVisibility(action);
        View progress = view.findViewById(ResUtils.getIdId("m4399_pad_progress"));
        progress.setVisibility(progressVisibility);
        // Not-reached steps leave the check icon and spinner animation untouched.
        if (stepItems2[3] != -1) {
            // A hidden spinner means a final state, so the check icon takes its visibility and any
            // running rotation stops.
            if (progressVisibility == 8) {
                view.findViewById(ResUtils.getIdId("m4399_pad_iv_ok")).setVisibility(okVisibility);
                progress.clearAnimation();
                return;
            }
            // Without this flag, every redraw in the checking state would restart the rotation and
            // launch another paid check.
            if (!this.animationStarted) {
                progress.startAnimation(AnimationUtils.loadAnimation(getContext(), ResUtils.getAnimId("m4399_ope_rotate_refresh")));
                PadGameCheck.startPaidCheck(this);
                this.animationStarted = true;
            }
        }
    }

    /**
     * Each call appends one inflated row and then binds it by position, so rows must be added in
     * order 1, 2, 3 for getChildAt(pos - 1) to find the new one.
     */
    private void addStepItem(int[] stepItem, View.OnClickListener listener) {
        LinearLayout llItem = (LinearLayout) findView(ResUtils.getIdId("m4399_pad_id_ll_item"));
        llItem.addView(SdkCore.inflateView(ResUtils.getLayoutId("m4399_pad_flow_item")));
        View view = bindStepItem(llItem, stepItem);
        view.findViewById(ResUtils.getIdId("m4399_pad_tv_set_action")).setOnClickListener(listener);
        int pos = stepItem[0];
        if (pos == 3) {
            llItem.getChildAt(pos - 1).findViewById(ResUtils.getIdId("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }

    /**
     * All three rows start not reached (-1), with action id 0.
     */
    private void setupStepClicks() {
        stepItems = new int[][]{
                new int[]{1, ResUtils.getStringId("m4399_pad_connect_network"), 0, -1},
                new int[]{2, ResUtils.getStringId("m4399_pad_install_game_box"), 0, -1},
                new int[]{3, ResUtils.getStringId("m4399_pad_purchased"), 0, -1}
        };
        addStepItem(stepItems[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StateChangeReceiver.openNetworkSettings(CheckFragment.this.getContext());
            }
        });
        addStepItem(stepItems[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade mode is chosen when refreshSteps has set the action text to "upgrade
                // now", which happens when an installed version is below 3.8.1.
                new GameBoxDownloader().downloadWithDefaultUrl(CheckFragment.this.getActivity(), CheckFragment.stepItems[1][2] == ResUtils.getStringId("m4399_pad_upgrade_now"), ResUtils.getStringId("m4399_ope_game_box_from_pad"));
            }
        });
        addStepItem(stepItems[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With network available, result 1 opens login, 2 opens the game detail, and 4
                // retries by setting state 2. Any other result does nothing, and without network
                // only a toast is shown.
                if (AppChecker.isNetworkAvailable()) {
                    if (CheckFragment.this.resultCode == 1) {
                        PadGameCheck.openRouterLogin(CheckFragment.this.getContext());
                    } else if (CheckFragment.this.resultCode == 2) {
                        PadGameCheck.openGameDetail(CheckFragment.this.getContext());
                    } else if (CheckFragment.this.resultCode == 4) {
                        CheckFragment.stepItems[2][3] = 2;
                        // After onActivityResult animationStarted is false, so this redraw starts
                        // the spinner and a new paid check.
                        CheckFragment.this.updateStepView(CheckFragment.stepItems[2]);
                    }
                } else {
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_network_error_no_connection"));
                }
            }
        });
    }

    /**
     * Steps fill in order: step 1 from network state, step 2 from the cached game box version,
     * step 3 from the check. Example: version "3.7.0" compares below "3.8.1" as a string, so step
     * 2 asks to upgrade and step 3 goes back to not reached.
     */
    void refreshSteps() {
        if (AppChecker.isNetworkAvailable()) {
            stepItems[0][1] = ResUtils.getStringId("m4399_pad_connected_network");
            stepItems[0][3] = 0;
            updateStepView(stepItems[0]);
            String version = AppUtils.getCachedVersionName();
            if (!TextUtils.isEmpty(version) && version.compareTo("3.8.1") >= 0) {
                stepItems[1][1] = ResUtils.getStringId("m4399_pad_installed_game_box");
                stepItems[1][3] = 0;
                updateStepView(stepItems[1]);
                int i = this.resultCode;
                // A stored result means onActivityResult already set the purchase step, so it is
                // kept rather than reset to checking.
                if (i != -1) {
                    return;
                }
                int[] purchasedStep = stepItems[2];
                // State 2 makes updateStepView start the spinner and the paid check, unless
                // animationStarted is already set.
                purchasedStep[3] = 2;
                updateStepView(purchasedStep);
                return;
            }
            // An empty version means the game box is absent, giving "install now"; a non-empty
            // lower version gives "upgrade now".
            boolean isNotInstalled = TextUtils.isEmpty(version);
            stepItems[1][1] = ResUtils.getStringId(isNotInstalled ? "m4399_pad_not_installed_game_box" : "m4399_pad_game_box_version_is_lower");
            stepItems[1][2] = ResUtils.getStringId(isNotInstalled ? "m4399_pad_install_now" : "m4399_pad_upgrade_now");
            stepItems[1][3] = 3;
            updateStepView(stepItems[1]);
            stepItems[2][1] = ResUtils.getStringId("m4399_pad_purchased");
            stepItems[2][3] = -1;
            updateStepView(stepItems[2]);
            return;
        }
        // Without network only step 1 turns to error, and steps 2 and 3 keep whatever they showed
        // before.
        stepItems[0][1] = ResUtils.getStringId("m4399_pad_un_connect_network");
        stepItems[0][3] = 3;
        updateStepView(stepItems[0]);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_pad_flow_fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result so the next state-2 redraw of the purchase step can start a
        // fresh check.
        this.animationStarted = false;
        // Only request code 2 is handled; the row is first set to a generic failure with a retry
        // action.
        if (requestCode == 2) {
            stepItems[2][1] = ResUtils.getStringId("m4399_pad_failure");
            stepItems[2][2] = ResUtils.getStringId("m4399_pad_retry");
            stepItems[2][3] = 3;
            // Missing data keeps the generic failure, and resultCode stays as it was.
            if (data == null) {
                updateStepView(stepItems[2]);
                return;
            }
            // A missing "result" extra reads as 0, which keeps the generic failure text.
            this.resultCode = data.getIntExtra("result", 0);
            if (this.resultCode == 3) {
                onPurchaseVerified(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                return;
            }
            if (this.resultCode == 1) {
                stepItems[2][1] = ResUtils.getStringId("m4399_pad_un_login");
                stepItems[2][2] = ResUtils.getStringId("m4399_pad_login_now");
            } else if (this.resultCode == 2) {
                stepItems[2][1] = ResUtils.getStringId("m4399_pad_un_purchase");
                stepItems[2][2] = ResUtils.getStringId("m4399_pad_purchase_now");
            }
            // Codes 1 and 2 replace the title and action text; codes 0 and 4 keep the failure and
            // retry texts, and a retry click with code 4 restarts the check.
            stepItems[2][3] = 3;
            updateStepView(stepItems[2]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(AppUtils.getCachedVersionName()) || AppUtils.getCachedVersionName().compareTo("6.3.0.37") >= 0) {
            return;
        }
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarInsetHelper.adjustByAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration in initViews also depended on a live activity, so unregistering is guarded
        // the same way.
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().unregisterReceiver(this.connectivityReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears a consumed result so the next refreshSteps treats the purchase step as unchecked,
        // unless a new result arrives first.
        this.resultCode = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from network settings or a game box install, so
        // the checklist reflects current state.
        refreshSteps();
    }

    @Override
    protected void initViews() {
        // The verify panel is 404dp wide when neither config nor activity is portrait, and 304dp
        // otherwise.
        RelativeLayout ryPurchasedList = (RelativeLayout) findView(ResUtils.getIdId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ryPurchasedList.getLayoutParams();
        if (AppChecker.isActivityAlive(getActivity())) {
            params.width = !OperateCenter.getInstance().getConfig().isPortrait() &&
                    getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? ResUtils.dpToPx(404.0F) : ResUtils.dpToPx(304.0F);
        }
        ryPurchasedList.setLayoutParams(params);
        // Builds stepItems and the three rows; updateStepView and refreshSteps index into both.
        setupStepClicks();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        this.connectivityReceiver = new StateChangeReceiver(this);
        if (AppChecker.isActivityAlive(getActivity())) {
            getActivity().registerReceiver(this.connectivityReceiver, filter);
        }
    }

    private void playVerifyAnimation() {
        final RelativeLayout ryPurchasedList = (RelativeLayout) findView(ResUtils.getIdId("m4399_pad_verify_layout"));
        int nFrom = ryPurchasedList.getMeasuredHeight();
        // 74dp, with a fallback density when the fragment is detached
        int nTo = (int) ((isAdded() ? getResources().getDisplayMetrics().density : 2.162162F) * 74.0F + 0.5F);
        // Animates the panel from its measured height to 74dp over 500 ms; for example, density
        // 2.0 gives (int)(148.5) = 148 px.
        ValueAnimator animator = ValueAnimator.ofInt(nFrom, nTo);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                CheckFragment.this.setInvisible(ResUtils.getIdId("m4399_pad_verify_container"), false);
                CheckFragment.this.setInvisible(ResUtils.getIdId("m4399_pad_success"), true);
                CheckFragment.this.setInvisible(ResUtils.getIdId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 800 ms after the height animation ends, success goes to PadGameCheck.callback
                // and the activity is finished.
                ryPurchasedList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PadGameCheck.callback.onResult(Result.SUCCESS);
                        CheckFragment.this.finishActivity2();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value as the panel height and reapplies the
                // layout params so the change takes effect.
                ViewGroup.LayoutParams p = ryPurchasedList.getLayoutParams();
                p.height = ((Integer) animation.getAnimatedValue()).intValue();
                ryPurchasedList.setLayoutParams(p);
            }
        });
        animator.start();
    }

    @Override
    public boolean consumeBackPressed() {
        // Back is always reported as consumed and hands the SDK's current activity to
        // AppUtils.killApp, rather than simply leaving the checklist.
        AppUtils.killApp(SdkProvider.getInstance().getActivity());
        return true;
    }
}
