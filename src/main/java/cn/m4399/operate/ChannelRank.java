package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * One displayed pay entry that can hold several merged channel ids in leaves. Entries sort by
 * ascending rank.
 */
class ChannelRank implements Comparable<ChannelRank> {
    final boolean defaultOne;
    public final String name;
    public final String url;
    public final int rank;
    public final String tag;
    boolean inMtState;
    private final String channelId;
    private final Set<String> leaves = new HashSet<>();

    public ChannelRank(PayChannel channel, String uiDefault) {
        this.channelId = channel.id;
        leaves.add(this.channelId);
        this.name = channel.shortName;
        this.url = channel.iconUrl;
        this.rank = channel.currentRank;
        this.tag = channel.introduction;
        this.inMtState = channel.inMaintenance;
        // Set from the first channel only. merge never changes it.
        this.defaultOne = channelId.equals(uiDefault);
    }

    private boolean isLeafSupported(String leaf) {
        return PayManager.getInstance().getSession() != null
                && PayManager.getInstance().getSession().isChannelUsable(leaf);
    }

    @Override
    public int compareTo(@NonNull ChannelRank another) {
        return rank - another.rank;
    }

    public String getFirstLeaf() {
        // leaves is a HashSet, so after a merge this can be any merged id, not necessarily the
        // constructor's.
        return leaves.iterator().next();
    }

    public void merge(PayChannel channel) {
        this.leaves.add(channel.id);
        // The entry counts as in maintenance only while every merged channel is.
        this.inMtState = this.inMtState && channel.inMaintenance;
    }

    public boolean isInMtState() {
        return inMtState;
    }

    public boolean hasLeaf(String payLeaf) {
        return this.leaves.contains(payLeaf);
    }

    /**
     * Supported if any leaf is. Always false while PayManager has no session.
     */
    public boolean isSupported() {
        for (String leaf : leaves) {
            if (isLeafSupported(leaf)) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        // isSupported reads the current pay session, so the output depends on it.
        return "ChannelRank{" +
                "id='" + channelId + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }
}
