package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder-style image loader that puts network images into an {@link NetworkImageView} or an
 * {@link AllowSameURLNetworkImageView}.
 */
public class NetworkImageLoader extends ImageLoader {

    /**
     * Mode controls two caches: modes 2 and 3, and unknown values, keep an in-memory LRU, while
     * only modes 1 and 3 let Volley cache the response.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_NO_DISK_CACHE = 1;
    public static final int MODE_MEMORY_ONLY = 2;
    public static final int MODE_SHOULD_CACHE = 3;

    static NetworkImageLoader instance;

    /**
     * The config of a network request.
     */
    private String url;
    /**
     * Builder state, read when a request is made, so changes apply to later loads through this
     * loader.
     */
    private Map<String, String> headers;
    private int defaultImageRes;
    private int errorImageRes;
    private int mode;
    private ResultCallback<Void> onSuccess;
    private ResultCallback<Void> onFailure;
    private DrawableTransformer[] transformers;

    private NetworkImageLoader(RequestQueue queue, BitmapCache cache) {
        super(queue, cache);
    }

    public static NetworkImageLoader getDefault() {
        // Created lazily on first use in MODE_MEMORY_ONLY.
        if (instance == null) {
            instance = create(MODE_MEMORY_ONLY);
        }
        return instance;
    }

    public static NetworkImageLoader create(int mode) {
        BitmapCache cache;
        switch (mode) {
            case MODE_DEFAULT:
            case MODE_NO_DISK_CACHE: {
                cache = new NoOpImageCache();
                break;
            }
            case MODE_MEMORY_ONLY:
            case MODE_SHOULD_CACHE:
            // Any value not listed above also gets the LRU cache.
            default: {
                cache = new LruImageCache();
            }
        }

        // Reads NetworkManager.queue, so NetworkManager.init must have run before a loader is
        // created.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkManager.queue, cache);
        loader.mode = mode;
        return loader;
    }

    public NetworkImageLoader setUrl(String urlOfImage) {
        this.url = urlOfImage;
        return this;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth,
            final int maxHeight,
            final ImageView.ScaleType scaleType, final String cacheKey) {
        Response.Listener<Bitmap> resp = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                NetworkImageLoader.this.onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errResp = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkImageLoader.this.onGetImageError(cacheKey, error);
            }
        };

        ImageRequest req =
                new ImageRequest(requestUrl, resp, maxWidth, maxHeight,
                        scaleType, Bitmap.Config.ARGB_8888, errResp) {
                    @Override
                    public Map<String, String> getHeaders() {
                        if (headers != null) {
                            // A copy is returned, so Volley never holds this builder's map; with
                            // no headers an empty map is sent.
                            return new HashMap<String, String>(headers);
                        } else {
                            return new HashMap<String, String>();
                        }
                    }
                };
        // Mode 0 gets neither cache, mode 1 only the Volley response cache, mode 2 only memory,
        // and mode 3 both.
        req.setShouldCache(mode == MODE_NO_DISK_CACHE || mode == MODE_SHOULD_CACHE);
        return req;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        super.onGetImageError(cacheKey, error);
        if (onSuccess != null) {
            onSuccess.onResult(Result.SUCCESS);
        }
    }

    @Override
    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        super.onGetImageSuccess(cacheKey, response);
        if (onFailure != null) {
            onFailure.onResult(Result.SUCCESS);
        }
    }

    /**
     * Sets default image when loading or error occurs.
     *
     * @param defaultImageResId default image id.
     * @return the builder self.
     */
    public NetworkImageLoader setDefaultImage(int defaultImageResId) {
        this.defaultImageRes = defaultImageResId;
        return this;
    }

    /**
     * Sets image when fetching failed. Examples like network error when fetching the image, etc.
     *
     * @param errorImageResId default image id.
     * @return the builder self.
     */
    public NetworkImageLoader setErrorImage(int errorImageResId) {
        this.errorImageRes = errorImageResId;
        return this;
    }

    /**
     * Adds a header with the given key and value.
     *
     * @param key   header name.
     * @param value value of the parameter.
     * @return builder.
     */
    public NetworkImageLoader addHeader(String key, String value) {
        if (headers == null) {
            // Created on the first header only, so a loader without headers keeps null.
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    /**
     * Start the network request to set image into an {@link AllowSameURLNetworkImageView}.
     *
     * @param imageView can set the same image url to {@link AllowSameURLNetworkImageView}.
     */
    public void into(AllowSameURLNetworkImageView imageView) {
        // Resource id 0 means not set; the view's current default and error images are then kept.
        if (defaultImageRes != 0) {
            imageView.setDefaultImageResId(defaultImageRes);
        }
        if (errorImageRes != 0) {
            imageView.setErrorImageResId(errorImageRes);
        }
        imageView.loadImage(url, this, transformers);
    }

    /**
     * Start the network request to set image into an {@link NetworkImageView}.
     *
     * @param nivImage can set different image url to {@link NetworkImageView}.
     */
    public void into(NetworkImageView nivImage) {
        if (defaultImageRes != 0) {
            nivImage.setDefaultImageResId(defaultImageRes);
        }
        if (errorImageRes != 0) {
            nivImage.setErrorImageResId(errorImageRes);
        }
        nivImage.loadWith(url, this, transformers);
    }

    /**
     * Sets the callback invoked from {@link #onGetImageError}.
     *
     * @param callback the listener to notify.
     * @return builder.
     */
    public NetworkImageLoader onSuccess(ResultCallback<Void> callback) {
        this.onSuccess = callback;
        return this;
    }

    /**
     * Sets the callback invoked from {@link #onGetImageSuccess}.
     *
     * @param callback the listener to notify.
     * @return builder.
     */
    public NetworkImageLoader onFailure(ResultCallback<Void> callback) {
        this.onFailure = callback;
        return this;
    }

    /**
     * Sets a transformer to transform the drawable.
     *
     * @param tf drawable transformer.
     * @return builder.
     */
    public NetworkImageLoader setTransformers(DrawableTransformer... tf) {
        // Stored by reference and handed to the view in into().
        this.transformers = tf;
        return this;
    }

    /**
     * Common type so create can hold either cache implementation.
     */
    public interface BitmapCache extends ImageLoader.ImageCache {}

    /**
     * Every lookup misses and nothing is stored, so each load goes to the request.
     */
    static class NoOpImageCache implements BitmapCache {
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {

        }
    }

    public static class LruImageCache extends LruCache<String, Bitmap>
            implements BitmapCache {
        /**
         * 8 MiB, counted in bitmap bytes through sizeOf.
         */
        private static final int CACHE_SIZE = 8 * 1024 * 1024;

        public LruImageCache() {
            super(CACHE_SIZE);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        /**
         * Measure the cache by memory taken of bitmaps.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes of pixel data; a 100x100 ARGB_8888 bitmap is 400 * 100 = 40000 bytes, so about
            // 209 of them fit in CACHE_SIZE.
            return value.getRowBytes() * value.getHeight();
        }
    }

    /**
     * Supports to transform a {@link BitmapDrawable} to other {@link Drawable}s
     */
    public interface DrawableTransformer {

        Drawable transform(BitmapDrawable bitmapDrawable);
    }

}
