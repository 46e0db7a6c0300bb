/*
 * Shows the complaint web page inside OperateActivity, either full screen or as a translucent
 * sheet that can slide in from the bottom. openComplaint stores the mode in the static fullScreen
 * flag, asks ComplaintHelper for the page title and URL, and starts this fragment with an
 * sdk_version parameter added to the URL. The flag is shared by every instance and read by
 * isFullScreen, by the transitions in onCreate and onFinish, and by the padding in onViewCreated,
 * so a later openComplaint call changes it for any page still open. The page finishes when its
 * script reports success, or when the to-game tool or the surrounding area is tapped.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {

    private static boolean fullScreen;

    public static void openComplaint(Activity activity, boolean fullScreen) {
        FeedbackFragment.fullScreen = fullScreen;

        ComplaintHelper.requestComplaintPage(activity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                new ResultCallback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(Result<ComplaintHelper.ComplaintInfo> result) {
                        // The theme below reads the static field when the callback runs, not the
                        // argument passed to openComplaint.
                        ComplaintHelper.ComplaintInfo info = result.getData();
                        HtmlFragment.builder()
                                .setFragment(FeedbackFragment.class)
                                .title(info.title)
                                .setUrl(UrlUtils.appendParam(info.url, "sdk_version=" + SdkProvider.getVersion()))
                                .startIn(
                                        activity,
                                        FeedbackFragment.fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                                : ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"),
                                        OperateActivity.class);
                    }
                });
    }

    /**
     * Sends the close broadcast through UserCenterHelper when attached; finishActivity2 runs in
     * either case.
     */
    private void sendCloseAndFinish() {
        if (getActivity() != null) {
            UserCenterHelper.sendCloseBroadcast(getActivity());
        }
        finishActivity2();
    }

    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The transition is overridden only when slide animation is enabled in the config and the
        // page is not full screen, and this happens before super.onCreate.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isSlideAnimation()
                && !fullScreen) {
            getActivity().overridePendingTransition(ResUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // Page script reaches the handler under the name CommitComplaintsSuccess, and its success
        // callback finishes the activity.
        webView.addJavascriptInterface(handler, "CommitComplaintsSuccess");

        makeWindowTranslucent(getActivity());
        handler.setListener(new ComplaintsJSHandler.SuccessListener() {
            @Override
            public void onSuccess() {
                finishActivity2();
            }
        });

        NavigationBar bar = new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar")));
        bar.onReturn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consumeBackPressed();
            }
        }).setTitle(getTitle()).addTools(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The customer service page opens only when enabled. A URL containing the
                        // fixed API prefix below selects CustomerServiceFragment, and any other
                        // URL selects CustomerServiceFragment54.
                        AppConfig.ServiceInfo serviceInfo = SdkProvider.getInstance().getServerInfo().customerService;
                        if (serviceInfo.enabled) {
                            String url = serviceInfo.url;
                            String in4610 = "https://api.operate.example/openapiv2/";
                            boolean isNew4610 = url.contains(in4610);
                            HtmlFullScreenFragment54.launcher()
                                    .setFragment(
                                            isNew4610 ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                    .setTitle(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                    .setUrl(url)
                                    .start(FeedbackFragment.this.getActivity(), OperateActivity.class);
                        }
                    }
                }), new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_tv_to_game"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseAndFinish();
                    }
                }));

        // A tap on the root layout closes the page with the close broadcast, the same as the
        // to-game tool.
        RelativeLayout container = (RelativeLayout) findView(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseAndFinish();
            }
        });
        UserCenterHelper.applyPadding(getActivity(),
                findView(ResUtils.getIdId("m4399_ope_id_rl_parent")),
                fullScreen);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Applies the same slide animations as onCreate, under the same conditions, after
        // finishing.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isSlideAnimation()
                && !fullScreen) {
            getActivity().overridePendingTransition(ResUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }
    }
}
