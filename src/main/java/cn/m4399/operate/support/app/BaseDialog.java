/*
 * Base for the dialogs in this package: it keeps the Params, resolves a configured width and
 * defines the creation sequence that subclasses fill in. onCreate sets the content layout from
 * params.layoutRes, applies cancelability, then calls initViews before initBody, so initBody can
 * rely on views prepared by initViews. The protected helpers look views up by id and skip ids the
 * layout lacks, which lets shared code run against different layouts. Params is a mutable builder
 * whose setters return itself and whose package-private fields the dialogs read directly.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;

/**
 * Super dialog. Includes basal methods.
 */
public abstract class BaseDialog extends Dialog {
    /**
     * Assigned only in the constructor; subclasses read it from initViews, initBody and their own
     * constructors.
     */
    protected Params params;
    /**
     * Pixel width resolved once from the params.width dimension resource; stays 0 when no positive
     * resource id is given.
     */
    private int dialogWidth;

    public BaseDialog(@NonNull Context context, Params params) {
        super(context, params.theme);
        // When the context is no longer alive, the constructor logs and returns before storing
        // params or resolving the width.
        if (!AppChecker.isContextAlive(context)) {
            SdkCore.logger.d("Activity used to create dialog is invalid");
            return;
        }
        this.params = params;
        // params.width holds a dimension resource id, not pixels, so 0 or below skips the lookup;
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        if (params.width > 0) {
            dialogWidth = getContext().getResources().getDimensionPixelOffset(this.params.width);
        }
    }

    @Override
    public void dismiss() {
        // Failures while dismissing are ignored
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * The view is made visible before its text is set, so a view hidden by the layout or by
     * setVisible shows again once it gets text.
     */
    protected final void setTextRes(int id, int resId) {
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(resId);
        }
    }

    protected void bindClick(int id, View.OnClickListener listener) {
        View parent = findViewById(id);

        if (parent != null) {
            parent.setOnClickListener(listener);
        }
    }

    protected final void setText2(int id, CharSequence text) {
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden view takes no space; setVisibleOrInvisible is
     * the variant that keeps the space.
     */
    protected final void setVisible(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy with the inflated layout, so callers
     * inflate a stub before looking up views inside it.
     */
    protected final void inflateStub(int id) {
        ViewStub stub = findViewById(id);
        if (stub != null) {
            stub.inflate();
        }
    }

    protected final void setVisibleOrInvisible(int id, boolean visibleOrInvisible) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visibleOrInvisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display cutout handling runs only when the SDK options enable safe mode, and it is
        // applied to the window before the content view is set.
        if (SdkCore.getOptions().safeMode) {
            DisplayCutoutHelper.applyForDialog(this);
        }
        setContentView(params.layoutRes);

        setCancelable(params.cancelable);

        // initViews runs before initBody; ActionDialog fills the title and buttons in initViews,
        // and subclasses such as ConfirmDialog add the body in initBody.
        initViews();
        initBody();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Width is applied again on every focus change as well as from the subclasses' initViews,
        // so the window attributes are rewritten each time focus is gained or lost.
        applyWidth();
    }

    /**
     * Writes the pixel width from the constructor into the window attributes; height and the other
     * attributes are left as they are.
     */
    protected final void applyWidth() {
        // Default dialog width
        if (params.width > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = dialogWidth;
                window.setAttributes(layoutParams);
            }
        }
    }

    /**
     * Writes into the layout's own title TextView instead of the window title; it is final so
     * subclasses keep that behaviour.
     */
    @Override
    public final void setTitle(int resid) {
        setTextRes(ResUtils.getIdId("m4399_id_tv_dialog_title"), resid);
    }

