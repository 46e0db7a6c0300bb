/*
 * Runs one HTTP request synchronously over HttpURLConnection and turns the outcome into a
 * NetworkResponse. performRequest opens the connection through the request's method and reads the
 * status, which it records with the host resolver and then maps with mapStatusToError. It then
 * copies the headers and reads the body only when hasResponseBody allows it, using
 * readResponseStream to fall back to the error stream. Transport failures become the 18x codes
 * that NetworkResponse.ERROR_MESSAGES turns into text, and once the connection is open the finally
 * block closes the streams and disconnects.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.persist.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于 {@link HttpURLConnection} 的同步请求执行。
 */
class HttpUrlConnectionStack {

    private static final int BUFFER_SIZE = 1024 * 16;

    private static final int HTTP_CONTINUE = 100;

    /**
     * getInputStream throws for responses it treats as errors, and the error stream is used then;
     * that stream may be null when there is no error body, which performRequest reports as 183.
     */
    private InputStream readResponseStream(HttpURLConnection connection) {
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            stream = connection.getErrorStream();
        }
        return stream;
    }

    /**
     * Example: a HEAD request, or a 101, 204 or 304 reply, gives false; a GET answered with 200
     * gives true.
     */
    private static boolean hasResponseBody(int method, int responseCode) {
/*
1xx (Informational): The request was received, continuing process
2xx (Successful): The request was successfully received, understood, and accepted
3xx (Redirection): Further action needs to be taken in order to complete the request
4xx (Client Error): The request contains bad syntax or cannot be fulfilled
5xx (Server Error): The server failed to fulfill an apparently valid request
*/
        return method != HttpMethod.HEAD.getValue()
                && !(HTTP_CONTINUE <= responseCode && responseCode < HttpURLConnection.HTTP_OK)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public NetworkResponse performRequest(Request request) {
        InputStream inputStream = null;
        ByteArrayOutputStream bais = null;

        request.logRequest();

        HttpURLConnection connection;
        try {
            connection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
            connection = null;
        }
        if (connection == null) {
            // A connection that cannot be opened is reported as 184, the code ERROR_MESSAGES pairs
            // with the no-connection message.
            return new NetworkResponse().setStatusCode(184);
        }

        final NetworkResponse response = new NetworkResponse();
        try {
            // getResponseCode returns -1 when the reply is not valid HTTP, and mapStatusToError
            // turns that into 183.
            final int responseCode = connection.getResponseCode();
            final int errorType = mapStatusToError(responseCode);
            // To record it even if there's any error.
            NetworkManager.getHostResolver().recordStatus(request.url, responseCode);
            if (errorType != 0) {
                // Returning here still runs the finally block, so the connection is disconnected;
                // statusCode holds the mapped code and resultCode holds the raw HTTP status.
                return response.setStatusCode(errorType).setResultCode(responseCode);
            }

            final Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, so that entry is
                // skipped; only the first value of a repeated header is kept.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }

            response.setHeaders(headers).setResultCode(responseCode);

            // A response without a body succeeds with an empty body, because the body field starts
            // as a zero-length array.
            if (!hasResponseBody(request.method.getValue(), responseCode)) {
                response.setStatusCode(0).setSuccessful(true);
                response.logResponse(request.logging);
                return response;
            }

            inputStream = readResponseStream(connection);

            if (inputStream == null) {
                return response.setStatusCode(183);
            }

            bais = new ByteArrayOutputStream();

            final byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bais.write(buffer, 0, read);
            }

            // statusCode stays at its default 0, which getErrorMessage reads as success;
            // getContentLength is -1 when the server sends no length, and
            // NetworkResponse.getContentLength then reports the number of bytes read.
            response.setBody(bais.toByteArray(), connection.getContentLength()).setSuccessful(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatusCode(185);
        } finally {
            IoUtils.closeQuietly(inputStream);
            connection.disconnect();
            IoUtils.closeQuietly(bais);
        }
        response.logResponse(request.logging);
        return response;
    }

    /**
     * Example: -1 gives 183, 401 or 403 gives 181, 404 gives 182, 503 gives 186, and 200 or 302
     * gives 0, which means the body is read next. 401 and 403 are tested before the 4xx range so
     * that they are not reported as 182.
     */
    private static int mapStatusToError(int statusCode) {
        if (statusCode == -1) {
            return 183;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return 181;
        } else if (statusCode >= 400 && statusCode <= 499) {
            // Client.
            return 182;
        } else if (statusCode >= 500 && statusCode <= 599) {
            // Server.
            return 186;
        }

        return 0;
    }
}
