/*
 * Entry point through which XBus hands a subscription and event to a delivery strategy.
 */
package cn.m4399.operate.support.xbus;

interface Poster {
    void enqueue(Subscription subscription, XEvent event);
}
