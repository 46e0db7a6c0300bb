/*
 * Shows tips one at a time as a bubble in its own window beside a trigger point. showOrQueue
 * measures each tip and shows it at once when the auto-hide timer is idle, or otherwise appends it
 * to the pending list. showAt must then be called to pick a side, place the window and add or
 * update it. The five-second timer, a press on the icon and showNext move through the queue, and
 * hideNow removes the window and drops everything. The pending list feeds the counter and the
 * collapse state of the base view.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.extension.fab.FabFactory.TipActionListener;
import cn.m4399.operate.extension.fab.FabFactory.TipConfig;
import cn.m4399.operate.provider.SdkProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Floating bubble view which represents tips on trigger nodes.
 */
class FloatingBubble extends BubbleView implements ActivityLayoutWatcher.SizeCallback {
    /**
     * Extra pixels added to the trigger size when deciding which screen edge the trigger is near.
     */
    private static final int EDGE_GAP = 5;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final List<QueuedPop> pending = new ArrayList<>();
    private final AutoHideTimer hideTimer = new AutoHideTimer();
    /**
     * Updated by onSizeChanged; used by sideOf and by the right-edge placement.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Whether the window manager holds this view; it chooses between addView and updateViewLayout.
     */
    private boolean attached;
    private QueuedPop current;
    /**
     * Last trigger position and size, reused by showNext to place the next tip.
     */
    private int touchX;
    private int touchY;
    private int touchSize;

