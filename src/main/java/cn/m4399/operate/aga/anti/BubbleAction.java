/*
 * Opens the banner's forum link: once the link router reports its result, `openPage` is called
 * with the stored activity and notice link, whatever the result holds.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class BubbleAction implements ResultCallback<Void> {
    final BubbleCallback parent;

    BubbleAction(BubbleCallback callback) {
        parent = callback;
    }

    @Override // cn.m4399.operate.support.ResultCallback
    public void onResult(Result<Void> result) {
        parent.owner.openPage(parent.activity, parent.notice.link);
    }
}
