/*
 * Builds and shows the upgrade prompt for a checked UpgradeModel. show chooses a dialog by the
 * model's mode, checking in-app, then wap, then box, with a plain error dialog as the fallback,
 * and attaches the caller's dismiss listener to the chosen one. BoxUpgradeDialog offers an update
 * button that opens the game box and, unless the upgrade is forced, a "next time" button.
 * WapUpgradeDialog reuses that layout and body but sends the update button to the wap page when a
 * URL is given. Both report a shown event (264) and click events (265) with the pop type and the
 * forced state.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.UpdateStatistics;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class UpgradeDialogs {
    /**
     * Show dialog with outer external params.
     *
     * @param info                Information of upgradable app.
     * @param onDismissedListener The listener that be executed on dismissing dialog.
     */
    static void show(UpgradeModel info, DialogInterface.OnDismissListener onDismissedListener) {
        UpgradeManager.log.verbose("[Upgrade] {0}, {1}, {2}, {3}, {4}",
                info.getApkUrl(), info.getPatchUrl(), info.getVersionCode(), info.getUpgradeMode(), info.getWapUrl());

        Dialog dialog;
        Activity activity = SdkProvider.getInstance().getActivity();
        // When a model claims more than one mode, the first matching check wins.
        if (info.isInAppUpgrade()) {
            dialog = new UpgradeDialog(activity, info);
        } else if (info.isWapUpgrade()) {
            dialog = new WapUpgradeDialog(activity, info);
        } else if (info.isBoxUpgrade()) {
            dialog = new BoxUpgradeDialog(activity, info);
        } else {
            dialog = createUnknownErrorDialog(activity);
        }

        // The listener fires on every dismissal, including the buttons' own dismiss calls and the
        // error dialog's confirm.
        dialog.setOnDismissListener(onDismissedListener);
        dialog.show();
    }

    static class BoxUpgradeDialog extends BaseDialog {
        /**
         * Window in which a second back press on a forced upgrade closes the app.
         */
        private static final long BACK_EXIT_INTERVAL_MS = 2000;
        /**
         * Time of the last back press that showed the hint; it starts at 0, so the first press
         * always shows the hint.
         */
        private long lastBackPressTime = 0;
        UpgradeModel info;

        public BoxUpgradeDialog(@NonNull Activity owner, UpgradeModel info) {
            // A forced upgrade can't be cancelled; this is set in the params here and again in
            // initViews.
            super(owner, new Params()
                    .setLayout(ResUtils.getLayoutId("m4399_ope_upgrade_dialog_redirect"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                    .setCancelable2(!info.isForceUpgrade()));
            this.info = info;
            // The owner activity is kept so the button handlers can launch the game box or the web
            // page from getOwnerActivity.
            setOwnerActivity(owner);
        }

        @Override
        protected void initViews() {
            setCancelable(!info.isForceUpgrade());
            // Touching outside never closes the dialog, even when it is cancelable.
            setCanceledOnTouchOutside(false);

            setTitle(
                    ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_title"), info.getVersionName()));

            // 显示“立即更新”
            inflateStub(ResUtils.getIdId("m4399_id_stub_positive_container"));

            // Optional upgrades get a second button and a divider; forced ones keep only the
            // update button, restyled with the single-button background.
            if (!info.isForceUpgrade()) {
                // 显示“下次再说”
                inflateStub(ResUtils.getIdId("m4399_id_stub_negative_container"));
                inflateStub(ResUtils.getIdId("m4399_id_stub_vertical_divider"));

                // 下次再说
                TextView tvNextTime = findViewById(ResUtils.getIdId("m4399_id_tv_negative"));
                tvNextTime.setText(ResUtils.getStringId("m4399_ope_upd_action_next_time"));
                tvNextTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the report is built. The pop type follows the
                        // model's mode because WapUpgradeDialog inherits this button.
                        dismiss();
                        try {
                            // 可选升级事件—点击“下次再说”
                            EventReporter.reportWithExtend(265, new JSONObject()
                                    .put("pop_type", ResUtils.getString2(
                                            info.isBoxUpgrade() ?
                                                    ResUtils.getStringId("m4399_ope_report_udp_type_box") :
                                                    ResUtils.getStringId("m4399_ope_report_udp_type_wap")))
                                    .put("function_state", ResUtils.getString2(info.isForceUpgrade() ?
                                            ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                            ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                    .put("elements_name", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_next_time")))
                                    .toString());
                        } catch (Throwable t) {
                            // Reporting errors, including JSONException from put, are logged and
                            // swallowed, so they never propagate out of the click handler.
                            SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
                        }
                    }
                });
            } else {
                // 只有一个按钮时使用单按钮背景
                findViewById(ResUtils.getIdId("m4399_id_tv_positive"))
                        .setBackgroundResource(ResUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            // 立即更新（必须显示）
            setupPositiveButton();
        }

        @Override
        protected void initBody() {
            bindMessage();

            // The size is shown in MB with one decimal: 52,428,800 bytes / 1,048,576 gives
            // "50.0M", with the decimal separator of the default locale.
            String apkSize = String.format(Locale.getDefault(), "%.1fM",
                    info.getApkSize() / UpgradeManager.bytesPerMb);
            TextView tvApkSize = findViewById(ResUtils.getIdId("m4399_ope_upd_tv_state"));
            tvApkSize.setVisibility(View.VISIBLE);
            // The size inside the formatted string resource is coloured with the primary colour.
            tvApkSize.setText(StringUtils.formatResourceWithSpans(
                    ResUtils.getStringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair[]{new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(
                            ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_primary"))
                    )})}
            ));
        }

        /**
         * CRLF breaks become <br/> because Html.fromHtml treats raw line breaks as plain
         * whitespace. The update time is read as epoch milliseconds and shown as yyyy-MM-dd.
         */
        protected void bindMessage() {
            ((TextView) findViewById(ResUtils.getIdId("m4399_ope_upd_tv_message")))
                    .setText(Html.fromHtml(info.getUpgradeMessage().replaceAll("\r\n", "<br/>")));

            TextView tvDate = findViewById(ResUtils.getIdId("m4399_ope_upd_tv_time"));
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(info.getUpdateTime()));
            tvDate.setText(
                    ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_time"), date));
        }

        protected void setupPositiveButton() {
            TextView tvUpdate = findViewById(ResUtils.getIdId("m4399_id_tv_positive"));
            tvUpdate.setText(ResUtils.getStringId("m4399_ope_upd_check_external_update"));
            tvUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records update action 0, then opens the game box tagged with the trace
                    // string resource.
                    UpdateStatistics.reportUpdateAction(0);
                    new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))
                            .launchGameBox(getOwnerActivity());

                    try {
                        // 可选升级事件—点击“立即更新”
                        EventReporter.reportWithExtend(265, new JSONObject()
                                .put("pop_type", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_box")))
                                .put("function_state", ResUtils.getString2(info.isForceUpgrade() ?
                                        ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                        ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_use_box")))
                                .toString());
                    } catch (Throwable t) {
                        SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
                    }
                }
            });
        }

        @Override
        public void onBackPressed() {
            // A forced upgrade closes only after two back presses within BACK_EXIT_INTERVAL_MS. A
            // press at t shows the toast and remembers t. A press at t+1500 ms dismisses and kills
            // the app, while one at t+2500 ms shows the toast again and restarts the window.
            if (info.isForceUpgrade()) {
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime < BACK_EXIT_INTERVAL_MS) {
                    dismiss();
                    AppUtils.killApp(SdkProvider.getInstance().getActivity());
                } else {
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_upd_force_hint"));
                    lastBackPressTime = now;
                }
            } else {
                // Optional upgrades use the dialog's normal back handling, which their cancelable
                // flag permits.
                super.onBackPressed();
            }
        }

        @Override
        public void show() {
            super.show();
            // Skipped for wap dialogs because WapUpgradeDialog.show calls this method and then
            // sends its own 264 event with the wap pop type, so each dialog reports once.
            if (!info.isWapUpgrade()) {
                try {
                    EventReporter.reportWithExtend(264, new JSONObject()
                            .put("pop_type", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_box")))
                            .put("function_state", ResUtils.getString2(info.isForceUpgrade() ?
                                    ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                    ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                            .toString());
                } catch (Throwable t) {
                    SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
                }
            }
        }
    }

    /**
     * Shares the box dialog's layout, body and back handling; only the update button's target and
     * the pop type in reports differ.
     */
    static class WapUpgradeDialog extends BoxUpgradeDialog {
        public WapUpgradeDialog(@NonNull Activity activity, UpgradeModel info) {
            super(activity, info);
        }

        @Override
        protected void setupPositiveButton() {
            TextView tvWebView = findViewById(ResUtils.getIdId("m4399_id_tv_positive"));
            tvWebView.setText(ResUtils.getStringId("m4399_ope_upd_check_external_update"));
            tvWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a wap URL the button falls back to the game box and records action
                    // 2. With a URL it opens that page full screen in OperateActivity, titled with
                    // the version name.
                    if (TextUtils.isEmpty(info.getWapUrl())) {
                        UpdateStatistics.reportUpdateAction(2);
                        new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))
                                .launchGameBox(getOwnerActivity());
                    } else {
                        UpdateStatistics.reportWap();
                        HtmlFragment.builder()
                                .fragment(HtmlFullScreenFragment.class)
                                .title(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_title"), info.getVersionName()))
                                .url(info.getWapUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }

                    try {
                        // 可选升级事件—点击“立即更新”
                        EventReporter.reportWithExtend(265, new JSONObject()
                                .put("pop_type", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_wap")))
                                .put("function_state", ResUtils.getString2(info.isForceUpgrade() ?
                                        ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                        ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_goto_update")))
                                .toString());
                    } catch (Throwable t) {
                        SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
                    }
                }
            });
        }

        @Override
        public void show() {
            super.show();

            try {
                EventReporter.reportWithExtend(264, new JSONObject()
                        .put("pop_type", ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_wap")))
                        .put("function_state", ResUtils.getString2(info.isForceUpgrade() ?
                                ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                        .toString());
            } catch (Throwable t) {
                SdkLog.logErrorWithThrowable(t, " exception: %s", t.getMessage());
            }
        }
    }

    private static Dialog createUnknownErrorDialog(Activity activity) {
        // Fallback for a model with no recognised mode: a title-only confirm dialog whose button
        // just dismisses, which still triggers the dismiss listener set in show.
        return new ConfirmDialog(activity, new BaseDialog.Params()
                .setTitleRes(ResUtils.getStringId("m4399_ope_upd_check_error_unknown"))
                .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
        );
    }
}
