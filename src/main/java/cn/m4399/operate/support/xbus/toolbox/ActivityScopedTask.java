/*
 * Ties an action that needs an activity to its subclass's shared priority queue. start subscribes
 * a listener to the task's tag and enqueues the task. A RUNNING event calls onActivityReady, and a
 * STOPPED event calls finish, which unsubscribes and starts the next task.
 */
package cn.m4399.operate.support.xbus.toolbox;

import android.app.Activity;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

/**
 * 启动一个 Activity 相关的任务
 */
public abstract class ActivityScopedTask {

    protected final PriorityTask task;
    private final Subscriber listener;

    public ActivityScopedTask(int group, int priority, final Activity activity) {
        task = new PriorityTask(getClass(), group, priority);
        listener = new Subscriber() {
            @Override
            public void onEvent(XEvent message) {
                switch (message.what()) {
                    case PriorityTask.STATE_RUNNING:
                        onActivityReady(activity);
                        break;
                    case PriorityTask.STATE_STOPPED:
                        finish();
                        break;
                }
            }
        };
    }

    public void stop() {
        XBus.getDefault().unsubscribe(listener);
        // Empties this subclass's whole queue, other instances' tasks included, and posts nothing
        // to them.
        task.clearQueue();
    }

    public void finish() {
        XBus.getDefault().unsubscribe(listener);
        task.release();
    }

    public void start() {
        XBus.getDefault().subscribe(task.group, listener);
        task.enqueue();
        // A task dropped as a duplicate of the running group is never queued, so its listener is
        // removed here.
        if (task.state == PriorityTask.STATE_STOPPED) {
            XBus.getDefault().unsubscribe(listener);
        }
    }

    protected abstract void onActivityReady(Activity activity);
}
