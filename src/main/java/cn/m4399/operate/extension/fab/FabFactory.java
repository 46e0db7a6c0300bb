/*
 * Holds the builders and callback interfaces of the ball: FabProxyBuilder carries the activity,
 * ball type and ball size into a FabPresenter, and TipBuilder gathers a tip's texts and flags into
 * a TipConfig through build.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * 创建悬浮球的工厂
 */
class FabFactory {

    static FabProxyBuilder createBuilder(Activity activity) {
        return new FabProxyBuilder(activity);
    }

    static class FabProxyBuilder {
        final Activity activity;
        /**
         * Both stay 0 when the setter is not called.
         */
        int ballType = 0, ballSize = 0;

        FabProxyBuilder(Activity activity) {
            this.activity = activity;
        }

        FabProxyBuilder setBallType(int ballType) {
            this.ballType = ballType;
            return this;
        }

        FabProxyBuilder setBallSize(int ballSize) {
            this.ballSize = ballSize;
            return this;
        }
    }

    /**
     * Builder of the tip bound to the ball view.
     */
    static class TipBuilder {
        /**
         * Parts a caller does not set stay as empty strings and false.
         */
        String title = "", content = "", reportType = "";
        boolean showAction = false, showClose = false;

        TipBuilder title(String title) {
            this.title = title;
            return this;
        }

        TipBuilder content(String content) {
            this.content = content;
            return this;
        }

        TipBuilder reportType(String reportType) {
            this.reportType = reportType;
            return this;
        }

        TipBuilder showAction(boolean showAction) {
            this.showAction = showAction;
            return this;
        }

        TipBuilder showClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        TipConfig build() {
            return new TipConfig(this);
        }
    }

    /**
     * Takes content as text, reportType as type, showAction as showClickHint and showClose as
     * persistent; the non-final fields are not set by this constructor.
     */
    static class TipConfig {
        final String title, text, type;
        final boolean showClickHint, persistent;
        String[] actions, lines;
        float scale, posY, posX;
        int titleHeight, textHeight, lineHeight;

        TipConfig(TipBuilder b) {
            title = b.title;
            text = b.content;
            type = b.reportType;
            showClickHint = b.showAction;
            persistent = b.showClose;
        }
    }

    /**
     * FabController implements this and opens the user centre on each click.
     */
    interface FabListener {

        void onClick();
    }

    interface TipActionListener {
        void onAction();
    }
}
