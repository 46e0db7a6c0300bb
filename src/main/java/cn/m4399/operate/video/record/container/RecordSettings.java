/*
 * Persists the screen recorder's two user settings, a per-user microphone switch and a clip
 * duration, in encrypted preferences, and shows the dialog that edits them. The recorder reads
 * them through the static readers: isVoiceEnabled decides whether audio is captured, and
 * getSelectedDuration returns the stored duration or 30. The dialog lists four durations in a
 * grid. It writes the tapped one back and preselects the stored one. Each tap on the mic switch
 * flips the stored flag and redraws the switch from the value read back.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * The key is built on each access from the user signed in at that moment. Each
     * user's mic choice is stored separately.
     */
    private static final String voiceSwitchKey =
            "key_voice_switch_";

    private static String voiceSwitchKey() {
        return voiceSwitchKey + SdkProvider.getInstance().getUser().uid;
    }

    static void showSettings(Activity activity) {
        new SettingsDialog(activity, new BaseDialog.Params()).show();
    }

    public static boolean isVoiceEnabled() {
        // Defaults to true, so a user who never touched the switch gets audio captured.
        return EncryptedPrefs.readBoolean(voiceSwitchKey(), true);
    }

    public static int getSelectedDuration() {
        // Unlike the mic key, this key is shared by all users. It returns 30 until a duration is
        // picked, which is also the first grid entry.
        return EncryptedPrefs.readInt("key_select_duration_item", 30);
    }

    private static class SettingsDialog extends BaseDialog {

        public SettingsDialog(@NonNull Context context, BaseDialog.Params params) {
            super(context, params
                    .setLayout(ResUtils.getLayoutId("m4399_record_set_main_dialog"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium")));
            // The cast requires an Activity here; any other Context throws ClassCastException.
            setOwnerActivity((Activity) context);
        }

        /**
         * With toggle true, the stored value (true when unset) is inverted and written. In both
         * cases the result is read back from storage, so the returned state always matches what
         * was saved.
         */
        private boolean toggleVoiceSwitch(boolean toggle) {
            if (toggle) {
                EncryptedPrefs.writeBoolean(voiceSwitchKey(),
                        !EncryptedPrefs.readBoolean(voiceSwitchKey(), true));
            }
            return isVoiceEnabled();
        }

        @Override
        protected void initViews() {
            applyWidth();
        }

        @Override
        protected void initBody() {
            // Only these four values can be picked; a stored value outside this list matches no
            // entry below.
            List<Integer> durations = new ArrayList<>();
            durations.add(30);
            durations.add(60);
            durations.add(120);
            durations.add(180);

            GridView view = findViewById(ResUtils.getIdId("m4399_record_setting_durations"));
            final ListItemAdapter<Integer> adapter = new ListItemAdapter<>(view, durations,
                    DurationHolder.class, ResUtils.getLayoutId("m4399_record_set_duration_item"));
            view.setAdapter(adapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View checkedView, int position, long id) {
                    adapter.checkPosition(position);
                    // Stores the value at the tapped position rather than the index, so reordering
                    // the list keeps existing choices valid.
                    EncryptedPrefs.writeInt("key_select_duration_item", durations.get(position));
                }
            });
            adapter.checkFirstMatching(new Predicate<Integer>() {
                @Override
                public boolean test(Integer integer) {
                    // The Integer is unboxed here, so this compares numbers with the stored
                    // duration and does not compare references.
                    return integer == getSelectedDuration();
                }
            });

            bindClick(ResUtils.getIdId("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialog.this.dismiss();
                }
            });

            bindClick(ResUtils.getIdId("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the stored flag, then picks the on or off drawable from the
                    // new value.
                    findViewById(ResUtils.getIdId("m4399_record_id_micro_switch"))
                            .setBackgroundResource(ResUtils.getDrawableId(toggleVoiceSwitch(true) ?
                                    "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));
                }
            });
            // Passing false only reads the flag, so the switch shows its initial state without
            // changing it.
            findViewById(ResUtils.getIdId("m4399_record_id_micro_switch"))
                    .setBackgroundResource(ResUtils.getDrawableId(toggleVoiceSwitch(false) ?
                            "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));
        }

    }

    private static class DurationHolder extends ItemHolder<Integer> {
        TextView durationText;

        @Override
        protected void initViews(View converted) {
            durationText = converted.findViewById(ResUtils.getIdId("m4399_item_view_container"));
        }

        @Override
        protected void bindItem(int position, Integer item) {
            // The duration number is substituted into a format string resource to build each
            // label.
            durationText.setText(ResUtils.getStringFormat(ResUtils.getStringId("m4399_record_setting_duration_item"), item));
        }
    }
}
