package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.xbus.XBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks before downloading or upgrading. isUpgrade picks which config supplies the title, content
 * and button labels. Link taps in the text come back through onResult.
 */
class DownloadDialog extends ActionDialog implements ResultCallback<String> {
  private final String message;

  /**
   * In this variant, confirm starts the task directly. The variant that takes a callback sends
   * confirm through DownloadClickListener.
   */
  DownloadDialog(final Activity activity, final DownloadTask task, final boolean isUpgrade,
      final String trace) {
    // When not upgrading, task status 4 shows the continue label instead of the configured confirm
    // text.
    super(activity, new BaseDialog.Params()
        .layout(ResUtils.getLayoutId("m4399_ope_box_download_dialog_layout"))
        .width(ResUtils.getDimenId("m4399_dialog_width_medium"))
        .cancelable(false)
        .title((isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade
            : GameBoxDownloader.getBoxInfo().download).title)
        .negative((isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade
                : GameBoxDownloader.getBoxInfo().download).cancelText,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                reportTrace(197, trace);
                // Both buttons post the same coupon event, so listeners see it whichever button is
                // pressed.
                XBus.getDefault().post(CouponEvent.obtain(3));
              }
            })
        .positive(isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade.confirmText
                : task.refreshStatus() == 4
                ? ResUtils.getString2(ResUtils
                .getStringId("m4399_ope_game_box_download_action_continue"))
                : GameBoxDownloader.getBoxInfo().download.confirmText,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (task != null) {
                  task.start();
                  UiHelper.showToastResource(ResUtils
                      .getStringId("m4399_download_toast_running"));
                }

                // Upgrade and plain download confirmations report under different event ids.
                reportTrace(isUpgrade ? 198 : 196, trace);
                XBus.getDefault().post(CouponEvent.obtain(3));
              }
            }));

    // Stored here and drawn in initBody, where an empty value falls back to the download content.
    this.message = (isUpgrade ? getDialogConfig().upgrade : getDialogConfig().download).content;
    // onResult routes link taps through the owner activity set here.
    setOwnerActivity(activity);
  }

  /**
   * If the JSON cannot be built, the error is printed and nothing is reported.
   */
  public static void reportTrace(int id, String trace) {
    try {
      // External trace
      JSONObject extend = new JSONObject()
          .put("intent_external_trace", trace);
      EventReporter.reportWithExtend(id, extend.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns false only when offline with an unfinished task. A null task shows a toast but still
   * returns true, so callers dismiss their dialog.
   */
  public static boolean tryShow(final Activity activity, final DownloadTask task,
      final String trace, final ResultCallback<Void> callback,
      final DialogInterface.OnDismissListener dismissListener) {
    if (null != task) {
      // Status 8: the download has finished
      if (task.refreshStatus() != 8 && DeviceInfo.isNoNetwork()) {
        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_game_box_net_error_tip2"));
        return false;
      } else if (task.refreshStatus() == 8) {
        UiHelper.showToastResource(
            ResUtils.getStringId("m4399_ope_box_upgrade_download_please_install_tip"));
      }
      // Shown for finished and unfinished tasks alike. A finished task first gets the install
      // toast.
      new GameBoxUpgradeDialog(activity, task, trace, callback, dismissListener).show();
    } else {
      UiHelper.showToastResource(
          ResUtils.getStringId("m4399_ope_game_box_upgrade_invalid_parameter"));
    }
    return true;
  }

  /**
   * Any Throwable is logged and swallowed, so reporting cannot break the click that calls it.
   */
  static void reportElements(String trace, String name) {
    try {
      EventReporter.reportWithExtend(262,
          new JSONObject()
              .put("source", trace)
              .put("elements_name", name)
              .put("function_state", ResUtils.getString2(
                  ResUtils.getStringId("m4399_ope_report_gbd_dialog_download_did_not")))
              .toString());
    } catch (Throwable e) {
      SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
    }
  }

  private GameBoxConfig getDialogConfig() {
    return GameBoxDownloader.getBoxInfo();
  }

  @Override
  public void onResult(Result<String> result) {
    // Passes the tapped link's data on to the router.
    LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
  }

  @Override
  protected void initBody() {
    // Skipped when there is no window, and the background is left unchanged.
    if (null != getWindow()) {
      getWindow().getDecorView().getRootView()
          .setBackgroundColor(ResUtils
              .getColor2(ResUtils.getColorId("wbcf_translucent_background")));
    }

    AlignTextView tvContent = (AlignTextView) findViewById(
        ResUtils.getIdId("m4399_ope_box_download_dialog_content"));
    // Covers an empty message from the third constructor as well.
    tvContent.bind(
        TextUtils.isEmpty(message) ? getDialogConfig().download.content : message,
        ResUtils.getColorId("m4399_ope_color_de000000"), 2.0F, 14);
    tvContent.setOnALabelClick(this);
    // The card is shown only when both the image URL and the card content are non-empty.
    if (StringUtils.areAllNotEmpty(getDialogConfig().cardImageUrl, getDialogConfig().cardContent)) {
      setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_box_download_dialog_card_ll"), true);
      NetworkImageView netIv = (NetworkImageView) findViewById(
          ResUtils.getIdId("m4399_ope_box_download_dialog_NetIv"));
      netIv.loadDefault(getDialogConfig().cardImageUrl);
      // The variable is reused for the card text, and taps on both texts come here.
      tvContent = (AlignTextView) findViewById(
          ResUtils.getIdId("m4399_ope_box_download_dialog_card_content"));
      tvContent.bind(
          getDialogConfig().cardContent,
          ResUtils.getColorId("m4399_ope_color_bind_skip"), 2.0F, 11);
      tvContent.setOnALabelClick(this);
    }

    // Posted each time the body is built.
    XBus.getDefault().post(CouponEvent.obtain(4));
  }

  /**
   * Cancel calls dismissListener by hand before dismissing. With the upgrade flag off, status 4 or
   * 8 shows the continue label.
   */
  DownloadDialog(final Activity activity, final DownloadTask task, final boolean isUpgrade,
      final String trace, final ResultCallback<Void> callback,
      final DialogInterface.OnDismissListener dismissListener) {
    super(activity, new BaseDialog.Params()
        .layout(ResUtils.getLayoutId("m4399_ope_box_download_dialog_layout"))
        .width(ResUtils.getDimenId("m4399_dialog_width_medium"))
        .cancelable(false)
        .title((isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade
            : GameBoxDownloader.getBoxInfo().download).title)
        .negative((isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade
                : GameBoxDownloader.getBoxInfo().download).cancelText,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dismissListener.onDismiss(dialog);
                dialog.dismiss();
                reportElements(trace,
                    (isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade
                        : GameBoxDownloader.getBoxInfo().download).cancelText);
                XBus.getDefault().post(CouponEvent.obtain(3));
              }
            })
        .positive(isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade.confirmText
                : (task.refreshStatus() == 4
                || task.refreshStatus() == 8)
                ? ResUtils.getString2(ResUtils
                .getStringId("m4399_ope_game_box_download_action_continue"))
                : GameBoxDownloader.getBoxInfo().download.confirmText,
            new DownloadClickListener(trace, isUpgrade, task, activity, callback,
                dismissListener)));
    this.message = (isUpgrade ? getDialogConfig().upgrade : getDialogConfig().download).content;
    setOwnerActivity(activity);
  }

  /**
   * The caller supplies the title and buttons. Only the layout, width and non-cancelable setting
   * are forced here.
   */
  public DownloadDialog(Activity activity, BaseDialog.Params params, String message) {
    super(activity,
        params.layout(ResUtils.getLayoutId("m4399_ope_box_download_dialog_layout"))
            .width(ResUtils.getDimenId("m4399_dialog_width_medium"))
            .cancelable(false));
    this.message = message;
    setOwnerActivity(activity);
  }

}
