/*
 * Ties one activity's floating ball, its tip bubble (snapper), the bottom close area and an
 * optional sensor popup together, and reacts to the ball's drag and click callbacks. hide()
 * attaches the ball and registers for layout callbacks, while show() tears everything down: it
 * saves the position, removes the windows, hides the bubble, unregisters and stops the popup.
 * During a drag, onPositionChanged shows the close area and tests it; onDragStateChanged hides it
 * and may open FabHideDialog. The ready flag gates clicks, and onVisibilityChanged measures how
 * long content opened by a click stays showing.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;

import org.json.JSONObject;

class FabPresenter implements
        FloatPanel,
        ActivityLayoutWatcher.WindowCallback,
        FloatBallView.FloatBallListener {

    private FabFactory.FabListener listener;
    private FloatBallView ball;
    private FloatingBubble snapper;
    private CloseAreaView closeArea;
    private FlipSupport popup;
    private ActivityLayoutWatcher gestureHelper;
    /**
     * Start of the current timing span; totalDuration accumulates spans that pauseTiming() splits.
     */
    private long startTime;
    private long totalDuration;
    private boolean paused;
    /**
     * Hash of the owning activity, exposed through getOwnerId().
     */
    private int ownerId;
    /**
     * Clicks reach the listener only while this is true; drags clear it, and a delayed task sets
     * it back.
     */
    private boolean ready = true;
    private boolean tracking;


    /**
     * Builds the views only for a live activity; otherwise they stay null and only the
     * null-checking methods (show, hideBall, setBallState, revealBall, showBallViews) skip their
     * view work.
     */
    FabPresenter(FabFactory.FabProxyBuilder builder) {
        Activity activity = builder.activity;
        if (AppChecker.isActivityAlive(activity)) {
            gestureHelper = new ActivityLayoutWatcher(activity);
            ball = FabBallView.createBuilder(activity)
                    .setLogoStyle(builder.ballType)
                    .build();
            ball.setStartSide(builder.ballSize);
            ownerId = activity.hashCode();
            closeArea = new CloseAreaView(activity);
            snapper = new FloatingBubble(activity);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        if (!isActive()) {
            return;
        }

        ball.setTouchEnabled(enable);
    }

    @Override
    public void onDragEnd() {
        // Blocks clicks right after a drag until a later onDragStateChanged runs its 500 ms reset.
        ready = false;
        ball.savePosition(false);
    }

    @Override
    public void addItem(FabFactory.TipConfig tip) {
        bind(tip, null);
    }

    @Override
    public void show() {
        // Closes any running timing span as a final, non-resumed end before the views are torn
        // down.
        onVisibilityChanged(false, false);
        if (ball != null) {
            ball.removeFromWindow(false);
            if (ball.isAttached()) {
                ball.savePosition(false);
            }
            ball.onMoved();
            closeArea.removeView();
            snapper.hideNow();
            gestureHelper.unregister();
        }
        if (popup != null) {
            popup.stop();
        }
        EventReporter.report(130);
    }

    @Override
    public void setListener(FabFactory.FabListener listener) {
        this.listener = listener;
    }

    @Override
    public void hide() {
        // Returns when already attached, so registration and the listener are not set twice. The
        // position is restored before attaching, so the window opens at the saved spot.
        if (ball.isAttached()) {
            return;
        }

        ball.restorePosition();
        gestureHelper.register(this);
        ball.setListener(this);
        ball.attachToWindow();
    }

    @Override
    public void onDestroyed(Activity activity) {
        show();
    }

    @Override
    public boolean isActive() {
        return ball.isAttached();
    }

    @Override
    public void onMoved() {
        // Anchors the bubble to the ball's current window position and size.
        int x = ball.getWindowX();
        int y = ball.getWindowY();
        int size = ball.getBallSize();
        snapper.showAt(x, y, size);
    }

    @Override
    public void bind(FabFactory.TipConfig tip, FabFactory.TipActionListener actionListener) {
        // Tips are dropped while the ball is detached; otherwise the tip is shown or queued and
        // the bubble is repositioned.
        if (!isActive()) {
            return;
        }

        snapper.showOrQueue(tip, actionListener);
        onMoved();
    }

    @Override
    public void release() {
        snapper.clearPending();
    }

    void showTip(boolean isHide, String showTitle, String hideTitle) {
        FabHideDialog.setStartGameHidden(isHide);
        // The popup is created once, on the first call with isHide false, and is attached to the
        // current activity then.
        if (popup == null) {
            // A hide request with no popup only shows the toast; the popup is never created in
            // that case.
            if (!isHide) {
                popup = new FlipSupport();
                popup.init(SdkProvider.getInstance().getActivity());
            }
        }

        if (isHide) {
            if (popup != null) {
                popup.stop();
            }
            UiHelper.showToastText(showTitle);
        } else {
            // popup is non-null here, because it was created just above whenever it was missing
            // and isHide is false. The toast shows showTitle when the sensor is supported and
            // hideTitle otherwise.
            popup.start();
            UiHelper.showToastText(FlipSupport.isSensorSupported() ? showTitle : hideTitle);
        }
    }

    void setBallState(boolean show) {
        if (ball != null) {
            ball.setExpanded(show);
        }
    }

    void hideBall(boolean smoothly) {
        if (ball != null) {
            ball.setVisibility(View.GONE);
            // Only a smooth hide saves the position before the window is removed.
            if (smoothly){
                ball.savePosition(true);
            }
            ball.removeFromWindow(true);
        }

        if (snapper != null) {
            snapper.setVisibility(View.GONE);
        }

        if (closeArea != null) {
            closeArea.hide();
        }
    }

    int getOwnerId() {
        return ownerId;
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(ball.getWindowX(), ball.getWindowY());
    }

    boolean isPortrait() {
        return FabHideDialog.isStartGameHidden();
    }

    /**
     * True only when the last drag point was over the close area and the ball is GONE.
     */
    boolean isCloseAreaShown() {
        return closeArea != null && closeArea.isHighlighted() &&
                ball.getVisibility() == View.GONE;
    }

    boolean isLandscape() {
        return FabHideDialog.isSensorSet();
    }

    boolean isBallVisible() {
        return isActive() && ball.getVisibility() == View.VISIBLE;
    }

    public void pauseTiming() {
        paused = true;
    }

    /**
     * Saves the position first, because hideBall(false) removes the window without saving. The
     * ball then reappears at that spot and snaps to an edge.
     */
    void revealBall() {
        if (ball != null) {
            ball.savePosition(true);
            hideBall(false);
            ball.restorePosition();
            showBallViews();
        }
    }

    void showBallViews() {
        if (ball != null) {
            ball.setVisibility(View.VISIBLE);
            ball.attachToWindow();
            ball.snapToEdge();
            if (popup != null) {
                popup.stop();
            }
        }

        if (snapper != null) {
            snapper.setVisibility(View.VISIBLE);
        }
    }

    void beginTracking() {
        tracking = true;
    }

    @Override
    public void onClick() {
        // Both a listener and the ready flag are required, so clicks during or just after a drag
        // are dropped.
        if (listener != null && ready) {
            // Begin timing.
            onVisibilityChanged(true, false);
            listener.onClick();
        }
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onPositionChanged(int x, int y) {
        // Each drag move hides the bubble, makes sure the close area is shown (it is added on
        // first use) and re-tests the highlight against the ball's coordinates.
        snapper.hideNow();
        closeArea.show();
        closeArea.checkHighlight(x, y);
    }

    @Override
    public void onDragStateChanged(Context context, boolean dragging) {
        // hide() does not clear the highlight, so a drag released over the bar still reads as a
        // hit. That case blocks clicks and may open the hide dialog.
        closeArea.hide();
        if (closeArea.isHighlighted() && !dragging) {
            ready = false;
            FabHideDialog.showIfNeeded(context);
        }
        EventReporter.report(1);
        // 延迟使能点击
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call schedules its own reset on the main thread, so ready returns 500 ms after
        // every drag state change, including the dialog case.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 500);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // A screen size change is passed to all three views; the close area repositions only if it
        // is attached.
        snapper.onSizeChanged(w, h);
        ball.onSizeChanged(w, h);
        closeArea.updateScreenSize(w, h);
    }

    @Override
    public void onVisibilityChanged(boolean showing, boolean resumed) {
        // Example: opened at t = 1000, then pauseTiming() is called, then resumed at 4000. That
        // adds 3000 to totalDuration, restarts at 4000 and reports nothing. Closing at 6000
        // reports 2000 + 3000 = 5000. A false call with tracking off does nothing.
        if (showing) {
            startTime = System.currentTimeMillis();
        } else if (tracking) {
            long endTime = System.currentTimeMillis();
            if (resumed && paused) {
                totalDuration += endTime - startTime;
                startTime = System.currentTimeMillis();
                paused = false;
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration", String.valueOf(endTime - startTime + totalDuration));
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventReporter.reportWithExtend(73, jsonObject.toString());
            // Event 72 is sent only for an uninterrupted span; in the example above totalDuration
            // is 3000, so it is skipped.
            if (!paused && totalDuration <= 0) {
                EventReporter.report(72);
            }

            totalDuration = 0;
            tracking = false;
        }
    }

    /**
     * Only ACTION_DOWN is checked, against a box around the ball's window position: for ball size
     * 156 at (100, 500), x must lie in (61, 334) and y in (448, 682). A position of (0, 0) is
     * skipped.
     */
    void handleBallClick(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                Pair<Integer, Integer> ballPosition = getBallPosition();
                Integer x = ballPosition.first;
                Integer y = ballPosition.second;
                int ballX = x == null ? 0 : x.intValue();
                int ballY = y == null ? 0 : y.intValue();

                if (ballX == 0 && ballY == 0) return;
                int ballSize = ball.getBallSize();
                SdkLog.forceLogErrorFormat("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
                int offset = ballSize / 2;

                String model = DeviceInfo.MODEL;
                SdkLog.forceLogMessage("operate:-- %s", model);

                // For a few device models, when the non-legacy layout is configured, negative
                // window coordinates are made positive before the box test.
                if (!OperateCenter.getInstance().getConfig().isLegacyLayout()
                        && (
                        model.equals("SM-G9730") ||
                                model.equals("ANE-TL00") ||
                                model.equals("V2199A") ||
                                model.contains("YAL-AL") ||
                                model.equals("V2196A") ||
                                model.equals("24129PN74C"))
                ) { //用于辅助点击悬浮球。适配悬浮球负值区域
                    ballX = Math.abs(ballX);
                    ballY = Math.abs(ballY);
                }

                SdkLog.forceLogErrorFormat("assist click x: %s, y: %s", rawX, rawY);
                if (rawX > (ballX - ballSize / 4) && rawX < (ballX + ballSize + offset) && rawY > (ballY - ballSize / 3) && rawY < (ballY + ballSize + offset / 3)) {
                    // A hit inside the box forwards a click to the provider's float button.
                    SdkProvider.getInstance().getFloatButton().onClick();//触发悬浮球点击
                }
                break;
            default:
                break;
        }
    }

}
