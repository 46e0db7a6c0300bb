/*
 * Checks a payment order's status with a GET request to a fixed address ending in the order id. It
 * supplies the inherited InquiryTask with its query task, its finish test and its default result.
 * The response body is a status digit that is mapped to a Result meaning success, cancelled or
 * still processing.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;

public class PayStatusQuery extends InquiryTask {
    private static final String PREFIX = "https://cz.gamepay.example/v3/netpay/ministat?porder=";

    public PayStatusQuery(String orderId, ResultCallback<Void> callback) {
        super(callback);
        // Must be set before createQuery runs, because the query task reads inquiryUrl when it is
        // constructed.
        inquiryUrl = PREFIX + orderId;

        PayManager.LOG.verbose("======> {0}", toString());
    }

    @Override
    protected Callable<Result<Void>> createQuery() {
        return new StatusQueryTask();
    }

    @Override
    protected boolean isFinished(Result<Void> result) {
        // A cancelled order, code 1, also ends the inquiry.
        return super.isFinished(result)
                || result.getCode() == 1;
    }

    @Override
    protected Result<Void> buildResult() {
        return PROCESSING_RESULT;
    }

    private class StatusQueryTask implements Callable<Result<Void>> {
        private static final String STATUS_PENDING = "0";
        private static final String STATUS_SUCCESS = "1";
        private static final String STATUS_CANCELLED = "3";
        /**
         * The request is built once per task and reused on every call.
         */
        private final Request request = Request.get().setUrl(inquiryUrl);

        StatusQueryTask() {
        }

        /**
         * E.g. body "1" gives a successful result with code 0, and "3" gives a failed result with
         * code 1, while "0" or any other body, including null, gives PROCESSING_RESULT.
         */
        private Result<Void> mapStatus(@NonNull NetworkResponse ntkResp) {
            final String status = ntkResp.getBodyString();
            if (STATUS_PENDING.equals(status)) {
                return PROCESSING_RESULT;
            }

            if (STATUS_SUCCESS.equals(status)) {
                return new Result<>(0,
                        true, ResUtils.getStringId("m4399_ope_pay_status_success_details"));
            }

            if (STATUS_CANCELLED.equals(status)) {
                return new Result<>(
                        1,
                        false, ResUtils.getStringId("m4399_ope_pay_status_cancelled_details"));
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Result<Void> call() {
            final NetworkResponse ntkResp = request.executeForResult();
            PayManager.LOG.verbose("---------: {0}, {1}",
                    String.valueOf(ntkResp), String.valueOf(ntkResp.getBodyString()));
            // Only a response with status code 0 has its body mapped; any other status yields a
            // failed result with code 188 and the processing message.
            return ntkResp.getStatusCode() == 0
                    ? mapStatus(ntkResp)
                    : new Result<>(188, false,
                    ResUtils.getStringId("m4399_ope_pay_status_processing_details"));
        }
    }
}
