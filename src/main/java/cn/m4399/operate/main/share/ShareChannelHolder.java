/*
 * Fills one share channel cell: initViews looks up the icon and label views in the item layout by
 * resource name, and bindItem then copies the channel's icon resource and name into them for each
 * position.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;

class ShareChannelHolder extends ItemHolder<ShareHelper.ShareChannel> {

    private ImageView icon;
    private TextView title;

    @Override
    protected void initViews(View itemView) {
        icon = itemView.findViewById(ResUtils.getId("m4399_ope_share_item_iv"));
        title = itemView.findViewById(ResUtils.getId("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bindItem(int index, ShareHelper.ShareChannel shareChannel) {
        icon.setImageResource(shareChannel.iconRes);
        title.setText(shareChannel.name);
    }
}
