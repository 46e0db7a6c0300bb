/*
 * Builder for HTTP requests. The method is fixed at construction, and the headers start with the
 * default User-Agent. The URL, query parameters and body parameters are added through chained
 * setters. buildUrl rewrites the host through NetworkManager's resolver and then appends the
 * query. Execution is handed to one of several executors: an HTTP stack run in the call,
 * RequestExecutor, or VolleyErrorMapper.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request {

    /**
     * HTTP connection read timeout
     */
    public static final int READ_TIMEOUT = 45000;
    /**
     * HTTP connection timeout
     */
    public static final int CONNECT_TIMEOUT = 45000;

    boolean resolveHost = true;
    final HttpMethod method;
    final HttpHeaders headers;
    String url;
    /**
     * Both parameter maps stay null until the first put, when putParam or putAllParams creates
     * them.
     */
    Map<String, String> queryParams;
    Map<String, String> bodyParams;
    boolean logging;

    protected Request(HttpMethod method) {
        this.method = method;
        this.headers = HttpHeaders.createDefault();
    }

    /**
     * Builds a JSON-like text for logging. Digit-only values stay unquoted, empty or null values
     * become "", and other values and keys are wrapped in quotes as they stand. For example,
     * {id=12, name=bob} gives {"id":12, "name":"bob"}, with entries in map iteration order.
     */
    private static String encodeBody(Request request) {
        if (request.bodyParams == null)
            return "{}";

        Iterator<Map.Entry<String, String>> iter = request.bodyParams.entrySet().iterator();
        if (!iter.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The empty case was handled above, so next() always has an entry, and the loop ends
        // through the return after the last entry.
        while (true) {
            Map.Entry<String, String> entry = iter.next();
            String val = entry.getValue();
            if (TextUtils.isEmpty(val)) {
                val = "\"\"";
            } else if (!TextUtils.isDigitsOnly(val)) {
                val = "\"" + val + "\"";
            }
            sb.append('"')
                    .append(entry.getKey())
                    .append('"')
                    .append(':')
                    .append(val);

            if (iter.hasNext()) {
                sb.append(',')
                        .append(' ');
            } else {
                return sb.append('}').toString();
            }
        }
    }

    /**
     * Creates the map when target is null and returns it, so callers must keep the result. An
     * empty key is ignored, and a null or empty value is stored as "".
     */
    static Map<String, String> putParam(Map<String, String> target, String key, String value) {
        Map<String, String> temp = target;
        if (temp == null) {
            temp = new HashMap<>();
        }

        if (!TextUtils.isEmpty(key)) {
            temp.put(key, TextUtils.isEmpty(value) ? "" : value);
        }

        return temp;
    }

    /**
     * Copies every entry as given, including null values; a null params adds nothing.
     */
    static Map<String, String> putAllParams(Map<String, String> target, Map<String, String> params) {
        Map<String, String> temp = target;
        if (temp == null) {
            temp = new HashMap<>();
        }
        if (params != null) {
            temp.putAll(params);
        }
        return temp;
    }

    public static Request get() {
        return new Request(HttpMethod.GET);
    }

    public static Request head() {
        return new Request(HttpMethod.HEAD);
    }

    public static Request post() {
        return new Request(HttpMethod.POST);
    }

    public void logRequest() {
        if (logging) {
            // buildUrl may rewrite the url field as a side effect of logging.
            String fullUrl = buildUrl();
            HashMap<String, String> headers = this.headers.getHeaders();
            if (method.equals(HttpMethod.POST)) {
                NetworkManager.logger.verbose("{0} {1}\n\tHeaders:{2}\n \tBody: {3}",
                        method.verb, fullUrl, headers, encodeBody(this));
            } else {
                NetworkManager.logger.verbose("{0} {1}\n\tHeaders:{2}",
                        method.verb, fullUrl, headers);
            }
        }
    }

    public Request setResolveHost(boolean resolveHost) {
        this.resolveHost = resolveHost;
        return this;
    }

    public String buildUrl() {
        // Let the host resolver rewrite the url's host
        if (resolveHost) {
            // Overwrites the stored url, so each call passes the current host back through the
            // resolver.
            url = NetworkManager.getHostResolver().replaceHost(url);
        }
        return HttpMethod.withQuery(url, queryParams);
    }

    protected String getUrl() {
        return url;
    }

    public Request setUrl(String url) {
        this.url = url;
        return this;
    }

    public Request addBodyParam(String key, String value) {
        // A null value is dropped here, while an empty value is stored as "".
        if (!TextUtils.isEmpty(key) && value != null) {
            this.bodyParams = putParam(this.bodyParams, key, value);
        }
        return this;
    }

    public Request addBodyParams(Map<String, String> params) {
        this.bodyParams = putAllParams(this.bodyParams, params);
        return this;
    }

    public Map<String, String> getBodyParams() {
        return this.bodyParams;
    }

    public void executeAsync() {
        // Runs with a callback that ignores the result.
        executeWithCallback(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(Result<NetworkResponse> response) {

            }
        });
    }

    public <T extends ResponseParser> Result<T> executeSync(Class<T> tClass) {
        // Performs the request in the calling method and parses the response into tClass.
        return new HttpUrlConnectionStack().performRequest(this).parseAs(tClass);
    }

    public NetworkResponse executeForResult() {
        return new HttpUrlConnectionStack().performRequest(this);
    }

    public void executeWithCallback(ResultCallback<NetworkResponse> callback) {

        new RequestExecutor().execute(this, callback);
    }

    public <T extends ResponseParser> void executeTyped(Class<T> clazz,
            ResultCallback<T> callback) {
        new VolleyErrorMapper().execute(this, clazz, callback);
    }

    public Request setHeaders(HttpHeaders headers) {
        // Merges into the existing headers instead of replacing them, so the default User-Agent
        // stays unless the given headers override it.
        this.headers.addHeaders(headers.getHeaders());
        return this;
    }

    public Request addHeader(String key, String value) {
        headers.addHeader(key, value);
        return this;
    }

    public Request putHeaders(Map<String, String> headers) {
        this.headers.addHeaders(headers);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    public Request setLogging(Logger logger) {
        // The level is checked once, here; later level changes do not affect this request.
        this.logging = logger.isLoggable(Level.FINER);
        return this;
    }

    public boolean isLogging() {
        return logging;
    }

    public int getMethodCode() {
        return method.code();
    }

    public Request addQueryParam(String key, String value) {
        queryParams = putParam(queryParams, key, value);
        return this;
    }

    public Request addQueryParams(Map<String, String> params) {
        queryParams = putAllParams(queryParams, params);
        return this;
    }

    String getContentType() {
        // Always form-urlencoded UTF-8, whatever the method.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

}
