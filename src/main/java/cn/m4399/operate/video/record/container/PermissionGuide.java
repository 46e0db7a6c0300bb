/*
 * Guides the user toward the recording permission page. The first time for each user uid,
 * showGuide asks for confirmation in an ActionDialog that lists the entries of PERMISSION_ITEMS.
 * Once the user confirms, it stores a flag so that later calls go straight to openPermissionPage.
 * That page is OperateActivity, started with a translucent theme and PermissionFragment as its
 * entry fragment. Closing the dialog without confirming leaves the flag unchanged and returns to
 * the record menu instead.
 */
package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.support.ResUtils.getDimenId;
import static cn.m4399.operate.support.ResUtils.getDrawableId;
import static cn.m4399.operate.support.ResUtils.getIdId;
import static cn.m4399.operate.support.ResUtils.getLayoutId;
import static cn.m4399.operate.support.ResUtils.getStringId;
import static cn.m4399.operate.support.ResUtils.getStyleId;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class PermissionGuide {

  /**
   * Each row holds a title string id, a description string id and a drawable id, in the index
   * order that addPermissionItem reads as resIds[0], [1] and [2].
   */
  static final int[][] PERMISSION_ITEMS = {
      {
          getStringId("m4399_record_permission_audio_title"),
          getStringId("m4399_record_permission_audio_desc"),
          getDrawableId("m4399_record_permission_audio")
      },
      {
          getStringId("m4399_record_permission_video_title"),
          getStringId("m4399_record_permission_video_desc"),
          getDrawableId("m4399_record_permission_video")
      }
  };

  private void openPermissionPage(final Activity activity) {
    UserCenterHelper.sendCloseBroadcast(activity);

    Intent intent = new Intent(activity, OperateActivity.class);
    intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", getStyleId("m4399.Operate.Theme.Activity.Translucent"));
    intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
    activity.startActivity(intent);
  }

  /**
   * Inflates one item row, attaches it to parent and only then fills its title, description and
   * icon, so resIds needs at least three entries. The guide passes clickable false, so these rows
   * only display.
   */
  View addPermissionItem(LinearLayout parent, int[] resIds, boolean clickable) {
    View item = SdkCore.inflateView(getLayoutId("m4399_record_permission_item"));
    parent.addView(item);
    ((TextView) item.findViewById(getIdId("m4399_record_id_micro_title"))).setText(resIds[0]);
    ((TextView) item.findViewById(getIdId("m4399_record_id_micro_desc"))).setText(resIds[1]);
    ((ImageView) item.findViewById(getIdId("m4399_record_permission_iv_icon"))).setImageResource(resIds[2]);
    item.setClickable(clickable);
    return item;
  }

  void showGuide(final Activity activity) {
    // The key includes the uid, so each account gets its own first-use confirmation. A missing
    // value reads as true, meaning the dialog is shown.
    final String fingerprint = "key_first_enter_permission_" + SdkProvider.getInstance().getUser().uid;
    // Show confirm dialog on the very first use, open the permission page directly afterwards.
    if (!EncryptedPrefs.readBoolean(fingerprint, true)) {
      openPermissionPage(activity);
      return;
    }

    BaseDialog dialog = new ActionDialog(activity, new BaseDialog.Params()
        .setTitleRes(getStringId("m4399_record_permission_open_title"))
        .setWidth(getDimenId("m4399_ope_dialog_width_304"))
        .setLayout(getLayoutId("m4399_record_permission_set_dialog"))
        .setPositiveButton(getStringId("m4399_record_suspension_go_open"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openPermissionPage(activity);

            // The flag is cleared only here, after the permission page is opened. Dismissing
            // through the close icon therefore shows this dialog again on the next call.
            EncryptedPrefs.writeBoolean(fingerprint, false);
          }
        })) {
      @Override
      protected void initBody() {
        LinearLayout container = findViewById(getIdId("m4399_record_permission_item"));
        for (int[] resIds : PERMISSION_ITEMS) {
          addPermissionItem(container, resIds, false);
        }

        bindClick(getIdId("m4399_ope_id_iv_close"), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dismiss();
                // Reopens the record menu on the provider's current activity rather than on the
                // activity passed to showGuide. RecordMenu.show also sets the controller state to
                // STATE_MENU.
                RecordMenu.show(SdkProvider.getInstance().getActivity());
              }
            }
        );
      }
    };
    dialog.show();
  }
}
