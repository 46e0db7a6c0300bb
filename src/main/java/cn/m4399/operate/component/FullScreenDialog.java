/*
 * Base for full-screen dialogs built on one shared layout that holds a content container and a
 * back button. initBody hands the container to the subclass through setupContent, then routes
 * back-button clicks to onBackClicked, so a subclass supplies only those two methods.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;

public abstract class FullScreenDialog extends BaseDialog {
    public FullScreenDialog(@NonNull Context context) {
        super(context, new BaseDialog.Params()
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResUtils.getLayoutId("m4399_ope_fullscreen_dialog"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(false));
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected final void initBody() {
        // setupContent runs before the back button is raised. Views the subclass adds to the
        // container therefore cannot end up drawn over the button.
        setupContent(findViewById(ResUtils.getIdId("m4399_ope_id_fl_container")));

        ImageButton backset = findViewById(ResUtils.getIdId("m4399_ope_id_ibtn_back"));
        // Without this, content added to the container just above could cover the back button and
        // swallow its clicks.
        backset.bringToFront();
        backset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
    }

    /**
     * 把自定义的内容添加到容器中
     *
     * @param container 容器
     */
    protected abstract void setupContent(@NonNull FrameLayout container);

    /**
     * 点击返回按钮的事件
     */
    protected abstract void onBackClicked();
}
