/*
 * Binds one privilege entry of the VIP upgrade grid: its icon, an optional corner mark and its
 * title, read from one JSON object of the notice content.
 */
package cn.m4399.operate.coupon;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VipUpgradeItemHolder extends ItemHolder<JSONObject> {
    private NetworkImageView thumbnail;
    private TextView cornerMark;
    private TextView desc;

    @Override
    protected void initViews(View view) {
        // 图标及角标
        thumbnail = (NetworkImageView) view.findViewById(ResUtils.getIdId("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerMark = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_vip_upgrade_item_tv_corner"));
        // 特权描述
        desc = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    /**
     * Missing keys read as empty strings through optString, so absent fields show empty text.
     */
    @Override
    protected void bindItem(int position, JSONObject item) {
        // 加载图标
        thumbnail.loadDefault(item.optString("icon"));
        // 设置角标，没有就不显示
        if (TextUtils.isEmpty(item.optString("corner_mark"))) {
            this.cornerMark.setVisibility(View.GONE);
        } else {
            this.cornerMark.setText(item.optString("corner_mark"));
            this.cornerMark.setVisibility(View.VISIBLE);
        }
        // 设置描述
        this.desc.setText(item.optString("title"));
    }
}
