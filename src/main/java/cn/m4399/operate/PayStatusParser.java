/*
 * Maps a string key to a pay-status handler class and turns server JSON replies into Result
 * values. Each call to forStatus creates a new handler by reflection and falls back to
 * DefaultPayStatusHandler. Each handler's parseStatus reads "stat", "upstat" and "order_stat" with
 * its own rules, returning successStatus, processingStatus or a code-3 failure whose text comes
 * from the shared parseMessage helper. getStatus returns a status fixed per handler, which for one
 * handler depends on the Android SDK level.
 */
package cn.m4399.operate;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;

public class PayStatusParser {
    /**
     * Keys are matched as exact strings, and several keys share a class: "77", "126" and "136"
     * behave the same as an unregistered key.
     */
    private static final Map<String, Class<? extends PayStatusContract>> handlers;

    static {
        handlers = new JsonMap<String, Class<? extends PayStatusContract>>()
                .putItem("0", ErrorAwarePayStatusHandler.class)
                .putItem("39", SdkAwarePayStatusHandler.class)
                .putItem("54", TimeoutPayStatusHandler.class)
                .putItem("55", PlainPayStatusHandler.class)
                .putItem("77", DefaultPayStatusHandler.class)
                .putItem("126", DefaultPayStatusHandler.class)
                .putItem("136", DefaultPayStatusHandler.class)
                .putItem("222", StatusOnlyPayStatusHandler.class)
                .putItem("160", StatusOnlyPayStatusHandler.class);
    }

    // 按编号选择状态处理器，未登记或无法创建时使用默认处理器
    public static PayStatusContract forStatus(String userId) {
        // An unregistered key yields no class, so it skips straight to the default handler.
        Class<? extends PayStatusContract> handler = handlers.get(userId);
        if (handler != null) {
            // A null result from reflective creation is treated like a missing entry, so the
            // default handler is returned.
            PayStatusContract target = ReflectUtils.newInstance(handler);
            if (target != null) {
                return target;
            }
        }

        return new DefaultPayStatusHandler();
    }

    static class ErrorAwarePayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            // Only "stat" matters here and "upstat" is ignored. A missing stat defaults to "error"
            // and fails, and any other value such as "pending" reports processing.
            if ("success".equals(resp.optString("stat", "error"))) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            } else if ("error".equals(resp.optString("stat", "error"))) {
                return new Result<>(3, false, parseMessage(resp));
            } else {
                return processingStatus;
            }
        }

        @Override
        public Result<Void> getStatus() {
            return processingStatus;
        }
    }

    /**
     * Parses exactly like DefaultPayStatusHandler and differs only in getStatus.
     */
    static class SdkAwarePayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            if ("success".equals(resp.optString("stat", "error")) && 1 == resp.optInt("upstat", 0)) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            }
            return processingStatus;
        }

        @Override
        public Result<Void> getStatus() {
            // From API 24 upward this reports code 1 with a string resource id rather than
            // resolved text; older devices get processingStatus.
            if (Build.VERSION.SDK_INT > 23) {
                return new Result<>(1, false, ResUtils.getStringId("m4399_ope_pay_status_timeout_details"));
            }
            return processingStatus;
        }
    }

    /**
     * Parses like the default handler, but getStatus always builds a new code-1 timeout result.
     */
    static class TimeoutPayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            if ("success".equals(resp.optString("stat", "error")) && 1 == resp.optInt("upstat", 0)) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            }
            return processingStatus;
        }

        @Override
        public Result<Void> getStatus() {
            return new Result<>(1, false, ResUtils.getStringId("m4399_ope_pay_status_timeout_details"));
        }
    }

    static class PlainPayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            if ("success".equals(resp.optString("stat", "error")) && 1 == resp.optInt("upstat", 0)) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            }
            return processingStatus;
        }

        @Override
        public Result<Void> getStatus() {
            return processingStatus;
        }
    }

    /**
     * Unlike the default handler, stat "success" alone is enough to let "order_stat" decide,
     * whatever "upstat" holds.
     */
    static class StatusOnlyPayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            if ("success".equals(resp.optString("stat", "error"))) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            }
            return processingStatus;
        }

        @Override
        public Result<Void> getStatus() {
            return processingStatus;
        }
    }

    static class DefaultPayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            // Both conditions must hold before "order_stat" is checked. For example, stat
            // "success", upstat 1 and order_stat "2" gives a failure with the message, while
            // upstat 0 gives processing whatever order_stat says.
            if (
                    "success".equals(resp.optString("stat", "error"))
                            && 1 == resp.optInt("upstat", 0)
                    ) {
                return "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : new Result<>(3, false, parseMessage(resp));
            }

            return processingStatus;
        }

        @Override
        public Result<Void> getStatus() {
            return processingStatus;
        }
    }

    static class InvertedPayStatusHandler implements PayStatusContract {
        @Override
        public Result<Void> parseStatus(@NonNull JSONObject resp) {
            // This reverses the usual fallback: with stat "success", any missing condition means
            // processing and never failure, while any other stat value fails outright.
            if ("success".equals(resp.optString("stat", "error"))) {
                return 1 == resp.optInt("upstat", 0) && "1".equals(resp.optString("order_stat", "0"))
                        ? successStatus
                        : processingStatus;
            }
            return new Result<>(3, false, parseMessage(resp));
        }

        @Override
        public Result<Void> getStatus() {
            return processingStatus;
        }
    }

    /**
     * Builds the failure text that every code-3 result carries.
     */
    private static String parseMessage(JSONObject response) {
        String message = response.optString("msg", "");
        // The two fields are joined without a separator, so msg "a" plus error_msg "b" gives "ab".
        // The literal text "null" is treated as empty as well.
        message += response.optString("error_msg", "");

        // 没有可用的信息时使用默认失败文案
        return TextUtils.isEmpty(message) || message.equals("null")
                ? ResUtils.getString2(ResUtils.getStringId("m4399_ope_pay_status_failed_details_unknown"))
                : message;
    }
}
