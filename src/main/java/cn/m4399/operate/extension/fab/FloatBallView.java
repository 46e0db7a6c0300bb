/*
 * Hosts a FabBallView in its own panel window and drives it from raw touch events. A press records
 * its start and arms a long-press timer. Movement beyond the touch slop becomes a drag that moves
 * the window params. Release either ends the drag with a snap to the nearest edge or reports a
 * click. After the ball settles, a timer switches it to a docked look, rotated and faded toward
 * its edge; the next touch or an expand undoes it. Positions are stored in EncryptedPrefs as
 * screen fractions and rescaled when the screen size changes. WindowManager calls are guarded by
 * the attached flag, and failures are only logged.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * The floating ball's own window: holds the logo view, follows drags, tells clicks from drags,
 * docks to the nearest screen edge half hidden after a while, and remembers its position.
 */
@SuppressLint("ViewConstructor")
class FloatBallView extends FrameLayout {
    /**
     * These keys hold fractions of the screen width and height, not pixels.
     */
    private static final String KEY_X = "key_fab_position_x";
    private static final String KEY_Y = "key_fab_position_y";
    /**
     * The delay in milliseconds from settling to docking.
     */
    private static final long DOCK_DELAY = 3000;
    /**
     * How long in milliseconds a press must be held, without dragging, to count as a long press.
     */
    private static final long LONG_PRESS = 600;

