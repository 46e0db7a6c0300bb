/*
 * Shows a FaceVerifyDialogInfo as a dialog with title and content text and two buttons labelled
 * from the info's first and second buttons. Button clicks go straight to the caller's listeners.
 * Links tapped inside either text view come back through onResult and are routed by LinkRouter
 * with this dialog and its owner activity.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class FaceVerifyNarrativeDialog extends ActionDialog implements ResultCallback<String> {
    private final FaceVerifyDialogInfo info;

    public FaceVerifyNarrativeDialog(@NonNull Activity activity, FaceVerifyDialogInfo info,
                                     DialogInterface.OnClickListener firstListener,
                                     DialogInterface.OnClickListener secondListener) {
        // Button labels are read when the dialog is built, so the info must be parsed before
        // construction; an unparsed button passes a null label.
        super(activity, new BaseDialog.Params()
                .layout(ResUtils.layoutId("m4399_ope_face_verify_narrative"))
                .width(ResUtils.dimen("m4399_ope_dialog_width_big"))
                .primaryButton(info.button.name, firstListener).secondaryButton(info.secondButton.name, secondListener));
        this.info = info;
        // The owner activity is set so onResult can pass it to LinkRouter.
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(Result<String> result) {
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initBody() {
        final AlignTextView title = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_fv_atv_title"));
        final AlignTextView content = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_fv_atv_content"));
        // With both texts, each view is bound. With no title, the content is shown in the title
        // view using title styling, and the content view stays unbound. With a title but no
        // content, only the title view is bound.
        if (!TextUtils.isEmpty(info.title) && !TextUtils.isEmpty(info.content)) {
            title.bind(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
            content.bind(info.content, ResUtils.color("m4399_ope_color_333333"), 4.0f, 14);
        } else if (TextUtils.isEmpty(info.title)) {
            title.bind(info.content, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        } else {
            title.bind(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        }
        // Both views report link taps to this dialog, including the content view when it was left
        // unbound.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }
}
