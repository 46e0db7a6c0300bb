/*
 * Shows a view as a panel window over the SDK's current activity and keeps at most one such banner
 * on screen at a time. show adds the view unless the static isDisplayed flag is set; in that case
 * the banner goes into EventQueue instead. dismiss removes the view, clears the flags and shows
 * the next queued banner. setContentView must come before the binding, text and countdown methods.
 * Delays and countdowns run as Handler or view posts.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * A notification banner shown in a window over the current activity.
 */
public class BannerNotification {
    /**
     * Key of spf to save closes count.
     */
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";

    /**
     * The maximum number of counted closes.
     */
    public static final int MAX_CLOSE_COUNT = 3;

    /**
     * A countdown that counts in seconds.
     */
    private static final long COUNTDOWN_INTERVAL = 1000L;

    /**
     * Whether this banner is currently added to the window.
     */
    public boolean shown;

    /**
     * Indicates whether a {@link cn.m4399.operate.BannerNotification} is shown at the moment.
     */
    private static boolean isDisplayed;

    /**
     * Whether banners slide in when shown.
     */
    private static boolean keepAlive;

    /**
     * Whether the banner is closed automatically when shown from the queue.
     */
    public boolean autoClose;

    /**
     * These params are reused on every show, and x keeps its value between shows, so a nonzero x
     * from setX skips the default margin.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private View contentView;
    /**
     * Taken from the activity on each show and kept for slideIn and dismiss.
     */
    private WindowManager windowManager;

    /**
     * Instances come only from create(). The banner has wrap-content size, is anchored to the top
     * end corner, and uses the banner animation style looked up by name.
     */
    private BannerNotification() {
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.windowAnimations = ResUtils.getStyleId("m4399AnimBanner");
    }

