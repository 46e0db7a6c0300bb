/*
 * Binds one coupon entry to its row: the name as HTML, the expiry text, the amount, a corner icon
 * and an optional count badge. Text sizes read in initViews are the defaults. bindItem switches to
 * other dimension resources when the amount is longer than three characters and restores the
 * defaults otherwise, so a holder bound again never keeps the sizes of its last item.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;

class CouponItemHolder extends ItemHolder<CouponResponse.PopupInfo.CouponItem> {
    private TextView iconView;
    private TextView quotaView;
    private TextView nameView;
    private TextView descView;
    private TextView numView;
    private TextView yuanView;
    /**
     * Default pixel sizes captured at init, used to undo the long-amount sizes.
     */
    private float yuanTextSize;
    private float quotaTextSize;
    private float nameTextSize;

    @Override
    protected void initViews(View parent) {
        iconView = parent.findViewById(ResUtils.getIdId("m4399_ope_new_coupon_icon"));
        quotaView = parent.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_quota"));
        nameView = parent.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_name"));
        descView = parent.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_desc"));
        numView = parent.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_num"));
        yuanView = parent.findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_yuan"));
        // yuanView, quotaView and nameView must exist in the layout; descView and numView are
        // null-checked in bindItem.
        yuanTextSize = yuanView.getTextSize();
        quotaTextSize = quotaView.getTextSize();
        nameTextSize = nameView.getTextSize();
    }

    @Override
    protected void bindItem(int position, CouponResponse.PopupInfo.CouponItem item) {
        nameView.setText(Html.fromHtml(item.name));
        if (descView != null) {
            descView.setText(item.expireTime);
        }
        this.quotaView.setText(String.valueOf(item.quota));
        // Counts characters of the integer string: 1000 takes this branch and 999 does not; -100
        // also counts as 4.
        if (String.valueOf(item.quota).length() > 3) {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ResUtils.getDimensionPixelOffset2(ResUtils.getDimenId("m4399_ope_coupon_login_symbol_text")));
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ResUtils.getDimensionPixelOffset2(ResUtils.getDimenId("m4399_ope_coupon_login_money_text")));

            // Login reminder (type 4) lists use their own name size for long amounts.
            if (CouponManager.getInstance().getCouponType() == CouponResponse.TYPE_CODE_4) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ResUtils.getDimensionPixelOffset2(ResUtils.getDimenId("m4399_ope_coupon_login_expire_name_text")));
            } else {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ResUtils.getDimensionPixelOffset2(ResUtils.getDimenId("m4399_ope_coupon_login_name_text")));
            }
        } else {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX, yuanTextSize);
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, quotaTextSize);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        }
        // iconType 0 hides the icon; types 1, 3 and 9 get the item icon shape and every other type
        // the vip shape.
        iconView.setVisibility(item.iconType == 0 ? View.GONE : View.VISIBLE);
        iconView.setText(item.iconTitle);

        // 根据图标类型设置背景
        int iconType = item.iconType;
        iconView.setBackgroundResource(iconType != 1 && iconType != 3 && iconType != 9
                ? ResUtils.getDrawableId("m4399_ope_coupon_shape_new_icon_available_vip")
                : ResUtils.getDrawableId("m4399_ope_shape_coupon_new_item_icon"));
        // Layouts without a count badge stop here.
        if (numView == null) {
            return;
        }
        if (TextUtils.isEmpty(item.iconNum)) {
            numView.setVisibility(View.GONE);
        } else {
            numView.setVisibility(View.VISIBLE);
            numView.setText(item.iconNum);
        }
    }
}
