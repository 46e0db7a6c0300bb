/*
 * Two static bitmap helpers for the captcha pictures. scaleToHeight resizes a bitmap while keeping
 * its aspect ratio. roundCorners draws the bitmap through a clamped shader into a new ARGB_8888
 * bitmap shaped as a rounded rectangle.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Scales the captcha pictures to the view height and rounds their corners.
 */
final class BitmapUtils {
    private BitmapUtils() {
    }

    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // A null bitmap, a height of zero or less, or a matching height returns the same bitmap
        // without making a new one.
        if (bitmap == null || height <= 0 || bitmap.getHeight() == height) {
            return bitmap;
        }
        // The width follows the ratio and is at least 1; for example, 300x100 scaled to height 50
        // gives round(300*50/100) = 150.
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static Bitmap roundCorners(Bitmap bitmap, int radiusPx) {
        if (bitmap == null) {
            return null;
        }
        // A new bitmap is made on every non-null call, even with radius 0. Corners outside the
        // rounded rectangle stay transparent.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                radiusPx, radiusPx, paint);
        return out;
    }
}
