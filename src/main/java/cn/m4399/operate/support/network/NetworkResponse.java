/*
 * Holds the outcome of one request and turns it into text, JSON or a typed Result.
 * HttpUrlConnectionStack fills the package-private chained setters with statusCode set to 0 or an
 * 18x code keyed in ERROR_MESSAGES, and resultCode set to the HTTP status; RequestExecutor stores
 * the HTTP status in statusCode instead. Decoding runs through getContentType, getCharset and
 * getBodyString, and getJsonObject builds on that for successful responses. parseResponse, which
 * the Volley JSON path also calls, feeds the JSON into a ResponseParser.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkCore;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network response.
 */
public class NetworkResponse {

    /**
     * Maps each failure code to a string resource id for getErrorMessage; HttpUrlConnectionStack
     * and VolleyErrorMapper produce the same codes.
     */
    public static final JsonMap<Integer, Integer> ERROR_MESSAGES = new JsonMap<Integer, Integer>()
            .putItem(181, ResUtils.getStringId("m4399_network_error_auth_failure"))
            .putItem(182, ResUtils.getStringId("m4399_network_error_client"))
            .putItem(184, ResUtils.getStringId("m4399_network_error_no_connection"))
            .putItem(183, ResUtils.getStringId("m4399_network_error_network"))
            .putItem(185, ResUtils.getStringId("m4399_network_error_parse"))
            .putItem(186, ResUtils.getStringId("m4399_network_error_server"))
            .putItem(187, ResUtils.getStringId("m4399_network_error_timeout"));

    private boolean successful = false;
    private int statusCode;
    private int resultCode;
    private Map<String, String> headers;
    private long contentLength = 0L;
    /**
     * Starts empty so that body.length and logging work when no body is ever set.
     */
    private byte[] body = new byte[0];

    NetworkResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    NetworkResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    NetworkResponse setSuccessful(boolean successful) {
        this.successful = successful;
        return this;
    }

    NetworkResponse setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    NetworkResponse setResultCode(int code) {
        this.resultCode = code;
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final long getContentLength() {
        // HttpURLConnection reports -1 for an unknown length, so the bytes actually held are
        // counted instead; for example, a chunked 512-byte body reports 512.
        return contentLength == -1 ? body.length : contentLength;
    }

    public int getResultCode() {
        return resultCode;
    }

    private String getContentType() {
        if (headers != null) {
            // The lookup uses the exact key, so a header stored under different casing is not
            // found and the defaults apply.
            String contentType = headers.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                return contentType;
            }
        }

        return "";
    }

    String getCharset() {
/*
Content-Type: text/html; charset=UTF-8
Content-Type: multipart/form-data; boundary=something
 */
        String contentType = getContentType();
        // Example: "text/html; charset=UTF-8" splits into the media type and " charset=UTF-8".
        // Index 0 is skipped, and the rest is trimmed and split on "=" to give UTF-8.
        // "multipart/form-data; boundary=something" has no charset, so the default is used. The
        // key match is case-sensitive.
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            final String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                final String[] keyValue = params[i].trim().split("=", 0);
                if (keyValue.length == 2 && keyValue[0].equals("charset")) {
                    return keyValue[1];
                }
            }
        }

        return "UTF-8";
    }

    /**
     * Returns null when body is null or when the platform does not support its charset.
     */
    public String getBodyString() {

        try {
            String data = null;
            if (body != null) {
                data = new String(body, getCharset());
            }
            return data;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getErrorMessage() {
        // Successful paths leave 0 in statusCode. A code missing from ERROR_MESSAGES is resolved
        // with the generic m4399_network_error_normal id passed as the fallback, using SdkCore's
        // application context.
        if (statusCode == 0) {
            return "success";
        }
        final int res = ERROR_MESSAGES.getOr(statusCode, ResUtils.getStringId("m4399_network_error_normal"));
        return SdkCore.getAppContext().getString(res);
    }

    public void logResponse(boolean logging) {
        if (logging) {
            final String contentType = getContentType();
            // Image bodies are binary, so only their lengths are logged.
            if (contentType.contains("image")) {
                NetworkManager.logger.log("Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3}",
                        statusCode, contentLength, body.length, headers);
            } else {
                NetworkManager.logger.log("Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3} \n\tBody: {4}",
                        statusCode, contentLength, body.length, headers, getBodyString());
            }
        }
    }

    public <T extends ResponseParser> Result<T> parseAs(Class<T> responseClass) {
        // Passes resultCode, the HTTP status set by HttpUrlConnectionStack, as the code for the
        // parser's isSuccess.
        return parseResponse(resultCode, getJsonObject(), responseClass);
    }

    public JSONObject getJsonObject() {
        // An unsuccessful response, or a body that fails to decode or to parse as JSON, yields
        // null, which parseResponse reports as 188.
        if (isSuccessful()) {
            try {
                final String text = getBodyString();
                return text == null ? null : new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    static <T extends ResponseParser> Result<T> parseResponse(int code, JSONObject response,
            Class<T> responseClass) {
        final T parser = ReflectUtils.newInstance(responseClass);
        // A parser that cannot be created and a null JSON object both give a 188 failure carrying
        // the parse-error string id.
        if (null == parser || null == response) {
            return new Result<T>(188, false, ResUtils.getStringId("m4399_network_error_parse"));
        } else if (parser.isSuccess(code, response)) {
            // A nested "result" object is parsed when present, otherwise the whole reply is; for
            // example, {"code":0,"result":{...}} parses the inner object. The Result code is 0
            // both then and when "code" is absent.
            final JSONObject result = response.optJSONObject("result");
            parser.parse(null == result ? response : result);
            String message = response.optString("message", "success");
            return new Result<T>(response.optInt("code"), true, message, parser);
        } else {
            // On failure the server's message and code are kept. isNull is also true for a missing
            // key, so {"message":"x"} gives code 188 while {"code":500,"message":"x"} gives 500.
            String message = response.optString("message",
                    ResUtils.getString2(ResUtils.getStringId("m4399_network_error_normal")));
            final int errorCode = response.isNull("code") ?
                    188 : response.optInt("code");
            return new Result<T>(errorCode, false, message);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the body and resultCode.
        final StringBuilder builder = new StringBuilder();
        builder.append("Response{");
        builder.append("mStatusCode=");
        builder.append(statusCode);
        builder.append(", ");
        builder.append("mHeaders=");
        builder.append(headers);
        builder.append(", ");
        builder.append("mContentLength=");
        builder.append(contentLength);
        builder.append('}');
        return builder.toString();
    }
}
