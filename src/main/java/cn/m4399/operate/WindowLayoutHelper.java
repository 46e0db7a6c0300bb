/*
 * Sizes popup windows from cached screen extents, applies the sizes to dialogs, activities and
 * their close buttons, and makes the close controls broadcast close actions. getWindowDimension
 * and getDimension refresh the shared minScreenSize and maxScreenSize and return fixed fractions
 * of them, so every layout method applies sizes based on the last refresh. A popup registered
 * through registerCloseReceiver closes when its window's action arrives, and the close controls
 * call sendCloseBroadcasts, which sends both actions. measureNotch caches the display cutout
 * extent in notchHeight, which adjustDialogForNotch and setNotchVisibility use to offset the
 * window and size the notch view.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;

/**
 * This class is designed to measure window size, notch height for the popup layout.
 **/
public class WindowLayoutHelper {
    // The minimum and maximum sizes of the various screen dimensions are
    // recorded, and the layout is done according to those sizes to be compatible
    // with the landscape and portrait scenarios.
    private static int minScreenSize, maxScreenSize;
    /**
     * When set through setNeedsRefresh, forces the next getWindowDimension call to re-read the
     * screen sizes even if the orientation is unchanged; that call then clears it.
     */
    private static boolean needsMetricsRefresh;

    /**
     * Time of the last ACTION_DOWN, shared by both touch listeners in adjustDialogLayout so that a
     * short tap can be told apart from a long press or drag.
     */
    private static long touchDownTime;
    // The action of closing user center window
    private static final String closeUserCenterAction = "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
    // The action of closing vice floating window
    private static final String closeViceAction = "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();
    /**
     * Cached cutout extent in pixels. It stays 0 until measureNotch finds a cutout, and once
     * non-zero it is reused on later calls whatever the orientation.
     */
    private static int notchHeight = 0;

