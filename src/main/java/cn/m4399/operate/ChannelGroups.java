/*
 * Groups the account's sorted pay channels by rank, then splits the groups into a primary list and
 * an overflow list. Adjacent channels that share a rank merge into one ChannelRank. Each new group
 * goes to the primary list while it holds fewer than the permitted number and the group is
 * supported; otherwise it goes to overflow. collect returns the primary list, with the overflow
 * groups appended after it when expanded.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

class ChannelGroups {
    private final List<ChannelRank> primaryItems = new ArrayList<>();
    final List<ChannelRank> overflowItems = new ArrayList<>();

    ChannelGroups(String productId) {
        final PayConfig account = PayManager.getInstance().getAccount();
        final int permitted = account.getPermNum();
        final List<PayChannel> sorted = account.getSortedChannels();
        ChannelRank group = null;
        for (int i = 0; i < sorted.size(); i++) {
            PayChannel current = sorted.get(i);
            // Only neighbouring entries merge, so getSortedChannels must keep equal ranks
            // together. For example, with permitted 2 and supported ranks 1,1,2,3, the two rank-1
            // channels form one group, primary gets ranks 1 and 2, and overflow gets 3.
            if (group != null && current.currentRank == group.rank) {
                group.merge(current);
                continue;
            }

            group = new ChannelRank(current, productId);
            if (primaryItems.size() < permitted && group.isSupported()) {
                primaryItems.add(group);
            } else {
                overflowItems.add(group);
            }
        }
    }

    List<ChannelRank> collect(boolean expanded) {
        if (expanded) {
            primaryItems.addAll(overflowItems);
        }
        return primaryItems;
    }
}
