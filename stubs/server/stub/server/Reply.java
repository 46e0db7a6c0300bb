package stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in server's answer to one Call: a status, a content type and a body.
 */
public final class Reply {
    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(String json) {
        return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(JSONObject json) {
        return json(json.toString());
    }

    /** {"code":code,"message":message,"result":result}; result may be a JSONObject, JSONArray, String, number or null. */
    public static Reply ok(int code, String message, Object result) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("message", message);
            if (result != null) {
                o.put("result", result);
            }
            return json(o);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** An empty answer with this HTTP status. */
    public static Reply status(int status) {
        return new Reply(status, "text/plain", new byte[0]);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return status + " " + new String(body, StandardCharsets.UTF_8);
    }
}
