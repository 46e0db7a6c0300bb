/*
 * Runs several typed requests at once. Each result goes to that task's own callback, and then a
 * shared countdown is told whether it succeeded. When the count reaches zero, the batch's
 * onFinished is called once. Tasks must be added before runAll.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TaskBatch {

    CountdownCallback completion;

    /**
     * Tasks are kept after runAll, so calling it again runs all of them again with a new
     * countdown.
     */
    List<TaskEntry<?>> tasks = new ArrayList<>();

    public <T extends ResponseParser> TaskBatch addTask(Request request, Class<T> clazz,
            ResultCallback<T> callback) {
        tasks.add(new TaskEntry<T>(request, clazz, callback));
        return this;
    }

    public void runAll(Callable<Boolean> onFinished) {
        final int count = tasks.size();
        // With no tasks the count starts at 0 and no result ever arrives, so onFinished is not
        // called.
        CountdownCallback batchCallback = new CountdownCallback(count, onFinished);
        for (int i = 0; i < count; i++) {
            TaskEntry<?> taskEntry = tasks.get(i);
            taskEntry.execute(batchCallback);
        }
    }

    private static class TaskEntry<T extends ResponseParser> {

        Request request;

        Class<T> type;

        ResultCallback<T> callback;

        public TaskEntry(Request request, Class<T> type, ResultCallback<T> callback) {

            this.request = request;
            this.type = type;
            this.callback = callback;
        }

        public void execute(final CountdownCallback countdown) {
            request.executeTyped(type,
                    new ResultCallback<T>() {

                        @Override
                        public void onResult(Result<T> result) {
                            // The task's own callback runs before the countdown, so onDone comes
                            // after the last task's callback.
                            callback.onResult(result);
                            countdown.onResult(result.isSuccess());
                        }
                    });
        }
    }

    public static class CountdownCallback {
        int remaining;

        int failures;

        final Callable<Boolean> onDone;

        public CountdownCallback(int remaining, Callable<Boolean> onDone) {
            this.remaining = remaining;
            this.onDone = onDone;
        }

        void onResult(boolean isSuccess) {
            // Failures are counted but not passed to onDone, and its returned Boolean is
            // discarded.
            remaining--;

            if (!isSuccess) {
                failures++;
            }

            // Only the step that reaches exactly zero fires onDone; extra calls drive remaining
            // negative without firing it again.
            if (remaining == 0) {
                try {
                    onDone.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