    private final FabBallView ballView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final int touchSlop;
    private FloatBallListener listener;
    private int screenWidth, screenHeight;
    private int startSide = OperateConfig.PopWinPosition.POS_LEFT.ordinal();
    /**
     * attached becomes true only after addView succeeds. expanded blocks docking. longPressed
     * stops the following release from counting as a click.
     */
    private boolean attached, dragging, longPressed, expanded;
    private float downX, downY;
    /**
     * The window's position at the press, used as the origin for drag offsets.
     */
    private int downWindowX, downWindowY;
    private final Runnable dockTask = new Runnable() {
        @Override
        public void run() {
            dock();
        }
    };
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Setting longPressed here keeps the release that follows from being reported as a
            // click.
            longPressed = true;
            if (listener != null) {
                listener.onLongPress();
            }
        }
    };

    FloatBallView(Context context, FabBallView.BallConfig config) {
        super(context);
        ballView = new FabBallView(context, config);
        addView(ballView);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = WindowUtils.createLayoutParams(context);
        // The scaled touch slop is the distance a finger must move before a press becomes a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The screen size is read once here and changes afterwards only through onSizeChanged.
        Pair<Integer, Integer> size = WindowUtils.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    /**
     * The side the ball starts on when no position was saved: an ordinal of OperateConfig.PopWinPosition.
     */
    void setStartSide(int side) {
        startSide = side;
    }

    void setListener(FloatBallListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the red dot on the logo.
     */
    void setTouchEnabled(boolean enabled) {
        ballView.setShowCloseIcon(enabled);
    }

    int getWindowX() {
        return params.x;
    }

    int getWindowY() {
        return params.y;
    }

    int getBallSize() {
        return ballView.getBallSize();
    }

    boolean isAttached() {
        return attached;
    }

    void attachToWindow() {
        // Repeated calls are harmless; a failed addView is logged and leaves the view detached.
        if (attached) {
            return;
        }
        try {
            windowManager.addView(this, params);
            attached = true;
            scheduleDock();
        } catch (Exception e) {
            FabController.LOG.error("add ball view failed {0}", e.getMessage());
        }
    }

    void removeFromWindow(boolean immediate) {
        // The pending timers are removed even when the view is not attached, so neither fires
        // after removal.
        removeCallbacks(dockTask);
        removeCallbacks(longPressTask);
        if (!attached) {
            return;
        }
        // The flag is cleared before the removal call, so a failed removal still leaves the view
        // marked detached.
        attached = false;
        try {
            if (immediate) {
                windowManager.removeViewImmediate(this);
            } else {
                windowManager.removeView(this);
            }
        } catch (Exception e) {
            FabController.LOG.error("remove ball view failed {0}", e.getMessage());
        }
    }

    /**
     * Stores the position as fractions of the screen, so it survives rotation and restarts. Every
     * save is kept, whether or not the ball is being hidden (the flag its callers pass).
     */
    void savePosition(boolean hiding) {
        // An unknown size would divide by zero, so nothing is saved. Example: x 540 on a 1080 wide
        // screen saves 0.5.
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        EncryptedPrefs.writeFloat(KEY_X, params.x * 1.0f / screenWidth);
        EncryptedPrefs.writeFloat(KEY_Y, params.y * 1.0f / screenHeight);
    }

    /**
     * The saved position, else the configured start side at a third of the screen.
     */
    void restorePosition() {
        float fx = EncryptedPrefs.getFloat(KEY_X, -1f);
        float fy = EncryptedPrefs.getFloat(KEY_Y, -1f);
        // -1 means no position was saved. Example: 0.5 saved earlier becomes x 1200 on a 2400 wide
        // screen, before the snap.
        if (fx >= 0 && fy >= 0) {
            params.x = (int) (fx * screenWidth);
            params.y = (int) (fy * screenHeight);
        } else {
            int size = getBallSize();
            // startSide must be a valid PopWinPosition ordinal; any value that is not RIGHT, TOP
            // or BOTTOM starts on the left.
            switch (OperateConfig.PopWinPosition.values()[startSide]) {
                case POS_RIGHT:
                    params.x = screenWidth - size;
                    params.y = screenHeight / 3;
                    break;
                case POS_TOP:
                    params.x = screenWidth / 3;
                    params.y = 0;
                    break;
                case POS_BOTTOM:
                    params.x = screenWidth / 3;
                    params.y = screenHeight - size;
                    break;
                default:
                    params.x = 0;
                    params.y = screenHeight / 3;
                    break;
            }
        }
        // Even a restored position is snapped, which also refreshes the window, the listener and
        // the dock timer.
        snapToEdge();
    }

    /**
     * Tells the listener that the ball's window has moved, so the tip bubble can follow.
     */
    void onMoved() {
        if (listener != null) {
            listener.onMoved();
        }
    }

    /**
     * Expanded shows the whole ball and keeps it from docking; otherwise it docks after a while.
     */
    void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // The full look is restored first, so expanding shows the whole ball at once.
        undock();
        if (!expanded) {
            scheduleDock();
        }
    }

    /**
     * Moves the ball to the nearest screen edge.
     */
    void snapToEdge() {
        int size = getBallSize();
        int toLeft = params.x, toRight = screenWidth - size - params.x;
        int toTop = params.y, toBottom = screenHeight - size - params.y;
        // Example: screen 1080x1920, ball 100, at (200, 900) gives left 200, right 780, top 900
        // and bottom 920, so it snaps left to x 0. Ties go to left, then right, then top.
        int min = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
        if (min == toLeft) {
            params.x = 0;
            ballView.mode = FabBallView.MODE_LEFT;
        } else if (min == toRight) {
            params.x = screenWidth - size;
            ballView.mode = FabBallView.MODE_RIGHT;
        } else if (min == toTop) {
            params.y = 0;
            ballView.mode = FabBallView.MODE_TOP;
        } else {
            params.y = screenHeight - size;
            ballView.mode = FabBallView.MODE_BOTTOM;
        }
        // Only one axis is moved to the edge, so both axes are clamped to keep the other one on
        // screen.
        params.x = Math.max(0, Math.min(params.x, screenWidth - size));
        params.y = Math.max(0, Math.min(params.y, screenHeight - size));
        updateLayout();
        onMoved();
        scheduleDock();
    }

    void onSizeChanged(int w, int h) {
        // Unchanged sizes are ignored. Otherwise the position is saved as fractions of the old
        // size, then restored and scaled to the new one.
        if (w == screenWidth && h == screenHeight) {
            return;
        }
        savePosition(false);
        screenWidth = w;
        screenHeight = h;
        restorePosition();
    }

    private void updateLayout() {
        // When detached only params change; a later addView uses them.
        if (!attached) {
            return;
        }
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            FabController.LOG.error("update ball view failed {0}", e.getMessage());
        }
    }

    private void scheduleDock() {
        // Any pending dock is cancelled first, so at most one is queued; none is queued while
        // detached or expanded.
        removeCallbacks(dockTask);
        if (attached && !expanded) {
            postDelayed(dockTask, DOCK_DELAY);
        }
    }

    private void dock() {
        // Checked when the task runs, since a drag or an expand may have begun after it was
        // posted.
        if (dragging || expanded) {
            return;
        }
        // Left docks at 45, right at -45, and top or bottom do not rotate.
        int rotation = ballView.mode == FabBallView.MODE_LEFT ? 45
                : ballView.mode == FabBallView.MODE_RIGHT ? -45 : 0;
        ballView.setAlpha2(178);
        ballView.setRotation(rotation, 0.5f);
    }

    private void undock() {
        ballView.setAlpha2(255);
        ballView.setRotation(0, 0f);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downWindowX = params.x;
                downWindowY = params.y;
                dragging = false;
                longPressed = false;
                // A press cancels any pending dock and restores the full look before the
                // long-press timer starts.
                removeCallbacks(dockTask);
                undock();
                ballView.setPressedState(true);
                postDelayed(longPressTask, LONG_PRESS);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // The total distance from the press decides. Example: slop 8 and a move of (6, 6)
                // gives 8.49, which starts a drag and cancels the long press.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    removeCallbacks(longPressTask);
                    if (listener != null) {
                        listener.onDragStateChanged(getContext(), true);
                    }
                }
                if (dragging) {
                    // The offset is taken from the press point, not added up step by step, so
                    // rounding does not pile up.
                    params.x = downWindowX + (int) dx;
                    params.y = downWindowY + (int) dy;
                    updateLayout();
                    if (listener != null) {
                        listener.onPositionChanged(params.x, params.y);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                ballView.setPressedState(false);
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onDragStateChanged(getContext(), false);
                    }
                    // The drag-state change is reported before the snap, and onDragEnd after it.
                    snapToEdge();
                    if (listener != null) {
                        listener.onDragEnd();
                    }
                } else if (!longPressed && event.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onClick();
                    }
                    scheduleDock();
                } else {
                    scheduleDock();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    interface FloatBallListener {
        void onClick();

        void onLongPress();

        void onPositionChanged(int x, int y);

        void onDragStateChanged(Context context, boolean dragging);

        void onDragEnd();

        void onMoved();
    }
}
