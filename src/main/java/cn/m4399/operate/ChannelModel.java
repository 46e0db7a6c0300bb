/*
 * Holds what one pay channel needs at checkout: its layout, page inflater, confirm-button text and
 * confirm action, which subclasses set through the protected fields. loadChannel records the id
 * and looks up the matching channel on the current account. getPayImpl builds the pay handler for
 * that id, so loadChannel should run before the first getPayImpl call.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * 渠道模型：封装渠道的布局、界面填充、确认动作和支付实现。
 */
public abstract class ChannelModel {
    protected String id;
    protected int layoutId;
    protected PayPageHelper inflator;
    protected int confirmText;
    protected ConfirmAction confirmAction;
    protected PayChannel channel;
    private BasePayHandler payImpl;

    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    public void loadChannel(String id) {
        this.id = id;
        channel = PayManager.getInstance().getAccount().getChannel(id);
    }

    public int getConfirmText() {
        return confirmText;
    }

    public PayPageHelper getInflator() {
        return inflator;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public BasePayHandler getPayImpl() {
        // The handler is created on the first call and cached, so it keeps the id that was set at
        // that moment even if loadChannel later loads another id.
        if (payImpl == null) {
            payImpl = BasePayHandler.createHandler(id);
        }
        return payImpl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelModel{" +
                "id='" + id + '\'' +
                ", layoutId=" + layoutId +
                ", inflator=" + inflator.getClass().getName() +
                ", confirmText=" + confirmText +
                ", confirmAction=" + confirmAction.getClass().getName() +
                ", payImpl=" + payImpl +
                '}';
    }

    /**
     * Invoked to start payment for the given order, reporting the outcome as a PayStatus through
     * the callback.
     */
    public interface ConfirmAction {
        void confirm(AbsActivity activity, OrderModel order, ResultCallback<PayStatus> callback);
    }
}
