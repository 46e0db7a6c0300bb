/*
 * Runs an in-app upgrade flow inside one dialog that moves through three screens: checking for the
 * upgrade, offering the download, and offering the install. Each screen is an UpgradeStep whose
 * run2 rewrites the shared title, state text, containers and positive button, and UpgradeManager
 * callbacks pick the next step. The check runs only when the user taps the first button. On
 * success the dialog replaces updateInfo with the returned model and goes to install if the
 * package is already downloaded, otherwise to download. A finished download starts the install
 * step automatically, and install progress codes switch the button to a manual install; taps and
 * the dialog showing are reported through EventReporter.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PaymentInfo;
import cn.m4399.operate.UpdateStatistics;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.provider.SdkProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Owns the upgrade UI for one model: construct it with the activity to attach to, then show it.
 * The steps and callbacks below are inner members, so they share this dialog's views and fields.
 */
class UpgradeDialog extends BaseDialog {
    /**
     * Static, so it is shared by every UpgradeDialog in the process. It is set when any
     * InstallStep is constructed and cleared when a new UpgradeDialog is constructed.
     */
    private static boolean installStarted;
    /**
     * Window for the second back press that leaves a forced upgrade: two presses less than 2000 ms
     * apart close the dialog and kill the app.
     */
    private static final long DOUBLE_BACK_INTERVAL_MS = 2000L;
    /**
     * Holds the model read by every step. The constructor sets it, and a successful check replaces
     * it with the reply's data, so steps after the check read the newer model.
     */
    private UpgradeModel updateInfo;
    /**
     * One counter per dialog, shared by every download attempt; install failures never touch it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Shared by the download screen and by the retry button after a failed download. It reports
     * the tap with the button's current text as the element name, so the same listener logs either
     * label.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Reporting failures are caught and logged, so a bad JSON put or a reporter error
                // never stops the click from reaching the download code below.
                EventReporter.reportWithExtend(265,
                        new JSONObject()
                                .put("pop_type",
                                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                .put("function_state",
                                        ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name", ((TextView)v).getText())
                                .toString()
                );
            } catch (Throwable ignored) {
                SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
            }
            // On a mobile network the download waits behind a confirm dialog: cancel only closes
            // that dialog, and continue closes it and then downloads. On any other network the
            // download starts at once.
            if (DeviceInfo.isMobileNetwork()) {
                ConfirmDialog dialog = new ConfirmDialog(getOwnerActivity(),
                        new BaseDialog.Params()
                                .setTitleRes(ResUtils.getStringId("m4399_ope_warning"))
                                .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(ResUtils.getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startDownload();
                                    }
                                }),
                        ResUtils.getStringId("m4399_ope_upd_traffic_tip"));
                dialog.show();
            } else {
                startDownload();
            }
        }
    };
    /**
     * Receives download events from UpgradeManager.downloadUpgrade. The same instance serves every
     * retry, so its tracker field survives between attempts.
     */
    private final ActionCallback<Void> checkCallback = new ActionCallback<Void>() {
        private ProgressTracker tracker;

        @Override
        public void onProgress(long... progress) {
            // Only the first progress event builds the tracker, taking progress[0] as bytes
            // already downloaded and progress[1] as the total. Later events only move
            // currentBytes, and the tracker's own timer redraws the views.
            if (tracker == null) {
                tracker = new ProgressTracker(progress[0], progress[1]);
                tracker.start();
            }

            tracker.setCurrentBytes(progress[0]);
        }

        @Override
        public void onStart() {
            // Hides the upgrade info block, while the progress block that startDownload made
            // visible shows bytes and speed.
            UpgradeDialog.this.setVisibleOrInvisible(
                    ResUtils.getIdId("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onFinished(int resultCode, String content, Void data) {
            // Codes 0 and -1 both lead to the install step with auto-install on; any other code
            // hides the spinner, toasts the message and restores the button.
            if (resultCode == 0 || resultCode == -1) {
                runStep(new InstallStep(true));
            } else {
                showProgress(false);
                UiHelper.showToastText(content);
                // canRetry allows counts 0 through 5, so six failures get a working retry: the
                // sixth failure sees count 5 and raises it to 6, and the seventh failure gets the
                // handler below.
                if (retryCounter.canRetry()) {
                    retryCounter.increment();
                    showPositiveButton(ResUtils.getStringId("m4399_action_retry"), downloadClickListener);
                } else {
                    // Once retries are used up, the button still reads retry but only toasts and
                    // reports; it never starts a download again.
                    showPositiveButton(ResUtils.getStringId("m4399_action_retry"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_upd_retry_exceed"));
                            try {
                                EventReporter.reportWithExtend(265,
                                        new JSONObject()
                                                .put("pop_type",
                                                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                                .put("function_state",
                                                        ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                                ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                                ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                                .put("elements_name", ((TextView)v).getText())
                                                .toString()
                                );
                            } catch (Throwable ignored) {
                                SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
                            }
                        }
                    });
                }
            }
        }
    };
    /**
     * Used once installCallback reports action 5 or an install fails. It reports the tap and asks
     * UpgradeManager to install the current updateInfo with installCallback, so the cycle can
     * repeat.
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                EventReporter.reportWithExtend(265,
                        new JSONObject()
                                .put("pop_type",
                                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                .put("function_state",
                                        ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                .put("elements_name",
                                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_install_now")))
                                .toString()
                );
            } catch (Throwable ignored) {
                SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
            }
            UpgradeManager.installUpgrade(updateInfo, installCallback);
        }
    };
    /**
     * Receives install events; the action code arrives in actions[0].
     */
    private final ActionCallback<Void> installCallback = new ActionCallback<Void>() {
        @Override
        public void onProgress(long... actions) {
            // 4: merging the patch, 5: ready to install
            if (actions[0] == 4L) {
                UpgradeDialog.this.setTextRes(ResUtils.getIdId("m4399_ope_upd_tv_state"),
                        ResUtils.getStringId("m4399_ope_upd_state_merge"));
            } else if (actions[0] == 5L) {
                // At action 5 the spinner goes away, the state text is cleared, and installation
                // waits for the user's tap.
                showProgress(false);
                UpgradeDialog.this.setText2(ResUtils.getIdId("m4399_ope_upd_tv_state"), "");
                showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onStart() {
            // Install start only changes the state text; the spinner and button stay as the
            // previous step left them.
            UpgradeDialog.this.setTextRes(ResUtils.getIdId("m4399_ope_upd_tv_state"),
                    ResUtils.getStringId("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onFinished(int resultCode, String content, Void arg) {
            // Code 0 leaves every view as the progress events left it.
            if (resultCode == 0) {
                return;
            }

            UiHelper.showToastText(content);
            // Failed installs do not use the download retry counter. A failed install always
            // hides the spinner and brings the install button back.
            UpgradeDialog.this.showProgress(false);
            UpgradeDialog.this.showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), installClickListener);
        }
    };
    /**
     * Time of the last back press that showed the force hint. It is 0 until then, so the first
     * press in a forced upgrade always shows the hint, because the current time is far past 0 +
     * 2000.
     */
    private long lastBackPressTime = 0L;

    /**
     * A forced upgrade makes the dialog non-cancelable, and the width and layout come from
     * resources looked up by name. Resetting the static installStarted flag here keeps an earlier
     * dialog's install from changing this dialog's focus handling.
     */
    public UpgradeDialog(@NonNull Activity activity,
                         UpgradeModel infoData) {
        super(activity, new Params()
                .setCancelable2(!infoData.isForceUpdate())
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_upgrade_dialog_native")));
        setOwnerActivity(activity);
        this.updateInfo = infoData;
        installStarted = false;
    }

    /**
     * Each step and callback calls this to take over the one positive button. It re-enables the
     * button, sets its label and replaces its click listener, so the last caller decides what a
     * tap does.
     */
    private void showPositiveButton(int strId, View.OnClickListener l) {
        TextView positiveBtn = (TextView) findViewById(ResUtils.getIdId("m4399_id_tv_positive"));
        positiveBtn.setEnabled(true);
        positiveBtn.setText(strId);
        positiveBtn.setOnClickListener(l);
    }

    /**
     * Swaps the positive button and the spinner. True hides the button and starts the spinner
     * animation before showing it; false hides the spinner, drops its drawable and shows the
     * button again.
     */
    private void showProgress(boolean progress) {
        setVisibleOrInvisible(ResUtils.getIdId("m4399_id_tv_positive"), !progress);
        ImageView cpb = (ImageView) findViewById(ResUtils.getIdId("m4399_id_iv_cpb"));
        if (progress) {
            ProgressAnimator.start(cpb);
            setVisibleOrInvisible(ResUtils.getIdId("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(ResUtils.getIdId("m4399_id_iv_cpb"), false);
            cpb.setImageDrawable(null);
        }
    }

    /**
     * Asks UpgradeManager for the download first, then reveals the progress block and the spinner;
     * checkCallback.onStart later hides the info block.
     */
    private void startDownload() {
        UpgradeManager.downloadUpgrade(updateInfo, checkCallback);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_progress"), true);
        showProgress(true);
    }

    /**
     * Formats with the default locale, so decimal separators follow the device: 1.5 may print as
     * 1,5 in locales that use a comma.
     */
    private String format2(String template, Object... args) {
        return String.format(Locale.getDefault(), template, args);
    }

    /**
     * Starts a step at once on the calling thread; callers build a fresh step object for each move
     * between screens.
     */
    private void runStep(final UpgradeStep step) {
        step.run2();
    }

    @Override
    protected void initViews() {
        // Touches outside never close the dialog, even when back presses can.
        this.setCanceledOnTouchOutside(false);
        inflateStub(ResUtils.getIdId("m4399_id_stub_positive_container"));
        if (updateInfo.isForceUpdate()) {
            findViewById(ResUtils.getIdId("m4399_id_tv_positive"))
                    .setBackgroundResource(ResUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
        } else {
            inflateStub(ResUtils.getIdId("m4399_id_stub_negative_container"));
            inflateStub(ResUtils.getIdId("m4399_id_stub_vertical_divider"));
            TextView negative = (TextView) findViewById(ResUtils.getIdId("m4399_id_tv_negative"));
            negative.setText(ResUtils.getStringId("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before reporting, so a reporting error cannot keep the dialog
                    // open.
                    UpgradeDialog.this.dismiss();
                    try {
                        EventReporter.reportWithExtend(265,
                                new JSONObject()
                                        .put("pop_type",
                                                ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                        .put("function_state",
                                                ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                        ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                        ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name",
                                                ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_next_time")))
                                        .toString()
                        );
                    } catch (Throwable ignored) {
                        SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Optional upgrades use the normal back handling. Presses at 10,000 and 11,500 ms are
        // 1,500 ms apart, so the dialog closes and the app is killed. A second press at 12,500 ms
        // is 2,500 ms after the first, so it shows the hint again and restarts the window.
        if (updateInfo.isForceUpdate()) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastBackPressTime) < DOUBLE_BACK_INTERVAL_MS) {
                this.dismiss();
                // The app killed is the activity held by SdkProvider, which need not be this
                // dialog's owner activity.
                AppUtils.killApp(SdkProvider.getInstance().getActivity());
            } else {
                UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = currentTime;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs on every focus change, including a return from another screen such as the system
     * installer. A visible spinner gets its animation restarted. Once an install step has been
     * built, the state text is rebuilt with the same downloaded-size text that InstallStep.run2
     * writes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView cpb = (ImageView) findViewById(ResUtils.getIdId("m4399_id_iv_cpb"));
        if (cpb != null && cpb.getVisibility() == View.VISIBLE) {
            ProgressAnimator.start(cpb);
        }

        // Before any InstallStep exists, the state text belongs to other steps and is left alone.
        if (!installStarted) return;
        final int themeColor = ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_primary"));
        // Downloaded size is bytes divided by 1,048,576, shown to one decimal: 15,728,640 bytes
        // gives 15.0M.
        UpgradeDialog.this.setText2(ResUtils.getIdId("m4399_ope_upd_tv_state"),
                StringUtils.formatResourceWithSpans(ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                        new Pair<>(format2("%.1fM", updateInfo.getDownloadedSize() / 1.048576E06F),
                                new CharacterStyle[]{new ForegroundColorSpan(themeColor)}),
                        new Pair<>(ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                                new CharacterStyle[]{new ForegroundColorSpan(themeColor)})));
    }

    /**
     * Fills the body from the initial model, then lays out the check screen; no check runs until
     * the user taps its button. The description has each CRLF turned into <br/> before
     * Html.fromHtml, because HTML parsing treats raw line breaks as plain spaces.
     */
    @Override
    protected void initBody() {
        View boxUpgrade = findViewById(ResUtils.getIdId("m4399_ope_id_ll_box_upgrade"));
        // The game box shortcut shows only when the model supports it, but the listener is
        // attached either way.
        boxUpgrade.setVisibility(updateInfo.isBoxUpgradeSupported() ? View.VISIBLE : View.GONE);
        boxUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap records update action 1 and opens a details page through GameBoxLauncher
                // with a trace string; this dialog stays open.
                UpdateStatistics.reportUpdateAction(1);
                new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace")).gameDetails().showPage(getOwnerActivity());
                try {
                    EventReporter.reportWithExtend(265,
                            new JSONObject()
                                    .put("pop_type",
                                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                    .put("function_state",
                                            ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                    ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                    ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                    .put("elements_name",
                                            ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_use_box")))
                                    .toString()
                    );
                } catch (Throwable ignored) {
                    SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
                }
            }
        });

        ((TextView) findViewById(ResUtils.getIdId("m4399_ope_upd_tv_message")))
                .setText(Html.fromHtml(updateInfo.getDescription().replaceAll("\r\n", "<br/>")));
        // The update time is treated as epoch milliseconds and printed as year-month-day in the
        // default locale.
        TextView updatedTime = (TextView) findViewById(ResUtils.getIdId("m4399_ope_upd_tv_time"));
        String time = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(updateInfo.getUpdateTime()));
        updatedTime.setText(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_time"), time));

        // CheckUpdateStep only lays out the first screen and binds the update button.
        runStep(new CheckUpdateStep());
    }

    @Override
    public void show() {
        super.show();
        try {
            EventReporter.reportWithExtend(264,
                    new JSONObject()
                            .put("pop_type",
                                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                            .put("function_state",
                                    ResUtils.getString2(updateInfo.isForceUpdate() ?
                                            ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                            ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                            .toString()
            );
        } catch (Throwable ignored) {
            SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
        }
    }

    /**
     * Counts the retry buttons offered after failed downloads. Because canRetry uses <=, counts 0
     * to 5 pass and the limit is reached at 6.
     */
    private static class RetryCounter {
        private static final int MAX_RETRIES = 5;
        private int count;

        public boolean canRetry() {
            return count <= MAX_RETRIES;
        }

        public void increment() {
            count += 1;
        }
    }

    /**
     * One screen of the dialog. run2 rewrites the shared views for that screen, so it must run on
     * the UI thread.
     */
    private interface UpgradeStep {
        void run2();
    }

    /**
     * First screen: shows the version title and an update button whose tap runs the server check.
     */
    private class CheckUpdateStep implements UpgradeStep {
        private void checkUpdate() {
            UpgradeManager.checkUpgrade(new ActionCallback<PaymentInfo>() {
                @Override
                public void onStart() {
                    // While the check runs, the spinner replaces the button and the state text
                    // says a check is in progress.
                    showProgress(true);
                    UpgradeDialog.this.setTextRes(ResUtils.getIdId("m4399_ope_upd_tv_state"),
                            ResUtils.getStringId("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int resultCode, String content, PaymentInfo data) {
                    switch (resultCode) {
                        // These two codes say there is no upgrade to take now: they are logged
                        // and the dialog closes, so its dismiss listener goes on.
                        case 10501:
                        case 610:
                            UpgradeManager.log.onError(content);
                            UpgradeDialog.this.dismiss();
                            break;
                        case 200:
                            // On code 200 the reply's data is cast to UpgradeModel and replaces
                            // the model that every later step reads.
                            updateInfo = (UpgradeModel) data;
                            // A package that is already downloaded skips the download screen and
                            // waits for a manual install tap; otherwise the download screen comes
                            // next.
                            runStep(updateInfo.isDownloaded() ? new InstallStep(false) : new DownloadStep());
                            break;
                        default:
                            // Other codes relabel the button as retry without changing its
                            // listener, so a tap runs checkUpdate again, with no retry limit.
                            UiHelper.showToastText(content);
                            UpgradeDialog.this.setTextRes(ResUtils.getIdId("m4399_id_tv_positive"),
                                    ResUtils.getStringId("m4399_action_retry"));
                            showProgress(false);
                    }
                }
            });
        }

        @Override
        public void run2() {
            // Resets the layout to the info view, with empty state text and the progress block
            // hidden.
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_info"), true);
            setText2(ResUtils.getIdId("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_progress"), false);
            UpgradeDialog.this.setTitle(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_title"), updateInfo.getVersion()));

            showPositiveButton(ResUtils.getStringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check starts before the tap is reported, so a reporting failure cannot
                    // block it.
                    checkUpdate();
                    try {
                        EventReporter.reportWithExtend(265,
                                new JSONObject()
                                        .put("pop_type",
                                                ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                        .put("function_state",
                                                ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                        ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                        ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name",
                                                ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_update_now")))
                                        .toString()
                        );
                    } catch (Throwable ignored) {
                        SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Redraws the speed, the completed size and the bar on its own timer every
     * REFRESH_INTERVAL_MS, however often progress events arrive. Only setCurrentBytes feeds it new
     * data.
     */
    private class ProgressTracker {
        public static final int REFRESH_INTERVAL_MS = 600;
        /**
         * Float, so the percent and megabyte math below runs in floating point.
         */
        private final float totalBytes;
        private final TextView speedView;
        private final TextView completedView;
        private final ProgressBar progressBar;
        /**
         * Byte count at the previous redraw; speed is the growth since then.
         */
        private long lastBytes;
        private long currentBytes;

        public ProgressTracker(long startBytes, float totalBytes) {
            this.totalBytes = totalBytes;

            this.speedView = (TextView) UpgradeDialog.this.findViewById(ResUtils.getIdId("m4399_ope_upd_tv_speed"));
            this.completedView = (TextView) UpgradeDialog.this.findViewById(ResUtils.getIdId("m4399_ope_upd_tv_completed_size"));
            this.progressBar = (ProgressBar) UpgradeDialog.this.findViewById(ResUtils.getIdId("m4399_ope_upd_progress"));

            lastBytes = startBytes;
            currentBytes = startBytes;
        }

        /**
         * Divides the bytes gained over one interval by 614.4 (600 ms times 1024 bytes per KB,
         * over 1000 ms) to get KB/s. For example, 614,400 bytes gives 1000.0 KB/S, and 1,258,291
         * bytes gives about 2048 KB/s.
         */
        private String formatSpeed() {
            // KB/s
            float current = (currentBytes - lastBytes) / (REFRESH_INTERVAL_MS * 1024F / 1000);
            // At 1024 KB/s and above, the value is divided by 1024, so the 2048 KB/s case prints
            // as 2.0 M/S.
            if (current < 1024) {
                return UpgradeDialog.this.format2("%.1f KB/S", current);
            } else {
                return UpgradeDialog.this.format2("%.1f M/S", current / 1024);
            }
        }

        private void refreshViews() {
            speedView.setText(formatSpeed());
            completedView.setText(UpgradeDialog.this.format2("%.1fM / %.1fM", currentBytes / 1.048576E06F,
                    totalBytes / 1.048576E06F));
            // Percent is the float ratio times 100, truncated by the int cast: 3,000,000 of
            // 12,000,000 bytes gives 25.
            progressBar.setProgress((int) ((currentBytes / totalBytes) * 100));
        }

        void setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
        }

        void start() {
            // The first redraw is posted with no delay through the speed view. Each run reposts
            // itself while bytes remain, so the loop stops after the redraw that sees the total
            // reached.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // lastBytes moves only after the redraw, so each speed reading covers exactly
                    // one interval of growth.
                    lastBytes = currentBytes;
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }
    }

    /**
     * Download screen: shows the title, the size text and a download button bound to
     * downloadClickListener.
     */
    private class DownloadStep implements UpgradeStep {
        /**
         * With a patch, the text shows the patch size and the full package size struck through,
         * both in the theme color; without one, it shows only the package size. Sizes are bytes
         * over 1,048,576, so 52,428,800 bytes prints as 50.0M.
         */
        private CharSequence buildSizeText() {
            final int themeColor = ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_primary"));
            final String packageSize = format2("%.1fM", updateInfo.getApkSize() / 1.048576E06F);
            if (updateInfo.hasPatch()) {
                final String patchSize = format2("%.1fM", updateInfo.getPatchSize() / 1.048576E06F);
                return StringUtils.formatResourceWithSpans(
                        ResUtils.getStringId("m4399_ope_upd_fmt_patch_size"),
                        // colors
                        new Pair<>(patchSize, new CharacterStyle[]{new ForegroundColorSpan(themeColor)}),
                        // strike through line
                        new Pair<>(packageSize, new CharacterStyle[]{new ForegroundColorSpan(themeColor), new StrikethroughSpan()})
                );
            } else {
                return StringUtils.formatResourceWithSpans(
                        ResUtils.getStringId("m4399_ope_upd_fmt_apk_size"),
                        // colors
                        new Pair<>(packageSize, new CharacterStyle[]{new ForegroundColorSpan(themeColor)})
                );
            }
        }

        @Override
        public void run2() {
            setTitle(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_title"), updateInfo.getVersion()));
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_progress"), false);

            TextView state = (TextView) findViewById(ResUtils.getIdId("m4399_ope_upd_tv_state"));
            state.setText(buildSizeText());

            // Hides any spinner left over from the check so that the download button is visible.
            showProgress(false);
            showPositiveButton(ResUtils.getStringId("m4399_ope_upd_action_download"), downloadClickListener);
        }
    }

    /**
     * Install screen. Building one sets installStarted, so later focus changes refresh the
     * downloaded-size text.
     */
    private class InstallStep implements UpgradeStep {

        /**
         * True after a finished download; false when the check found the package already
         * downloaded.
         */
        private final boolean autoInstall;

        public InstallStep(boolean auto) {
            this.autoInstall = auto;
            installStarted = true;
        }

        @Override
        public void run2() {
            UpgradeDialog.this.setTitle(
                    ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_upd_install_title"), updateInfo.getVersion()));
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_upd_ll_container_progress"), false);

            TextView state = (TextView) findViewById(ResUtils.getIdId("m4399_ope_upd_tv_state"));
            final int themeColor = ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_primary"));
            state.setText(StringUtils.formatResourceWithSpans(ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(format2("%.1fM", updateInfo.getDownloadedSize() / 1.048576E06F),
                            new CharacterStyle[]{new ForegroundColorSpan(themeColor)}),
                    new Pair<>(ResUtils.getString2(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(themeColor)})));
            if (autoInstall) {
                // Auto install waits 1000 ms on the main looper, with the spinner from the
                // download still showing, then hands off to installCallback.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.installUpgrade(updateInfo, installCallback);
                    }
                }, 1000);
            } else {
                // The manual path drops the spinner and waits for a tap that reports and then
                // installs, in the same way as installClickListener.
                showProgress(false);
                showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            EventReporter.reportWithExtend(265,
                                    new JSONObject()
                                            .put("pop_type",
                                                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_type_inner")))
                                            .put("function_state",
                                                    ResUtils.getString2(updateInfo.isForceUpdate() ?
                                                            ResUtils.getStringId("m4399_ope_report_udp_function_update") :
                                                            ResUtils.getStringId("m4399_ope_report_udp_function_not_update")))
                                            .put("elements_name",
                                                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_report_udp_element_install_now")))
                                            .toString()
                            );
                        } catch (Throwable ignored) {
                            SdkLog.logErrorWithThrowable(ignored, " exception: %s", ignored.getMessage());
                        }
                        UpgradeManager.installUpgrade(updateInfo, installCallback);
                    }
                });
            }
        }
    }
}
