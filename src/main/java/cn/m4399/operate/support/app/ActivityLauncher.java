/*
 * Static helpers for starting activities, either from a given Activity with optional transition
 * animations or from the application context as a new task. The four animation ids are shared
 * static state set together through setAnimations and read by startActivity2, with -1 meaning
 * unset.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.SdkCore;

/**
 * Lightweight Activity launch helper.
 */
public class ActivityLauncher {

    static int enterAnim = -1;
    static int exitAnim = -1;
    static int popEnterAnim = -1;
    static int popExitAnim = -1;

    /**
     * Starts the activity, then overrides the pending transition; an exception from either call is
     * printed and reported as false.
     */
    static boolean startWithAnim(Activity ctx, Intent intent, int startEnterAnimId,
                                 int startExitAnimId) {
        try {
            ctx.startActivity(intent);
            ctx.overridePendingTransition(startEnterAnimId, startExitAnimId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is added before
     * starting; the caller's intent is changed in place.
     */
    public static void startNewTask(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkCore.getAppContext().startActivity(intent);
    }

    /**
     * Starts an activity, using the configured transition when both the enter and the
     * pop-exit animation are set.
     *
     * @return whether the activity was started
     */
    public static boolean startActivity2(Activity ctx, Intent intent) {
        if (enterAnim != -1 && popExitAnim != -1) {
            return startWithAnim(ctx, intent, enterAnim, exitAnim);
        }
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores all four ids at once; passing -1 as the enter id turns the animated path in
     * startActivity2 off again.
     */
    public static void setAnimations(int enterAnim, int exitAnim,
                                     int popEnterAnim, int popExitAnim) {
        ActivityLauncher.enterAnim = enterAnim;
        ActivityLauncher.exitAnim = exitAnim;
        ActivityLauncher.popEnterAnim = popEnterAnim;
        ActivityLauncher.popExitAnim = popExitAnim;
    }
}
