/*
 * Sends update-related statistics events through EventTracker, each gated by the server's
 * statistics flag, which is read again on every call. Every public report except reportInstall
 * first sends the shared game event. With reporting on, reportUpdateAction(TYPE_LABEL) sends
 * dujia-update-game and then dujia-update-yxh-label; with reporting off, it sends nothing.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;

public class UpdateStatistics {
    static final int TYPE_ACTION = 0;
    static final int TYPE_LABEL = 1;
    static final int TYPE_WAP_URL_NULL = 2;

    /**
     * Update scenario statistics.
     *
     * @param type one of TYPE_ACTION, TYPE_LABEL, TYPE_WAP_URL_NULL
     */
    public static void reportUpdateAction(int type) {
        reportGame();

        if (isReportEnabled()) {
            switch (type) {
                case TYPE_ACTION:
                    EventTracker.reportEvent("dujia-update-yxh-action");
                    break;
                case TYPE_LABEL:
                    EventTracker.reportEvent("dujia-update-yxh-label");
                    break;
                case TYPE_WAP_URL_NULL:
                    EventTracker.reportEvent("dujia-update-yxh-wap_url_null");
                    break;
                // An unknown type sends no type event, though the game event has already been
                // sent.
                default:
                    break;
            }
        }
    }

    private static boolean isReportEnabled() {
        // Read on each call, so a change in the server info takes effect from the next report.
        return SdkProvider.getInstance().getServerInfo().statistics.enabled;
    }

    /**
     * Report an in-app update download.
     */
    public static void reportDownload() {
        reportGame();

        if (isReportEnabled()) {
            EventTracker.reportEvent("dujia-update-inside-download");
        }
    }

    /**
     * Report an in-app update install.
     */
    public static void reportInstall() {
        // Unlike the other reports, reportInstall does not send the game event first.
        if (isReportEnabled()) {
            EventTracker.reportEvent("dujia-update-inside-install");
        }
    }

    /**
     * Report an update through the website.
     */
    public static void reportWap() {
        reportGame();
        if (isReportEnabled()) {
            EventTracker.reportEvent("dujia-update-wap");
        }
    }

    private static void reportGame() {
        if (isReportEnabled()) {
            EventTracker.reportEvent("dujia-update-game");
        }
    }
}
