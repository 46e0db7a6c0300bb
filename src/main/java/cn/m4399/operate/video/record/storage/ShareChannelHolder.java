/*
 * Binds one share channel, made of an icon resource and a display name, into a grid cell of the
 * publish dialog. The extra label is shown only on the game-store channel, which is recognized by
 * comparing the name with its localized string.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;

class ShareChannelHolder extends ItemHolder<ShareChannelHolder.ShareChannel> {
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void initViews(View converted) {
        icon = converted.findViewById(ResUtils.getIdId("m4399_ope_share_item_iv"));
        title = converted.findViewById(ResUtils.getIdId("m4399_ope_share_item_tv"));
        label = converted.findViewById(ResUtils.getIdId("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bindItem(int position, ShareChannelHolder.ShareChannel item) {
        icon.setImageResource(item.iconRes);
        title.setText(item.name);

        // Holders are reused, so the visibility is set on every bind, not only when the label
        // should show.
        label.setVisibility(item.name.equals(
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_share_game_store"))) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * A plain value pair; the name also serves as the channel's identity when clicks are
     * dispatched.
     */
    static class ShareChannel {
        String name;
        int iconRes;

        ShareChannel(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }
}
