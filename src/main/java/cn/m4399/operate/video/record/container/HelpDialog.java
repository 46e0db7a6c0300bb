/*
 * Shows the recording introduction dialog and tracks, per user uid, whether that user has entered
 * recording before. showIntro builds the dialog. Its positive button and its close icon both
 * dismiss it and call checkFirstEnter(true), which returns the stored flag and clears it, so the
 * main menu follows only the first dismissal. RecordMenu.show reads the same flag without clearing
 * it to choose between this intro and the menu.
 */
package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.support.ResUtils.getDimenId;
import static cn.m4399.operate.support.ResUtils.getIdId;
import static cn.m4399.operate.support.ResUtils.getLayoutId;
import static cn.m4399.operate.support.ResUtils.getStringId;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * Introduction dialog of video recording.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class HelpDialog extends ActionDialog {
  /**
   * Forces the help layout onto the given params and records the activity as owner, so the close
   * handler can reopen the menu on it through getOwnerActivity.
   */
  public HelpDialog(@NonNull final Activity activity, Params params) {
    super(activity,
        params.setLayout(getLayoutId("m4399_record_help_dialog")));
    setOwnerActivity(activity);
  }

  static void showIntro(final Activity activity) {
    BaseDialog intro = new HelpDialog(activity, new BaseDialog.Params()
        .setTitleRes(getStringId("m4399_record_menu_introduce_title"))
        .setWidth(getDimenId("m4399_ope_dialog_width_304"))
        .setPositiveButton(getStringId("m4399_record_menu_introduce_btn"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Show main menu for the first enter.
                if (checkFirstEnter(true)) {
                  RecordMenu.MainMenuDialog.showMenu(activity);
                }
              }
            }));
    intro.show();
  }

  /**
   * Returns the stored flag, which reads as true for a uid with no stored value. With clear set, a
   * true flag is rewritten to false, so only the first clearing call ever returns true.
   */
  static boolean checkFirstEnter(boolean clear) {
    String fingerprint = "key_first_enter_" + SdkProvider.getInstance().getUser().uid;
    boolean firstEnter = EncryptedPrefs.readBoolean(fingerprint, true);
    if (firstEnter && clear) {
      EncryptedPrefs.writeBoolean(fingerprint, false);
    }

    return firstEnter;
  }

  @Override
  protected void initViews() {
    super.initViews();
    bindClick(getIdId("m4399_ope_id_iv_close"), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (checkFirstEnter(true)) {
          RecordMenu.MainMenuDialog.showMenu(getOwnerActivity());
        }
      }
    });
  }

  @Override
  protected void initBody() {
    ScrollView sv = findViewById(getIdId("m4399_record_help_scroll"));
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sv.getLayoutParams();
    boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
    // Portrait caps the scroll area at 154dp, while landscape keeps the layout's own height. The
    // cast requires the ScrollView's parent to be a FrameLayout.
    if (portrait) {
      params.height = ResUtils.dpToPx(154);
    }
    sv.setLayoutParams(params);
  }
}
