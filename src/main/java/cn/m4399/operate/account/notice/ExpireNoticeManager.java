/*
 * Decides at startup whether to show the expiry notice dialog, and every path ends by trying the
 * VIP gift notice. showExpireNotice first requests the startup ad. If a saved "do not remind" flag
 * is still within its expiry, it skips straight to the VIP notice; otherwise it asks NoticeApi for
 * notices and shows a NoticeDialog. When the dialog closes, a selected checkbox is saved either on
 * the server or in EncryptedPrefs, then the VIP notice is fetched and the popup count raised. The
 * single instance observes user changes and closes an open dialog.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StartupAdManager;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.Observable;
import java.util.Observer;

public class ExpireNoticeManager implements Observer {
    private static final ExpireNoticeManager INSTANCE = new ExpireNoticeManager();
    private static final String KEY_EXPIRE_NOTICE = "key_expire_notice";
    private static final String KEY_EXPIRE_NOTICE_TIME = "key_expire_notice_time";
    /**
     * Dialog from the latest successful request; each new one replaces it, and update clears it
     * after dismissing.
     */
    NoticeDialog noticeDialog;

    private ExpireNoticeManager() {
        // Registering here ties the observer to the eagerly built INSTANCE, so user changes are
        // watched from class load on.
        SdkProvider.getInstance().addUserObserver(this);
    }

    /**
     * 到期提醒的入口
     */
    public void showExpireNotice() {
        // 广告位请求
        StartupAdManager.fetchStartupAd();

        // 判断是否勾选了不再提醒且尚未过期，如果是则直接拉取VIP礼包的接口并展示
        if (EncryptedPrefs.readBoolean(KEY_EXPIRE_NOTICE, false) && System.currentTimeMillis() / 1000 < EncryptedPrefs.getInstance().readLong(KEY_EXPIRE_NOTICE_TIME, 0)) {
            // The saved expiry is in seconds, hence the clock divided by 1000. Example: flag true,
            // saved expiry 5000 and current time 4000 gives 4000 < 5000, so the request is
            // skipped; from 5000 on it runs again.
            new VipNoticeManager().fetchNotice();

            return;
        }

        // 否则请求到期提醒接口
        NoticeApi.requestNotices(new ResultCallback<NoticeApi.NoticeData>() {
            @Override
            public void onResult(Result<NoticeApi.NoticeData> result) {
                if (result.isSuccess()) {
                    final NoticeApi.NoticeData data = result.getData();
                    noticeDialog = new NoticeDialog(data);
                    noticeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The checkbox can only be found once the dialog is shown. Its state
                            // is read at dismissal, so the user's final choice counts; a missing
                            // view stays null and nothing is saved.
                            final ImageView checkBox = noticeDialog.findViewById(ResUtils.getIdId("m4399_ope_id_cb_select_not_tip"));
                            noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (checkBox != null && checkBox.isSelected()) {
                                        // Value 2 sends this response's notice ids to the server.
                                        // Any other value, including 0 when no frequency object
                                        // came back, stores the local flag and the server's expiry
                                        // for the next showExpireNotice.
                                        if (data.config.frequency.switchState == 2) {
                                            // 本次不在提醒的ids
                                            NoticeApi.closeNotice(data.ids.toString());
                                        } else {
                                            // 选中【今日不在提醒】
                                            EncryptedPrefs.writeBoolean(KEY_EXPIRE_NOTICE, true);
                                            EncryptedPrefs.writeLong(KEY_EXPIRE_NOTICE_TIME, data.config.frequency.expireTime);
                                        }
                                        // 上报关闭
                                        EventReporter.report(166);
                                    }

                                    // 尝试拉取VIP礼包并弹窗
                                    new VipNoticeManager().fetchNotice();

                                    // 累计已弹窗次数
                                    CouponManager.getInstance().increasePopupCount();
                                }
                            });
                        }
                    });
                    noticeDialog.show();
                } else {
                    // 不弹窗则尝试拉取VIP礼包并弹窗
                    new VipNoticeManager().fetchNotice();
                }
            }
        });
    }

    public static ExpireNoticeManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // Only a UserModel payload counts. Dismissing here still runs the dismiss listener, so the
        // VIP fetch and popup count happen as after a normal close.
        if (arg1 instanceof UserModel && noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
    }
}
