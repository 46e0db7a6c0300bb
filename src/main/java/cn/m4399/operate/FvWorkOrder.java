/*
 * Pairs a user id and order number, fixed at construction, with an optional passthrough string
 * that is set fluently and read back as "{}" when never set, while toString shows the raw,
 * possibly null, value.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class FvWorkOrder {
    public final String uid;
    public final String orderNo;
    private String passthrough;

    public FvWorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public FvWorkOrder setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public String getPassthrough() {
        return passthrough == null ? "{}" : passthrough;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvWorkOrder{" +
                "uid='" + uid + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", passthrough='" + passthrough + '\'' +
                '}';
    }
}
