/*
 * Caps a LinearLayout's height at a dimension resource. The cap is resolved lazily on first
 * measure unless setMaxHeight set it earlier.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.ResUtils;

/**
 * A LinearLayout whose measured height is capped at a maximum.
 */
public class CouponExpandedLayout extends LinearLayout {
    private int maxHeight;

    public CouponExpandedLayout(Context context,
                                @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hs = View.MeasureSpec.getSize(heightMeasureSpec);
        // Zero means unset. In edit mode the dimension is read through getResources, otherwise
        // through ResUtils.
        if (maxHeight == 0) {
            maxHeight = isInEditMode() ? getResources()
                    .getDimensionPixelOffset(ResUtils
                            .getDimenId("m4399_dialog_finite_height")) :
                    ResUtils.getDimensionPixelOffset2(ResUtils
                            .getDimenId("m4399_dialog_finite_height"));
        }

        // With a 400px cap, an offered size of 600 becomes AT_MOST 400, while an offered 300 keeps
        // the original spec and its mode.
        if (hs > maxHeight) {
            hs = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        } else {
            hs = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, hs);
    }

    void setMaxHeight(int dimenResId) {
        // Takes a dimension resource id, not pixels. Called before the first measure, it replaces
        // the lazy default.
        maxHeight = getResources().getDimensionPixelOffset(dimenResId);
    }
}
