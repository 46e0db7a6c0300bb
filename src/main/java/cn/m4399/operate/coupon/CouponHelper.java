/*
 * Decides after login whether to show a multi-day accumulated coupon dialog, and chains to the
 * manual coupon dialogs once it closes or when it is skipped. CouponInfo turns the server JSON
 * into a row of day dots and a list of day groups. AccumulatedDialog shows the dots in a
 * horizontal strip and the groups in a grid, with each group holding a nested grid of
 * AccumulatedCouponHolder rows. Claiming a row posts to COUPON_URL and rewrites that row's status
 * in place. A "don't remind" choice is stored in EncryptedPrefs under reminderKey as
 * "seconds_days", and showReminderIfNeeded reads it back to suppress the dialog.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.coupon.CouponResponse.PopupInfo;
import cn.m4399.operate.coupon.CouponResponse.PopupInfo.CouponItem;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the accumulated login coupon dialog: showing it after login and requesting
 * coupons from {@link #COUPON_URL}.
 */
class CouponHelper {
    /**
     * Endpoint that requestCoupon posts to for every single-coupon claim from the accumulated
     * dialog.
     */
    private static final String COUPON_URL = "https://api.vendor.example/openapiv2/gbcoupon-get.html";

    /**
     * Maps a coupon type to a string resource id used as the "coupon_type" text in reports: 2 and
     * 3 have their own strings, and 1 or any unknown value falls through to the same default
     * string.
     */
    static int couponTypeName(final int couponType) {
        switch (couponType) {
            case 2:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_limited");
            case 3:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_universal");
            default:
            case 1:
                return ResUtils.getStringId("m4399_ope_coupon_accumulated_report_single");
        }
    }

    /**
     * Prefs key scoped by both the logged-in user's uid and the activity id, so one account's
     * suppression never affects another account or another activity; dismiss writes the value and
     * showReminderIfNeeded reads it.
     */
    static String reminderKey(String activityId) {
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUser().uid + "_" + activityId;
    }

