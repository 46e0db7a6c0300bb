/*
 * Abstract dialog that fills in a title and up to two action buttons from the shared Params before
 * a subclass builds its body. BaseDialog.onCreate calls initViews after setting the content view,
 * so every id looked up here must exist in params.layoutRes; each button lives in a ViewStub that
 * is inflated only when the button has text. Clicks are passed to the DialogInterface listeners
 * with BUTTON_NEGATIVE or BUTTON_POSITIVE as the which argument. The method ends with applyWidth
 * so the configured width takes effect.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;

/**
 * Action dialog. It contains more buttons.
 */
public abstract class ActionDialog extends BaseDialog {

    public ActionDialog(@NonNull Activity activity, Params params) {
        super(activity, params);
    }

    /**
     * A button counts as present when it has non-empty literal text or a positive string resource
     * id; for example null text with id 0 gives no button.
     */
    private boolean hasContent(CharSequence text, int textRes) {
        return !TextUtils.isEmpty(text) || textRes > 0;
    }

    @Override
    protected void initViews() {
        // A literal title wins over a resource title. With neither, the title view is hidden only
        // if the layout left it empty, so a title written into the layout stays visible.
        if (params.title != null) {
            setTitle(params.title);
        } else if (params.titleRes > 0) {
            setTitle(params.titleRes);
        } else {
            TextView tv = findViewById(ResUtils.getIdId("m4399_id_tv_dialog_title"));
            if (tv != null) {
                if (TextUtils.isEmpty(tv.getText())) {
                    tv.setVisibility(View.GONE);
                }
            }
        }

        boolean showNegative = hasContent(params.negativeText, params.negativeTextRes);
        // The stub must be inflated before the text view inside it can be found; literal text is
        // preferred and the resource id is used only when the text is empty.
        if (showNegative) {
            inflateStub(ResUtils.getIdId("m4399_id_stub_negative_container"));
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextRes(ResUtils.getIdId("m4399_id_tv_negative"), params.negativeTextRes);
            } else {
                setText2(ResUtils.getIdId("m4399_id_tv_negative"), params.negativeText);
            }
            // Without a listener the button is still shown, but this class attaches no click
            // handler to it.
            if (params.negativeListener != null) {
                bindButton(ResUtils.getIdId("m4399_id_tv_negative"), BUTTON_NEGATIVE, params.negativeListener);
            }
        }

        boolean showPositive = hasContent(params.positiveText, params.positiveTextRes);
        if (showPositive) {
            inflateStub(ResUtils.getIdId("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextRes(ResUtils.getIdId("m4399_id_tv_positive"), params.positiveTextRes);
            } else {
                setText2(ResUtils.getIdId("m4399_id_tv_positive"), params.positiveText);
            }
            if (params.positiveListener != null) {
                bindButton(ResUtils.getIdId("m4399_id_tv_positive"), BUTTON_POSITIVE, params.positiveListener);
            }
        }

        // The whole action row is hidden when neither button has content.
        setVisible(ResUtils.getIdId("m4399_id_dialog_actions_container"), showNegative || showPositive);

        // With both buttons a divider is inflated between them; with one, that button gets the
        // single-button background, and a lone negative button is also recoloured with the primary
        // colour.
        if (showNegative && showPositive) {
            inflateStub(ResUtils.getIdId("m4399_id_stub_vertical_divider"));
        } else {
            if (showNegative) {
                TextView negative = findViewById(ResUtils.getIdId("m4399_id_tv_negative"));
                negative.setTextColor(
                        ResUtils.getColor2(ResUtils.getColorId("m4399_color_primary")));
                negative.setBackgroundResource(
                        ResUtils.getDrawableId("m4399_support_dialog_btn_single_bg"));
            }
            if (showPositive) {
                findViewById(ResUtils.getIdId("m4399_id_tv_positive"))
                        .setBackgroundResource(
                                ResUtils.getDrawableId("m4399_support_dialog_btn_single_bg"));
            }

            // This branch runs only when no button is shown; each lookup is null-checked because
            // findViewById returns null when the layout lacks that id.
            if (!showNegative && !showPositive) {
                View v = findViewById(ResUtils.getIdId("m4399_id_btn_container"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                v = findViewById(ResUtils.getIdId("m4399_id_divider_v"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        applyWidth();
    }

    /**
     * Wraps the callback so it receives this dialog and the which code; if the id is not in the
     * layout, nothing is bound.
     */
    protected void bindButton(int id, final int which, final DialogInterface.OnClickListener callback) {
        View btn = findViewById(id);

        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
