/*
 * Handles a link tapped in a notice banner: the tapped link string and the current banner go to
 * `LinkRouter`, and a `BubbleAction` opens the notice's forum page once the router calls back. The
 * fields keep the manager, activity and notice for that later step.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class BubbleCallback implements ResultCallback<String> {
    final AntiPopupManager owner;
    final Activity activity;
    final NoticeInfo notice;

    BubbleCallback(AntiPopupManager manager, Activity activity, NoticeInfo notice) {
        owner = manager;
        this.activity = activity;
        this.notice = notice;
    }

    @Override // cn.m4399.operate.support.ResultCallback
    public void onResult(Result<String> result) {
        LinkRouter.handleLink(activity, owner.currentBubble, result.getData(), new BubbleAction(this));
    }
}
