/*
 * Card payment panel. show6 titles the panel with the channel's short name, fills in the order and
 * looks up the serial and password inputs. confirm reads those inputs, so show6 must have run
 * first. It copies the inputs into the order's extras and hands off to submitCardPay.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The prepaid card panel: the player types the card's serial and password, which go with the
 * order to the card channel.
 */
public abstract class CardPayFragment extends PayPageHelper implements ChannelModel.ConfirmAction {
    private EditText serialInput;
    private EditText cipherInput;

    public abstract void submitCardPay(AbsActivity activity, OrderModel order, ResultCallback<PayStatus> callback);

    @Override
    public void show6(AbsActivity owner, View container, boolean anonymous, boolean autoCreate,
                      KeyBooleanCallback onCompleted, ResultCallback2 cb) {
        PayChannel channel = getOrderInfo().getChannel();
        // A missing channel gives an empty title instead of failing.
        bindBackButton(owner, container).setTitle(channel == null ? "" : channel.shortName);
        fillOrderInfo(container);
        serialInput = container.findViewById(ResUtils.getIdId("m4399_ope_pay_card_serial"));
        cipherInput = container.findViewById(ResUtils.getIdId("m4399_ope_pay_card_cipher"));
    }

    @Override
    public void confirm(AbsActivity activity, OrderModel order, ResultCallback<PayStatus> callback) {
        putInput(order, OrderModel.KEY_SERIAL, serialInput);
        putInput(order, OrderModel.KEY_CIPHER, cipherInput);
        submitCardPay(activity, order, callback);
    }

    /**
     * Trims first, so "  1234 " is stored as "1234". An empty or all-space input removes the key,
     * so a value from an earlier confirm is not resent.
     */
    private static void putInput(OrderModel order, String key, EditText input) {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            order.extra.remove(key);
        } else {
            order.putExtra(key, text);
        }
    }
}
