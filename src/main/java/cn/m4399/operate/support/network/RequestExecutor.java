/*
 * Sends a Request asynchronously through the shared Volley queue and delivers the raw
 * NetworkResponse to a ResultCallback. execute logs the request and enqueues an
 * ObjectResponseRequest, which takes the method, URL, headers and body params from the Request,
 * plus the shared retry policy. Volley then either calls parseNetworkResponse followed by
 * deliverResponse, or calls the error listener. The error listener maps the failure with
 * VolleyErrorMapper and records the HTTP status with the host resolver.
 */
package cn.m4399.operate.support.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Http executor.
 */
public class RequestExecutor {
    /**
     * Execute request asynchronously.
     *
     * @param request  The request.
     * @param callback The callback of response.
     */
    public void execute(Request request, ResultCallback<NetworkResponse> callback) {
        request.logRequest();
        NetworkManager.queue.add(new ObjectResponseRequest(request, callback));
    }

    /**
     * Volley request delivering the raw response.
     */
    private static class ObjectResponseRequest extends com.android.volley.Request<NetworkResponse> {

        final Request request;
        final ResultCallback<NetworkResponse> callback;

        ObjectResponseRequest(Request request, ResultCallback<NetworkResponse> callback) {
            super(request.getMethodCode(), request.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback receives the mapped error first. The host status is recorded
                    // afterwards, and only when the error carries an HTTP response; timeouts and
                    // lost connections have none.
                    callback.onResult(
                            new Result<NetworkResponse>(VolleyErrorMapper.toErrorResponse(request
                                    .logging, error))
                    );
                    // If the error can record host status, record it.
                    if (error.networkResponse != null) {
                        NetworkManager.getHostResolver().recordStatus(request.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.request = request;

            this.callback = callback;

            setRetryPolicy(NetworkManager.retryPolicy);
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(com.android.volley.NetworkResponse response) {
            final NetworkResponse networkResponse = new NetworkResponse();
            // Here statusCode holds the HTTP status and resultCode is left unset. Only 200 counts
            // as successful, so a 204 reaches the callback as FAILURE with the response attached.
            networkResponse
                    .setStatusCode(response.statusCode)
                    .setSuccessful(response.statusCode == HttpURLConnection.HTTP_OK)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            networkResponse.logResponse(request.logging);

            // Cache headers are parsed from the reply so that Volley can apply its caching rules
            // to it.
            return Response.success(networkResponse, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(NetworkResponse response) {
            // The NetworkResponse is passed on in both cases, so callers can still read the body
            // and headers of a reply that is not a 200.
            final Result<NetworkResponse> result = response.isSuccessful() ?
                    new Result<NetworkResponse>(Result.SUCCESS, response) :
                    new Result<NetworkResponse>(Result.FAILURE, response);
            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a new map on each call, so changes to the returned map do not reach the
            // Request's headers.
            return new HashMap<String, String>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return request.getBodyParams();
        }
    }
}
