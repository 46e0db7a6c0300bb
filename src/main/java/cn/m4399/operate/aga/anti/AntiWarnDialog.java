/*
 * Shows a warning dialog with three text blocks from an AnnouncementItem: a title, the content and
 * the tips. Links tapped inside any of them come back through onResult to LinkRouter. Touches
 * outside do not close it, each touch is also passed to the floating button, and the button is
 * shown for the ANTI reason once the body is built.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import cn.m4399.operate.AnnouncementItem;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;

class AntiWarnDialog extends CloseReceiverDialog implements ResultCallback<String> {
    private final AnnouncementItem info;

    AntiWarnDialog(Activity owner, AnnouncementItem bean, BaseDialog.Params params) {
        super(owner, params);
        info = bean;
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(owner);
    }

    @Override
    public void onResult(Result<String> result) {
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkProvider.getInstance().getFloatButton().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void initBody() {
        AlignTextView titleText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        AlignTextView warnText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_destroy"));
        AlignTextView tipsText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip"));

        // The three blocks use different colours, line spacing and sizes. The content is drawn in
        // the warning colour at 14, between the title at 16 and the tips at 12.
        titleText.bind(info.title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        warnText.bind(info.content, ResUtils.getColorId("m4399_ope_color_ffa92d"), 4f, 14);
        tipsText.bind(info.tips, ResUtils.getColorId("m4399_ope_color_bbbbbb"), 3f, 12);
        titleText.setOnALabelClick(this);
        warnText.setOnALabelClick(this);
        tipsText.setOnALabelClick(this);

        SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ANTI);
    }
}
