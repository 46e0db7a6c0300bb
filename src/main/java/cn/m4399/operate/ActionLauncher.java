/*
 * Turns server-issued action configs into UI effects: opening web pages, launching other apps by
 * intent, downloading or installing apk files, and showing popups or toasts. requestAction or
 * execute stores an ActionConfig in the static pendingConfig. dispatch then switches on the action
 * type on the UI thread. When an app intent cannot be used, launchAction re-dispatches the
 * config's fallback type and args. Download actions go through handleDownload, which passes apk
 * URLs straight to downloadApk or first resolves a redirect on a worker thread via
 * RedirectResolver and ResolveCallback. resultCode, fromRetry, intentUnsupported and externalTrace
 * are static and shared, so only one action flow is tracked at a time.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.extension.index.HtmlOrientation;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a number of action types to handle various tasks.
 */
public class ActionLauncher {
    static SdkLogger LOG = LogHelper.createLogger("Action");

    /**
     * Endpoint that requestAction posts the device parameters and the key to.
     */
    private static final String ENTRY_URL = "https://api.example/openapiv2/enter-index.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * Config of the action flow in progress. execute, retryDownload and a successful requestAction
     * set it; dispatch, launchAction, launchIntent and onResult read it.
     */
    private static ActionConfig pendingConfig;
    /**
     * Code returned by execute and onResult. Each dispatch branch and launchIntent overwrite it,
     * so it reflects the last action processed.
     */
    private static int resultCode;

    /**
     * True only during a flow started by retryDownload; execute and onResult reset it. It makes
     * downloadApk prefer the cached fallback URL, and lets a download action with null args fetch
     * fallback args first.
     */
    private static boolean fromRetry;
    /**
     * Set by launchAction when an app intent could not be launched. While it is true,
     * handleDownload skips its early exit and downloads anyway.
     */
    private static boolean intentUnsupported;
    /**
     * Set by parseRuntime; when true, openWeibo and openWechat only show a toast and return.
     */
    private static boolean cloudRuntime;

    /**
     * Guards showDownloadDialog so at most one download dialog is shown. The dialog's initBody
     * sets it and its dismiss clears it.
     */
    private static boolean dialogShowing;

    /**
     * Last trace value copied from launched intent extras. reportAction and showDownloadDialog use
     * it when their args carry no trace of their own.
     */
    private static String externalTrace;

