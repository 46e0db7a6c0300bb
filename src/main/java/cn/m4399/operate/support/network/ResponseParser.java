package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * The parser to parse server response.
 */
public interface ResponseParser {

    /**
     * Check the code represented a successful response or not.
     *
     * @param code     The http status code.
     * @param response The data response by the server.
     * @return <code>true</code> means successful, or else. <code>false</code> means the server
     * respond any error.
     */
    boolean isSuccess(int code, JSONObject response);

    /**
     * Parse json object into field of model.
     *
     * @param result The data result.
     */
    void parse(JSONObject result);
}
