/*
 * Fragment without a view that relays the game box OAuth login, handing both the launch and the
 * activity result to one GameBoxOauthHelper. On creation it checks that the SDK config and context
 * exist. If either is missing, it rebuilds the SdkCore options from the application context, shows
 * a broken-state toast, fails the login with code 5 and closes the activity. Otherwise it clears
 * the pop animations and launches the game box with the action taken from the arguments. Any
 * exception along the way also ends as a code 5 login failure.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;

/**
 * 盒子授权登录回调
 */
public class GameBoxFragment extends OperateFragment {

    /**
     * One helper serves both the launch in onCreate and the result in onActivityResult, so
     * whatever it keeps between the two calls survives here.
     */
    private final GameBoxOauthHelper oauthHelper = new GameBoxOauthHelper();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountFacade.LOG.log("GameBoxFragment onActivityResult at {0}", System.currentTimeMillis());
        // Hands the game box result to the helper together with the current activity.
        oauthHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        // The fragment has no layout. onCreateView returns null and initViews does nothing.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountFacade.LOG.log("GameBoxFragment created at {0}", System.currentTimeMillis());
        OperateConfig config = OperateCenter.getInstance().getConfig();

        try {
            // A missing config or SDK context means the login cannot go on. The SDK is set up
            // again only so that the toast and the activity finish can still work.
            if (config == null || !sdkProvider().hasContext()) {
                // Without a context nothing can be set up, so this returns without a login
                // callback and without closing the activity.
                if (getContext() == null) {
                    AccountFacade.LOG.log("GameBoxFragment onCreate getContext is null");
                    return;
                }

                SdkCore.Options options = new SdkCore.Options(getContext().getApplicationContext())
                        .setAppId(config == null ? null : config.getGameKey())
                        .setSdkName(SdkProvider.LIBRARY_NAME)
                        .setSdkChannel(ResUtils.getString(ResUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                        .setSdkVersion(cn.m4399.operate.provider.SdkProvider.getVersion())
                        .setSdkBuildType("release")
                        .setAuthority("operate")
                        .setThemeId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_right"))
                        .setExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_left"))
                        .setPopEnterAnim(ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                        .setPopExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_right"))
                        .setWindowAnimStyle(ResUtils.getStyleId("m4399.Anim.Slide"))
                        .setSafeMode(config != null && config.isCompatNotch())
                        .setUploadCrash(true);
                // Must run before the toast and the finish below, which rely on the SDK state
                // being present.
                SdkCore.init(options);

                // Show a hint to remind the user.
                UiHelper.showToastResource(ResUtils.getStringId("m4399_error_broken_state"));

                // Callback
                LoginManager.getInstance().handleLoginResponse(new Result<>(
                        5, false, ResUtils.getStringId("m4399_error_broken_state")));

                // The return keeps the game box from being launched after the failure was
                // reported.
                finishActivity2();
                return;
            }

            Bundle bundle = getArguments();
            // The pop animations are set to 0 before the game box is launched.
            SdkCore.getOptions()
                    .setPopEnterAnim(0)
                    .setPopExitAnim(0);
            if (bundle != null) {
                // Falls back to "com.m4399.gamecenter.action.OAUTH" when the argument is missing.
                // Without arguments nothing is launched and the activity stays open.
                oauthHelper.launchGameBox(this, bundle.getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH"));
            } else {
                AccountFacade.LOG.log("GameBoxFragment onCreate getArguments is null");
            }
        } catch (Exception e) {
            // Any exception is printed, login fails with code 5 and the activity is closed.
            e.printStackTrace();
            LoginManager.getInstance().handleLoginResponse(new Result<>(
                    5, false, ResUtils.getStringId("m4399_error_broken_state")));
            finishActivity2();
        }
    }
}
