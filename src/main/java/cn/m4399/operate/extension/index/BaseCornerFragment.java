/*
 * A full-screen HTML page for the user center that closes itself when a close broadcast arrives,
 * can slide in and out in landscape, and gives page scripts an account bridge. launchFragment
 * opens it in OperateActivity and asks for a result. onViewCreated adds the "accountAction" script
 * object, makes the window translucent, registers a close receiver on the Application and makes
 * taps on the background send the close broadcast. onDestroy unregisters that receiver. The static
 * fullscreenEnabled flag is shared by every instance and subclass, and it decides isFullScreen,
 * the padding and whether the slide animation runs.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.ResUtils;

import org.json.JSONObject;

/** WebView component, which can be extended. For personal center */
public class BaseCornerFragment extends HtmlFullScreenFragment {

    /**
     * Static, so one value holds for every instance and subclass at once. It is read in
     * isFullScreen, onCreate, onFinish and the padding step of onViewCreated, and nothing in this
     * class assigns it.
     */
    protected static boolean fullscreenEnabled;

    /**
     * Kept so onDestroy can unregister the receiver that onViewCreated registered; null means
     * nothing is registered.
     */
    private BroadcastReceiver closeReceiver;

    protected static void launchFragment(
            Activity activity,
            Class<? extends HtmlFragment> fragment,
            int theme,
            int requestCode,
            String title,
            String entryUrl) {
        // The builder targets OperateActivity through startForResult, so the caller's activity
        // gets a result under requestCode once this page finishes.
        HtmlFragment.builder()
                .fragment(fragment)
                .title(title)
                .theme(theme)
                .url(entryUrl)
                .startForResult(activity, requestCode, OperateActivity.class);
    }

    /**
     * The receiver is registered on the Application rather than the Activity, so it has to be
     * unregistered explicitly, which onDestroy does.
     */
    private void registerCloseReceiver(Activity activity) {
        closeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent closeIntent) {
                        // Any error while finishing is printed and swallowed, so it never reaches
                        // the broadcast dispatch.
                        try {
                            finishActivity2();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };

        // The overload that takes an export flag exists from API 33 (TIRAMISU); older versions
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(
                    closeReceiver, UserCenterHelper.closeFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication()
                    .registerReceiver(closeReceiver, UserCenterHelper.closeFilter());
        }
    }

    @Override
    protected boolean isFullScreen() {
        return fullscreenEnabled;
    }

    /**
     * Closes by broadcast instead of finishing directly, so every page whose receiver matches the
     * close filter reacts, not only this one. Nothing is sent once the fragment is detached from
     * its activity.
     */
    protected void closeOnTap() {
        if (getActivity() != null) {
            UserCenterHelper.sendCloseBroadcast(getActivity());
        }
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bottom slide animation is applied only when the game runs in landscape and this page
        // is not full screen. It is set before super.onCreate, while the activity is still
        // opening.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isLandscape()
                && !fullscreenEnabled) {
            getActivity()
                    .overridePendingTransition(
                            ResUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                            ResUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The field is cleared after unregistering because unregistering the same receiver twice
        // throws IllegalArgumentException.
        if (closeReceiver != null && getActivity() != null) {
            getActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // webView is set up by the superclass, so this has to come after super.onViewCreated; page
        // scripts reach kickOut through the name "accountAction".
        webView.addJavascriptInterface(new AccountActionJsInterface(), "accountAction");

        makeWindowTranslucent(getActivity());

        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }

        RelativeLayout parent = findView(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 除WebView外，整个背景区域点击都视为UC2.0页面关闭
                        closeOnTap();
                    }
                });
        // Padding depends on the shared fullscreen flag, so a full-screen page and a panel page
        // are laid out differently inside the same layout.
        UserCenterHelper.applyPadding(getActivity(), parent, fullscreenEnabled);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Mirrors onCreate under the same landscape and non-fullscreen condition, but runs after
        // super.onFinish so it sets the closing animation.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isLandscape()
                && !fullscreenEnabled) {
            getActivity()
                    .overridePendingTransition(
                            ResUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                            ResUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Keep
    public static class AccountActionJsInterface {
        @JavascriptInterface
        public void kickOut(String data) {
            try {
                // data must be a JSON object string; only its "toast" field is read, and a missing
                // field gives an empty string. A parse failure is printed and nothing is shown.
                JSONObject json = new JSONObject(data);
                // The login error is shown on the activity held by SdkProvider, not on this
                // fragment's activity, with the fixed code 606 and the page's toast text.
                AccountFacade.showLoginError(
                        SdkProvider.getInstance().getActivity(),
                        606,
                        json.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
