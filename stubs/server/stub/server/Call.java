package stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request that reached the stand-in server: method, host, path, the query and form
 * parameters, the headers and the body text.
 */
public final class Call {
    private final String method, host, path, body;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, List<String>> headers;

    Call(String method, String host, String path, String query, Map<String, List<String>> headers, String body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.headers = headers;
        this.body = body;
        parseInto(params, query);
        String type = header("Content-Type");
        if (type == null || type.contains("x-www-form-urlencoded")) {
            parseInto(params, body);
        }
    }

    private static void parseInto(Map<String, String> into, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public String method() {
        return method;
    }

    public String host() {
        return host;
    }

    public String path() {
        return path;
    }

    /** A query or form parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** The first value of a request header (any case), or null. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public String body() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + host + path + " " + params;
    }
}
