/*
 * Maps Volley failures to 18x Results and runs JSON requests whose replies are parsed into
 * ResponseParser models. toErrorResponse logs the failed reply and picks a code by error type;
 * both this class's error listener and RequestExecutor's call it. execute enqueues a
 * JsonResponseRequest on the shared Volley queue. Its parseNetworkResponse decodes the body into a
 * JSONObject and saves the HTTP status, and deliverResponse then passes both to
 * NetworkResponse.parseResponse. A body that is not JSON ends up in the error listener as a
 * ParseError.
 */
package cn.m4399.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http error mapper.
 */
public class VolleyErrorMapper {

    static Result<?> toErrorResponse(boolean logging, VolleyError error) {
        error.printStackTrace();
        com.android.volley.NetworkResponse networkResponse = error.networkResponse;
        // Logging decodes the body with the charset from the headers, or UTF-8 if none is given.
        // Any exception there is swallowed so that the mapping still runs. The logged length
        // counts characters, not bytes.
        if (logging) {
            if (networkResponse != null) {
                try {
                    String str = new String(networkResponse.data,
                            HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                    NetworkManager.logger.log("\nVolleyError: {0}, \n\tContent-length: {1} \n\tNetworkTime(ms): {2} \n\tHeaders:{3} \n\tBody: {4}",
                            networkResponse.statusCode,
                            str.length(),
                            error.getNetworkTimeMs(),
                            networkResponse.headers,
                            str
                    );
                } catch (Exception ignored) {
                }
            } else {
                NetworkManager.logger.log("VolleyError: NetworkTime {0} ms", error.getNetworkTimeMs());
            }
        }

        // The order matters: in Volley, NoConnectionError extends NetworkError and ClientError
        // extends ServerError, so each subclass is tested before its parent. For example, a
        // NoConnectionError yields 184, not 183. Any other error yields 188.
        if (error instanceof AuthFailureError) {
            return new Result(181, false, ResUtils.getStringId("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            return new Result(182, false, ResUtils.getStringId("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            return new Result(184, false, ResUtils.getStringId("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            return new Result(183, false, ResUtils.getStringId("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            return new Result(185, false, ResUtils.getStringId("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            return new Result(186, false, ResUtils.getStringId("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            return new Result(187, false, ResUtils.getStringId("m4399_network_error_timeout"));
        } else {
            return new Result(188, false, ResUtils.getStringId("m4399_network_error_normal"));
        }
    }

    /**
     * Execute request asynchronously and parse the JSON response.
     *
     * @param request       The request.
     * @param responseClass The response class.
     * @param callback      The callback.
     * @param <T>           The response parser type.
     */
    public <T extends ResponseParser> void execute(Request request, Class<T> responseClass,
            ResultCallback<T> callback) {
        request.logRequest();
        NetworkManager.queue.add(new JsonResponseRequest<T>(request, responseClass, callback));
    }

    private static class JsonResponseRequest<T extends ResponseParser> extends com.android.volley.Request<JSONObject> {

        final Request request;
        final Class<T> responseClass;
        final ResultCallback<T> callback;

        /**
         * Written in parseNetworkResponse on Volley's network thread and read in deliverResponse
         * afterwards, so each successful reply has its own status when it is delivered.
         */
        int statusCode;

        JsonResponseRequest(Request request, Class<T> responseClass, ResultCallback<T> callback) {
            super(request.getMethodCode(), request.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // As in RequestExecutor, the callback receives the mapped error before the
                    // host status is recorded.
                    callback.onResult(
                            new Result<T>(VolleyErrorMapper.toErrorResponse(request.logging, error))
                    );

                    // If the error can record host status, record it.
                    if (error.networkResponse != null) {
                        NetworkManager.getHostResolver().recordStatus(request.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.request = request;
            this.responseClass = responseClass;
            this.callback = callback;

            setRetryPolicy(NetworkManager.retryPolicy);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
            try {
                String body;
                // HEAD
                if (request.getMethodCode() == 4) {
                    body = "{}";
                } else {
                    body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }

                if (request.logging) {
                    NetworkManager.logger.log("Response: {0}, \n\tContent-length: {1} \n\tHeaders:{2} \n\tBody: {3}",
                            response.statusCode,
                            body.length(),
                            response.headers,
                            body
                    );
                }

                statusCode = response.statusCode;

                // A body that is not a JSON object raises JSONException and becomes a ParseError,
                // which the error listener maps to 185.
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (callback != null) {
                // The HTTP status saved during parsing becomes the code passed to the parser's
                // isSuccess; with a null callback, nothing is delivered.
                callback.onResult(NetworkResponse.parseResponse(statusCode, response, responseClass));
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<String, String>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            // The body parameters come straight from the Request, and Volley encodes them into the
            // body of methods that send one.
            return request.getBodyParams();
        }
    }
}
