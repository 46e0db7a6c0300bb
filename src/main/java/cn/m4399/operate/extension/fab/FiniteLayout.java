/*
 * Caps a LinearLayout's height: when the parent offers more than the limit, the height spec
 * becomes AT_MOST the limit, otherwise it is left unchanged.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.ResUtils;

/**
 * 高度有上限的 LinearLayout，上限为 dimen 资源，可通过 setCustomHeight 替换
 */
public class FiniteLayout extends LinearLayout {
    /**
     * 0 selects the default dimen; any other value is used as a dimen resource id, not as pixels.
     */
    private int customHeight = 0;

    public FiniteLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentH = MeasureSpec.getSize(heightMeasureSpec);
        int finiteH;
        // In the layout editor the size is read from the view's own resources; at runtime it goes
        // through ResUtils.
        if (isInEditMode()) {
            finiteH = getResources().getDimensionPixelOffset(
                    customHeight == 0 ? ResUtils.getDimenId(
                            "m4399_dialog_finite_height") : customHeight);
        } else {
            finiteH = ResUtils.getDimensionPixelOffset2(
                    customHeight == 0 ? ResUtils.getDimenId(
                            "m4399_dialog_finite_height") : customHeight);
        }
        // E.g. parent 1200 px with an 800 px limit measures AT_MOST 800; a 600 px parent keeps its
        // original spec and mode.
        if (parentH > finiteH) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(finiteH, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * requestLayout makes the new cap apply on the next measure.
     */
    public void setCustomHeight(int customHeight) {
        this.customHeight = customHeight;
        requestLayout();
    }
}
