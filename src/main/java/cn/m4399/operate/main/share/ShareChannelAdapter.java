/*
 * Binds a list of share channels to an AbsListView, with each cell built from the given layout and
 * filled in by the given ItemHolder class; all the adapter work is left to ListItemAdapter.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;

import java.util.List;

/**
 * Share channels.
 */
class ShareChannelAdapter extends ListItemAdapter<ShareHelper.ShareChannel> {

    ShareChannelAdapter(final AbsListView absListView,
            final List<ShareHelper.ShareChannel> shareChannels,
            final Class<? extends ItemHolder<ShareHelper.ShareChannel>> itemHolderClass,
            int layoutResId) {
        super(absListView, shareChannels, itemHolderClass, layoutResId);
    }
}
