/*
 * Shows a network image in an ImageView and starts a new load through a NetworkImageLoader on each
 * loadImage call. loadImage first cancels the previous load's container, puts up the default
 * resource, then asks the loader for the url. The listener later swaps in the decoded bitmap,
 * optionally passed through the transformers, or shows the error resource on failure. The
 * container field links the two: loadImage sets it, and cancelLoad cancels and clears it.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads its image through a {@link NetworkImageLoader} on every call, even for
 * the URL it already shows (Volley's NetworkImageView skips that case).
 */
public class AllowSameURLNetworkImageView extends ImageView {
    /**
     * Resource id 0 means unset; showResource then keeps whatever image is already shown.
     */
    private int defaultImageResId;
    private int errorImageResId;
    private ImageLoader.ImageContainer container;

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
    }

    void loadImage(String url, NetworkImageLoader loader,
                   final NetworkImageLoader.DrawableTransformer[] transformers) {
        // Cancelling first keeps a slower response for an earlier url from replacing the new
        // image.
        cancelLoad();
        showResource(defaultImageResId);
        container = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // A response without a bitmap leaves the default image in place.
                if (bitmap == null) {
                    return;
                }
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                if (transformers != null) {
                    for (NetworkImageLoader.DrawableTransformer tf : transformers) {
                        // Each transformer receives a new drawable of the original bitmap, not the
                        // previous transformer's result, so the last transformer that returns
                        // non-null decides what is shown.
                        Drawable transformed = tf.transform(new BitmapDrawable(getResources(), bitmap));
                        drawable = transformed == null ? drawable : transformed;
                    }
                }
                setImageDrawable(drawable);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showResource(errorImageResId);
            }
        });
    }

    public void cancelLoad() {
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
    }

    private void showResource(int resId) {
        if (resId != 0) {
            setImageResource(resId);
        }
    }
}