    FloatingBubble(Context context) {
        super(context, newBuilder(context).getStyle());

        params = WindowUtils.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = WindowUtils.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    /**
     * Sends eventId with a JSON extra holding the current tip's title, or its text when the title
     * is empty, plus its type. With no current tip nothing is sent, and on a JSON error the report
     * goes out with null data.
     */
    private void reportEvent(int eventId) {
        String data = null;
        try {
            if (current == null) {
                return;
            }
            data = new JSONObject()
                    .put("fab_title", TextUtils.isEmpty(current.model.title)
                            ? current.model.text
                            : current.model.title)
                    .put("fab_type", current.model.type)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventReporter.reportWithExtend(eventId, data);
    }

    /**
     * Measures the tip first, with the title paint and then the body paint set, because
     * measureBody reads widths from the paint. An idle timer means no tip is showing, so the tip
     * becomes current at once and the timer starts; otherwise it waits in pending. Putting it on
     * screen still needs showAt.
     */
    void showOrQueue(TipConfig popTip, TipActionListener listener) {
        if (popTip == null) {
            return;
        }

        final QueuedPop queuedPop = new QueuedPop(popTip, listener);

        setupTitlePaint();
        BubbleView.measureTitle(popTip, style.dimens);
        setupBodyPaint();
        BubbleView.measureBody(popTip, paint, style.dimens);

        if (hideTimer.isIdle()) {
            setListener(listener);
            model = popTip;
            hideTimer.startTimer();
            current = queuedPop;
            reportEvent(193);
        } else {
            pending.add(queuedPop);
        }
    }

    void showAt(int atX, int atY, int size) {
        if (model == null) {
            return;
        }

        // When the long side is unknown or the config is immersive, no status-bar offset is used;
        // otherwise the offset becomes the leftmost allowed x.
        int longSide = StatusBarInsetHelper.getLongSide();
        int statusBarHeight;
        if (longSide == 0 || OperateCenter.getInstance().getConfig().isImmersive()) {
            statusBarHeight = 0;
        } else {
            statusBarHeight =
                    StatusBarInsetHelper.getStatusBarHeight(SdkProvider.getInstance().getActivity());
        }

        // Touch position(gravity) of trigger node.
        touchX = atX;
        touchY = atY;
        touchSize = size;

        int maxWidth = style.dimens.maxWidth;
        // For sides 1 and 2 the bubble sits beside the trigger, vertically centred on it, with the
        // arrow at mid-edge. For sides 3 and 4 it sits below or above, horizontally centred unless
        // that would cross a screen edge.
        int fabSide = sideOf(atX, atY, size + EDGE_GAP);
        if (fabSide == 2) {
            arrow.setAnchor(0.5f, 0.5f);
            // Pos.
            params.x = atX - maxWidth - (style.icon.tintIcon ? style.dimens.arrowSize : 0);
            // The bubble's right edge meets the trigger's left edge, moved a further arrowSize
            // when tintIcon is set.
            params.y = atY + (size >> 1) - (measureHeight() >> 1);
        } else if (fabSide == 1) {
            arrow.setAnchor(0.5f, 0.5f);
            params.x = atX + size + (style.icon.tintIcon ? style.dimens.arrowSize : 0);
            params.y = atY + (size >> 1) - (measureHeight() >> 1);
        } else if (fabSide == 3) {
            int centerX = atX + (size >> 1);
            int shiftY = atY + size;

            // Near the left edge the bubble starts at x 0, later raised to the status-bar offset.
            // The anchor follows the trigger centre but stays at least 1.5 arrowSize from the
            // edge; at density 2 that is 24 / 400 = 0.06.
            if (centerX < statusBarHeight + (maxWidth >> 1)) {
                float about = centerX - statusBarHeight;
                float theta = (style.dimens.arrowSize << 1) * 3 / 4.0f;
                // Near the left edge.
                if (about < theta) {
                    arrow.setAnchor(theta / maxWidth, 0);
                } else {
                    arrow.setAnchor((centerX - statusBarHeight) * 1.0f / maxWidth, 0);
                }
                params.x = 0;
                params.y = shiftY;
            } else if (centerX > screenWidth - (maxWidth >> 1)) {
                // Right side.
                float gapFromRight = (screenWidth - centerX) * 1.0f / maxWidth;
                // Pinned to the right screen edge, with the anchor measured back from the right.
                // Example: screen width 1080, centre 1000 and maxWidth 400 give a gap of 0.2 and
                // an anchor of 0.8, so the pointer sits at 680 + 320 = 1000.
                arrow.setAnchor(1 - gapFromRight, 1 - gapFromRight);
                params.x = screenWidth - maxWidth;
                params.y = shiftY;
            } else {
                // Center
                arrow.setAnchor(0.5f, 0.5f);
                params.x = centerX - (maxWidth >> 1);
                params.y = shiftY;
            }
        } else {
            int centerX = atX + (size >> 1);
            // Above the trigger: y is the trigger top minus the bubble height, moved up by
            // arrowSize when tintIcon is set.
            int shiftY = atY - (style.icon.tintIcon ? style.dimens.arrowSize : 0);

            if (centerX < statusBarHeight + (maxWidth >> 1)) {
                float about = centerX - statusBarHeight;
                float theta = (style.dimens.arrowSize << 1) * 3 / 4.0f;
                // Near the left edge.
                if (about < theta) {
                    arrow.setAnchor(theta / maxWidth, 0);
                } else {
                    arrow.setAnchor((centerX - statusBarHeight) * 1.0f / maxWidth, 0);
                }
                params.x = 0;
                params.y = shiftY - measureHeight();
            } else if (centerX > screenWidth - (maxWidth >> 1)) {
                // Right side.
                float gapFromRight = (screenWidth - centerX) * 1.0f / maxWidth;
                arrow.setAnchor(1 - gapFromRight, 1 - gapFromRight);
                params.x = screenWidth - maxWidth;
                params.y = shiftY - measureHeight();
            } else {
                // Center
                arrow.setAnchor(0.5f, 0.5f);
                params.x = centerX - (maxWidth >> 1);
                params.y = shiftY - measureHeight();
            }
        }

        // Padding of arrow.
        arrow.setSide(fabSide, style.dimens.arrowSize);
        // Keeps the bubble no further left than the status-bar offset, which is zero in the cases
        // above.
        if (params.x < statusBarHeight) {
            params.x = statusBarHeight;
        }
        // The side insets and the tip may change the size, so layout is requested before the
        // window is added or updated.
        requestLayout();

        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Just update the layout params
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the model, stops the timer and empties the queue, but keeps the window attached.
     */
    void clearPending() {
        model = null;
        hideTimer.stopTimer();
        pending.clear();
    }

    /**
     * Does the same as clearPending, then removes the window at once if attached; a failure is
     * logged and the flag stays cleared.
     */
    void hideNow() {
        model = null;
        hideTimer.stopTimer();
        pending.clear();

        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.LOG.d("remove pop view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Number of queued tips, shown by the base view's counter.
     */
    @Override
    int count() {
        int count = 0;
        for (QueuedPop ignored : pending) {
            ++count;
        }
        return count;
    }

    @Override
    boolean hasPending() {
        return count() > 0;
    }

    /**
     * Top wins over bottom, and both win over right; everything else counts as left. Example with
     * a 1920 px tall screen and a threshold of 105: y 100 gives 3, and y 1850 gives 4.
     */
    private int sideOf(int x, int y, int size) {
        return y <= size
                ? 3
                : y >= screenHeight - size
                ? 4
                : x >= screenWidth - size
                ? 2
                : 1;
    }

    /**
     * Called on layout size changes, so later placement uses the current screen size.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Reports event 195, then advances. For a persistent tip, non-persistent tips are first
     * dropped from the queue.
     */
    @Override
    void onBodyClick(boolean explicit) {
        super.onBodyClick(explicit);
        reportEvent(195);
        if (!model.persistent) {
            showNext(false);
        } else {
            for (Iterator<QueuedPop> iterator = pending.iterator(); iterator.hasNext(); ) {
                QueuedPop pop = iterator.next();
                if (!pop.model.persistent) {
                    iterator.remove();
                }
            }
            showNext(false);
        }
    }

    @Override
    void onMore() {
        super.onMore();
        reportEvent(194);
    }

    /**
     * Makes the head of the queue current, reports it, places it at the last trigger position and
     * restarts the five-second timer; with an empty queue the bubble is hidden. showAt must have
     * run once so the stored trigger values are set.
     */
    @Override
    void showNext(boolean explicit) {
        super.showNext(explicit);
        if (!pending.isEmpty()) {
            final QueuedPop queuedPop = pending.get(0);
            current = queuedPop;
            reportEvent(193);
            pending.remove(0);

            this.model = queuedPop.model;
            setListener(queuedPop.listener);
            showAt(touchX, touchY, touchSize);

            hideTimer.stopTimer();
            hideTimer.startTimer();
            invalidate();
        } else {
            hideNow();
        }
    }

    /**
     * The counter row appears only for a persistent tip while tips are still queued.
     */
    @Override
    boolean isCollapsed() {
        return !model.persistent || !hasPending();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * A five-second countdown with one-second ticks. idle is true before the first start, after a
     * stop and after finishing, and showOrQueue reads it to decide whether a tip must wait.
     */
    private class AutoHideTimer extends CountDownTimer {
        private boolean idle;

        AutoHideTimer() {
            super(1000 * 5, 1000);
            idle = true;
        }

        void startTimer() {
            idle = false;
            start();
        }

        void stopTimer() {
            idle = true;
            cancel();
        }

        boolean isIdle() {
            return idle;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Tick each second.
        }

        @Override
        public void onFinish() {
            // Time is up, move on to the next tip.
            idle = true;
            showNext(false);
        }
    }

    /**
     * Keeps each tip together with the listener that receives its hint press.
     */
    final class QueuedPop {
        TipConfig model;
        TipActionListener listener;

        QueuedPop(TipConfig tip, TipActionListener listener) {
            this.model = tip;
            this.listener = listener;
        }
    }
}
