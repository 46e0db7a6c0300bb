/*
 * Confirmation dialog that adds an optional scrollable message below the title and buttons handled
 * by ActionDialog. Each constructor forces a fixed width and the confirm layout onto the caller's
 * Params, then takes the message from an argument or from params.message.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

public class ConfirmDialog extends ActionDialog {
    private CharSequence message;

    /**
     * The delegated constructor first sets message from params.message; this assignment then
     * replaces it, even with null.
     */
    public ConfirmDialog(Activity context, Params params, CharSequence content) {
        this(context, params);
        message = content;
    }

    public ConfirmDialog(Activity context, Params params, int contentRes) {
        this(context, params);
        message = context.getString(contentRes);
    }

    public ConfirmDialog(Activity context, Params params) {
        // Changes the passed Params, so reusing the same instance for another dialog keeps this
        // width and layout.
        super(context, params.setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_support_dialog_confirm_layout")));
        message = params.message;
    }

    @Override
    protected void initBody() {
        // The message stub is inflated only for non-empty text; ScrollingMovementMethod lets a
        // long message scroll inside its text view.
        if (!TextUtils.isEmpty(message)) {
            ((ViewStub) findViewById(ResUtils.getIdId("m4399_component_stub_msg_view"))).inflate();
            TextView msg = findViewById(ResUtils.getIdId("m4399_component_tv_message"));
            msg.setMovementMethod(new ScrollingMovementMethod());
            msg.setText(message);
        }
    }
}
