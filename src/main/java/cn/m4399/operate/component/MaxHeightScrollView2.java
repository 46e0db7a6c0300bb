/*
 * Scroll view that caps its own measured height. onMeasure replaces the parent's height constraint
 * with an at-most limit whenever a positive maximum is set. Both setters store a new maximum in
 * pixels and request a new layout.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.ResUtils;

/**
 * 最大高度受限的ScrollView，可通过setMaxHeight重设其最大高度
 */
public class MaxHeightScrollView2 extends ScrollView {

    /**
     * The initial cap comes from a dimension resource and is read in pixels while the view is
     * being constructed.
     */
    private int maxHeight = getResources()
            .getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView2(Context context) {
        super(context);
    }

    public MaxHeightScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 600 px cap with 900 px of content measures 600 and scrolls, while 300 px of
        // content measures 300. A cap of 0 or less keeps the parent's spec. A positive cap
        // replaces the parent's spec entirely, so it is not bounded by the parent's size.
        int heightRefine = maxHeight > 0 ?
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightRefine);
    }

    public void setMaxHeight(int maxHeight) {
        // Takes a dimension resource id, not a pixel value, and converts it to pixels.
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeight);
        requestLayout();
    }

    /**
     * Takes a pixel value.
     */
    public void setMaxHeightIntValue(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }
}