    /**
     * Get screen bottom navbar height
     */
    private static int getNavigationBarHeight() {
        // The system dimen is tried first. If it is missing or 0, the override dimen is used, but
        // only when the system config says a navigation bar is shown; otherwise the result is 0.
        Context context = SdkCore.getAppContext();
        int navBarHeight = 0;
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            navBarHeight = resources.getDimensionPixelSize(id);
        }
        if (navBarHeight == 0) {
            id = context
                    .getResources()
                    .getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0 && context.getResources().getBoolean(id)) {
                navBarHeight = getNavBarOverrideHeight(context);
            }
        }
        return navBarHeight;
    }

    /**
     * Returns the default display's rotation constant, read from the application context's window
     * service rather than from a specific window.
     */
    public static int getRotation2() {
        return ((WindowManager) SdkCore.getAppContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

    /**
     * Any failure while resolving the system resource is printed and treated as no override,
     * giving 0.
     */
    private static int getNavBarOverrideHeight(Context context) {
        try {
            int id =  context
                    .getResources()
                    .getIdentifier("config_navBarOverrideHeight", "dimen", "android");
            if (id > 0) {
                return context.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get the dimension of the window. The window size depends on whether the device is landscape
     * or portrait, and the default screen size.<br>
     * Only preset sizes are supported:
     * <strong>
     * heightPadding, mainRight, left, right, width, height, viceWidth.
     * </strong>
     *
     * @param window    The window of activity
     * @param dimension Preset window edge size
     * @return The size of the setup window dimension
     */
    public static int getWindowDimension(Window window, String dimension) {
        // The orientation comes from the float button, not from the window argument, so every
        // dimension follows the float button's idea of landscape or portrait.
        boolean isLandscape = SdkProvider.getInstance().getFloatButton().isLandscape();
        // The cached sizes are re-read only on the first call, after an orientation change, or
        // when needsMetricsRefresh is set; otherwise the stored values are used as they are.
        if (minScreenSize == 0 || SdkProvider.getInstance().getFloatButton().checkOrientationChanged(true) || needsMetricsRefresh) {
            // Min screen size
            int min = ResUtils.getScreenWidth();
            // Changes of 50dp or less are ignored, so small differences such as a bar appearing or
            // disappearing do not shift the layout.
            if (Math.abs(min - minScreenSize) > ResUtils.dp2px(50f)) minScreenSize = min;
            // Max screen size
            int max = ResUtils.getScreenHeight();
            // In landscape, max is raised to the screen width if that is larger. In portrait, when
            // height is below width, min takes the height instead, so min stays the short side
            // whichever way the screen reports.
            if (isLandscape && max < ResUtils.getScreenWidth()) max = ResUtils.getScreenWidth();
            else if (!isLandscape && max < ResUtils.getScreenWidth()) minScreenSize = max;
            // maxScreenSize follows the same 50dp threshold as the min side.
            if (Math.abs(max - maxScreenSize) > ResUtils.dp2px(50f)) maxScreenSize = max;
            // The refresh request is consumed here, so a later call only re-reads again after an
            // orientation change or another setNeedsRefresh.
            needsMetricsRefresh = false;
        }
        // In fullscreen landscape mode, keep the min size not greater than the max size
        if (OperateCenter.getInstance().getConfig().isFullscreen()
                && isLandscape
                && minScreenSize > maxScreenSize) {
            // Swapping restores min as the short side and max as the long side when the stored
            // values have ended up reversed.
            int temp = minScreenSize;
            minScreenSize = maxScreenSize;
            maxScreenSize = temp;
        }
        // Worked example in portrait with min 1080, max 2340 and dp2px(16f) giving 48:
        // widthPadding = 1080*11/32 = 371 after integer division, and widthPortrait = 1080/4 - 48
        // = 222. In landscape both are 0.
        int widthPadding = isLandscape ? 0 : minScreenSize * 11 / 32;
        int widthPortrait = isLandscape ? 0 : minScreenSize / 4 - ResUtils.dp2px(16f);
        // With the example values, heightPadding = 2340*3/16 - 60 = 378, height = 2340*13/16 =
        // 1901, width = 1080 - 222 = 858, and viceWidth = 1080 - 371 - 222 = 487. Any other name
        // returns 0.
        switch (dimension) {
            case "heightPadding":
                return maxScreenSize * 3 / 16 - ResUtils.dp2px(20f);
            case "mainRight":
                return isLandscape ? 0 : minScreenSize - widthPadding - ResUtils.dp2px(8f * 2);
            case "left":
                return widthPadding;
            case "right":
                return widthPortrait;
            case "width":
                return minScreenSize - widthPortrait;
            case "height":
                return maxScreenSize * 13 / 16;
            case "viceWidth":
                return minScreenSize - widthPadding - widthPortrait;
            default:
                // Unsupported default
                return 0;
        }
    }

    /**
     * Get the window size. You do not need to use a variable to pass in the window, which is more concise than getWindowDimension().
     *
     * @param isLandscape The flag whether the device is landscape
     * @param dimension   Preset window edge size
     * @return Setting window size
     */
    public static int getDimension(boolean isLandscape, String dimension) {
        // Min screen size, refreshed on every call
        int min = ResUtils.getScreenWidth();
        // Unlike getWindowDimension, the sizes are re-read on every call and needsMetricsRefresh
        // is neither read nor cleared. The caller's isLandscape decides the branch, and the shared
        // fields are rewritten, so a later getWindowDimension call sees the values stored here.
        if (Math.abs(min - minScreenSize) > ResUtils.dp2px(50f)) minScreenSize = min;
        // Max screen size
        int max = ResUtils.getScreenHeight();
        if (isLandscape && max < ResUtils.getScreenWidth()) max = ResUtils.getScreenWidth();
        else if (!isLandscape && max < ResUtils.getScreenWidth()) minScreenSize = max;
        if (Math.abs(max - maxScreenSize) > ResUtils.dp2px(50f)) maxScreenSize = max;
        // In fullscreen landscape mode, keep the min size not greater than the max size
        if (OperateCenter.getInstance().getConfig().isFullscreen()
                && isLandscape
                && minScreenSize > maxScreenSize) {
            int temp = minScreenSize;
            minScreenSize = maxScreenSize;
            maxScreenSize = temp;
        }
        // The same fractions as in getWindowDimension, so both methods return identical results
        // for the same stored sizes and orientation.
        int widthPadding = isLandscape ? 0 : minScreenSize * 11 / 32;
        int widthPortrait = isLandscape ? 0 : minScreenSize / 4 - ResUtils.dp2px(16f);
        switch (dimension) {
            case "heightPadding":
                return maxScreenSize * 3 / 16 - ResUtils.dp2px(20f);
            case "mainRight":
                return isLandscape ? 0 : minScreenSize - widthPadding - ResUtils.dp2px(8f * 2);
            case "left":
                return widthPadding;
            case "right":
                return widthPortrait;
            case "width":
                return minScreenSize - widthPortrait;
            case "height":
                return maxScreenSize * 13 / 16;
            case "viceWidth":
                return minScreenSize - widthPadding - widthPortrait;
            default:
                // Unsupported default
                return 0;
        }
    }

    /**
     * Registers on the Application context, so the receiver outlives the activity until it is
     * passed to unregisterCloseReceiver. When the action arrives, the dialog is cancelled, or the
     * activity is finished if no dialog was given. Any error from either call is only printed.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, final Dialog dialog, final String windowName) {
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (dialog == null) {
                                activity.finish();
                            } else {
                                dialog.cancel();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
        // From API 33 an exported or not-exported flag is required for runtime registration; the
        // close intents are sent as ordinary broadcasts, so the receiver is registered as
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication()
                    .registerReceiver(receiver, createCloseFilter(windowName), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, createCloseFilter(windowName));
        }
        return receiver;
    }

    /**
     * Create the filter for the specified window to close.
     *
     * @param windowName Window's name
     * @return The action of closing the definition
     */
    public static IntentFilter createCloseFilter(String windowName) {
        // "userCenter" and "vice" each map to their own action. Any other name leaves the filter
        // with no action, so the receiver never fires.
        IntentFilter filter = new IntentFilter();
        switch (windowName) {
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
            case "vice":
                filter.addAction(closeViceAction);
                break;
            default:
                break;
        }
        return filter;
    }


    /**
     * Close all popups
     */
    public static void sendCloseBroadcasts(Activity activity) {
        // Sends both actions, so popups registered under either name close. The activity is used
        // directly to send, so it must not be null.
        sendUserCenterClose(activity);
        sendViceClose(activity);
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            try {
                // Unregistering a receiver that was never registered or was already removed
                // throws; that exception is printed and ignored, so a second call is harmless.
                activity.getApplication().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void adjustDialogLayout(final Dialog dialog) {
        // All views are looked up by resource name. Nothing is resized unless both the container
        // and the placeholder container exist.
        View container = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_container"));
        View close = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        View placeholderParent = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_container"));
        View placeholderClose = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_placeholder_close"));

        final boolean isLandscape = SdkProvider.getInstance().getFloatButton().isLandscape();

        final Window window = dialog.getWindow();

        if (container != null && placeholderParent != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (params == null) return;

            // Portrait example with left 371 and dp2px(16f) giving 48: width is 419 and height
            // fills the parent. In landscape, width fills the parent and height is the "height"
            // dimension plus 20dp.
            params.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowDimension(window, "left") +
                    ResUtils.dp2px(16f);
            params.height =
                    isLandscape
                            ? getWindowDimension(window, "height") + ResUtils.dp2px(20f)
                            : ViewGroup.LayoutParams.MATCH_PARENT;
            container.setLayoutParams(params);

            RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderParent.getLayoutParams();
            if (placeholderParams == null) return;
            // The placeholder container gets the same size as the real container, so it covers the
            // same area while content loads.
            placeholderParams.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : getWindowDimension(window, "left") +
                    ResUtils.dp2px(16f);
            placeholderParams.height =
                    isLandscape
                            ? getWindowDimension(window, "height") + ResUtils.dp2px(20f)
                            : ViewGroup.LayoutParams.MATCH_PARENT;
            placeholderParent.setLayoutParams(placeholderParams);

            // A short tap outside the content closes all popups
            dialog.findViewById(ResUtils.getIdId("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            long elapsed = System.currentTimeMillis() - touchDownTime;
                            if (elapsed < 200) {
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });


            dialog.findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            long elapsed = System.currentTimeMillis() - touchDownTime;
                            if (elapsed < 200) {
                                sendCloseBroadcasts(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });

            // One LayoutParams instance is assigned to both close views, so they always share a
            // size: 64 by 20dp in landscape and 16 by 48dp in portrait.
            ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
            closeParams.width = ResUtils.dp2px(isLandscape ? 64f : 16f);
            closeParams.height = ResUtils.dp2px(isLandscape ? 20f : 48f);

            close.setLayoutParams(closeParams);
            placeholderClose.setLayoutParams(closeParams);
        }
    }

    public static void setPlaceholderVisibility(Dialog dialog, int progress) {
        View placeholder = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_container"));
        if (null != placeholder) {
            // Progress above 99 means loading has finished: the placeholder is removed and the
            // real close icon shown. Below that, the close icon is INVISIBLE, which keeps its
            // space in the layout.
            placeholder.setVisibility(progress > 99 ? View.GONE : View.VISIBLE);
        }
        View closeIcon = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        if (null != closeIcon) closeIcon.setVisibility(progress > 99 ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWindow(final Dialog dialog, boolean placeholderVisible) {
        final Window window = dialog.getWindow();
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();

        // Fullscreen mode always uses the bottom layout
        final boolean bottomLayout = OperateCenter.getInstance().getConfig().isFullscreen()
                || cn.m4399.operate.provider.SdkProvider.getInstance().getFloatButton().isLandscape();

        params.gravity = bottomLayout ? Gravity.BOTTOM : Gravity.LEFT;

        View close = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        View placeholderClose = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_placeholder_close"));

        if (close == null || placeholderClose == null) {
            return;
        }

        // Shift the close buttons by 0.5dp
        close.scrollTo(ResUtils.dp2px(0.5f), 0);
        placeholderClose.scrollTo(ResUtils.dp2px(0.5f), 0);

        // On Android 8.0 and above, widen the window by 0.5dp
        params.width = bottomLayout ? ViewGroup.LayoutParams.MATCH_PARENT : getDimension(false, "viceWidth") +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils.dp2px(0.5f) : 0);

        // Bottom layout height is the landscape "height" dimension plus 20dp. On the one model
        // matched by DeviceInfo.MODEL, the navigation bar height is subtracted.
        params.height = bottomLayout
                ? getDimension(true, "height") + ResUtils.dp2px(20f) - (DeviceInfo.MODEL.equals("24129PN74C") ? getNavigationBarHeight() : 0)
                : ViewGroup.LayoutParams.MATCH_PARENT;

        try {
            // Failures from setAttributes are ignored, leaving the window at its previous size.
            window.setAttributes(params);
        } catch (Exception ignored) {
        }

        ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
        closeParams.width = ResUtils.dp2px(bottomLayout ? 64f : 16f);
        closeParams.height = ResUtils.dp2px(bottomLayout ? 20f : 48f);

        close.setLayoutParams(closeParams);
        placeholderClose.setLayoutParams(closeParams);

        // Alpha 0 only makes the buttons invisible. They still receive clicks, so the listeners
        // below work in both states.
        close.setAlpha(placeholderVisible ? 1.0f : 0.0f);
        placeholderClose.setAlpha(placeholderVisible ? 1.0f : 0.0f);

        close.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        // A click on the container closes all popups, as do both close buttons.
        dialog.findViewById(ResUtils.getIdId("m4399_ope_id_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        placeholderClose.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
    }

    @SuppressLint("RtlHardcoded")
    public static void adjustDialogForNotch(final Dialog dialog, final boolean onLeftSide, boolean placeholderVisible, final int leftNotchDistance) {
        final Window window = dialog.getWindow();
        if (null == window) {
            return;
        }
        final WindowManager.LayoutParams params = window.getAttributes();

        final boolean isLandscape = cn.m4399.operate.provider.SdkProvider.getInstance().getFloatButton().isLandscape();

        // Unlike layoutDialogWindow, gravity depends only on landscape, not on the fullscreen
        // setting.
        params.gravity = isLandscape ? Gravity.BOTTOM : Gravity.LEFT;

        final View close = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        final View placeholderClose = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_iv_placeholder_close"));

        // measureNotch may call back twice: once at once with the cached value, which is 0 before
        // the first measurement, and once more after layout when a cutout is found. Each call
        // recomputes and reapplies the window attributes.
        measureNotch(window, new ResultCallback<Integer>() {
            @Override
            public void onResult(Result<Integer> result) {
                int leftPadding = 0;

                // The notch width is added to the x offset only in portrait and when
                // leftNotchDistance is 1.
                if (leftNotchDistance == 1 && !isLandscape) {
                    leftPadding = result.getData();
                }

                if (onLeftSide) {
                    // These flags let touches outside the window reach the windows behind it and
                    // report outside touches to this window.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    // Example with a 90px notch and left 371: x = 461, minus 0.5dp on API 26+ for
                    // the listed brands and the matched model.
                    params.x = leftPadding + (getWindowDimension(window, "left") -
                            ((Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR") || DeviceInfo.MODEL.equals("24129PN74C")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils.dp2px(0.5f) : 0));
                } else {
                    // Returning here also skips the width, height and setAttributes steps below
                    // for this callback run.
                    if (close == null || placeholderClose == null) {
                        return;
                    }
                    // Shift the close buttons by 0.5dp
                    close.scrollTo(ResUtils.dp2px(0.5f), 0);
                    placeholderClose.scrollTo(ResUtils.dp2px(0.5f), 0);
                }

                // On Android 8.0 and above, widen the window by 0.5dp
                params.width = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : WindowLayoutHelper.getWindowDimension(window, "viceWidth") +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResUtils.dp2px(0.5f) : 0);

                params.height = isLandscape
                        ? WindowLayoutHelper.getWindowDimension(window, "height") + ResUtils.dp2px(20f) - (DeviceInfo.MODEL.equals("24129PN74C") ? getNavigationBarHeight() : 0)
                        : ViewGroup.LayoutParams.MATCH_PARENT;

                try {
                    window.setAttributes(params);
                } catch (Exception ignored) {
                }
            }
        });

        // Close-button sizing and listeners are set up at once, before any posted measurement has
        // run.
        if (close == null || placeholderClose == null) {
            return;
        }
        ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
        closeParams.width = ResUtils.dp2px(isLandscape ? 64f : 16f);
        closeParams.height = ResUtils.dp2px(isLandscape ? 20f : 48f);

        close.setLayoutParams(closeParams);
        placeholderClose.setLayoutParams(closeParams);

        close.setAlpha(placeholderVisible ? 1.0f : 0.0f);
        placeholderClose.setAlpha(placeholderVisible ? 1.0f : 0.0f);

        close.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        dialog.findViewById(ResUtils.getIdId("m4399_ope_id_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        placeholderClose.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
    }

    public static void setImmersiveUi(Window window) {
        final boolean isLandscape = cn.m4399.operate.provider.SdkProvider.getInstance().getFloatButton().isLandscape();
        // Only portrait windows become immersive; the sticky flag lets swiped-in system bars hide
        // again by themselves.
        if (isLandscape || window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Show or hide the notch view of the window and size it to the display cutout.
     *
     * @param window           The window of the activity
     * @param leftNotchVisible 1 if the notch view is to be shown on the left side of the
     *                         vice window
     */
    public static void setNotchVisibility(final Window window, final int leftNotchVisible) {
        if (null == window) {
            return;
        }
        final View notch = window.findViewById(ResUtils.getIdId("m4399_ope_id_notch"));
        if (notch == null) {
            return;
        }
        final boolean isLandscape = cn.m4399.operate.provider.SdkProvider.getInstance().getFloatButton().isLandscape();

        // The cutout handling applies only on API 28+ in portrait. Otherwise the notch view is
        // simply removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isLandscape) {
            try {
                WindowManager.LayoutParams params = window.getAttributes();
                // Short-edges mode lets the window draw into the cutout area, which the notch view
                // then fills.
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            } catch (Exception ignored) {
            }

            View decorView = window.getDecorView();
            if (leftNotchVisible == 1) {
                // Showing replaces all system UI flags with these two. Hiding clears only these
                // two and keeps the other flags.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                int flags = decorView.getSystemUiVisibility();
                decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            notch.setVisibility(leftNotchVisible == 1 ? View.VISIBLE : View.GONE);

            // The notch view's width is set to the measured extent and its height fills the
            // parent. As measureNotch may call back twice, the width can go from 0 to the real
            // value.
            measureNotch(window, new ResultCallback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    ViewGroup.LayoutParams params = notch.getLayoutParams();
                    params.width = result.getData();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notch.setLayoutParams(params);
                }
            });
        } else {
            notch.setVisibility(View.GONE);
        }
    }

    /**
     * Measure the size of the display cutout and pass it to the callback.
     */
    public static void measureNotch(Window window, final ResultCallback<Integer> callback) {
        // Measure only once, on API 28 and above
        if (isApi28OrLater() && window != null && notchHeight == 0) {
            final View decorView = window.getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets == null) {
                        return;
                    }
                    DisplayCutout cutout =
                            insets.getDisplayCutout();
                    if (cutout == null) {
                        return;
                    }
                    List<Rect> rects = cutout.getBoundingRects();
                    if (rects == null || rects.size() <= 0) {
                        return;
                    }
                    if (SdkProvider.getInstance().getFloatButton().isLandscape()) {
                        // Only the first bounding rect is used: its height in landscape, its width
                        // in portrait.
                        notchHeight = rects.get(0).bottom - rects.get(0).top;
                    } else {
                        notchHeight = rects.get(0).right - rects.get(0).left;
                    }

                    // This second callback runs only when a cutout was found. If none exists,
                    // notchHeight stays 0 and every later call posts another measurement.
                    callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
                }
            });
            // The callback is called synchronously with the current cached value before the posted
            // measurement runs, so callers get a value at once.
            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
        } else {
            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
        }
    }

    public static void setNeedsRefresh(boolean needs) {
        // The flag is read and cleared by the next getWindowDimension call; getDimension ignores
        // it.
        needsMetricsRefresh = needs;
    }

    private static void sendUserCenterClose(Activity activity) {
        // The action carries the game key suffix, so only receivers registered for the same key
        // react.
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    public static void setPlaceholderParentVisibility(Dialog dialog, int visibility) {
        // Takes a View visibility constant and applies it only if the placeholder parent exists.
        View parent = dialog.findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_parent"));
        if (parent != null) {
            parent.setVisibility(visibility);
        }
    }

    public static void setTransparentBars(Window window) {
        if (window == null) {
            return;
        }
        final boolean isLandscape = cn.m4399.operate.provider.SdkProvider.getInstance().getFloatButton().isLandscape();

        // Make the navigation bar transparent in portrait only
        boolean turnTransparent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isLandscape;

        final boolean kitKatAndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        final boolean turnTransparentPre5 = kitKatAndAbove && !isLandscape;

        if ((turnTransparent)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (turnTransparentPre5) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Contrast enforcement is turned off on API 29+ in both orientations, so the system does
        // not add a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    public static void sendViceClose(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    public static void adjustActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }

        final View container = activity.findViewById(ResUtils.getIdId("m4399_ope_id_container"));
        View close = activity.findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        View placeholderParent = activity.findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_container"));
        View placeholderClose = activity.findViewById(ResUtils.getIdId("m4399_ope_id_iv_placeholder_close"));

        // Computed before the orientation check; they are only used for portrait padding. With the
        // example sizes, 371 on the left and 222 on the right.
        int left = WindowLayoutHelper.getWindowDimension(activity.getWindow(), "left");
        int right = WindowLayoutHelper.getWindowDimension(activity.getWindow(), "right");

        final boolean isLandscape = SdkProvider.getInstance().getFloatButton().isLandscape();

        // In landscape, tapping the parent closes all popups and the window is bottom-aligned,
        // with the container height set like the bottom dialog layout.
        if (isLandscape) {
            final Window window = activity.getWindow();
            activity.findViewById(ResUtils.getIdId("m4399_ope_id_parent"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendCloseBroadcasts(activity);
                                }
                            });

            WindowManager.LayoutParams params = window.getAttributes();

            window.setGravity(Gravity.BOTTOM);

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams landscapeLayoutParams = container.getLayoutParams();
            landscapeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            landscapeLayoutParams.height =
                    getWindowDimension(window, "height") + ResUtils.dp2px(20f) - (DeviceInfo.MODEL.equals("24129PN74C") ? getNavigationBarHeight() : 0);
            container.setLayoutParams(landscapeLayoutParams);
        } else {
            // In portrait the container and placeholder keep full width and get padding instead,
            // so the content sits between the left and right gaps.
            container.setPadding(left, 0, right, 0);
            placeholderParent.setPadding(left, 0, right, 0);
        }

        close.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(activity);
                    }
                });

        activity.findViewById(ResUtils.getIdId("m4399_ope_id_iv_placeholder_close"))
                .setOnClickListener(
                        new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendCloseBroadcasts(activity);
                            }
                        });

        // As in the dialog methods, one LayoutParams instance is shared by both close views.
        ViewGroup.LayoutParams params = placeholderClose.getLayoutParams();
        params.width = ResUtils.dp2px(isLandscape ? 64f : 16f);
        params.height = ResUtils.dp2px(isLandscape ? 20f : 48f);

        close.setLayoutParams(params);
        placeholderClose.setLayoutParams(params);
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
