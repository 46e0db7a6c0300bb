/*
 * Loads the quick-login screen's labels from the one-key endpoint, caches them for three minutes,
 * and applies them to the activity's views. requestLabels must succeed before applyLabels,
 * getPreProtocol, isAgreementChecked or getPrivacies are used, because each of them reads the
 * cached labels without a null check. The title resource stored by requestLabels is applied later
 * by applyLabels.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class QuickLoginLabelsManager {
    private static final String ONE_KEY_URL = "https://m.gameapi.example/openapiv2/oauth-oneKeyEnter.html";

    private QuickLoginLabels labels;
    private int titleRes;

    public String getPreProtocol() {
        return labels.preProtocol;
    }

    /**
     * Buttons with an empty name are hidden, and the divider line shows only when both buttons
     * show; e.g. when only the left name is set, the left button shows alone with no line.
     */
    public void applyLabels(Activity activity) {
        TextView leftBtn = activity.findViewById(ResUtils.getIdId("m4399_ope_extra_login_left"));
        TextView rightBtn = activity.findViewById(ResUtils.getIdId("m4399_ope_extra_login_right"));
        if (leftBtn != null && rightBtn != null) {
            QuickLoginLabels entry = labels;
            boolean existLeft = !TextUtils.isEmpty(entry.nameLeft);
            if (existLeft) {
                leftBtn.setText(entry.nameLeft);
            }
            leftBtn.setVisibility(existLeft ? View.VISIBLE : View.GONE);

            boolean existRight = !TextUtils.isEmpty(entry.nameRight);
            if (existRight) {
                rightBtn.setText(entry.nameRight);
            }
            rightBtn.setVisibility(existRight ? View.VISIBLE : View.GONE);

            // The line view is looked up without a null check, so any layout that has both buttons
            // must also contain it.
            activity.findViewById(ResUtils.getIdId("m4399_ope_id_line"))
                    .setVisibility(existRight && existLeft ? View.VISIBLE : View.GONE);
        }

        TextView title = activity.findViewById(ResUtils.getIdId("ct_account_nav_title"));
        // A title resource of 0 leaves the title unchanged.
        if (title != null && titleRes != 0) {
            title.setText(titleRes);
        }
    }

    @SuppressWarnings("unchecked")
    public void requestLabels(final ResultCallback<QuickLoginLabels> callback, int titleResId) {
        // Stored before the cache check, so a cached answer still updates the title.
        titleRes = titleResId;
        // Cached labels less than three minutes old are returned at once, with no network call.
        if (labels != null && labels.isValid()) {
            SdkLog.debugLogFormat("Use cached quick login labels: %s", labels);
            callback.onResult(new Result<>(Result.SUCCESS, labels));
            return;
        }
        // The request body is the device params plus the user state and top_bar=1.
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("top_bar", "1");
        Request.post()
                .setUrl(ONE_KEY_URL)
                .addBodyParams(params)
                .executeTyped(QuickLoginLabels.class, new ResultCallback<QuickLoginLabels>() {
                    @Override
                    public void onResult(Result<QuickLoginLabels> result) {
                        if (result.isSuccess()) {
                            // A failed request keeps any older labels, though the caller still
                            // receives the failure.
                            labels = result.getData();
                        }

                        callback.onResult(result);
                    }
                });
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    @NonNull
    public JSONArray getPrivacies() {
        // Never null: a missing privacies array becomes a new empty one.
        return labels.privacies == null ? new JSONArray() : labels.privacies;
    }

    public static class QuickLoginLabels implements ResponseParser {
        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;
        public boolean agreementChecked;
        public JSONArray privacies;
        // MilliSecond
        private long expiredAt;
        public String preProtocol;

        /**
         * Compares the current wall-clock time with the expiry set in parse.
         */
        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int networkCode, JSONObject root) {
            // Requires code 200 and a non-empty result.
            return new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result")
                    .check(root);
        }

        @Override
        public void parse(JSONObject data) {
            // The first button fills the left label and the second fills the right one; any
            // further buttons are ignored.
            JSONArray buttons = data.optJSONArray("buttons");
            if (buttons != null) {
                int len = buttons.length();
                if (len > 0) {
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }
                if (len > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }
            // Only agreement_checked equal to 1 counts as checked, and a missing value means
            // unchecked.
            agreementChecked = data.optInt("agreement_checked", 0) == 1;
            privacies = data.optJSONArray("privacies");
            // 3 * 60 * 1000 = 180000 ms, so labels parsed now stay valid for three minutes.
            expiredAt = System.currentTimeMillis() + 3 * 60 * 1000;
            preProtocol = data.optString("pre_protocol");
        }

        @NonNull
        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }
}
