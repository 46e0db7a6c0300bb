/*
 * Downloads one URL into a local file on a background thread, resuming from the file's current
 * length. doInBackground first sends HEAD through fetchContentLength to learn the final URL and
 * total size, then GETs the missing range, reports progress to the listener through
 * publishProgress, and finally checks an optional MD5. The Result reaches the listener on the UI
 * thread in onPostExecute.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.network.HttpHeaders;
import cn.m4399.operate.support.security.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asynchronous download file from network.
 */
public class FileDownloadTask extends AsyncTask<String, Long, Result<Void>> {
    /**
     * CODE_SUCCESS and CODE_ALREADY_DOWNLOADED come with a success flag of true, CODE_ERROR with
     * false.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ALREADY_DOWNLOADED = -1;
    public static final int CODE_ERROR = 3;

    private static final int CODE_NONE = 0;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    private final DefaultCallback<Void> listener;
    /**
     * Extra request headers are added only to the GET, not to the HEAD request.
     */
    private final Map<String, String> headers;
    /**
     * Set by fetchContentLength from Content-Length; 0 makes doInBackground report a head error.
     */
    private long totalLength = 0;
    /**
     * The URL that finally answered 200 to HEAD, after any redirects; the GET goes there.
     */
    private String currentUrl;

    public FileDownloadTask(@Nullable DefaultCallback<Void> listener) {
        this(listener, null);
    }

    public FileDownloadTask(@Nullable DefaultCallback<Void> listener,
                            @Nullable Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL remoteFile = new URL(url);
        HttpURLConnection conn;
        if (remoteFile.getProtocol().equalsIgnoreCase("HTTPS")) {
            HttpsURLConnection https = (HttpsURLConnection) remoteFile.openConnection();
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            conn = https;
        } else {
            conn = (HttpURLConnection) remoteFile.openConnection();
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", HttpHeaders.buildUserAgent());

        // Redirects are followed manually.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Follows 301 and 302 by recursing on Location; on 200 it records the URL and parses
     * Content-Length, where a missing header makes parseLong throw and the method return false.
     * Any other code or an empty Location also gives false.
     */
    private boolean fetchContentLength(String addr) {
        boolean success;
        HttpURLConnection conn = null;

        try {
            conn = openConnection(addr);
            conn.setRequestMethod("HEAD");

            final int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                currentUrl = addr;
                success = true;
                totalLength = Long.parseLong(conn.getHeaderField("Content-Length"));
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_MOVED_PERM) {
                currentUrl = conn.getHeaderField("Location");
                // E.g. a 302 to a mirror: the mirror's HEAD 200 then sets currentUrl and
                // totalLength.
                success = !TextUtils.isEmpty(currentUrl) && fetchContentLength(currentUrl);
            } else {
                success = false;
            }

        } catch (Exception e) {
            SdkCore.logger.logErrorFormat("Get file content length failed: {0}, {1}", addr,
                    e.getMessage());
            success = false;
        } finally {
            if (conn != null) {
                // The HEAD connection is dropped here; the GET opens a fresh one.
                conn.disconnect();
            }
        }

        return success;
    }

    /*
     * params[0]: url
     * params[1]: local file
     * params[2]: file MD5 (optional)
     */
    @Override
    protected Result<Void> doInBackground(String... params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;

        long fromLength;
        File savedFile = new File(params[1]);

        // An existing file's length is the resume offset, e.g. 400 bytes already on disk start the
        // range at 400.
        if (savedFile.exists()) {
            fromLength = savedFile.length();
        } else {
            fromLength = 0;
        }

        // Obtains content-length from the http head.
        boolean isGood = fetchContentLength(params[0]);
        SdkCore.logger.forceLogMessage("+++++++++: {0}, {1}, {2}, {3}",
                savedFile, fromLength, currentUrl, totalLength);
        // Completion is judged by size alone: equal lengths return CODE_ALREADY_DOWNLOADED without
        // reading or MD5-checking the file.
        if (!isGood || totalLength == 0) {
            // Http errors.
            return new Result<>(CODE_ERROR, false,
                    ResUtils.getStringId("m4399_download_error_head"));
        } else if (totalLength == fromLength) {
            // Already downloaded.
            return new Result<>(CODE_ALREADY_DOWNLOADED, true,
                    ResUtils.getStringId("m4399_download_success_already"));
        }

        try {
            conn = openConnection(currentUrl);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Request only the remaining bytes to continue the download.
            conn.setRequestProperty("Range", "bytes=" + fromLength + "-" + totalLength);

            is = conn.getInputStream();
            // Only a 206 reply appends to the file; any other success rewrites it from byte 0 and
            // restarts the count, e.g. 400 of 1000 bytes on disk and a 200 reply overwrite all
            // 400.
            boolean resumed = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resumed) {
                fromLength = 0;
            }
            fos = new FileOutputStream(savedFile, resumed);

            byte[] buf = new byte[BUFFER_SIZE];
            int len;

            // This initial 0 makes onProgressUpdate call onComplete; later values, even when
            // resuming from 400, go to onProgress.
            publishProgress(0L, totalLength);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                // Counts are absolute file offsets, so a resumed download reports 400+len after
                // its first chunk.
                fromLength += len;
                publishProgress(fromLength, totalLength);
            }

            if (SdkCore.logger.isDebugEnabled()) {
                SdkCore.logger.forceLogMessage("+++++++++: md5sum: {0}", Md5Utils.md5sum(savedFile));
            }
            // Verify the downloaded file.
            if (params.length != 3 || Md5Utils.verify(params[1], params[2])) {
                return new Result<>(CODE_SUCCESS, true,
                        ResUtils.getStringId("m4399_download_toast_success"));
            }
            return new Result<>(CODE_ERROR, false, ResUtils.getStringId("m4399_download_error_md5"));
        } catch (Exception e) {
            e.printStackTrace();
            SdkCore.logger.logErrorFormat("Download file failed: {0}, {1}", currentUrl, e.getMessage());
            // An IOException picks the io message, any other exception the net message; both
            // return CODE_ERROR.
            return new Result<>(CODE_ERROR, false,
                    ResUtils.getStringId((e instanceof IOException) ? "m4399_download_error_io"
                            : "m4399_download_error_net"));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                SdkCore.logger.logErrorFormat("Close stream failed: {0}, {1}", currentUrl,
                        e.getMessage());
            }
            // The connection is dropped after the streams, whether or not closing them failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            listener.onResult(result);
        } else {
            SdkCore.logger.forceLogMessage("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is the bytes written so far and values[1] the total from Content-Length.
        Long now = values[0];

        // Log only when the downloaded byte count is a multiple of 100.
        if (SdkCore.logger.isDebugEnabled() && now % 100 == 0) {
            SdkCore.logger.forceLogMessage("Downloading: {0}, {1}", now, values[1]);
        }
        if (listener != null) {
            // Zero is published only before the first read, so onComplete fires when the transfer
            // begins.
            if (now == 0) {
                listener.onComplete();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }
}
