/*
 * Keeps one priority queue per owner class in a static map shared by all instances, and the head
 * of each queue is the running task. enqueue either starts a task at once, drops it as a duplicate
 * of the head's group, lets it preempt a lower-priority head, or leaves it waiting. release
 * removes a finished head and starts the next task. Each start and cancel is posted on XBus as an
 * event tagged with the task's group, and the owner's listener subscribes to that tag.
 */
package cn.m4399.operate.support.xbus.toolbox;

import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * 优先级任务队列，每个任务类各有一个队列，队首的任务处于执行中
 */
public class PriorityTask implements Comparable<PriorityTask> {

    /**
     * 等待中
     */
    static final int STATE_PENDING = 0;

    /**
     * 执行中
     */
    static final int STATE_RUNNING = 1;

    /**
     * 已停止
     */
    static final int STATE_STOPPED = 2;

    /**
     * Keyed by owner class name. The constructor creates each queue before any other method reads
     * it, so queueForOwner does not return null for a constructed task.
     */
    private static final Map<String, Queue<PriorityTask>> queues = new HashMap<>();

    private final Class<? extends ActivityScopedTask> ownerClass;
    final XEventTag group;
    private final int priority;
    int state;
    long time;

    public PriorityTask(Class<? extends ActivityScopedTask> ownerClass, int group, int priority) {
        this.group = new XEventTag(ownerClass, group);
        this.ownerClass = ownerClass;
        this.priority = priority;

        String signature = ownerClass.getName();
        if (!queues.containsKey(signature)) {
            queues.put(signature, new PriorityQueue<PriorityTask>());
        }
    }

    private void dispatchRun() {
        state = STATE_RUNNING;
        XBus.getDefault().post(newMessage());
    }

    private void dispatchCancel() {
        state = STATE_STOPPED;
        XBus.getDefault().post(newMessage());
    }

    private Queue<PriorityTask> queueForOwner() {
        String signature = ownerClass.getName();
        return queues.get(signature);
    }

    public int groupKey() {
        return group.fullId();
    }

    private XEvent newMessage() {
        TaskMessage message = new TaskMessage(group);
        message.what(state);
        return message;
    }

    void clearQueue() {
        Collection<PriorityTask> queueTasks = queueForOwner();
        if (!queueTasks.isEmpty()) {
            queueTasks.clear();
        }
    }

    void enqueue() {
        state = STATE_PENDING;

        // The timestamp breaks priority ties in compareTo, so tasks of equal priority run first
        // come, first served.
        time = System.currentTimeMillis();
        Queue<PriorityTask> queueTasks = queueForOwner();
        if (queueTasks.isEmpty()) {
            queueTasks.offer(this);
            dispatchRun();
        } else {
            PriorityTask first = queueTasks.peek();
            // A task whose group key matches the running head is dropped, not queued, and marked
            // stopped so that its owner lets go of its listener.
            if (first == null || groupKey() == first.groupKey()) {
                state = STATE_STOPPED;
                return;
            }
            // The head holds the highest priority in the queue, so a task that beats it takes
            // over: the old head is removed and told it is stopped, and only then is this task
            // offered and started.
            if (priority > first.priority) {
                PriorityTask last = queueTasks.poll();
                if (last != null) {
                    last.dispatchCancel();
                }
                queueTasks.offer(this);
                dispatchRun();
            } else {
                queueTasks.offer(this);
            }
        }
    }

    @Override
    public int compareTo(PriorityTask another) {
        // 值高的排前，值低的排后
        int r = another.priority - priority;
        // Equal priorities fall back to time, earlier first: with times 100 and 200, the task at
        // 100 gets -Long.compare(200, 100) = -1 and is placed ahead.
        return r != 0 ? r : -Long.compare(another.time, time);
    }

    /**
     * 任务完成：若当前任务在队首则移除，并启动下一个任务
     */
    void release() {
        Queue<PriorityTask> queueTasks = queueForOwner();
        if (queueTasks.isEmpty()) {
            return;
        }

        PriorityTask first = queueTasks.peek();
        // Matches by group key rather than identity, so any task of the running group can release
        // the head.
        if (first == null || first.groupKey() != groupKey()) {
            return;
        }

        // 从执行队列中移除当前任务
        if (queueTasks.poll() != null) {
            PriorityTask next = queueTasks.peek();
            if (next != null) {
                next.dispatchRun();
            }
        }
    }

    private static class TaskMessage extends XEvent {
        public TaskMessage(XEventTag group) {
            super(group);
        }
    }
}
