/*
 * Base for the pay fragments. isReady takes the current order from PayManager's session and, when
 * arguments exist, builds that order's channel at the level stored under fragmentLevelKey.
 * Readiness fails on a missing session, missing arguments or a channel id the factory does not
 * map.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.component.AbsFullScreenFragment;

/**
 * Base fragment that resolves the current order and its pay channel.
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String fragmentLevelKey = "AbsPayFragment.KEY_FRAGMENT_LEVEL";
    OrderModel payInfo;
    ChannelModel channel;
    int level;

    @Override
    protected boolean isReady() {
        payInfo = PayManager.getInstance().getSession();
        return payInfo != null &&
                getArguments() != null &&
                undertake();
    }

    private boolean undertake() {
        // A missing key gives level 0, which selects the first-level channel map.
        level = getArguments().getInt(fragmentLevelKey, 0);
        channel = new PayChannelFactory().createChannel(payInfo.getChannelId(), level);
        return channel != null;
    }
}
