/*
 * Runs a result through an ordered list of handlers, one at a time. Each handler gets the
 * dispatcher as its callback, and calling onResult on it moves to the next handler; once the list
 * is used up, further results are dropped. restart returns to the first handler, and build copies
 * the builder's list, so later additions leave built dispatchers unchanged.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.Result;

public class ChainDispatcher<T> implements ResultCallback3<T> {
    private final List<ResultHandler<T>> handlers;

    /**
     * Index of the next handler to call; rises by one per dispatch and returns to 0 only in
     * restart.
     */
    private int index;

    public ChainDispatcher(@NonNull List<ResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public synchronized void onResult(@NonNull Result<T> result) {
        int totalCount = handlers.size();
        if (totalCount > index) {
            handlers.get(index++).handle(result, this);
        }
    }

    public synchronized void restart(@NonNull Result<T> result) {
        index = 0;
        onResult(result);
    }

    public static class DispatcherBuilder<T> {
        private final List<ResultHandler<T>> handlers = new ArrayList<>();

        @NonNull
        public DispatcherBuilder<T> addHandler(@NonNull ResultHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        @NonNull
        public ChainDispatcher<T> build() {
            return new ChainDispatcher<>(new ArrayList<>(handlers));
        }
    }
}
