/*
 * One single-thread executor runs every download and decode in submission order, so two requests
 * for the same URL never overlap. Files are written to a sibling .tmp and renamed into place only
 * after a complete copy. Bitmaps sit in a concurrent map that getBitmap may read from any thread,
 * and nothing removes them.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;

/**
 * Small cache for the start-up ad images: GIFs are saved to a file, PNGs are kept as bitmaps in
 * memory. Loading runs in the background; getBitmap answers only what has arrived.
 */
class ImageLoader {
    private static final SdkLogger LOG = LogHelper.createLogger("ImageLoader");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    void downloadToFile(final String path, final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                File temp = new File(path + ".tmp");
                // Ensures the target's directory exists before the temp file is opened in it.
                file.getParentFile().mkdirs();
                try {
                    InputStream in = open(url);
                    try {
                        OutputStream out = new FileOutputStream(temp);
                        try {
                            byte[] buffer = new byte[8192];
                            // Copies in 8 KB chunks until read reports no more bytes.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            // The nested finally blocks close the file before the network stream,
                            // even when a write throws.
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    // The rename runs only after both streams closed, so the final path receives
                    // the complete download.
                    temp.renameTo(file);
                } catch (Exception e) {
                    LOG.warn("download {0} failed: {1}", url, e.getMessage());
                    // Any failure, including a non-200 status from open, deletes the partial temp
                    // file and leaves an earlier file at path untouched.
                    temp.delete();
                }
            }
        });
    }

    void loadBitmap(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = open(url);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data it can't decode; such images are not
                    // cached, so getBitmap keeps returning null for them.
                    if (bitmap != null) {
                        bitmaps.put(url, bitmap);
                    }
                } catch (Exception e) {
                    LOG.warn("load {0} failed: {1}", url, e.getMessage());
                }
            }
        });
    }

    Bitmap getBitmap(String url) {
        // Null until the background load has succeeded; callers must handle a miss.
        return bitmaps.get(url);
    }

    private static InputStream open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits for connect and read, so a stalled server frees the single worker
        // thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Only HTTP 200 is accepted; any other status throws, so error pages are never saved or
        // decoded.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
}
