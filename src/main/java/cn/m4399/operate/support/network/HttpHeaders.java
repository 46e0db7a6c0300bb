package cn.m4399.operate.support.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.support.SdkCore;

/**
 * Holds the HTTP headers of a request.
 */
public class HttpHeaders {

    public static final String USER_AGENT = "User-Agent";

    private HashMap<String, String> headers;

    /**
     * Returns a {@code HttpHeaders} instance with the default headers set.
     */
    static HttpHeaders createDefault() {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The map must exist before addHeader, which keeps this field and ignores the new map
        // putParam would return for a null target.
        httpHeaders.headers = new HashMap<String, String>();
        return httpHeaders.addHeader(USER_AGENT, buildUserAgent());
    }

    public static String buildUserAgent() {
        // May be null, in which case the parts are joined to the text "null".
        String agentString = System.getProperty("http.agent");

        List<ErrorDetail> brands = SdkCore.getOptions().interceptors;
        if (brands != null && brands.size() > 0) {
            // Code-0 parts are prepended one by one, so their order reverses: agent "X" with parts
            // (0,"A"), (0,"B"), (1,"C") gives "B A X C".
            for (ErrorDetail brand : brands) {
                if (brand.code == 0) {
                    // Code 0 puts the part in front of the agent
                    agentString = brand.message + " " + agentString;
                } else {
                    agentString = agentString + " " + brand.message;
                }
            }
        }

        return agentString;
    }

    /**
     * Adds a header with the given key and value.
     *
     * @param key   header name.
     * @param value value of the parameter.
     * @return current http headers.
     */
    public HttpHeaders addHeader(String key, String value) {
        Request.putParam(headers, key, value);
        return this;
    }

    /**
     * Adds all header with the given map.
     *
     * @param headers map of headers.
     * @return current http headers.
     */
    public HttpHeaders addHeaders(Map<String, String> headers) {
        Request.putAllParams(this.headers, headers);
        return this;
    }

    /**
     * Gets headers map.
     *
     * @return headers map.
     */
    HashMap<String, String> getHeaders() {
        return headers;
    }
}
