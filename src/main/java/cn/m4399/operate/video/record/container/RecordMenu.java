/*
 * Shows the recording entry menu and wires each of its items to RecordController. show marks the
 * controller as STATE_MENU and opens either the first-time HelpDialog intro or MainMenuDialog. The
 * menu counts saved videos and shows the selected recording duration. It starts edit or plain
 * recording after a storage-space check, and quit stops recording after a confirmation. Help,
 * settings and the video list open on top of the menu, which refreshes its views whenever its
 * window regains focus.
 */
package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.support.ResUtils.dpToPx;
import static cn.m4399.operate.support.ResUtils.getDimenId;
import static cn.m4399.operate.support.ResUtils.getDrawableId;
import static cn.m4399.operate.support.ResUtils.getIdId;
import static cn.m4399.operate.support.ResUtils.getLayoutId;
import static cn.m4399.operate.support.ResUtils.getStringFormat;
import static cn.m4399.operate.support.ResUtils.getStringId;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.sus.SuspensionWindow;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

/**
 * Menu of video recording.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordMenu {
  static void show(final Activity activity) {
    // The state is set before either dialog opens, so canStartRecord reports recording as already
    // started while the menu is up.
    getRecordController().state = RecordController.STATE_MENU;
    // Show introduces when first entry.
    if (HelpDialog.checkFirstEnter(false)) {
      HelpDialog.showIntro(activity);
    } else {
      MainMenuDialog.showMenu(activity);
    }
  }

  private static Activity getCurrentActivity() {
    return SdkProvider.getInstance().getActivity();
  }

  private static RecordController getRecordController() {
    return RecordController.getInstance();
  }

  static class MainMenuDialog extends BaseDialog {
    public MainMenuDialog(@NonNull Context context, Params params) {
      super(context, params.setLayout(getLayoutId("m4399_record_menu_main_dialog"))
          .setWidth(getDimenId("m4399_dialog_width_medium")));
      // The cast requires context to be an Activity. That owner is what every click handler passes
      // on through getOwnerActivity.
      setOwnerActivity((Activity) context);
    }

    static void showMenu(final Activity activity) {
      // Each call creates a new dialog; no existing instance is reused.
      new RecordMenu.MainMenuDialog(activity, new Params()).show();
    }

    /**
     * parent must contain the title, prompt and arrow views. The prompt and arrow are made
     * visible, and the prompt shows itemVal.
     */
    private void bindMenuItem(ViewGroup parent, int titleResId, String itemVal) {
      TextView title = parent.findViewById(getIdId("m4399_record_id_menu_item_tv"));
      title.setText(titleResId);

      TextView value = parent.findViewById(getIdId("m4399_record_id_menu_prompt"));
      value.setVisibility(View.VISIBLE);
      value.setText(itemVal);

      parent.findViewById(getIdId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
    }

    /**
     * Removes this menu's dim. initViews adds the flag back when the window regains focus.
     */
    private void disableDim() {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void initViews() {
      ViewGroup myVideoPrompt = findViewById(getIdId("m4399_ope_id_record_menu_my_video"));
      // Counts only the models from listTypeZeroModels whose file still exists, so deleted files
      // don't raise the number shown in the my-video row.
      int size = 0;
      for (VideoModel model : getRecordController().storage.listTypeZeroModels()) {
        ScreenRecordHelper.LOG.info("video origin {0}", model);
        if (getRecordController().storage.hasFile(model)) {
          size++;
        }
      }

      View entranceEdit = findViewById(getIdId("m4399_record_id_entrance_edit"));
      entranceEdit
          .findViewById(getIdId("m4399_id_record_menu_entrance_iv"))
          .setBackgroundResource(getDrawableId("m4399_record_menu_edit"));
      TextView titleEdit = entranceEdit.findViewById(getIdId("m4399_id_record_menu_entrance_tv_title"));
      // The selected duration in seconds, for example 30 shown as 30s, is colored by an HTML font
      // tag inside the formatted cut title.
      String prompt = "<font color='#27c089'>" + RecordSettings.getSelectedDuration() + "s</font>";
      titleEdit.setText(Html.fromHtml(getStringFormat(getStringId("m4399_record_menu_cut_title"), prompt)));
      TextView textEdit = entranceEdit.findViewById(getIdId("m4399_id_record_menu_entrance_tv_desc"));
      textEdit.setText(getStringId("m4399_record_menu_cut_desc"));

      bindMenuItem(myVideoPrompt, getStringId("m4399_record_menu_my_video"), String.valueOf(size));
      ViewGroup set = findViewById(getIdId("m4399_ope_id_record_menu_set"));
      bindMenuItem(set, getStringId("m4399_record_menu_set"),
          getStringFormat(getStringId("m4399_record_menu_set_time"),
              RecordSettings.getSelectedDuration()));
      findViewById(getIdId("m4399_ope_id_record_menu_set")).setBackgroundResource(getDrawableId("m4399_support_dialog_btn_single_bg"));

      LinearLayout panel = findViewById(getIdId("m4399_record_id_ll_entrance"));
      // Portrait stacks the entrances vertically; landscape lays them side by side.
      panel.setOrientation(OperateCenter.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      // Reapplies the current window attributes. On focus gain it reruns initViews, so the video
      // count and duration refresh after a dialog or page on top closes.
      Window window = getWindow();
      if (window != null) {
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
      }

      if (hasFocus) {
        initViews();
      }
    }

    @Override
    protected void initBody() {
      // Opening help clears the dim first. The intro's dismissal reopens a menu only if the
      // first-enter flag was still set.
      bindClick(getIdId("m4399_id_record_menu_help"), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          disableDim();
          HelpDialog.showIntro(getOwnerActivity());
        }
      });
      bindClick(getIdId("m4399_id_record_menu_quit"), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          disableDim();
          // The positive button only closes the confirmation and keeps recording. The negative
          // button hides the suspension window, stops recording without deleting the file and
          // closes both dialogs.
          new ConfirmDialog(getOwnerActivity(), new Params()
              .setTitleRes(getStringId("m4399_record_menu_quit_title"))
              .setWidth(getDimenId("m4399_dialog_width_304"))
              .setPositiveButton(getStringId("m4399_record_menu_quit_btn_postive"),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      dialog.dismiss();
                    }
                  })
              .setNegativeButton(getStringId("m4399_record_menu_quit_btn_negative"),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      SuspensionWindow.getInstance().hide();
                      getRecordController().stopRecording(getCurrentActivity(), false);

                      dialog.dismiss();
                      MainMenuDialog.this.dismiss();
                    }
                  }), getStringId("m4399_record_menu_quit_msg")) {
            @Override
            protected void initBody() {
              super.initBody();
              TextView title = findViewById(getIdId("m4399_id_tv_dialog_title"));
              LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
              // Only the title's top margin and the message's vertical margins change; the
              // horizontal margins are kept.
              titleParams.setMargins(titleParams.leftMargin, dpToPx(28),
                  titleParams.rightMargin, titleParams.bottomMargin);
              title.setLayoutParams(titleParams);
              TextView message = findViewById(getIdId("m4399_component_tv_message"));
              LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) message.getLayoutParams();
              messageParams.setMargins(messageParams.leftMargin, dpToPx(6),
                  messageParams.rightMargin, dpToPx(10));
              message.setLayoutParams(messageParams);
            }
          }.show();
        }
      });
      bindClick(getIdId("m4399_record_id_entrance_edit"), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // On API level 35 and above, the edit entrance only shows a not-supported toast.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            UiHelper.showToastResource(getStringId("m4399_record_msg_device_not_support"));
            return;
          }
          StorageSpaceChecker checker = new StorageSpaceChecker();
          checker.checkSpaceAndWarn(getOwnerActivity(), getRecordController().storage.getVideoDir(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
              if (result.isSuccess()) {
                // needPermission true makes the session save on suspend, so resuming installs
                // ffmpeg first. loadLibrary true forces STATE_RECORDING.
                getRecordController().startRecording(getCurrentActivity(), true, true);
                // Event 64 is reported and the menu dismissed only after a successful space check;
                // on failure the menu stays open.
                EventReporter.report(64);
                MainMenuDialog.this.dismiss();
              }
            }
          });
        }
      });
      bindClick(getIdId("m4399_record_id_entrance_recording"), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          StorageSpaceChecker checker = new StorageSpaceChecker();
          checker.checkSpaceAndWarn(getOwnerActivity(), getRecordController().storage.getVideoDir(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
              if (result.isSuccess()) {
                // Plain recording passes needPermission false, so resuming skips the ffmpeg
                // install and a suspend pause stops recording instead of cutting.
                getRecordController().state = RecordController.STATE_RECORDING;
                getRecordController().startRecording(getCurrentActivity(), false, true);
                EventReporter.report(78);
                MainMenuDialog.this.dismiss();
              }
            }
          });
        }
      });
      bindClick(getIdId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
        private long lastClickTime;

        @Override
        public void onClick(View v) {
          long currentTime = SystemClock.elapsedRealtime();
          // Debounces taps. lastClickTime is updated on every tap, even ignored ones, so taps at
          // t, t+300 and t+700 open the list only once, because each later tap comes within 500ms
          // of the one before.
          if ((currentTime - lastClickTime) > 500) {
            AbsActivity.newBuilder(getOwnerActivity(), OperateActivity.class)
                .setFragment(MyVideoFragment.class).start();
          }
          this.lastClickTime = currentTime;
        }
      });
      bindClick(getIdId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
        private long lastClickTime;

        @Override
        public void onClick(View v) {
          long currentTime = SystemClock.elapsedRealtime();
          // Uses the same 500ms debounce, and the dim is cleared only when the settings actually
          // open.
          if ((currentTime - lastClickTime) > 500) {
            disableDim();
            RecordSettings.showSettings(MainMenuDialog.this.getOwnerActivity());
          }
          this.lastClickTime = currentTime;
        }
      });
    }
  }
}
