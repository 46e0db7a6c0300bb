/*
 * Shows a dialog that asks how the floating button should stay hidden: until the device is flipped
 * (the sensor option) or until the next game start. The choice is kept in EncryptedPrefs under two
 * keys. Static flags are shared by all instances and track whether a dialog is open, the pending
 * selection and the hide for this session. showIfNeeded() is the entry point: with no sensor
 * support it hides the button at once; otherwise it opens one dialog at a time. initBody() wires
 * both options to the select methods, and the positive button writes the pending selection.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog.Params;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.EncryptedPrefs;

class FabHideDialog extends ActionDialog {
    private static final String KEY_START_GAME = "key_fab_hide_start_game";
    private static final String KEY_SENSOR_SET = "key_fab_hide_sensor_set";

    /**
     * Session-only flag, set by the positive button or by setStartGameHidden() and cleared by
     * cancel. shouldHideFab() combines it with the stored start-game preference.
     */
    private static boolean startGameHidden = false;
    /**
     * Set in initBody() and cleared by either button; while it is true, showIfNeeded() will not
     * open a second dialog.
     */
    private static boolean dialogVisible = false;

    /**
     * The pending choice from the option rows. The positive button is the only place in this class
     * that stores it in KEY_START_GAME.
     */
    private static boolean startGameSelected = false;

    private NetworkImageView descImage;

    private RelativeLayout startGameOption;

    private LinearLayout sensorOption;

    private CheckBox startGameBox;

    private CheckBox sensorBox;

    FabHideDialog(@NonNull Activity context, Params params) {
        super(context, params
                .setLayout(ResUtils.getLayoutId("m4399_ope_fab_hide_dialog_layout"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
    }

    /**
     * Wraps an image in a page that stretches it to the full WebView. initAnimation() uses this to
     * play the bundled GIF inside a WebView.
     */
    private String buildImageHtml(String url) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    private static boolean isStartGameEnabled() {
        return EncryptedPrefs.readBoolean(KEY_START_GAME, false);
    }

    /**
     * Reads the stored preference only; unlike shouldHideFab(), it ignores the session flag.
     */
    static boolean isStartGameHidden() {
        return isStartGameEnabled();
    }

    static boolean isSensorSet() {
        return EncryptedPrefs.readBoolean(KEY_SENSOR_SET, false);
    }

    /**
     * Unlike selectStartGameOption(), this marks KEY_SENSOR_SET as soon as the option is chosen,
     * even if the dialog is then cancelled.
     */
    private void selectSensorOption() {
        startGameSelected = false;
        sensorBox.setChecked(true);
        startGameBox.setChecked(false);
        NetworkImageLoader.getDefault().setUrl(SdkProvider.getInstance().getServerInfo().fabHide.optionOneImage).
                into(descImage);
        sensorOption.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));
        startGameOption.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_shape_r10_gray")));
        EncryptedPrefs.writeBoolean(KEY_SENSOR_SET, true);
    }

    /**
     * Changes only the UI and the pending flag; nothing is stored until the positive button is
     * pressed.
     */
    private void selectStartGameOption() {
        sensorBox.setChecked(false);
        startGameBox.setChecked(true);
        NetworkImageLoader.getDefault().setUrl(SdkProvider.getInstance().getServerInfo().fabHide.optionTwoImage).
                into(descImage);
        startGameOption.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));
        sensorOption.setBackground(ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_shape_r10_gray")));
        startGameSelected = true;
    }

    /**
     * With both preferences unset, !isSensorSet() is true, so the button is hidden. After the
     * positive button with the sensor option, startGameHidden is true, KEY_START_GAME is false and
     * the sensor preference is true, so the result is false.
     */
    static boolean shouldHideFab() {
        return (startGameHidden && isStartGameEnabled()) || (!isSensorSet());
    }

    private void initAnimation() {
        AlWebView webView = findViewById(ResUtils.getIdId("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        webView.makeTransparent();
        webView.findViewById(ResUtils.getIdId("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        WebView realWebView = webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
        realWebView.loadDataWithBaseURL(null,
                buildImageHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif"), null, null, null);
        realWebView.setFocusable(false);
        realWebView.setClickable(false);
        // A touch on the animation selects the sensor option. Returning false lets the WebView
        // still receive the event.
        realWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectSensorOption();
                }

                return false;
            }
        });
    }

    private static void showDialog(Context context) {
        // The cast requires an Activity; any other Context would throw a ClassCastException here.
        FabHideDialog fabHideDialog = new FabHideDialog((Activity) context, new Params()
                .setPositiveButton(ResUtils.getStringId("m4399_ope_fab_hide_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startGameHidden = true;
                                dialogVisible = false;
                                dialog.dismiss();
                                EventReporter.report(158);
                                // Only now is the pending choice stored. The sensor preference is
                                // always marked, whichever option was picked.
                                EncryptedPrefs.writeBoolean(KEY_START_GAME, startGameSelected);
                                EncryptedPrefs.writeBoolean(KEY_SENSOR_SET, true);
                                SdkProvider.getInstance().getFloatButton().updateProxyContent(isStartGameEnabled(), "", "");
                                // The toast tells the user when the button will come back: at next
                                // startup, after a device flip, or that the device cannot detect a
                                // flip.
                                if (startGameSelected) {
                                    UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_fab_hide_display_next_startup"));
                                    EventReporter.report(157);
                                }else {
                                    UiHelper.showToastResource(ResUtils.getStringId(
                                            FlipSupport.isSensorSupported() ? "m4399_ope_fab_hide_flip_device_redisplay"
                                                    : "m4399_ope_fab_hide_device_not_support"));
                                }
                            }
                        })
                .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startGameHidden = false;
                                dialogVisible = false;
                                // Cancel brings back the button that was hidden for this dialog,
                                // using the same reason the hide path uses.
                                SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ASSIST_HIDE_DIALOG);
                                dialog.dismiss();
                                EventReporter.report(159);
                            }
                        }));
        fabHideDialog.show();
    }

    static void showIfNeeded(Context context) {
        // Without a sensor a flip cannot be detected, so the button is hidden directly with the
        // next-startup toast. No preference is written on this path.
        if (!FlipSupport.isSensorSupported()) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_fab_hide_display_next_startup"));
            SdkProvider.getInstance().getFloatButton().hideFab(FabController.FabReason.ASSIST_HIDE_DIALOG);

            return;
        }

        if (dialogVisible) {
            return;
        }

        showDialog(context);
    }

    /**
     * Marks the sensor preference, stores the start-game choice, and hides the button under a
     * different reason than the dialog path.
     */
    static void setStartGameHidden(boolean hide) {
        EncryptedPrefs.writeBoolean(KEY_SENSOR_SET, true);
        startGameHidden = hide;
        EncryptedPrefs.writeBoolean(KEY_START_GAME, hide);
        SdkProvider.getInstance().getFloatButton().hideFab(FabController.FabReason.CENTER_SET_HIDE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * On regaining focus, the start-game box is reset from the stored preferences, so an unsaved
     * selection shows as unchecked again. The sensor box is left as it is.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startGameBox.setChecked(isStartGameEnabled() && isSensorSet());
        }
    }

    @Override
    protected void initBody() {
        FiniteLayout finiteLayout = findViewById(ResUtils.getIdId("m4399_ope_fab_id_finite_ll"));
        finiteLayout.setCustomHeight(ResUtils.getDimenId("m4399_ope_fab_dialog_height"));

        // Loads the stored choice, so pressing the positive button without touching either option
        // writes back the same start-game value.
        startGameSelected = EncryptedPrefs.readBoolean(KEY_START_GAME, false);
        dialogVisible = true;
        startGameOption = findViewById(ResUtils.getIdId("m4399_ope_id_content_set_two_rl"));
        sensorOption = findViewById(ResUtils.getIdId("m4399_ope_id_content_set_one_ll"));
        descImage = findViewById(ResUtils.getIdId("m4399_fab_hide_iv_text_desc"));
        EventReporter.report(156);
        // The scroll reset is delayed by 100 ms on the main looper so that it runs after the
        // dialog has been laid out.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(ResUtils.getIdId("m4399_ope_id_fab_hide_dialog_scroll"))).scrollTo(0, 0);
            }
        }, 100);

        startGameBox = findViewById(ResUtils.getIdId("m4399_fab_hide_start_game"));
        sensorBox = findViewById(ResUtils.getIdId("m4399_fab_hide_sensor"));

        // The start-game option is preselected only when both preferences are set; otherwise the
        // sensor option is the default.
        boolean defaultCheckSensor = true;
        if (isStartGameEnabled() && isSensorSet()) {
            defaultCheckSensor = false;
        }

        sensorOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorOption();
            }
        });

        sensorBox.setChecked(defaultCheckSensor);
        startGameBox.setChecked(!defaultCheckSensor);

        sensorOption.setBackground(ResUtils.getDrawable2(!defaultCheckSensor ?
                ResUtils.getDrawableId("m4399_ope_shape_r10_gray") : ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));
        startGameOption.setBackground(ResUtils.getDrawable2(defaultCheckSensor ?
                ResUtils.getDrawableId("m4399_ope_shape_r10_gray") : ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));

        startGameOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameOption();
            }
        });

        initAnimation();

        AlignTextView setOne = findViewById(ResUtils.getIdId("m4399_fab_hide_text_set_one"));
        setOne.bind(SdkProvider.getInstance().getServerInfo().fabHide.optionOneText,
                ResUtils.getColorId("m4399_ope_color_bind_skip"),
                2f, 14);
        setOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorOption();
            }
        });

        AlignTextView setTwo = findViewById(ResUtils.getIdId("m4399_fab_hide_text_set_two"));
        setTwo.bind(SdkProvider.getInstance().getServerInfo().fabHide.optionTwoText, ResUtils.getColorId("m4399_ope_color_bind_skip"),
                2f, 14);
        setTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameOption();
            }
        });

        descImage = findViewById(ResUtils.getIdId("m4399_fab_hide_iv_text_desc"));
        // The description image follows the default selection: option one's image for the sensor
        // option, option two's for start-game.
        NetworkImageLoader.getDefault().setUrl(defaultCheckSensor
                ? SdkProvider.getInstance().getServerInfo().fabHide.optionOneImage
                : SdkProvider.getInstance().getServerInfo().fabHide.optionTwoImage).
                into(descImage);
    }
}