    /**
     * Sends event 199 with the localized action name, the trace and the location; nothing is sent
     * when extras is null. A trace in extras wins over the shared one, so extras without
     * "intent_external_trace" report whatever launchAction last stored.
     */
    private static void reportAction(String actionType, JSONObject extras) {
        if (extras == null) return;
        try {
            String trace = extras.optString("intent_external_trace");
            EventReporter.reportWithExtend(199,
                    new JSONObject()
                            .put("type", ResUtils.getString2(actionReportName(actionType)))
                            .put("intent_external_trace",
                                    TextUtils.isEmpty(trace) ? externalTrace : trace)
                            .put("location", extras.optString("location"))
                            .toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Action config.
     */
    public static class ActionConfig implements ResponseParser {
        /**
         * parse fills these fields. onResult compares key, and launchAction uses the fallback pair
         * when the primary intent cannot be launched.
         */
        String key;
        String actionType;
        JSONObject actionArgs;
        String fallbackType;
        JSONObject fallbackArgs;
        String rawJson;

        /**
         * A response counts as successful only when its "code" is 200 and "result" is present and
         * not JSON null.
         */
        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            return response.optInt("code") == 200 && !response.isNull("result");
        }

        /**
         * The whole response is kept in rawJson, wrapped as {"result": response}, and dispatch and
         * launchIntent attach it to their reports. String fields become empty strings when absent,
         * while action_args and fallback_args become null; reportAction skips null args.
         */
        @Override
        public void parse(JSONObject response) {
            JSONObject result = new JSONObject();
            try {
                result.put("result", response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawJson = result.toString();
            key = response.optString("key");
            actionType = response.optString("action_type");
            fallbackType = response.optString("fallback_type");
            actionArgs = response.optJSONObject("action_args");
            fallbackArgs = response.optJSONObject("fallback_args");
        }
    }

    private static SdkProvider provider() {
        return SdkProvider.getInstance();
    }

    /**
     * Shows a cancelable confirm dialog whose title, button labels and HTML prompt all come from
     * actionArgs. The positive button starts the task and shows the running toast only when a task
     * is given; with a null task both buttons just dismiss.
     */
    private static void showInstallDialog(
            Activity activity, DownloadTask task, JSONObject actionArgs) {
        new ConfirmDialog(activity,
                new BaseDialog.Params()
                        .setCancelable2(true)
                        .setTitle2(actionArgs.optString("title"))
                        .setNegativeButtonText(actionArgs.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButtonText(actionArgs.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (task != null) {
                                            task.start();
                                            UiHelper.showToastResource(
                                                    ResUtils.getStringId(
                                                            "m4399_download_toast_running"));
                                        }
                                    }
                                }),
                Html.fromHtml(actionArgs.optString("prompt")))
                .show();
    }

    /**
     * A popup is the install dialog without a task, so neither button starts anything.
     */
    private static void showPopup(Activity activity, JSONObject actionArgs) {
        showInstallDialog(activity, null, actionArgs);
    }

    /**
     * Shows the download dialog unless one is already visible. The user's choice is reported with
     * the trace from actionArgs or, when that is empty, the shared externalTrace. Declining
     * reports event 197. Accepting starts the task, if any, and reports 198 when direct is true
     * and 196 otherwise.
     */
    private static void showDownloadDialog(
            final Activity activity, final DownloadTask task, final JSONObject actionArgs,
            final boolean direct) {
        String trace = TextUtils.isEmpty(actionArgs.optString("intent_external_trace"))
                ? ActionLauncher.externalTrace : actionArgs.optString("intent_external_trace");
        // A request arriving while a dialog is up is dropped without feedback; the flag clears
        // only when that dialog is dismissed.
        if (dialogShowing) return;
        final String traceCopy = trace;
        new DownloadDialog(activity,
                new BaseDialog.Params()
                        .setTitle2(actionArgs.optString("title"))
                        .setNegativeButtonText(actionArgs.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        DownloadDialog.reportTrace(197, traceCopy);
                                    }
                                })
                        .setPositiveButtonText(actionArgs.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (task != null) {
                                            task.start();
                                            UiHelper.showToastResource(
                                                    ResUtils.getStringId(
                                                            "m4399_download_toast_running"));
                                        }
                                        DownloadDialog.reportTrace(
                                                direct ? 198 : 196,
                                                traceCopy);
                                    }
                                }),
                actionArgs.optString("prompt")) {
            // Clearing the flag on every dismiss path, including both button handlers, lets the
            // next download dialog appear.
            @Override
            public void dismiss() {
                ActionLauncher.dialogShowing = false;
                super.dismiss();
            }

            // Raising the flag here marks the dialog as showing for later showDownloadDialog
            // calls.
            @Override
            protected void initBody() {
                ActionLauncher.dialogShowing = true;
                super.initBody();
            }
        }.show();
    }

    /**
     * Opens the url in the SDK's HTML view with the given title and orientation string.
     */
    private static void openInnerLink(Activity activity, JSONObject actionArgs) {
        HtmlOrientation.openWithOrientation(activity, actionArgs.optString("title"),
                actionArgs.optString("url"), actionArgs.optString("orientation"));
    }

    /**
     * Sends the close broadcasts first, then loads the url through the float button's openUrl.
     */
    private static void openInnerSdk(Activity activity, JSONObject actionArgs) {
        WindowLayoutHelper.sendCloseBroadcasts(activity);
        SdkProvider.getInstance()
                .getFloatButton()
                .openUrl(actionArgs.optString("url"), false);
    }

    /**
     * Entry point for download actions. When AppChecker.isGameCenterInstalled() is true and no
     * earlier intent failed, it only shows the installed toast. Other URLs get a blocking progress
     * dialog while RedirectResolver looks up the redirect off the UI thread, and the flow then
     * continues in downloadApk.
     */
    private static void handleDownload(
            final Activity activity, final JSONObject actionArgs,
            final boolean direct) {
        if (AppChecker.isGameCenterInstalled() && !intentUnsupported) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_install_already"));
            return;
        }

        String url = actionArgs.optString("url");
        // Process apk file downloading
        if (url.contains(".apk")) {
            downloadApk(activity, actionArgs, direct);
            return;
        }

        // ResolveCallback dismisses this dialog on the UI thread once the resolver finishes,
        // whether or not the lookup succeeded.
        ProgressDialog dialog =
                new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        dialog.show();
        new Thread(new RedirectResolver(url, actionArgs, activity, dialog, direct)).start();
    }

    /**
     * Registers a tracker that reacts to the current state of the task for the chosen URL, then
     * requests that URL. Status 2 shows the running toast. Status 8 installs the finished file, or
     * reopens the download dialog if the file is gone. Status 0 shows the installed toast, and any
     * other status asks the user to download.
     */
    static void downloadApk(Activity activity, JSONObject actionArgs, boolean direct) {
        final Activity activityCopy = activity;
        final JSONObject actionArgsCopy = actionArgs;
        final boolean directCopy = direct;

        // The URL requested below is the cached fallback URL when in retry mode and that URL is
        // non-empty; otherwise it is actionArgs' url. Either way it passes through obtainTask
        // first.
        DownloadTracker tracker = new DownloadTracker() {
            @Override
            protected void handleDownloadRequest(DownloadTask task) {
                // 0: already installed, 2: running, 8: finished
                switch (DownloadTracker.obtainTask(task.getUrl()).refreshStatus()) {
                    case 2:
                        UiHelper.showToastResource(
                                ResUtils.getStringId("m4399_download_toast_running"));
                        break;
                    case 8:
                        if (new File(task.getFilePath()).exists()) {
                            // When installation fails, a different toast asks the user to open the
                            // file instead.
                            if (AppUtils.installApkPath(task.getFilePath())) {
                                UiHelper.showToastResource(
                                        ResUtils.getStringId("m4399_download_toast_success"));
                            } else {
                                UiHelper.showToastResource(
                                        ResUtils.getStringId("m4399_download_toast_open_file"));
                            }
                        } else {
                            showDownloadDialog(activityCopy, task, actionArgsCopy,
                                    directCopy);
                        }
                        break;
                    case 0:
                        UiHelper.showToastResource(
                                ResUtils.getStringId("m4399_download_toast_install_already"));
                        break;
                    // The dialog depends on the target package, which defaults to the hard-coded
                    // one when "package" is absent. That default gets the download dialog; any
                    // other package gets the install confirm dialog.
                    default:
                        String packageName =
                                actionArgsCopy.optString("package", "com.m4399.gamecenter");
                        if (packageName.equals("com.m4399.gamecenter")) {
                            showDownloadDialog(activityCopy, task, actionArgsCopy,
                                    directCopy);
                        } else {
                            showInstallDialog(activityCopy, task, actionArgsCopy);
                        }
                        break;
                }
            }
        };
        // request apk fetching
        tracker.onDownloadRequest(
                DownloadTracker.obtainTask(fromRetry && !TextUtils.isEmpty(
                        FallbackConfig.cachedFallback.optString("url")) ?
                        FallbackConfig.cachedFallback.optString("url") :
                        actionArgs.optString("url"))
                        .getUrl());
    }

    /**
     * Starts a new action flow: stores the config, clears fromRetry and dispatches the primary
     * type and args. The return value is the code set by dispatch's runnable only when this is
     * called on the UI thread, where runOnUiThread runs it at once. From another thread, it is
     * whatever the previous action left.
     */
    public static int execute(@NonNull final Activity activity, @NonNull ActionConfig action) {
        pendingConfig = action;

        fromRetry = false;
        Intent intent = new Intent();
        return dispatch(activity, intent, pendingConfig.actionType, pendingConfig.actionArgs);
    }

    /**
     * Maps an action type to the string resource used in reports. "app" and unknown types share
     * the "box" label.
     */
    private static int actionReportName(String actionType) {
        switch (actionType) {
            case "box":
            case "app":
                return ResUtils.getStringId("m4399_ope_action_report_box");
            case "inner_link":
                return ResUtils.getStringId("m4399_ope_action_report_inner_link");
            case "outer_link":
                return ResUtils.getStringId("m4399_ope_action_report_outer_link");
            case "download":
                return ResUtils.getStringId("m4399_ope_action_report_download");
            case "sdk":
                return ResUtils.getStringId("m4399_ope_action_report_inner_sdk");
            case "popup":
                return ResUtils.getStringId("m4399_ope_action_report_popup");
            case "toast":
                return ResUtils.getStringId("m4399_ope_action_report_toast");
            default:
                return ResUtils.getStringId("m4399_ope_action_report_box");
        }
    }

    /**
     * Handles a result delivered for a key. When key equals the pending config's key, the config's
     * primary action is dispatched with the given intent, or an empty one if null. Otherwise code
     * 37 is returned. key must be non-null.
     */
    public static int onResult(String key, Intent intent) {
        // Preset so that a non-matching key, or a dispatched branch that sets no code, returns 37.
        resultCode = 37;
        fromRetry = false;

        if (intent == null) intent = new Intent();

        if (pendingConfig != null && key.equals(pendingConfig.key)) {
            return dispatch(provider().getActivity(), intent, pendingConfig.actionType,
                    pendingConfig.actionArgs);
        }
        return resultCode;
    }

    /**
     * Compare version strings
     *
     * @return 0 if v1 == v2; 1 if v1 > v2; -1 if v1 < v2.
     */
    public static int compareVersion(String v1, String v2) {
        // Equal strings, including two empty ones, give 0, and an empty v2 with a non-empty v1
        // gives 1. Segments go through Integer.parseInt, so a non-numeric segment throws
        // NumberFormatException.
        if (v1.equals(v2)) return 0;
        if (TextUtils.isEmpty(v2)) return 1;

        String[] segments1 = v1.split("\\.");
        String[] segments2 = v2.split("\\.");

        // Comparison is numeric per segment. For "1.10" vs "1.9", 10 - 9 = 1, so the result is 1
        // even though the strings sort the other way.
        int shorter = Math.min(segments1.length, segments2.length);
        int cmp = 0;
        int i = 0;
        for (; i < shorter; i++) {
            cmp = Integer.parseInt(segments1[i]) - Integer.parseInt(segments2[i]);
            if (cmp != 0) break;
        }

        // All shared segments are equal here, so the longer version is greater only if a remaining
        // segment is above zero. "1.2.0" vs "1.2" gives 0, but "1.2.1" vs "1.2" gives 1.
        if (cmp == 0) {
            for (int j = i; j < segments1.length; j++) {
                if (Integer.parseInt(segments1[j]) > 0) return 1;
            }
            for (int j = i; j < segments2.length; j++) {
                if (Integer.parseInt(segments2[j]) > 0) return -1;
            }

            return 0;
        } else if (cmp > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Starts the intent only when the activity is alive, then applies the enter and exit
     * animations from SdkCore options and reports event 45 with the pending raw config. Code 31 is
     * set before startActivity, so it stays 31 even if starting throws. Any exception is logged
     * and sent through ErrorReporter instead of propagating.
     */
    private static void launchIntent(Activity activity, Intent intent) {
        try {
            if (AppChecker.isActivityAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                SdkCore.Options options = SdkCore.getOptions();
                activity.overridePendingTransition(options.enterAnim, options.exitAnim);

                EventReporter.reportWithExtend(45, pendingConfig.rawJson);
            } else {
                if (activity != null) {
                    LOG.error("use Intent Failed, activity {0} invalid",
                            activity.getClass().getName());
                } else {
                    LOG.error("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            LOG.error("action launch app failed {0}", e.getMessage());
            e.printStackTrace();
            new ErrorReporter()
                    .withAction("operate.action.launch_app")
                    .withIntent(intent)
                    .withThrowable(e)
                    .withEntry(activity.getClass().getSimpleName())
                    .send();
        }
    }

    /**
     * Builds an app intent from actionArgs and launches it. If it cannot be used, the pending
     * config's fallback action runs instead.
     */
    private static void launchAction(
            Activity activity, Intent intent, JSONObject actionArgs, String actionType) {
        intent.setAction(actionArgs.optString("action"));
        // An explicit "package" wins; "box" actions without one target the hard-coded default
        // package.
        if (!TextUtils.isEmpty(actionArgs.optString("package"))) {
            intent.setPackage(actionArgs.optString("package"));
        } else if ("box".equals(actionType)) {
            intent.setPackage("com.m4399.gamecenter");
        }

        String uriData = actionArgs.optString("uri_data");
        int flags = actionArgs.optInt("flags");
        // setFlags replaces any flags already on the intent; a flags value of 0, or a missing one,
        // leaves them unchanged.
        if (flags != 0) intent.setFlags(flags);
        if (!TextUtils.isEmpty(uriData)) intent.setData(Uri.parse(uriData));
        JSONObject extras = actionArgs.optJSONObject("extra");
        if (extras != null) {
            Iterator<String> iter = extras.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Integer and Boolean values keep their types. Everything else, including longs,
                // doubles and nested objects, is put as its string form.
                if (extras.opt(key) instanceof Integer) {
                    intent.putExtra(key, extras.optInt(key));
                } else if (extras.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extras.optBoolean(key));
                } else {
                    intent.putExtra(key, extras.optString(key));
                }
            }
            // Overwrites the shared trace whenever extras exist, with an empty string when they
            // lack the key.
            externalTrace = extras.optString("intent_external_trace");
        }

        String versionName = "";
        // "box" intents also carry the user's uid, the access token and the client id. The cached
        // version name is read for the check below.
        if ("box".equals(actionType)) {
            intent.putExtra("uid", provider().getUser().uid);
            intent.putExtra("access_token", provider().getUser().accessToken);
            intent.putExtra("client_id", provider().getServerInfo().clientInfo.clientId);
            versionName = AppUtils.getCachedVersionName();
        }

        // Launching needs a resolvable intent; for "box" it also needs a known version at least
        // equal to min_box_version. When min_box_version is absent, compareVersion gets an empty
        // v2 and returns 1, so any known version passes.
        if (AppChecker.canResolveIntent(intent) && (!"box".equals(actionType) ||
                (!TextUtils.isEmpty(versionName) && compareVersion(versionName,
                        actionArgs.optString("min_box_version")) >= 0))) {
            intentUnsupported = false;
            LOG.verbose("use intent {0}", intent);
            // Launching uses the provider's current activity, not the activity passed in.
            launchIntent(provider().getActivity(), intent);
            reportAction(actionType, extras);
        } else {
            LOG.warn("intent is not supported");
            intentUnsupported = true;
            // This reference check stops the fallback from re-dispatching itself. If the fallback
            // is also an unusable app action, the second pass arrives here with the fallback args
            // and stops.
            if (actionArgs != pendingConfig.fallbackArgs) {
                Intent retryIntent = new Intent();
                dispatch(activity, retryIntent, pendingConfig.fallbackType,
                        pendingConfig.fallbackArgs);
            }
        }
    }

    /**
     * Restarts the given config in retry mode: fromRetry is raised, and fallback args are fetched
     * on the UI thread. Once they arrive, the config's primary type and args are dispatched; the
     * fetched result object itself is not read. If the activity is not alive nothing is
     * dispatched, although pendingConfig and fromRetry have already changed.
     */
    public static void retryDownload(final Activity activity, ActionConfig actionToFallback) {
        pendingConfig = actionToFallback;

        fromRetry = true;
        if (AppChecker.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FallbackConfig.fetchFallbackArgs(new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(Result<JSONObject> result) {
                            dispatch(activity, new Intent(), pendingConfig.actionType,
                                    pendingConfig.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * The root interface to dispatch all actions.
     */
    private static int dispatch(final Activity activity, final Intent intent,
                                final String actionType, final JSONObject actionArgs) {
        // rawJson is captured before posting, so the reports use the config that was current at
        // call time, not whatever pendingConfig holds when the runnable runs.
        final String rawJson = pendingConfig.rawJson;
        // All branches run on the UI thread and write resultCode there, which is why the value
        // returned below depends on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    case "inner_link":
                        resultCode = 32;
                        openInnerLink(activity, actionArgs);
                        EventReporter.reportWithExtend(46, rawJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "outer_link":
                        // Jump to third party app through given outer link.
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        // Code 33 and both reports happen only if startActivity succeeds. When no
                        // app handles the URL, the exception is swallowed and the code keeps its
                        // earlier value.
                        try {
                            activity.startActivity(intent);
                            resultCode = 33;
                            EventReporter.reportWithExtend(47, rawJson);
                            reportAction(actionType, actionArgs);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "app":
                    case "box":
                        // These branches set no code here; launchIntent sets 31 only once an
                        // intent is actually started.
                        launchAction(activity, intent, actionArgs, actionType);
                        break;
                    case "download":
                        resultCode = 34;
                        // In retry mode without args, the args come from the fallback fetch. The
                        // download is treated as indirect, so accepting reports event 196, and
                        // event 48 is sent without the raw config.
                        if (fromRetry && actionArgs == null) {
                            FallbackConfig.fetchFallbackArgs(
                                    new ResultCallback<JSONObject>() {
                                        @Override
                                        public void onResult(
                                                Result<JSONObject> result) {
                                            handleDownload(activity,
                                                    result.getData(), false);
                                            EventReporter.report(48);
                                        }
                                    });
                        } else {
                            handleDownload(activity, actionArgs, true);
                            EventReporter.reportWithExtend(48, rawJson);
                        }
                        // This runs right away, so in the fetched-args case it sees the null
                        // actionArgs and sends nothing.
                        reportAction(actionType, actionArgs);
                        break;
                    case "sdk":
                        resultCode = 32;
                        openInnerSdk(activity, actionArgs);
                        reportAction(actionType, actionArgs);
                        break;
                    case "popup":
                        resultCode = 35;
                        showPopup(activity, actionArgs);
                        EventReporter.reportWithExtend(49, rawJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "toast":
                        resultCode = 36;
                        UiHelper.showToastText(actionArgs.optString("prompt"));
                        EventReporter.reportWithExtend(50, rawJson);
                        reportAction(actionType, actionArgs);
                        break;
                    default:
                        // NOP
                        break;
                }
            }
        });
        return resultCode;
    }

    /**
     * The flag is true only when "runtime" equals "yun" exactly; any other or missing value clears
     * it.
     */
    public static void parseRuntime(JSONObject response) {
        cloudRuntime = "yun".equals(response.optString("runtime"));
    }

    /**
     * Open weibo.
     */
    public static void openWeibo(
            final Activity activity, final String data, final OperateCallback callback) {
        // In that runtime the callback is never invoked and no event is reported.
        if (cloudRuntime) {
            UiHelper.showToastResource(
                    ResUtils.getStringId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        JSONObject object = new JSONObject();

        try {
            object.put("jumpPlatform",
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_action_name_weibo")));
            // When the package is installed, the watcher is registered before startActivity, and
            // data is appended unencoded as the uid query value. Otherwise the callback gets code
            // 3 and "jumpResult" is set to "failed". Event 203 is reported in both cases; on the
            // installed path it has no jumpResult.
            if (AppChecker.isPackageInstalled(WEIBO_PACKAGE)) {
                JumpResultWatcher.watch(activity, callback, object);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + data));
                activity.startActivity(intent);
            } else {
                UiHelper.showToastResource(
                        ResUtils.getStringId("m4399_ope_action_toast_weibo_install"));
                callback.onResult(3, "weibo client not installed");
                object.put("jumpResult", "failed");
            }
            EventReporter.reportWithExtend(203, object.toString());
        } catch (Exception e) {
            // Any exception, including ActivityNotFoundException from startActivity, is passed to
            // the callback as code 3 with its message.
            e.printStackTrace();
            callback.onResult(3, e.getMessage());
        }
    }

    /**
     * Open wechat.
     */
    public static void openWechat(
            final Activity activity, final String data, final OperateCallback callback) {
        if (cloudRuntime) {
            UiHelper.showToastResource(
                    ResUtils.getStringId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        JSONObject object = new JSONObject();

        try {
            object.put("jumpPlatform",
                    ResUtils.getString2(ResUtils.getStringId("m4399_record_publish_wechat")));
            // When the app is missing, the callback gets code 3 and the report records
            // "jumpResult" "failed".
            if (!AppChecker.isWeChatInstalled()) {
                UiHelper.showToastResource(
                        ResUtils.getStringId("m4399_ope_action_toast_wechat_install"));
                callback.onResult(3, "wechat not installed");
                object.put("jumpResult", "failed");
            } else {
                // The data is copied to the clipboard and a long toast is shown. The fixed
                // launcher component is started 1000 ms later on the main looper, with
                // FLAG_ACTIVITY_NEW_TASK, and the watcher is registered only at that point.
                ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(data);
                Toast.makeText(activity,
                        ResUtils.getStringId("m4399_ope_action_toast_copy_search"),
                        Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JumpResultWatcher.watch(activity, callback, object);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ComponentName name = new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.LauncherUI");
                        intent.setComponent(name);
                        activity.startActivity(intent);
                    }
                }, 1000);
            }
            // This report is sent immediately, before the delayed launch, and on success it
            // carries no jumpResult.
            EventReporter.reportWithExtend(203, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(3, e.getMessage());
        }
    }

    /**
     * Requests the action config for the given key; on server errors the message is shown as a
     * toast.
     */
    public static void requestAction(String key, final OperateCallback callback) {
        // The dialog is shown on the provider's activity and dismissed first in the callback, on
        // both success and failure.
        final Dialog dialog = ProgressDialog.show2(provider().getActivity(),
                ResUtils.getStringId("m4399_ope_loading"));

        // The key is added to the map returned by getDeviceParams and sent as a body parameter.
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("key", key);

        Request.post()
                .setUrl(ENTRY_URL)
                .addBodyParams(params)
                .executeTyped(ActionConfig.class, new ResultCallback<ActionConfig>() {
                    @Override
                    public void onResult(Result<ActionConfig> result) {
                        dialog.dismiss();

                        // Success only stores the config and reports code 0; nothing is dispatched
                        // until execute or onResult runs. Every failure reports code 3.
                        if (result.isSuccess()) {
                            pendingConfig = result.getData();
                            callback.onResult(0, result.getMessage());
                            return;
                        }

                        if (result.isServerError()) {
                            UiHelper.showToastText(result.getMessage());
                        }
                        callback.onResult(3, result.getMessage());
                    }
                });
    }
}
