/*
 * JavaScript bridge that lets a page in an AlWebView edit text through a native input dialog
 * docked at the bottom of the screen. The page calls onInputStart with an input id, the current
 * value and a JSON settings string, and a dialog is shown on the UI thread. Input ends on the done
 * key, the confirm button, any activity pause, or the field being pushed too far down the screen.
 * The text is then encrypted and returned through the page's onInputFinish under the same id. If
 * the dialog cannot be built, onInputError is called instead. PositionTracker watches the field's
 * screen position, and MaxLengthValidator caps the text length.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.ActivityLifecycleCallbacks;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.security.Encryptor;

import org.json.JSONObject;

/**
 * Input GUI interfaces.
 */
@Keep
public class ImmExtension {
    private final Activity mActivity;
    private final AlWebView mWebView;

    public ImmExtension(Activity activity, AlWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @JavascriptInterface
    public void onInputStart(final String inputId, final String inputValue,
            final String inputSettings) {
        // JavascriptInterface methods are called off the UI thread, but the dialog and the WebView
        // call must both run on it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FabController.LOG.log("imm inputId:{0}, inputValue:{1}, extra settings: {2}",
                            inputId, inputValue, inputSettings);

                    // A null or malformed settings string throws here. The catch below then
                    // reports onInputError with the same id so the page is not left waiting.
                    new InputDialog(mActivity, inputId, inputValue, new JSONObject(inputSettings))
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    mWebView.callJsMethod("onInputError", inputId);
                }
            }
        });
    }

    private void onInputFinish(final String inputId, final CharSequence inputValue) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value is encrypted before it goes back to the page. This also runs on the UI
                // thread because it calls into the WebView.
                String encrypted = Encryptor.encrypt(inputValue);
                mWebView.callJsMethod("onInputFinish", inputId, encrypted);
            }
        });
    }

    /**
     * One dialog is created per onInputStart call. Its tracker and lifecycle hook exist only
     * between show and dismiss.
     */
    private class InputDialog extends Dialog {
        private final String inputId;
        private final String inputValue;

        private ConstraintEditText inputEdit;
        private final String tips;
        private final boolean multiLine;
        private final int maxEms;
        private final String inputType;

        private PositionTracker positionTracker;
        private ActivityLifecycleCallbacks lifecycleCallbacks;

        public InputDialog(@NonNull Activity activity, String id, String input,
                JSONObject settings) {
            super(activity,
                    ResUtils.getStyleId("m4399_Operate_ImmAssistDialog_Theme"));
            inputId = id;
            inputValue = input;
            // Defaults are no tips, a single line, a 10000-character cap and "text" input. Only
            // the value "number" changes the keyboard.
            tips = settings.optString("tips", "");
            multiLine = settings.optBoolean("multi_lines", false);
            maxEms = settings.optInt("maxEms", 10000);
            inputType = settings.optString("inputType", "text");

            this.setOwnerActivity(activity);
            // The back key cannot close the dialog, so input ends only through finishInput or the
            // done action.
            setCancelable(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // 设置页面内容
            if (multiLine) {
                setContentView(ResUtils.getLayoutId("m4399_ope_imm_window_3"));
            } else {
                setContentView(ResUtils.getLayoutId("m4399_ope_imm_window"));
            }
        }

        @Override
        public void show() {
            // super.show comes first because it runs onCreate and sets the content view. The
            // lookups and window attributes below need that view.
            super.show();

            FabController.LOG.log("show");

            // 对话框铺满宽度并靠底显示
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }

            // 自动获取焦点，并弹出输入法
            inputEdit = findViewById(ResUtils.getIdId("m4399_ope_imm_id_edittext"));
            // The edit text is optional. Without it there is no tracker or lifecycle hook, and
            // finishInput only dismisses without sending a value.
            if (inputEdit != null) {
                applyInputSettings();
                inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The done action sends the value and dismisses directly instead of
                        // calling finishInput, so the keyboard is not explicitly hidden here.
                        // Returning false leaves default handling in place.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onInputFinish(inputId, inputEdit.getText().toString());
                            dismiss();
                        }
                        return false;
                    }
                });
                inputEdit.setConstraints(new MaxLengthValidator(maxEms));

                // The window argument is not used by the tracker.
                positionTracker = new PositionTracker(inputEdit, getWindow()) {
                    @Override
                    void onScrolledTooFar() {
                        finishInput();
                    }
                };

                inputEdit.requestFocus();
                // The first check is posted after the focus request, so it runs after layout. The
                // tracker then reposts itself every 400 ms.
                inputEdit.post(positionTracker);

                // Registered on the Application, these callbacks fire for every activity, not only
                // the owner. Any activity pausing therefore ends the input.
                lifecycleCallbacks = new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        super.onActivityPaused(activity);
                        finishInput();
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        super.onActivityResumed(activity);
                        // On resume the baseline is cleared so the next run sets it again from the
                        // screen height, and polling restarts.
                        positionTracker.reset();
                        inputEdit.post(positionTracker);
                    }
                };
                // Only dismiss unregisters this hook, so every path that ends the dialog has to go
                // through dismiss.
                getOwnerActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }

            TextView confirmBtn = findViewById(ResUtils.getIdId("m4399_ope_imm_id_textview_confirm"));
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishInput();
                }
            });

            TextView tipsView = findViewById(ResUtils.getIdId("m4399_ope_imm_id_textview_tips"));
            if (tipsView != null) {
                tipsView.setText(tips);
            }
        }

        @Override
        public void dismiss() {
            // Both the hook and the tracker are nulled after cleanup. A later second dismiss, for
            // example a pause after the done key, then skips this block.
            super.dismiss();
            if (lifecycleCallbacks != null) {
                getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
            if (positionTracker != null) {
                // Removing the pending post is not enough on its own, since a run already in
                // progress would post again; the stop flag prevents that.
                inputEdit.removeCallbacks(positionTracker);
                positionTracker.stop();
                positionTracker = null;
            }

            FabController.LOG.log("dismiss");
        }

        private void applyInputSettings() {
            // Keeps the soft keyboard shown whenever the dialog window has focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            if ("number".equals(inputType)) {
                inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            if (!TextUtils.isEmpty(inputValue)) {
                inputEdit.setText(inputValue);
                // Puts the cursor after the existing text.
                inputEdit.setSelection(inputValue.length());
            }
        }

        /**
         * Sends the current text, hides the keyboard, then dismisses. The order matters: the
         * window token is needed while the field is still attached.
         */
        private void finishInput() {
            if (inputEdit == null) {
                dismiss();
                return;
            }
            // 从 dialog 中返回输入的内容
            onInputFinish(inputId, inputEdit.getText().toString());
            // 关闭输入
            InputMethodManager imm =
                    (InputMethodManager) inputEdit.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard whether or not it is showing at this point.
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

            dismiss();
        }
    }

    /**
     * Length check used through setConstraints. filter returns a warning formatted with the limit
     * when the result would be too long, and an empty string otherwise. For example, with a
     * maximum of 10, 8 existing characters and 3 added, 11 > 10 gives the warning.
     */
    private static class MaxLengthValidator extends TextFilter {
        private final int maxLength;

        public MaxLengthValidator(int max) {
            this.maxLength = max;
        }

        @Override
        protected String filter(Editable whole, int start, String added) {
            // 按字符数计长度
            if (textLength(String.valueOf(whole)) + textLength(added) > maxLength) {
                return ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_uc_imm_warning"),
                        maxLength);
            }
            return "";
        }

        private int textLength(String text) {
            return TextUtils.isEmpty(text) ? 0 : text.length();
        }
    }

    /**
     * Polls the edit text's screen y while the dialog is shown and calls onScrolledTooFar when the
     * field drops well below the highest point it reached. The threshold is in raw pixels. The
     * first run after a reset does not compare; it only sets the baseline.
     */
    abstract static class PositionTracker implements Runnable {
        private static final int SCROLL_THRESHOLD = 90 * 4;

        private final EditText editText;

        private int minY;
        private boolean stopped;

        public PositionTracker(EditText editText, Window window) {
            this.editText = editText;
        }

        /**
         * Stops only the next repost. A run already executing still completes.
         */
        public void stop() {
            this.stopped = true;
        }

        void reset() {
            this.minY = 0;
        }

        @Override
        public void run() {
            int y = getLocationY();
            FabController.LOG.log("Location on screen, y:{0}, minY:{1}, {2}, {3}", y, minY, String.valueOf(hashCode()),
                    (ResUtils.getScreenHeight() >> 1));

            // minY of 0 means no baseline yet. The baseline starts at half the screen height in
            // landscape or three quarters in portrait. For example, a 1920 px portrait screen
            // gives 1440. If the field is later at 800, minY becomes 800. If it then sits at 1200,
            // the drop is 400, which exceeds 360 and fires.
            if (minY == 0) {
                // 最小可显示 y 值，
                minY = OperateCenter.getInstance().getConfig().isLandscape() ?
                        (ResUtils.getScreenHeight() >> 1) : ResUtils.getScreenHeight() * 3 / 4;
            } else {
                if (y < minY) {
                    minY = y;
                    FabController.LOG.log("change minY: {0}", y);
                } else {
                    if (y - minY > SCROLL_THRESHOLD) {
                        onScrolledTooFar();
                        // Clearing the baseline makes the next run set it again. Polling continues
                        // unless stop was called.
                        minY = 0;
                    }
                }
            }

            if (!stopped) {
                // Reposts every 400 ms until stop sets the flag.
                editText.postDelayed(this, 400);
            }
        }

        abstract void onScrolledTooFar();

        private int getLocationY() {
            int[] location = new int[2];
            editText.getLocationOnScreen(location);
            return location[1];
        }
    }

}