    @Override
    public void show() {
        // An explicit animation style wins; otherwise the SDK default window animation is set only
        // when params.width is exactly -1, so the default width resource and ProgressDialog's -2
        // get no setWindowAnimations call. Any Throwable while showing is printed and swallowed,
        // so the caller gets no signal that the dialog did not appear.
        try {
            Window window = getWindow();
            if (window != null) {
                if (this.params.animation != -1) {
                    window.setWindowAnimations(this.params.animation);
                } else if (this.params.width == -1) {
                    window.setWindowAnimations(SdkCore.getOptions().windowAnimStyle);
                }
            }
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void setTitle(CharSequence title) {
        setText2(ResUtils.getIdId("m4399_id_tv_dialog_title"), title);
    }

    protected abstract void initViews();

    protected abstract void initBody();

    /**
     * Builder-style option holder; the short setters at the end all delegate to the primary
     * setters, so changing a primary setter changes every alias that uses it.
     */
    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static class Params {
        int theme;
        int layoutRes;
        boolean cancelable;
        int titleRes;
        CharSequence title;
        int positiveTextRes;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        int negativeTextRes;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        int animation;
        int width;
        CharSequence message;

        // Defaults: not cancelable, the base dialog theme, animation -1 meaning none chosen, and
        // the normal width dimension resource; layoutRes stays 0 until setLayout is called.
        public Params() {
            this.cancelable = false;
            this.theme = ResUtils.getStyleId("m4399.Theme.Dialog.Base");
            this.animation = -1;
            // Normal dialog width
            this.width = ResUtils.getDimenId("m4399_dialog_width_normal");
        }

        public Params setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        // The listener field is shared by the text and resource variants, so calling either one
        // replaces the listener set by the other.
        public Params setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        // If literal text and a resource id are both set, ActionDialog shows the literal text.
        public Params setNegativeButtonText(CharSequence textRes, DialogInterface.OnClickListener listener) {
            this.negativeText = textRes;
            this.negativeListener = listener;
            return this;
        }

        public Params setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public Params setPositiveButtonText(CharSequence textRes, DialogInterface.OnClickListener listener) {
            this.positiveText = textRes;
            this.positiveListener = listener;
            return this;
        }

        public Params setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Params setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Params setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Params setTitle2(CharSequence title) {
            this.title = title;
            return this;
        }

        public Params setAnimation(int animation) {
            this.animation = animation;
            return this;
        }

        // Takes a dimension resource id, not pixels; 0 or below leaves the window width untouched,
        // and -1 also turns on the SDK default animation in show.
        public Params setWidth(int width) {
            this.width = width;
            return this;
        }

        // The body text of a ConfirmDialog built with these Params.
        public Params setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        // Other names the callers use for the members above.
        public Params setMessage(int messageRes) { return setMessage(ResUtils.getString2(messageRes)); }
        // The int message overloads resolve the string at call time through ResUtils.getString2,
        // whereas title and button resource ids are stored and resolved only when the dialog
        // builds its views.
        public Params message(int messageRes) { return setMessage(messageRes); }
        public Params layout(int layoutRes) { return setLayout(layoutRes); }
        public Params setContentLayout(int layoutRes) { return setLayout(layoutRes); }
        public Params width(int width) { return setWidth(width); }
        public Params cancelable(boolean cancelable) { return setCancelable2(cancelable); }
        public Params setCancelable(boolean cancelable) { return setCancelable2(cancelable); }
        public Params title(CharSequence title) { return setTitle2(title); }
        public Params title(int titleRes) { return setTitleRes(titleRes); }
        public Params titleRes(int titleRes) { return setTitleRes(titleRes); }
        public Params setTitle(int titleRes) { return setTitleRes(titleRes); }
        public Params positive(CharSequence text, DialogInterface.OnClickListener l) { return setPositiveButtonText(text, l); }
        public Params positiveAction(CharSequence text, DialogInterface.OnClickListener l) { return setPositiveButtonText(text, l); }
        public Params primaryButton(CharSequence text, DialogInterface.OnClickListener l) { return setPositiveButtonText(text, l); }
        public Params positive(int textRes, DialogInterface.OnClickListener l) { return setPositiveButton(textRes, l); }
        public Params positiveRes(int textRes, DialogInterface.OnClickListener l) { return setPositiveButton(textRes, l); }
        public Params confirmButton(int textRes, DialogInterface.OnClickListener l) { return setPositiveButton(textRes, l); }
        public Params negative(CharSequence text, DialogInterface.OnClickListener l) { return setNegativeButtonText(text, l); }
        public Params negativeAction(CharSequence text, DialogInterface.OnClickListener l) { return setNegativeButtonText(text, l); }
        public Params secondaryButton(CharSequence text, DialogInterface.OnClickListener l) { return setNegativeButtonText(text, l); }
        public Params negative(int textRes, DialogInterface.OnClickListener l) { return setNegativeButton(textRes, l); }
        public Params negativeRes(int textRes, DialogInterface.OnClickListener l) { return setNegativeButton(textRes, l); }
    }
}
