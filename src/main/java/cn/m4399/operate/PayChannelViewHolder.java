/*
 * Binds one pay channel row made of an icon, name, radio and label area. Unsupported channels are
 * drawn at half opacity. The channel whose first leaf is "0" shows its name followed by the
 * current amount in two styled parts, and the label area is handed to PayChannelStateRenderer.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelViewHolder extends ItemHolder<ChannelRank> {

    NetworkImageView icon;
    TextView name;
    ImageView radio;
    FrameLayout labelContainer;
    PayChannelStateRenderer labelAdapter;

    /**
     * Converts sp to pixels with the app's display metrics, so sizes follow the font scale; e.g.
     * 14 sp at density 2.0 and font scale 1.0 gives 28 px, truncated to int.
     */
    private static int spToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                ResUtils.getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews(View rootView) {
        icon = (NetworkImageView) rootView.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_ico"));
        name = (TextView) rootView.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_name"));
        labelContainer = (FrameLayout) rootView.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_label_container"));
        radio = (ImageView) rootView.findViewById(ResUtils.getIdId("m4399_ope_pay_channel_radio"));

        // One renderer per holder, reused for every item bound to it.
        labelAdapter = new PayChannelStateRenderer();
    }

    @Override
    protected void bindItem(int position, ChannelRank rank) {
        // All three alphas are set on every bind, back to 1.0 as well, since a holder bound again
        // may still carry 0.5 from an earlier channel.
        boolean isColored = rank.isSupported();
        icon.setAlpha(isColored ? 1.0f : 0.5f);
        name.setAlpha(isColored ? 1.0f : 0.5f);
        radio.setAlpha(isColored ? 1.0f : 0.5f);

        icon.loadDefault(rank.url);

        CharSequence itemName = rank.name;
        // Only this channel gets the amount; every other channel shows its plain name.
        if (rank.getFirstLeaf().equals("0")) {
            // 着色游币金额
            itemName = buildChannelName(itemName);
        }
        name.setText(itemName);

        labelAdapter.updateState(labelContainer, rank);
    }

    private CharSequence buildChannelName(CharSequence nameStr) {
        CharSequence result = nameStr;
        // Cast to int before use; a value below 0 means there is no amount data, and the plain
        // name is returned.
        int amount = (int) PayManager.getInstance().getAmount();
        if (amount > -1) {
            // 仅当有游币数据的时候才着色
            int fNameFormatter = ResUtils.getStringId("m4399_ope_pay_channel_youbi_name_formatter");
            int fValueFormatter = ResUtils.getStringId("m4399_ope_pay_channel_youbi_value_formatter");
            // The name formatter places two parts: the channel name in darker 14 sp text, and the
            // amount, formatted by its own resource, in lighter 12 sp text.
            result = StringUtils.formatResourceWithSpans(
                    fNameFormatter,
                    new Pair<>(
                            nameStr.toString(),
                            new CharacterStyle[]{
                                    new ForegroundColorSpan(Color.parseColor("#de000000")),
                                    new AbsoluteSizeSpan(spToPx(14)),
                            }),
                    new Pair<>(
                            ResUtils.getStringFormat(fValueFormatter, amount),
                            new CharacterStyle[]{
                                    new ForegroundColorSpan(Color.parseColor("#66000000")),
                                    new AbsoluteSizeSpan(spToPx(12)),
                            })
            );
        }
        return result;
    }
}