    /**
     * Show dialog after login if need.
     */
    static void showReminderIfNeeded() {
        // Nothing at all is shown, not even the manual coupons, when the manager says the popup
        // should not appear.
        if (!CouponManager.getInstance().shouldShow()) {
            return;
        }
        // Display the accumulated dialog first.
        if (CouponManager.getInstance().getData().extraInfo != null) {
            // An empty stored value means the user never chose to suppress this activity, so the
            // accumulated dialog is shown right away.
            String remindingStatus = EncryptedPrefs.readString(reminderKey(
                    CouponManager.getInstance().getData().extraInfo.activityId), "");
            if (TextUtils.isEmpty(remindingStatus)) {
                AccumulatedDialog dialog = new AccumulatedDialog(SdkProvider.getInstance().getActivity(),
                        CouponManager.getInstance().getData().extraInfo);
                // Dismissal chains to the manual coupon dialogs, so the two appear one after
                // another rather than at the same time.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ManualCouponDialogs.showManualCoupon();
                    }
                });
                dialog.show();
                return;
            }
            // The stored value has the form "seconds_days", for example "1000000_3"; a value
            // without two parts is treated as still suppressed and only the manual coupons are
            // shown.
            String[] splits = remindingStatus.split("_");
            if (splits.length <= 1) {
                ManualCouponDialogs.showManualCoupon();
                return;
            }
            // Both parts are read as numbers: the save time in epoch seconds and the suppression
            // length in days.
            long saveTime = Long.parseLong(splits[0]);
            int intervalDay = Integer.parseInt(splits[1]);
            // Example: saved at 1000000 with 3 days gives 259200 s of suppression; at 1100000 only
            // 100000 s have passed, so the dialog stays hidden. The 86400L literal keeps the
            // product in long arithmetic.
            if ((System.currentTimeMillis() / 1000 - saveTime) < intervalDay * 86400L) {
                ManualCouponDialogs.showManualCoupon();
                return;
            }
            // The suppression period has run out, so the dialog is shown again with the same
            // dismiss chain; the stored value is left as it is until the user opts out again.
            AccumulatedDialog dialog = new AccumulatedDialog(SdkProvider.getInstance().getActivity(),
                    CouponManager.getInstance().getData().extraInfo);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ManualCouponDialogs.showManualCoupon();
                }
            });
            dialog.show();

        } else {
            // No accumulated activity: go straight to the manual coupon dialogs.
            ManualCouponDialogs.showManualCoupon();
        }
    }

    /**
     * Request the backend for coupon of every coupon button clicks.
     */
    private static void requestCoupon(String activityId, ResultCallback<JsonResponse> callback) {
        // Starts from the device parameters, adds the user's state and the coupon id as "cid", and
        // posts them; the parsed JsonResponse arrives at the callback.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", activityId);
        Request.post().setUrl(COUPON_URL).setLogging(PayManager.LOG)
                .addBodyParams(params).executeTyped(JsonResponse.class, callback);
    }

    /**
     * Popup data for the accumulated activity: parse2 fills the config fields, the day dots for
     * the top strip, and the day groups with their coupons.
     */
    static class CouponInfo extends PopupInfo {
        String activityTime;
        String activityId;
        String notRemindingIds;
        int notRemindingDays;
        ArrayList<DayGroup> dayGroups = new ArrayList<>();
        ArrayList<DayItem> dayDots = new ArrayList<>();
        /**
         * 1-based position of the first dot not yet reached, or 0 when every dot is reached or
         * there are none; initBody uses it to scroll the dot strip.
         */
        int firstPendingDay;
        /**
         * 1-based position of the first day group containing a claimable (status 1) coupon, or 0
         * when none does; initBody turns it into a list selection.
         */
        int firstClaimableIndex = 0;

        @Override
        public void parse2(JSONObject data) {
            super.parse2(data);
            // config is set by the superclass parse, so these fields stay null or zero when the
            // response has no config.
            if (config != null) {
                activityTime = config.optString("activity_time");
                activityId = config.optString("id");
                notRemindingIds = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
            JSONObject daysObject = data.optJSONObject("days");
            if (daysObject != null) {
                // One dot per key of "days", in the keys' iteration order; the boolean value marks
                // whether that day has been reached.
                Iterator<String> iterator = daysObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    boolean reached = daysObject.optBoolean(key);
                    DayItem info = new DayItem();
                    info.setValues(key, reached);
                    dayDots.add(info);
                    // Example: {"1":true,"2":true,"3":false} sets firstPendingDay to 3 when the
                    // third dot is added; later unreached days are ignored because the field is no
                    // longer 0.
                    if (firstPendingDay == 0 && !reached) {
                        firstPendingDay = dayDots.size();
                    }
                }
            }
            JSONObject coupons = data.optJSONObject("coupons");
            if (coupons == null) {
                return;
            }
            JSONObject object;
            Iterator<String> iterator = coupons.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                object = coupons.optJSONObject(key);
                DayGroup group = new DayGroup();
                // Entries whose value is not a JSON object are skipped, so dayGroups positions
                // count only the real groups.
                if (object != null) {
                    group.parseDay(object);
                    dayGroups.add(group);
                    int lastIndex = dayGroups.size() - 1;
                    // Scans the group just added; because of the == 0 test only the first group
                    // with a status 1 coupon is recorded. For example, a match in the second group
                    // stores 2.
                    for (int i = 0; i < dayGroups.get(lastIndex).coupons.size(); i++) {
                        if (firstClaimableIndex == 0 && dayGroups.get(lastIndex).
                                coupons.get(i).status == 1) {
                            firstClaimableIndex = dayGroups.size();
                        }
                    }
                }
            }
        }

        /**
         * One day of the activity: its label, whether it has been achieved, and the coupons
         * offered for it.
         */
        static class DayGroup {
            String dayLabel;
            boolean achieved;
            ArrayList<CouponItem> coupons = new ArrayList<>();

            /**
             * A missing "coupons" array leaves the list empty; otherwise each element becomes a
             * CouponItem in array order.
             */
            void parseDay(JSONObject object) {
                dayLabel = object.optString("day");
                achieved = object.optBoolean("achieve");
                JSONArray array = object.optJSONArray("coupons");
                if (array == null) {
                    return;
                }
                for (int i = 0; i < array.length(); i++) {
                    CouponItem item = new CouponItem();
                    item.parse3(array.optJSONObject(i));
                    coupons.add(item);
                }
            }
        }

        /**
         * One dot of the progress strip, holding the day key as its label and whether that day was
         * reached.
         */
        static class DayItem {
            String label;
            boolean reached;

            public void setValues(String label, boolean reached) {
                this.label = label;
                this.reached = reached;
            }
        }
    }

    /**
     * The accumulated coupon dialog is displayed when user logged in.
     */
    private static class AccumulatedDialog extends CouponDialog {
        private final CouponInfo info;
        /**
         * Day positions whose coupons were already reported, so each day is reported once per
         * dialog instance even though rows are bound many times.
         */
        private final ArrayList<Integer> reportedDays = new ArrayList<>();

        /**
         * Called from the day adapter's getView on every bind, including the rebinds caused by
         * scrolling and notifyDataSetChanged.
         */
        private void reportDayExposure(int whichDay) {
            if (reportedDays.contains(whichDay)) {
                return;
            }
            try {
                // The day is marked before the events are built, so a JSONException also prevents
                // any retry for that day.
                reportedDays.add(whichDay);
                ArrayList<CouponItem> coupons = info.dayGroups.get(whichDay).coupons;
                for (int i = 0; i < coupons.size(); i++) {
                    // Sends event 168 once for each coupon of the day, with the ids, name, type
                    // text and the current button text.
                    EventReporter.reportWithExtend(168,
                            new JSONObject().put("coupon_id", coupons.get(i).couponIds)
                                    .put("coupon_name", coupons.get(i).name)
                                    .put("coupon_type", ResUtils.getString2(couponTypeName(coupons.get(i).type)))
                                    .put("btn_type", buttonText(coupons.get(i))).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Button label used in reports: fixed strings for status 3, status 4 and statuses 5/9, and
         * the server-supplied button text for every other status.
         */
        private String buttonText(CouponItem item) {
            switch (item.status) {
                case 3:
                    return ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_accumulated_get_already"));
                case 4:
                    return ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_accumulated_ran_out_already"));
                case 5:
                case 9:
                    return ResUtils.getString2(ResUtils.getStringId("m4399_ope_coupon_accumulated_no_reached"));
                default:
                    return item.button;
            }
        }

        /**
         * Sizes the dot grid as a single row. Example: strip 300px and dot 30px give spaceWidth
         * 270. For 5 dots the column is 270/4=67 and the grid is 300px wide, so it fits. For 10
         * dots the column is 270/6=45 and the grid is 45*9+30=435px, so it scrolls horizontally.
         */
        private void layoutDayGrid(final int size, final GridView gridView) {
            int spaceWidth = ResUtils.getDimensionPixelOffset2(ResUtils.
                    getDimenId("m4399_ope_coupon_accumulated_hs_gv_width")) -
                    ResUtils.getDimensionPixelOffset2(
                            ResUtils.getDimenId("m4399_ope_coupon_accumulated_days_dot_width"));
            int columnWidth;
            int gridWidth;
            if (size > 7) {
                columnWidth = spaceWidth / 6;
                gridWidth = columnWidth * (size - 1) + ResUtils.
                        getDimensionPixelOffset2(ResUtils.
                                getDimenId("m4399_ope_coupon_accumulated_days_dot_width"));
            } else {
                // With a single dot the (size - 1) divisor would be zero, so the whole space
                // becomes one column.
                columnWidth = size <= 1 ? spaceWidth : spaceWidth / (size - 1);
                gridWidth = spaceWidth + ResUtils.
                        getDimensionPixelOffset2(ResUtils.
                                getDimenId("m4399_ope_coupon_accumulated_days_dot_width"));
            }
            gridView.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            gridView.setColumnWidth(columnWidth);
            gridView.setStretchMode(GridView.NO_STRETCH);
            // One column per dot keeps every dot on one row.
            gridView.setNumColumns(size);
        }

        /**
         * Kept as a field so onWindowFocusChanged can rebind the day rows.
         */
        private ListItemAdapter<CouponInfo.DayGroup> dayAdapter;

        /**
         * If the user chose not to be reminded, records the time and this activity so the dialog
         * is skipped for the configured number of days.
         */
        @Override
        public void dismiss() {
            // The selected state of the "don't remind" image is the only input here; it is read
            // before super.dismiss, while the views still exist.
            if (((ImageView) findViewById(ResUtils.getIdId("m4399_ope_id_coupon_select_not_tip"))).isSelected()) {
                EventReporter.report(171);
                // Example: at 1000000 s with notRemindingDays 3 this stores "1000000_3", which
                // showReminderIfNeeded later splits on "_".
                String timeStamp = System.currentTimeMillis() / 1000 + "_" + info.notRemindingDays;
                EncryptedPrefs.writeString(reminderKey(info.activityId), timeStamp);
                // Only when cached JSON already exists, "5:" plus the activity id is appended to
                // its comma-separated not_reminding list. The 5 is the same value initBody passes
                // to setCouponType. A parse or write error is printed and leaves the reminder key
                // already written.
                if (!TextUtils.isEmpty(EncryptedPrefs.readString(CouponResponse.connectsKey(), ""))) {
                    try {
                        JSONObject object = new JSONObject(EncryptedPrefs.readString
                                (CouponResponse.connectsKey(), null));
                        String notRemindings = object.optString("not_reminding");
                        notRemindings += TextUtils.isEmpty(notRemindings) ?
                                "5:" + info.activityId : ("," + "5:" + info.activityId);
                        object.put("not_reminding", notRemindings);
                        EncryptedPrefs.writeString(CouponResponse.connectsKey(), String.valueOf(object));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Every close path comes through here, so the listener set in showReminderIfNeeded
            // runs after the reminder choice has been saved.
            super.dismiss();
        }

        @Override
        protected void initViews() {
            // Dismisses first, which saves the reminder choice and starts the manual coupon chain.
            // It then reports 172 or 173 depending on whether CouponManager holds a callback, and
            // runs the configured button action.
            bindClick(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    EventReporter.report(CouponManager.getInstance().getCallback() == null ? 172 : 173);
                    handleAction(null, info.buttonFunc, info.buttonUrl, true);
                }
            });
            bindClick(ResUtils.getIdId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    EventReporter.report(170);
                }
            });
            // Tapping anywhere in the container toggles the image's selected state, which dismiss
            // later reads.
            bindClick(ResUtils.getIdId("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) findViewById(ResUtils.
                            getIdId("m4399_ope_id_coupon_select_not_tip"));
                    imageView.setSelected(!imageView.isSelected());
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Whenever the window regains focus, the day rows rebind, so each coupon row redraws
            // from its current item.status.
            if (hasFocus) {
                dayAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void initBody() {
            super.initBody();
            CouponExpandedLayout expandedLayout = (CouponExpandedLayout) findViewById
                    (ResUtils.getIdId("m4399_ope_coupon_accumulated_fl"));
            expandedLayout.setMaxHeight(ResUtils.getDimenId("m4399_ope_coupon_accumulated_max_height"));
            setText2(ResUtils.getIdId("m4399_ope_coupon_accumulated_dialog_tv_desc"), info.activityTime);
            setText2(ResUtils.getIdId("m4399_ope_id_coupon_no_reminding"), info.notRemindingIds);
            final GridView gridView = (GridView) findViewById(
                    ResUtils.getIdId("m4399_ope_coupon_accumulated_gridview"));
            // On the last dot the connector line is hidden, so the strip ends at that dot.
            gridView.setAdapter(new ListItemAdapter<CouponInfo.DayItem>(
                    gridView, info.dayDots, DotHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_days_dot")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View convertView2 = super.getView(position, convertView, parent);
                    if (position == gridView.getCount() - 1) {
                        View lineView = convertView2.findViewById(ResUtils.
                                getIdId("m4399_ope_coupon_accumulated_view_line"));
                        lineView.setVisibility(View.GONE);
                    }
                    return convertView2;
                }
            });

            // Runs after the adapter is set; it relies only on the dot count, not on any measured
            // views.
            layoutDayGrid(info.dayDots.size(), gridView);

            final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(
                    ResUtils.getIdId("m4399_ope_coupon_accumulated_hs"));
            // Posted so it runs after layout, when the scroll view can scroll.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Example: 10 dots with firstPendingDay 4 gives 4<5, so cases is 2, then 1
                    // after the decrement: one day's width plus 2dp. firstPendingDay 6 gives cases
                    // 10-6=4, then 3. With 0 (all reached) it also becomes 3. firstPendingDay 1 or
                    // 2, or 7 dots or fewer, gives no scroll.
                    int case2Day = info.firstPendingDay - 2;
                    int length = info.dayDots.size();
                    int cases = info.firstPendingDay < length - 5 && info.firstPendingDay != 0 ? case2Day : (length - 6);
                    if (length <= 7 || (!(info.firstPendingDay > 2) && !(info.firstPendingDay == 0))) {
                        return;
                    }
                    cases--;
                    int dayWidth = ResUtils.getDimensionPixelOffset2(ResUtils.
                            getDimenId("m4399_ope_coupon_accumulated_days_dot_width")) +
                            ResUtils.getDimensionPixelOffset2(ResUtils.
                                    getDimenId("m4399_ope_coupon_accumulated_days_dot_line_width"));
                    scrollView.smoothScrollTo(cases * dayWidth +
                            ResUtils.dpToPx(2), 0);
                }
            });
            final GridView gridView2 = (GridView) findViewById(ResUtils.getIdId("m4399_ope_coupon_new_gv_list"));

            final int padding = ResUtils.dpToPx(20);
            // Each bind reports day exposure; the last row hides its arrow divider and gets 20dp
            // of bottom padding, while other rows reset to no padding.
            dayAdapter = new ListItemAdapter<CouponInfo.DayGroup>(
                    gridView2, info.dayGroups, DayHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_days_label_item")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    reportDayExposure(position);
                    View arrowView = super.getView(position, convertView, parent);
                    arrowView.findViewById(ResUtils.getIdId("m4399_ope_login_id_ll_arrow_divider")).
                            setVisibility(position == gridView2.getCount() - 1 ? View.GONE : View.VISIBLE);
                    arrowView.setPadding(0, 0, 0, position == gridView2.getCount() - 1 ? padding : 0);
                    return arrowView;
                }
            };
            gridView2.setAdapter(dayAdapter);
            // firstClaimableIndex is 1-based, so subtracting 1 gives the adapter position; a value
            // of 1 is already the top row, and 0 means nothing is claimable.
            if (info.firstClaimableIndex > 1) {
                gridView2.setSelection(info.firstClaimableIndex - 1);
            }
            try {
                // Event 167 is sent once per body build, carrying the activity id.
                EventReporter.reportWithExtend(167,
                        new JSONObject().put("activity_id", info.activityId).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Marks the current coupon context as type 5 on the shared manager.
            CouponManager.getInstance().setCouponType(5);
        }

        /**
         * Private, so the dialog is only created by showReminderIfNeeded; info goes to the
         * superclass and is also kept for the body and handlers.
         */
        private AccumulatedDialog(Activity activity, CouponInfo info) {
            super(activity, new BaseDialog.Params().
                    setWidth(ResUtils.getDimenId("m4399_ope_coupon_accumulated_dialog_width")).
                    setLayout(ResUtils.getLayoutId("m4399_ope_coupon_accumulated_login_dialog")), info);
            this.info = info;
        }
    }

    /**
     * Item holder for a single coupon of the accumulated dialog, with its own receive button.
     */
    private static class AccumulatedCouponHolder extends CouponItemHolder {
        private TextView actionView;
        private TextView descView2;

        @Override
        protected void initViews(View rawView) {
            super.initViews(rawView);
            actionView = (TextView) rawView.findViewById
                    (ResUtils.getIdId("m4399_ope_coupon_accumulated_tv_operation"));
            descView2 = (TextView) rawView.findViewById
                    (ResUtils.getIdId("m4399_ope_id_tv_coupon_desc"));
        }

        @Override
        protected void bindItem(int position, final CouponItem item) {
            super.bindItem(position, item);
            if (item.status == 3) {
                actionView.setText(ResUtils.getStringId("m4399_ope_coupon_accumulated_get_already"));
                applyGradient(actionView);
            } else if (item.status == 4) {
                actionView.setText(ResUtils.getStringId("m4399_ope_coupon_accumulated_ran_out_already"));
            } else {
                actionView.setText(item.button);
            }
            // Visibility follows the server button text even when status 3 or 4 replaced the
            // label, so a row with an empty button stays hidden.
            actionView.setVisibility(TextUtils.isEmpty(item.button) ? View.GONE : View.VISIBLE);
            // Every non-claimable status is drawn disabled. Statuses 4 and 5 use white text on the
            // unused background, and the rest use the received styling. Status 9 also swaps the
            // button for the checkFalseMsg text.
            if (item.status != 1) {
                if (item.status == 9) {
                    actionView.setVisibility(View.GONE);
                    descView2.setVisibility(View.VISIBLE);
                    descView2.setText(item.checkFalseMsg);
                }
                actionView
                        .setClickable(false);
                actionView.setTextColor(ResUtils.getColor2(item.status != 5 && item.status != 4 ?
                        ResUtils.getColorId("m4399_ope_coupon_accumulated_receive_text") :
                        ResUtils.getColorId("m4399_ope_color_ffffff")));
                actionView.setBackgroundResource(item.status != 5 && item.status != 4 ?
                        ResUtils.getDrawableId("m4399_ope_coupon_layer_accumulated_receive_already") :
                        ResUtils.getDrawableId("m4399_ope_coupon_shape_accumulated_receive_unuse"));
            }
            // A new listener is attached on every bind, so the 2000 ms click window restarts when
            // the row is rebound.
            actionView.setOnClickListener(new View.OnClickListener() {
                private long lastClickTime;
                private static final int CLICK_INTERVAL = 2000;

                @Override
                public void onClick(View view) {
                    // Only claimable coupons respond to clicks.
                    if (item.status != 1) {
                        return;
                    }
                    // Ignore repeated clicks within the interval.
                    long clickTime = System.currentTimeMillis();
                    if (clickTime - lastClickTime < CLICK_INTERVAL) {
                        return;
                    }
                    lastClickTime = clickTime;
                    try {
                        // Event 169 is sent before the request; a JSON error is printed and the
                        // claim still goes ahead.
                        EventReporter.reportWithExtend(169,
                                new JSONObject().put("coupon_id", item.couponIds)
                                        .put("coupon_name", item.name).
                                        put("coupon_type", ResUtils.getString2(couponTypeName(item.type)))
                                        .put("btn_type", String.valueOf(actionView.getText())).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first id in couponIds is sent as the coupon to claim.
                    requestCoupon(item.couponIds.optString(0), new ResultCallback<JsonResponse>() {
                        @Override
                        public void onResult(Result<JsonResponse> data) {
                            int status = data.getCode();
                            // 200 means claimed and 11803 is shown as ran out. Both disable the
                            // button, and status becomes 3 or 4 so later rebinds and clicks see
                            // the new state. Only 200 marks the popup shown and notifies
                            // couponProvider.
                            if (data.isSuccess() && (status == 200 || status == 11803)) {
                                actionView.setTextColor(ResUtils.getColor2(status == 200 ?
                                        ResUtils.getColorId("m4399_ope_coupon_accumulated_receive_text") :
                                        ResUtils.getColorId("m4399_ope_color_ffffff")));
                                actionView.setBackgroundResource(status == 200 ?
                                        ResUtils.getDrawableId("m4399_ope_coupon_layer_accumulated_receive_already") :
                                        ResUtils.getDrawableId("m4399_ope_coupon_shape_accumulated_receive_unuse"));
                                actionView.setClickable(false);
                                if (status == 200) {
                                    CouponManager.getInstance().setPopupShown(true);
                                    SdkProvider.getInstance().couponProvider.onRechargeResult();
                                }
                                actionView.setText(ResUtils.getStringId(data.getCode() == 200
                                        ? "m4399_ope_coupon_accumulated_get_already"
                                        : "m4399_ope_coupon_accumulated_ran_out_already"));
                                if (data.getCode() == 200) {
                                    applyGradient(actionView);
                                }
                                item.status = data.getCode() == 200 ? 3 : 4;
                            }
                            // Code 11808 shows the message, read as HTML, in a confirm dialog
                            // whose button only closes it; every other result, success included,
                            // shows the message as a toast.
                            if (status == 11808) {
                                ConfirmDialog dialog = new ConfirmDialog(SdkProvider.getInstance().
                                        getActivity(), new BaseDialog.Params().setTitle2(Html.fromHtml(data.getMessage())).
                                        setPositiveButton(ResUtils.getStringId("m4399_record_menu_introduce_btn"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }));
                                dialog.show();
                            } else {
                                UiHelper.showToastText(data.getMessage());
                            }
                        }
                    });
                }
            });
        }

        /**
         * Sets a linear gradient on the text paint, running from (0,0) to (16dp,36dp) and clamped
         * to the end colours beyond that, so only the text is tinted; it does nothing for a null
         * view.
         */
        void applyGradient(TextView btnTimes) {
            if (btnTimes == null) {
                return;
            }
            float textWidth = ResUtils.dpToPx(16);
            float textHeight = ResUtils.dpToPx(36);
            int startColor = ResUtils.getColor2(ResUtils.getColorId("m4399_ope_coupon_login_receive_start"));
            int endColor = ResUtils.getColor2(ResUtils.getColorId("m4399_ope_coupon_login_receive_end"));
            Shader shader = new LinearGradient(0, 0, textWidth, textHeight,
                    startColor, endColor, Shader.TileMode.CLAMP);
            btnTimes.getPaint().setShader(shader);
            btnTimes.invalidate();
        }
    }

    /**
     * Binds one dot of the strip. Only reached days get the reached background, text colour and
     * line colour.
     */
    private static class DotHolder extends ItemHolder<CouponInfo.DayItem> {
        TextView dotView;
        View lineView;

        @Override
        protected void initViews(View container) {
            dotView = (TextView) container.findViewById(
                    ResUtils.getIdId("m4399_ope_coupon_accumulated_point_item"));
            lineView = container.findViewById(
                    ResUtils.getIdId("m4399_ope_coupon_accumulated_view_line"));
        }

        @Override
        protected void bindItem(int position, CouponInfo.DayItem item) {
            dotView.setText(item.label);
            if (item.reached) {
                dotView.setBackgroundResource(
                        ResUtils.getDrawableId("m4399_ope_coupon_layer_accumulated_dot_reach"));
                dotView.setTextColor(ResUtils.getColor2(
                        ResUtils.getColorId("m4399_ope_coupon_accumulated_days_reach_text")));
                lineView.setBackgroundColor(ResUtils.getColor2(
                        ResUtils.getColorId("m4399_ope_coupon_accumulated_days_line")));
            }
        }
    }

    /**
     * Binds one day group: its title is styled by the achieved flag, and its nested grid lists the
     * day's coupons through AccumulatedCouponHolder.
     */
    private static class DayHolder extends ItemHolder<CouponInfo.DayGroup> {
        private TextView titleView;
        private ExpandedGridView couponGrid;

        @Override
        protected void initViews(View container) {
            titleView = (TextView) container.findViewById(
                    ResUtils.getIdId("m4399_ope_id_btn_days_first"));
            couponGrid = (ExpandedGridView) container.findViewById(
                    ResUtils.getIdId("m4399_ope_coupon_accumulated_gv_list"));
        }

        /**
         * The nested adapter is held in a raw ListItemAdapter variable, which is what the
         * unchecked suppression covers.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void bindItem(int position, CouponInfo.DayGroup item) {
            titleView.setText(item.dayLabel);
            titleView.setTextColor(ResUtils.getColor2(ResUtils.getColorId(item.achieved ?
                    "m4399_ope_color_ffffff" : "m4399_ope_coupon_accumulated_days_text")));
            titleView.setBackgroundResource(ResUtils.getDrawableId(item.achieved ?
                    "m4399_ope_coupon_layer_accumulated_days_label_reach_bg" :
                    "m4399_ope_coupon_layer_accumulated_days_label_bg"));
            // A fresh adapter is created on every bind, so the coupon rows always reflect the
            // current item statuses.
            ListItemAdapter itemAdapter = new ListItemAdapter<CouponItem>(couponGrid,
                    item.coupons, AccumulatedCouponHolder.class,
                    ResUtils.getLayoutId("m4399_ope_coupon_accumulated_coupon_item"));

            couponGrid.setAdapter(itemAdapter);
        }
    }

}
