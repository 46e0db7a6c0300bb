/*
 * Maps HTTP verbs to Volley's method codes and opens HttpURLConnection requests with them.
 * openConnection builds the url from the Request and applies its timeouts and headers. For POST it
 * also writes the form-encoded body before returning the connection, so the caller only has to
 * read the response. withQuery and the POST body share encode to build key=value pairs.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP verbs with Volley's method codes (GET 0, POST 1, HEAD 4).
 */
public enum HttpMethod {
    GET(0, "GET"), POST(1, "POST"), HEAD(4, "HEAD");

    private static final String UTF_8 = "UTF-8";
    private final int value;
    public final String verb;

    HttpMethod(int value, String verb) {
        this.value = value;
        this.verb = verb;
    }

    public int getValue() {
        return value;
    }

    public int code() {
        return value;
    }

    /**
     * Opens a connection to the request's url with its headers; a POST also writes its body
     * params, URL-encoded.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
        conn.setRequestMethod(verb);
        conn.setConnectTimeout(Request.CONNECT_TIMEOUT);
        conn.setReadTimeout(Request.READ_TIMEOUT);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Every property, including Content-Type, is set before getOutputStream, because that call
        // connects and later property changes are rejected.
        if (this == POST) {
            conn.setDoOutput(true);
            // Set after the request's own headers, so it replaces any Content-Type among them.
            conn.setRequestProperty("Content-Type", request.getContentType());
            OutputStream os = conn.getOutputStream();
            try {
                os.write(encode(request.getBodyParams()).getBytes(UTF_8));
            } finally {
                os.close();
            }
        }
        return conn;
    }

    public HttpURLConnection open(Request request) throws IOException {
        return openConnection(request);
    }

    /**
     * Appends the URL-encoded params with '?' or '&'; no params leave the url as it is.
     */
    public static String withQuery(String url, Map<String, String> params) {
        String query = encode(params);
        if (query.isEmpty()) {
            return url;
        }
        // Example: url "p?a=1" with {b: "x y"} gives "p?a=1&b=x+y"; a url without "?" gets the
        // query after a "?" instead.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Null or empty params give "", which withQuery treats as no query.
        if (params != null) {
            try {
                // Pairs follow the map's iteration order and are joined by '&'.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=')
                            .append(URLEncoder.encode(entry.getValue(), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
