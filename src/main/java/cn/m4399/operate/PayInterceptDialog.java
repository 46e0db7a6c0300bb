/*
 * Builds a modal age-limit pay dialog from a PopupNotice. The layout, the width and both button
 * labels with their listeners go into BaseDialog.Params in the constructor. initBody later fills
 * the content, tips and link views from the stored notice. The link opens the notice URL as a
 * full-screen BBS page over the owner activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * The pay age-limit intercept: the notice's content and tips, its link, and its first button on the
 * negative side, the second on the positive side. It closes only through a button.
 */
class PayInterceptDialog extends ActionDialog {
    private final PopupNotice notice;

    PayInterceptDialog(Activity activity, PopupNotice notice,
                       DialogInterface.OnClickListener first, DialogInterface.OnClickListener second) {
        // The notice's first button is wired as the negative button and its second as the positive
        // one, each with the listener passed in the same order.
        super(activity, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_pay_intercept_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_big"))
                .setCancelable2(false)
                .setNegativeButtonText(notice.firstButton.name, first)
                .setPositiveButtonText(notice.secondButton.name, second));
        this.notice = notice;
        setCanceledOnTouchOutside(false);
        // The link's click listener calls getOwnerActivity, so it depends on the owner being set
        // here.
        setOwnerActivity(activity);
    }

    /**
     * The content and tips go into two AlignTextViews with different colour resources and numeric
     * styling: 4f and 14 for the content, 3f and 12 for the tips.
     */
    @Override
    protected void initBody() {
        ((AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_content")))
                .bind(notice.content, ResUtils.getColorId("m4399_ope_color_333333"), 4f, 14);
        ((AlignTextView) findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip")))
                .bind(notice.tips, ResUtils.getColorId("m4399_ope_color_bbbbbb"), 3f, 12);
        TextView link = findViewById(ResUtils.getIdId("m4399_ope_id_tv_detail"));
        // An empty or null link name hides the link. Its text and listener are still set, but a
        // gone view cannot be clicked.
        link.setVisibility(TextUtils.isEmpty(notice.link.name) ? View.GONE : View.VISIBLE);
        link.setText(notice.link.name);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link URL with the link name as the title, inside OperateActivity,
                // started from the owner activity set in the constructor.
                HtmlFullScreenFragment54.launcher().setFragmentClass(BBSFragment.class).setTitle(notice.link.name)
                        .setNavigation(1).setUrl(notice.link.url).startFullscreen(getOwnerActivity(), OperateActivity.class);
            }
        });
    }
}
