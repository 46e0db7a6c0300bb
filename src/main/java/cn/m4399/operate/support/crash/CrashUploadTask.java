/*
 * Uploads crash reports in the background. params[0] is the crash folder and params[1] is the
 * report URL. Each .crash file is sent as the raw body of an HTTPS POST. A file whose upload gets
 * 200 is passed through publishProgress and deleted on the main thread. Failed files stay on disk
 * and are retried the next time the task runs.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.SdkCore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploadTask extends AsyncTask<String, File, Void> {

    /**
     * Files are streamed in 16 KiB chunks.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Returns true only for HTTP 200. Any IOException during connect, copy or response returns
     * false.
     */
    private boolean uploadFile(String urlString, File sendFile) {
        HttpsURLConnection connection = null;
        DataInputStream in = null;
        OutputStream out = null;

        try {
            connection = openConnection2(urlString);
            out = connection.getOutputStream();
            in = new DataInputStream(new FileInputStream(sendFile));

            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            // Sends the request and waits for the response; error statuses surface here as an
            // IOException.
            connection.getInputStream();

            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException io) {
            SdkCore.logger.f("Upload exception failed: {0}, {1}", urlString, io.getMessage());
        } finally {
            // Closing is best effort: an IOException from one close skips the steps after it and
            // is only logged.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.flush();
                    out.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException i) {
                SdkCore.logger.d("Close stream failed: {0}, {1}", urlString, i.getMessage());
            }
        }

        return false;
    }

    /**
     * Returns an empty array when the folder is missing. listFiles may still return null, which
     * doInBackground checks.
     */
    private File[] listCrashFiles(String dir) {
        File crashDir = new File(dir);
        if (!crashDir.exists()) {
            SdkCore.logger.f("Parent of exception files not exists: {0}", dir);
            return new File[0];
        }

        return crashDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(CrashHandler.CRASH_SUFFIX);
            }
        });
    }

    /**
     * POST with output enabled and caching off, and 45 seconds for both the connect and the read
     * timeout.
     */
    private HttpsURLConnection openConnection2(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setConnectTimeout(45 * 1000);
        connection.setReadTimeout(45 * 1000);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/html");
        connection.setRequestProperty("Cache-Control", "no-cache");

        return connection;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Callers must pass the folder first and the URL second.
        File[] crashFiles = listCrashFiles(params[0]);
        if (crashFiles != null) {
            for (File crash : crashFiles) {
                if (uploadFile(params[1], crash)) {
                    // Deletion is handed to onProgressUpdate so only successful uploads are
                    // removed.
                    publishProgress(crash);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // A failed delete is only logged, so that file is sent again on the next run.
        boolean success = values[0].delete();
        SdkCore.logger.f("Delete exception record file {0} {1}",
                values[0].getAbsoluteFile(),
                success ? "success" : "failed");
    }
}
