/*
 * Callback that XBus invokes with each event delivered to a subscription.
 */
package cn.m4399.operate.support.xbus;

public interface Subscriber {

    void onEvent(XEvent event);
}
