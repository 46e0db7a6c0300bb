package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;

/**
 * Bounded polling of an order's status: the query runs off the main thread, again after a pause
 * while its answer is not final, until it is final or the retries run out; then buildResult()
 * gives the answer. The callback runs on the main thread.
 */
public abstract class InquiryTask {
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL = 1500;

    protected final Result<Void> PROCESSING_RESULT = new Result<>(2, false,
            ResUtils.getStringId("m4399_ope_pay_status_processing_details"));
    protected final AtomicInteger remainingRetries = new AtomicInteger(MAX_RETRIES);
    protected String inquiryUrl;

    private final ResultCallback<Void> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected InquiryTask(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    protected abstract Callable<Result<Void>> createQuery();

    protected abstract Result<Void> buildResult();

    /**
     * Success (0) and failure (3) end the polling; processing and network codes keep it going.
     */
    protected boolean isFinished(Result<Void> result) {
        return result.getCode() == 0 || result.getCode() == 3;
    }

    public void query() {
        final Callable<Result<Void>> query = createQuery();
        SdkCore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Result<Void> result;
                try {
                    result = query.call();
                } catch (Exception e) {
                    result = new Result<>(188, false, e.toString());
                }

                final Runnable self = this;
                if (isFinished(result)) {
                    deliver(result);
                } else if (remainingRetries.decrementAndGet() > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SdkCore.getExecutor().execute(self);
                        }
                    }, RETRY_INTERVAL);
                } else {
                    deliver(buildResult());
                }
            }
        });
    }

    private void deliver(final Result<Void> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{inquiryUrl='" + inquiryUrl + "', remainingRetries=" + remainingRetries + '}';
    }
}
