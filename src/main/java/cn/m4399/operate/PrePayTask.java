/*
 * Polls an inquiry URL for the processing status of a pre-order, built on InquiryTask. Each query
 * from createQuery sends a GET and hands a JSON body to the PayStatusContract, which also supplies
 * the final result through buildResult. Responses that cannot be parsed come back as unsuccessful
 * processing results: 185 with no JSON, and 188 with a nonzero status code.
 */
package cn.m4399.operate;

import java.util.concurrent.Callable;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Pre-pay task, used to query pre-order's processing status.
 */
public class PrePayTask extends InquiryTask {
    private final PayStatusContract parser;

    public PrePayTask(String inquiryUrl, PayStatusContract parser, ResultCallback<Void> callback) {
        super(callback);

        this.inquiryUrl = inquiryUrl;
        this.parser = parser;

        PayManager.LOG.info("======> {0}", toString());
    }

    /**
     * Reads the inherited remainingRetries counter as it stands.
     */
    int getAttemptCount() {
        return remainingRetries.get();
    }

    @Override
    protected Callable<Result<Void>> createQuery() {
        return new QueryTask();
    }

    @Override
    protected Result<Void> buildResult() {
        return parser.getStatus();
    }

    private class QueryTask implements Callable<Result<Void>> {
        /**
         * Built when the QueryTask is created, so it uses inquiryUrl as set by then.
         */
        private final Request request = Request.get()
                .setUrl(inquiryUrl)
                .setLogging(PayManager.LOG);

        @Override
        public Result<Void> call() {
            NetworkResponse response = request.executeForResult();
            // A response without JSON data is reported as still processing
            if (response.getStatusCode() == 0) {
                JSONObject data = response.getJsonObject();
                return data != null ?
                        parser.parseStatus(data) :
                        new Result<Void>(185, false,
                                ResUtils.getStringId("m4399_ope_pay_status_processing_details"));
            }
            return new Result<Void>(188, false,
                    ResUtils.getStringId("m4399_ope_pay_status_processing_details"));
        }
    }
}