    /**
     * Moves x from -width back to the resting offset in steps of width / 8, one step every 20 ms
     * after a 10 ms start. For width 800 the steps are -700, -600 … -100, 0, and at 0 x becomes
     * the saved offset and the loop stops. It uses a Handler on the calling thread's looper, so
     * show needs a looper thread.
     */
    private void slideIn(final int width, final int x) {
        final Handler mainThread = new Handler();
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutParams.x += width / 8;
                layoutParams.x = layoutParams.x >= -1 ? x : layoutParams.x;
                // If the view is already gone, the error is printed and the steps carry on until
                // the resting offset is reached.
                try {
                    windowManager.updateViewLayout(contentView, layoutParams);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (layoutParams.x < -1) {
                    mainThread.postDelayed(this, 20);
                } else {
                    mainThread.removeCallbacks(this);
                }
            }
        }, 10);
    }

    public static BannerNotification create() {
        return new BannerNotification();
    }

    public BannerNotification setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    /**
     * Does nothing unless a content view is set and contains a view with this id.
     */
    public BannerNotification bindActionById(int idRes, View.OnClickListener clickListener) {
        if (contentView != null) {
            View view = contentView.findViewById(idRes);
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
        return this;
    }

    /**
     * Posts to the main looper, so any thread may call it; if the banner is no longer shown by
     * then, dismiss does nothing.
     */
    public BannerNotification dismissAfter(long millisInFuture) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, millisInFuture);

        return this;
    }

    /**
     * Shows the close label with whole seconds and counts down once a second. For 5000 ms it shows
     * 5, then 4, 3, 2 and 1 one second apart; at the fifth second it schedules dismiss one second
     * later. Below 1000 ms the count is 0 and the tick does nothing, so there is no automatic
     * dismiss.
     */
    public BannerNotification setCountdownText(long millisInFuture, final boolean countClose) {
        final TextView negative = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_banner_action_negative"));
        if (negative == null) {
            return this;
        }

        long seconds = millisInFuture / COUNTDOWN_INTERVAL;
        negative.setText(ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_close_count"), seconds));
        final Runnable runnable = new Runnable() {
            long remaining = seconds;

            @Override
            public void run() {
                if (remaining > 1) {
                    negative.setText(
                            ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_close_count"), --remaining));
                    negative.postDelayed(this, COUNTDOWN_INTERVAL);
                } else if (remaining == 1) {
                    negative.removeCallbacks(this);
                    dismissAfter(1000);
                }
            }
        };
        negative.postDelayed(runnable, COUNTDOWN_INTERVAL);
        // A tap stops the countdown and dismisses the banner. With countClose it also bumps the
        // persisted close counter, which stops growing at 3.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countClose) {
                    if (EncryptedPrefs.readInt(CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                        EncryptedPrefs.writeInt(CLOSE_COUNTER_KEY, EncryptedPrefs.readInt(CLOSE_COUNTER_KEY, 0) + 1);
                    }
                }
                negative.removeCallbacks(runnable);
                dismiss();
            }
        });

        return this;
    }

    public BannerNotification setPositiveClick(View.OnClickListener clickListener) {
        return bindActionById(ResUtils.getIdId("m4399_ope_id_banner_action_positive"), clickListener);
    }

    public BannerNotification setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    /**
     * textFormat takes one integer argument, the remaining seconds, and the result is rendered as
     * HTML. The countdown works as in setCountdownText but never touches the close counter. For 0
     * or less, the text is shown unformatted and a tap only dismisses.
     */
    public BannerNotification setCountdownHtml(final String textFormat, long millisInFuture) {
        final TextView negative = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_banner_action_negative"));
        if (negative == null) {
            return this;
        }

        if (millisInFuture > 0) {
            long seconds = millisInFuture / COUNTDOWN_INTERVAL;
            negative.setText(Html.fromHtml(String.format(textFormat, seconds)));

            final Runnable runnable = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        negative.setText(Html.fromHtml(String.format(textFormat, --remaining)));
                        negative.postDelayed(this, COUNTDOWN_INTERVAL);
                    } else if (remaining == 1) {
                        negative.removeCallbacks(this);
                        dismissAfter(1000);
                    }
                }
            };
            negative.postDelayed(runnable, COUNTDOWN_INTERVAL);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negative.removeCallbacks(runnable);
                    dismiss();
                }
            });
        } else {
            negative.setText(textFormat);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return this;
    }

    /**
     * Needs a content view and a live SDK activity, otherwise nothing happens. alive is stored in
     * the static keepAlive first, so it also decides how later queued banners appear. An exception
     * is printed and swallowed; if addView throws, shown stays false.
     */
    @SuppressLint("WrongConstant")
    public BannerNotification show(boolean alive) {
        try {
            keepAlive = alive;
            Activity activity = SdkProvider.getInstance().getActivity();
            if (contentView != null && AppChecker.isActivityAlive(activity)) {
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (isDisplayed) {
                    EventQueue.getInstance().enqueue(this);
                    return this;
                }

                if (windowManager != null) {
                    // A non-focusable panel tied to the activity's decor window token, so input
                    // stays with the activity.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                    int px = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width"));
                    // A zero x means no offset has been chosen yet: banners without autoClose get
                    // the default margin, and auto-close ones stay at 0.
                    if (layoutParams.x == 0) {
                        if (!autoClose) {
                            layoutParams.x = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
                        }
                    }
                    int x = layoutParams.x;
                    // With keepAlive the window is added at -px, and slideIn then brings it back
                    // to the saved x.
                    layoutParams.x = keepAlive ? -px : layoutParams.x;
                    // The vertical offset reuses the margin dimension. In landscape it also adds
                    // the status bar height when a long side is known, or on one listed device
                    // model.
                    layoutParams.y = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
                    if (OperateCenter.getInstance().getConfig().isLandscape()) {
                        if (StatusBarInsetHelper.getLongSide() != 0) {
                            layoutParams.y += StatusBarInsetHelper.getStatusBarHeight(activity);
                        } else if (DeviceInfo.MODEL.equals("ZTE A7000")) {
                            layoutParams.y += StatusBarInsetHelper.getStatusBarHeight(activity);
                        }
                    }
                    layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());

                    windowManager.addView(contentView, layoutParams);
                    if (keepAlive) {
                        slideIn(px, x);
                    }
                    isDisplayed = true;
                    shown = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * The queue is cleared first, so the dismiss below finds nothing to show next.
     */
    public void dismissAll() {
        EventQueue.getInstance().clear();
        dismiss();
    }

    /**
     * Empty or null text keeps the current label, but the listener is set whenever the view
     * exists, even when it is null.
     */
    public void setPositiveText(Spanned text, View.OnClickListener clickListener) {
        if (contentView != null) {
            TextView actionView = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_banner_action_positive"));
            if (actionView != null) {
                if (!TextUtils.isEmpty(text)) {
                    actionView.setText(text);
                }
                actionView.setOnClickListener(clickListener);
            }
        }
    }

    public BannerNotification setAnimation(int animId) {
        layoutParams.windowAnimations = animId;
        return this;
    }

    /**
     * Calls show(false) after the delay, so the banner never slides in. The 5 s auto dismiss
     * applies only when dismiss later takes it from the queue.
     */
    public BannerNotification showWithAutoClose(long millisInFuture) {
        autoClose = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, millisInFuture);

        return this;
    }

    /**
     * Clears the shared isDisplayed flag before polling, so the next banner is added rather than
     * queued again.
     */
    public BannerNotification dismiss() {
        if (!shown) {
            return this;
        }

        if (windowManager != null && contentView != null) {
            try {
                windowManager.removeView(contentView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isDisplayed = false;
        shown = false;

        // Show the next pending notification in {@link EventQueue}.
        final BannerNotification next = EventQueue.getInstance().poll();
        if (next != null) {
            // Keep the slide-in setting from the last notification.
            next.show(keepAlive);

            // Auto close
            if (next.autoClose) {
                // A queued auto-close banner is dismissed 5000 ms after it is shown, unless it was
                // closed before then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.shown) {
                            next.dismiss();
                        }
                    }
                }, 5000);
            }
        }

        return this;
    }

    public BannerNotification setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    /**
     * A nonzero x overrides the default margin applied in show.
     */
    public BannerNotification setX(int x) {
        layoutParams.x = x;
        return this;
    }
}
