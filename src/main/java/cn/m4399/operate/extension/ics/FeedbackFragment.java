/*
 * Shows the feedback form page full screen and closes it when the page reports a successful submit
 * through the "CommitComplaintsSuccess" JS object. Its navigation bar routes the return button
 * through consumeBackPressed and adds two tools: one calls goBack, and the other broadcasts close
 * and finishes the host activity to return to the game. CustomerServiceJs opens it with the title
 * and URL from ComplaintHelper.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * 描述：仅用于意见反馈使用
 */
public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A successful submit from the page reaches onSuccess on this handler, which finishes the
        // activity.
        ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
        // 添加JS处理
        webView.addJavascriptInterface(complaintsJSHandler, "CommitComplaintsSuccess");

        complaintsJSHandler.setListener(new ComplaintsJSHandler.SuccessListener() {
            @Override
            public void onSuccess() {
                // 提交成功后关闭界面
                finishActivity2();
            }
        });

        (new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar"))))
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        consumeBackPressed();
                    }
                })
                .setTitle(getTitle())
                .addTools(
                        ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goBack();
                                    }
                                }),
                        new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeToGame();
                                    }
                                })
                );
    }

    private void closeToGame() {
        Activity activity = getActivity();
        // When isActivityAlive reports false, neither the broadcast nor finish happens; otherwise
        // the broadcast goes out before the activity finishes.
        if (AppChecker.isActivityAlive(activity)) {
            // 关闭页面返回游戏
            UserCenterHelper.sendCloseBroadcast(activity);
            activity.finish();
        }
    }
}
