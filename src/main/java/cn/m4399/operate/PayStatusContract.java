package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;

/**
 * Reads one channel's answer of the order inquiry ({@code ?ac=display}).
 */
public interface PayStatusContract {
    Result<Void> successStatus = new Result<>(0, true,
            ResUtils.getStringId("m4399_ope_pay_status_success_details"));
    Result<Void> processingStatus = new Result<>(2, false,
            ResUtils.getStringId("m4399_ope_pay_status_processing_details"));

    /**
     * @return the status that one inquiry answer gives
     */
    Result<Void> parseStatus(@NonNull JSONObject resp);

    /**
     * @return the status to report when the inquiry ends without a final answer
     */
    Result<Void> getStatus();
}
