/*
 * Volley image view that stores optional drawable transformers just before each load and applies
 * them when the bitmap arrives. loadWith uses a caller-supplied NetworkImageLoader; loadDefault
 * uses the object from SdkCore.getNetworkManager(). setImageBitmap replaces the bitmap with the
 * transformed drawable when one is produced.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.support.SdkCore;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the associated
 * request.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private NetworkImageLoader.DrawableTransformer[] transformers;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Load image in {@link NetworkImageLoader}.
     */
    void loadWith(String mImageUrl, NetworkImageLoader imageLoader,
            NetworkImageLoader.DrawableTransformer... tf) {
        // Stored before setImageUrl so that the later setImageBitmap call sees this load's
        // transformers.
        transformers = tf;
        super.setImageUrl(mImageUrl, imageLoader);
    }

    /**
     * Load image directly in default {@link NetworkImageLoader}.
     */
    public void loadDefault(String imgUrl, NetworkImageLoader.DrawableTransformer... tf) {
        transformers = tf;
        super.setImageUrl(imgUrl, SdkCore.getNetworkManager());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap or a load without transformers takes the plain bitmap path.
        boolean transformerAvailable = bm != null && transformers != null;
        if (transformerAvailable) {
            Drawable drawable = null;
            // Each transformer gets a fresh BitmapDrawable of the same bitmap. Results are not
            // chained, so only the last transformer's result is kept. An empty array leaves
            // drawable null.
            for (NetworkImageLoader.DrawableTransformer tf : transformers) {
                drawable = tf.transform(new BitmapDrawable(bm));
            }
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }

        // Also reached when the last transformer returns null.
        super.setImageBitmap(bm);
    }

}
