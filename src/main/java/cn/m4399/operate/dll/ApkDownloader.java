/*
 * Makes sure the apk described by a remote descriptor is on disk with the expected MD5,
 * downloading it over HTTP and resuming a partial file when one exists. run() first checks any
 * existing file: a matching hash ends the work at once, and a mismatch sets the resume offset to
 * the file's length. It then calls fetchContentLength(), which fills the shared contentLength
 * field with a HEAD request, and only after that issues a ranged GET. The file is verified again
 * once written, and every path ends with a result passed to the callback: code 0 for success, 3
 * for failure.
 */
package cn.m4399.operate.dll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpHeaders;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.IoUtils;
import cn.m4399.operate.support.security.Md5Utils;

/**
 * Download apk file with a breakpoint resumption.
 */
class ApkDownloader implements Runnable {
    /**
     * Written only by fetchContentLength(); it stays 0 when the HEAD request fails, and run()
     * treats 0 as a failure.
     */
    private long contentLength = 0;
    private final ResultCallback<Void> callback;
    private final DllVersionChecker.RemoteDescriptor descriptor;

    private static final int ZERO_OFFSET = 0;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    public ApkDownloader(DllVersionChecker.RemoteDescriptor d, ResultCallback<Void> callback) {
        this.descriptor = d;
        this.callback = callback;
    }

    /**
     * Builds the connection shared by the HEAD and GET requests; the callers choose the request
     * method and the read timeout.
     */
    private HttpURLConnection openConnection(String urlBasic) throws IOException {
        URL url = new URL(urlBasic);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setRequestProperty("Charset", "UTF-8");
        // Request the raw stream without compression
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", HttpHeaders.buildUserAgent());
        // Do not follow redirects
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Returns true only for an HTTP 200 reply that has a parseable Content-Length. Because
     * redirects are not followed, a 3xx reply counts as failure. A missing header makes
     * Long.parseLong throw NumberFormatException, which is caught here, so the method returns
     * false.
     */
    private boolean fetchContentLength(String url) {
        boolean success;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("HEAD");

            if (conn.getResponseCode() == 200) {
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            DllLoader.log.warn("Get file content length failed: {0}, {1}", url, e.getMessage());
            e.printStackTrace();
            success = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return success;
    }

    @Override
    public void run() {
        final String url = descriptor.artUrl;
        final String localPath = descriptor.getApkPath();
        final String md5 = descriptor.artMd5;

        InputStream in = null;
        FileOutputStream fos = null;

        File file = new File(localPath);
        // break point
        long startOffset;
        // An existing file is either complete, which the MD5 check confirms, or a partial earlier
        // download whose length becomes the resume point.
        if (file.exists()) {
            if (Md5Utils.checkFile(localPath, md5)) {
                // No need to download again.
                callback.onResult(
                        new Result<>(
                                0, true, "check downloaded apk success and apply it"
                        )
                );

                return;
            }

            // Resume from the end of the partial file
            startOffset = file.length();
        } else {
            // Create it
            FileUtil.createFile(localPath);
            // Download from beginning
            startOffset = 0L;
        }

        // Must run before the GET, because the Range header's upper bound comes from the
        // contentLength field this call fills in.
        boolean gotLength = fetchContentLength(url);
        DllLoader.log.info(
                "+++++++++: {0}, {1}, {2}, {3}", file, startOffset, url, contentLength);
        if (!gotLength || contentLength == 0) {
            callback.onResult(
                    new Result<>(3, false, "get header of external dll failed"));
            return;
        }

        try {
            HttpURLConnection conn = openConnection(url);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            conn.setRequestMethod("GET");
            // Example: with 40000 bytes already on disk and a Content-Length of 100000, the header
            // is "bytes=40000-100000". A fresh file sends "bytes=0-100000".
            conn.setRequestProperty("Range", "bytes=" + startOffset + "-" + contentLength);
            in = conn.getInputStream();
            // If the server ignores Range and replies 200 with the full body, append is false, so
            // the file is rewritten from the start instead of getting a second copy of the bytes
            // it already has.
            fos = new FileOutputStream(file, conn.getResponseCode() == 206); //append only for a partial response
            byte[] buf = new byte[BUFFER_SIZE];
            int readLen;
            while ((readLen = in.read(buf)) != -1) {
                fos.write(buf, ZERO_OFFSET, readLen);
            }

            // The whole file is hashed, covering both the resumed bytes and the new ones, so a bad
            // earlier fragment also shows up as a failure here.
            Result<Void> result = Md5Utils.checkFile(localPath, md5)
                    ? new Result<>(0, true, "download and check md5 of external dll success")
                    : new Result<>(3, false, "check md5 of external dll failed");
            callback.onResult(result);
        } catch (Exception e) {
            // file.delete() runs as a log argument, so any exception removes the local file and
            // the log shows whether the delete worked. The next run then starts again from offset
            // 0.
            DllLoader.log.warn(
                    "Download file failed: {0}, {1}, rm local file {2}",
                    url, e.getMessage(), file.delete());
            e.printStackTrace();

            callback.onResult(new Result<>(3, false, e.getMessage()));
        } finally {
            IoUtils.close(in);
            IoUtils.close(fos);
        }
    }
}
