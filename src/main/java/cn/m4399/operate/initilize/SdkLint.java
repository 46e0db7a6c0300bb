/*
 * Runs a fixed sequence of integration checks on the host app at startup and gathers every failure
 * into one IssueReport. The constructor captures the package name, PackageManager, target SDK and
 * a test bitmask read from a file in the SDK storage directory; runChecks then builds seven
 * LintCheck objects, runs each in order, and calls showReport. showReport optionally shows a
 * dialog, sends the issues as JSON through ErrorReporter and force-logs a text report. Each check
 * either returns true or records an issue, and a set mask bit makes its check report the issue
 * whatever the real state is, so the reporting path can be exercised on a correct setup.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.persist.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkLint {
    final String packageName;
    final PackageManager packageManager;
    final int targetSdk;
    final boolean debuggable;
    /**
     * Bits used by the checks: 0x01 debuggable, 0x02 file provider, 0x04 activity size, 0x08
     * activities, 0x10 services, 0x20 permissions, 0x40 assets.
     */
    final int lintMask;
    final IssueReport report;
    final AppConfig.InitIssueInfo options;

    public SdkLint(Context app, boolean debuggable, AppConfig.InitIssueInfo dlgOpts) {
        packageManager = app.getPackageManager();
        packageName = app.getPackageName();
        targetSdk = app.getApplicationInfo().targetSdkVersion;

        this.debuggable = debuggable;
        lintMask = readLintMask();
        options = dlgOpts;
        report = new IssueReport();
    }

    private int readLintMask() {
        // The file holds the mask as a binary string; trim drops a trailing newline, e.g. "101\n"
        // parses to 5, forcing the debuggable (0x01) and activity size (0x04) issues.
        String flag = FileUtil.readFile(SdkCore.getOptions().getStorageDir() + "/sdk_lint_flag");
        try {
            if (!TextUtils.isEmpty(flag)) {
                SdkLog.debugLogFormat("sdk lint mock flag red: %s", flag);
                return Integer.parseInt(flag.trim(), 2);
            }
        } catch (Throwable ignore) {
        }
        // An absent, empty or unparsable file gives 0, so no check is forced.
        return 0;
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set in the mask; each check passes a single bit, so
        // this is a plain bit test.
        return (lintMask & flag) == flag;
    }

    void runChecks(Activity host) {
        long start = System.currentTimeMillis();
        SdkLog.debugLogFormat("Start of SdkLint: %s", this);
        // The order of this list is the order issues appear in the dialog, the JSON and the log.
        List<LintCheck> checks = new ArrayList<>();
        checks.add(new DebuggableCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeCheck());
        checks.add(new RequiredActivitiesCheck());
        checks.add(new RequiredServicesCheck());
        checks.add(new RequiredPermissionsCheck());
        checks.add(new RequiredAssetsCheck());

        // Results are ignored so every check runs even after an earlier one records an issue.
        for (LintCheck check : checks) {
            check.run();
        }
        showReport(host);
        SdkLog.debugLogFormat("End of SdkLint, consumed(ms): %s",
                System.currentTimeMillis() - start);
    }

    // 提示用户或上报
    void showReport(Activity host) {
        // With no issues nothing is shown, sent or logged.
        if (report.issues.size() > 0) {
            if (options.showDialog) {
                new InitIssuesDialog(host, report.issues, options).show();
            }
            // Sent regardless of options.showDialog, so issues are still reported when the dialog
            // is suppressed.
            new ErrorReporter()
                    .withAction("init.check")
                    .put("issues", report.toJson())
                    .send();
            SdkLog.forceLogMessage("SDK Lint Result: %s", report.toReport(options));
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdk +
                ", debuggable=" + debuggable +
                ", mask=" + lintMask +
                ", output=" + report +
                '}';
    }

    // 校验项接口
    private interface LintCheck {
        // 执行检查，未发现问题返回true
        boolean run();
    }


    // 校验项检查结果
    static class IssueReport {
        /**
         * Shared by all checks of one SdkLint; issues are appended in check order.
         */
        List<LintIssue> issues = new ArrayList<>();

        // 导出校验结果
        String toJson() {
            try {
                // Each issue becomes an object with anchor, name and desc; the appended detail
                // lines are not included.
                JSONArray json = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    LintIssue issue = issues.get(i);
                    JSONObject uiJson = new JSONObject();
                    uiJson.put("anchor", issue.anchor);
                    uiJson.put("name", issue.subject);
                    uiJson.put("desc", issue.desc);
                    json.put(i, uiJson);
                }
                return json.toString();
            } catch (Exception ignore) {
                // On any JSON failure a bare "{}" is returned instead of an array.
                return "{}";
            }
        }

        // 检查报告
        String toReport(AppConfig.InitIssueInfo opts) {
            // The report starts with the configured title; each issue adds a line "subject:
            // wiki#anchor" followed by a tab-indented description and any detail lines.
            StringBuilder report = new StringBuilder(opts.title);
            for (int i = 0; i < issues.size(); i++) {
                LintIssue issue = issues.get(i);
                report.append("\n")
                        .append(issue.subject)
                        .append(": ")
                        .append(issue.toAnchor(opts.wikiUrl))
                        .append("\n\t")
                        .append(issue.desc);
                if (issue.detail.length() != 0) {
                    report.append(issue.detail);
                }
            }
            return report.toString();
        }

        // 记录问题，总是返回false
        boolean addIssue(LintIssue issue) {
            issues.add(issue);
            // Returning false lets each check record an issue and report failure in one return
            // statement.
            return false;
        }
    }

    static class LintIssue {
        /**
         * Collects item lines, each prefixed with a newline and tab, so toReport can append it
         * straight after the description.
         */
        private final StringBuilder detail = new StringBuilder();
        String anchor;
        String subject;
        String desc;

        /**
         * The subject is formatted without arguments and the description with args, which fill the
         * placeholders of the string resource.
         */
        LintIssue(String anchor, int subjectId, int descId, Object... args) {
            this.anchor = anchor;
            subject = formatMessage(subjectId);
            desc = formatMessage(descId, args);
        }

        private String formatMessage(int msgId, Object... args) {
            return ResUtils.getStringFormat(msgId, args);
        }

        LintIssue appendItems(Iterable<? extends CharSequence> items) {
            for (CharSequence item : items) {
                detail.append("\n\t").append(item);
            }
            return this;
        }

        LintIssue appendArray(String[] items) {
            for (String item : items) {
                detail.append("\n\t").append((CharSequence) item);
            }
            return this;
        }

        // 锚点：常用于WiKi跳转
        String toAnchor(String wiki) {
            // E.g. wiki "W" with anchor "file_provider" gives "W#file_provider".
            return wiki + "#" + anchor;
        }
    }

    // ------------------------------checks implements:-----------------------------------------

    // Debuggable
    private class DebuggableCheck implements LintCheck {

        @Override
        public boolean run() {
            // 友情提示调试版本
            if (debuggable || hasFlag(0x0001)) {
                // debuggable is the flag passed to the constructor, not read from the manifest
                // here.
                return report.addIssue(new LintIssue(
                        "debuggable_flag",
                        ResUtils.getStringId("m4399_ope_init_issue_debug_state_subject"),
                        ResUtils.getStringId("m4399_ope_init_issue_debug_state_desc")
                ));
            }
            return true;
        }
    }

    // FileProvider
    private class FileProviderCheck implements LintCheck {

        /**
         * Used only as the first format argument of the issue description.
         */
        private static final String fileProviderClass = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean run() {
            // The same authority hasOwnFileProvider requires; passed as the second format
            // argument.
            String provider = packageName + ".operate.FileProvider";
            LintIssue issue =
                    new LintIssue(
                            "file_provider",
                            ResUtils.getStringId("m4399_ope_init_issue_file_provider_subject"),
                            ResUtils.getStringId("m4399_ope_init_issue_file_provider_desc"),
                            FileProviderCheck.fileProviderClass,
                            provider
                    );

            // 模拟标志位：强制报告该问题
            if (hasFlag(0x0002)) {
                return report.addIssue(issue);
            }

            // 7.0之后才限制FileProvider
            if (targetSdk >= 24 && !PackageInspector.hasOwnFileProvider(packageManager, packageName)) {
                return report.addIssue(issue);
            }
            return true;
        }
    }

    // resizableActivity、configChanges
    private class ActivitySizeCheck implements LintCheck {

        @Override
        public boolean run() {
            LintIssue issue = new LintIssue(
                    "activity_size_mode",
                    ResUtils.getStringId("m4399_ope_init_issue_activity_size_mode_subject"),
                    ResUtils.getStringId("m4399_ope_init_issue_activity_size_mode_desc")
            );

            // 模拟标志位：强制报告该问题
            if (hasFlag(0x0004)) {
                return report.addIssue(issue);
            }

            // 设备7.0及以上时，检查是否禁止了resizeableActivity
            if (DeviceInfo.SDK_INT >= 24 && !PackageInspector.isResizeDisabled(packageManager, packageName)) {
                return report.addIssue(issue);
            }

            return true;
        }
    }

    // Required Activities
    private class RequiredActivitiesCheck implements LintCheck {
        /**
         * Compared by exact fully qualified name against the names declared in the manifest.
         */
        private final String[] activityNames = new String[]{
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",

                // 电信
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",

                // 联通
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",

                // 移动
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",

                // 慧眼
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean run() {
            LintIssue issue =
                    new LintIssue(
                            "activities_required",
                            ResUtils.getStringId("m4399_ope_init_issue_activity_required_subject"),
                            ResUtils.getStringId("m4399_ope_init_issue_activity_required_desc")
                    );
            if (hasFlag(0x0008)) {
                // In forced mode the full required list is shown, not just missing entries.
                return report.addIssue(issue.appendArray(activityNames));
            }

            // A failed manifest lookup yields an empty list, so the check passes.
            List<String> missing = PackageInspector.findMissingActivities(packageManager, packageName, activityNames);
            if (missing.size() != 0) {
                return report.addIssue(issue.appendItems(missing));
            }
            return true;
        }
    }

    // Required Service
    private class RequiredServicesCheck implements LintCheck {
        private final String[] serviceNames = new String[]{
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean run() {
            LintIssue issue =
                    new LintIssue(
                            "services_required",
                            ResUtils.getStringId("m4399_ope_init_issue_service_required_subject"),
                            ResUtils.getStringId("m4399_ope_init_issue_service_required_desc")
                    );
            if (hasFlag(0x0010)) {
                return report.addIssue(issue.appendArray(serviceNames));
            }

            // As with activities, a lookup failure returns no missing names and the check passes.
            List<String> missing = PackageInspector.findMissingServices(packageManager, packageName, serviceNames);
            if (missing.size() != 0) {
                return report.addIssue(issue.appendItems(missing));
            }
            return true;
        }
    }

    // Required Permissions
    private class RequiredPermissionsCheck implements LintCheck {
        private static final String storagePermission = "android.permission.READ_EXTERNAL_STORAGE";
        private static final String installPermission = "android.permission.REQUEST_INSTALL_PACKAGES";
        /**
         * Required at any targetSdk; the install and storage permissions below depend on it.
         */
        private final String[] permissionNames = new String[]{
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",

                "android.permission.GET_TASKS"
        };

        @Override
        public boolean run() {
            LintIssue issue =
                    new LintIssue(
                            "permissions_required",
                            ResUtils.getStringId("m4399_ope_init_issue_permission_required_subject"),
                            ResUtils.getStringId("m4399_ope_init_issue_permission_required_desc")
                    );
            if (hasFlag(0x0020)) {
                return report.addIssue(issue.appendArray(permissionNames));
            }

            List<String> missing = new ArrayList<>();
            // If the permission lookup fails this list is empty, so every required permission is
            // reported missing, unlike the activity and service checks.
            List<String> requested =
                    PackageInspector.findRequestedPermissions(packageManager, packageName);
            // 基本权限
            for (String name : permissionNames) {
                if (!requested.contains(name)) {
                    missing.add(name);
                }
            }
            // 8.0需要安装权限
            if (targetSdk >= Build.VERSION_CODES.O && !requested.contains(installPermission)) {
                missing.add(installPermission);
            }

            // 13.0之后无需该权限
            if (targetSdk < Build.VERSION_CODES.TIRAMISU && !requested.contains(storagePermission)) {
                missing.add(storagePermission);
            }

            if (missing.size() > 0) {
                return report.addIssue(issue.appendItems(missing));
            }
            return true;
        }
    }

    // Required assets
    private class RequiredAssetsCheck implements LintCheck {
        /**
         * Paths are relative to the assets root, as AssetManager.open expects.
         */
        private final String[] assetNames = new String[]{
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini"
        };

        @Override
        public boolean run() {
            LintIssue issue =
                    new LintIssue(
                            "assets_required",
                            ResUtils.getStringId("m4399_ope_init_issue_assets_required_subject"),
                            ResUtils.getStringId("m4399_ope_init_issue_assets_required_desc")
                    );

            if (hasFlag(0x0040)) {
                return report.addIssue(issue.appendArray(assetNames));
            }

            // If no app context is available, findMissingAssets opens nothing and this check
            // passes.
            List<String> missing = PackageInspector.findMissingAssets(assetNames);
            if (missing.size() > 0) {
                return report.addIssue(issue.appendItems(missing));
            }
            return true;
        }
    }
}
