/*
 * Builds an API key string that starts with "sdk" plus the formatted game key and game name. Each
 * append call adds a "-" separator and then a bare segment, "api[key=value]", or
 * "api[k1=v1&k2=v2]". Every appender returns this for chaining, and build returns the text so far
 * without resetting it.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;

/**
 * Build the API key describing the api.
 */
public class RequestKeyBuilder {
    /**
     * Package-visible and never cleared, so appending after build extends the same key.
     */
    StringBuilder builder;

    public RequestKeyBuilder() {
        builder = new StringBuilder("sdk").append(
                ResUtils.getStringFormat(ResUtils.getStringId("m4399_ope_action_game_key_name"),
                        OperateCenter.getInstance().getConfig().getGameKey(),
                        SdkProvider.getInstance().getServerInfo().gameInfo.gameName)
        );
    }

    public RequestKeyBuilder appendSegment(String segment) {
        builder.append("-").append(segment);
        return this;
    }

    /**
     * Example: appendParam("pay", "id", "7") adds "-pay[id=7]".
     */
    public RequestKeyBuilder appendParam(String api, String key, String value) {
        builder.append("-").append(api).append("[").append(key).append("=").append(value).append
                ("]");
        return this;
    }

    public RequestKeyBuilder appendParams(String api, Map<String, String> params) {
        builder.append("-").append(api).append("[");
        // Puts "&" between entries but not before the first; order follows the map's iteration
        // order, and an empty map adds "-api[]".
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        builder.append("]");
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
