/*
 * Full-screen customer-service web page with a native question box: pressing Send passes the text
 * to the page's script as a quoted JS string, clears the box and hides the keyboard. initViews
 * locks portrait, creates the CustomerServiceJs bridge under the name "android", adds the user
 * state and game key to the user agent, and only then calls setupInput, which needs questionInput
 * and customerServiceJs already set. A global-layout listener on the window's decor view measures
 * the keyboard and scrolls the content up by that height. onDestroy removes the listener and
 * restores the configured orientation.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import org.json.JSONObject;

/**
 * 客服页面
 */
public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment implements
        View.OnTouchListener {
    /**
     * The decor view the keyboard listener is attached to; onDestroy clears it, so a late layout
     * callback returns early.
     */
    private View decorView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Written by the layout listener and read in onTouch to decide whether a touch on the page
     * should hide the keyboard.
     */
    private boolean keyboardVisible;
    private EditText questionInput;
    private CustomerServiceJs customerServiceJs;

    /**
     * Keyboard height is the parent's measured height minus the visible window frame height.
     * Example: parent 2000 px and visible frame 1200 px give 800, so the content scrolls up 800 px
     * and keyboardVisible becomes true. When the two heights match, the difference is 0, which
     * scrolls back to the top and clears the flag.
     */
    private ViewTreeObserver.OnGlobalLayoutListener createKeyboardListener(final View parent,
                                                                           final View content) {

        // Also kept in the field, so onDestroy can remove this same instance.
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (decorView == null) {
                    return;
                }
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int screenHeight = parent.getMeasuredHeight();
                int keyboardHeight = screenHeight - r.height();

                content.scrollTo(0, keyboardHeight);
                // 键盘是否开启和关闭
                keyboardVisible = keyboardHeight > 0;

                // Posted so the page scrolls its editor only after the current layout pass has
                // applied the scroll.
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }

        };

        return keyboardListener;
    }

    private void setupInput() {

        final TextView sendButton = rootView.findViewById(
                ResUtils.getIdId("m4399_ope_id_tv_send"));
        questionInput.setMovementMethod(ScrollingMovementMethod.getInstance());

        questionInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send stays disabled while the text is empty or only whitespace, although the
                // untrimmed text is what gets sent.
                sendButton.setEnabled(
                        !TextUtils.isEmpty(questionInput.getText().toString().trim()));
                // 通知页面输入状态变化
                webView.loadUrl("javascript:window.editorInputStatus();");
            }
        });

        // The listener is added only while the activity is alive; otherwise decorView stays null
        // and the keyboard is never tracked.
        if (AppChecker.isActivityAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(createKeyboardListener(
                    rootView.findViewById(ResUtils.getIdId("m4399_ope_id_ll_parent")),
                    rootView.findViewById(ResUtils.getIdId("m4399_ope_id_ll_content"))));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 执行发送逻辑，输入内容转义为 JS 字符串
                webView.loadUrl("javascript:window.editorRenderData("
                        + JSONObject.quote(questionInput.getText().toString()) + ");");
                questionInput.setText("");
                //消息发送完毕，隐藏软键盘
                customerServiceJs.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    public void onError2(String failingUrl, String description) {
        // After a load error the question box is hidden; tapping the error view shows the web view
        // and the box again, then reloads the url with its history cleared.
        super.onError2(failingUrl, description);
        // 隐藏输入框
        findView(ResUtils.getIdId("m4399_ope_ll_question")).setVisibility(View.GONE);

        errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // 显示输入框
                        findView(ResUtils.getIdId("m4399_ope_ll_question"))
                                .setVisibility(View.VISIBLE);
                        // 刷新页面
                        webView.loadUrlAndClearHistory(url);
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_customer_service_fragment");
    }

    @Override
    public void onDestroy() {
        // Undoes the portrait lock set in initViews.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        if (decorView != null && keyboardListener != null) {
            // API levels below 16 only offer the older removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < 16) {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            }
            decorView = null;
        }

        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardVisible) {
            customerServiceJs.hideSoftInputFromWindow();
        }
        // Returning false lets the web view still handle the touch after the keyboard is hidden.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        super.initViews();

        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        questionInput = rootView.findViewById(
                ResUtils.getIdId("m4399_ope_id_edt_question"));
        customerServiceJs = new CustomerServiceJs(getActivity(), questionInput);
        // Page calls such as inputQuestion, startFeedback or backToGame arrive on
        // customerServiceJs through this name.
        webView.addJavascriptInterface(customerServiceJs, "android");
        webView.appendUserAgent(
                "State/" + SdkProvider.getInstance().getUser().state + " GameKey/" +
                        OperateCenter.getInstance().getConfig().getGameKey());
        // 点击其他地方的响应
        webView.setOnTouchListener(this);
        // 设置输入监听、键盘高度监听与发送按钮
        setupInput();
    }
}
