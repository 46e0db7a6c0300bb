/*
 * Maps a numeric payment result code to the resources and texts shown for that status. setCode
 * picks a style row, either SUCCESS_STYLE for code 41 or a row of STATUS_STYLES, and copies the
 * subject text and the icon, color and history-status ids from it. The other setters add tips,
 * details and an inquiry URL through chaining. All resource ids are looked up once, when the class
 * is initialized, so ResUtils must already resolve ids by then.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

import cn.m4399.operate.support.ResUtils;

/**
 * 支付结果相关的状态信息。
 */
public class PayStatus {

    public static final int CODE_OTHER = 11;
    /**
     * Row layout shared with STATUS_STYLES: subject string id, icon drawable id, color id, history
     * status string id.
     */
    private static final int[] SUCCESS_STYLE =
            new int[]{
                    ResUtils.getStringId("m4399_ope_pay_status_success_subject"),
                    ResUtils.getDrawableId("m4399_ope_pay_status_success"),
                    ResUtils.getColorId("m4399_color_primary"),
                    ResUtils.getStringId("m4399_ope_pay_history_status_success")
            };
    /**
     * Indexed directly by code 0 to 4, in the order named by the comments below.
     */
    private static final int[][] STATUS_STYLES =
            new int[][]{
                // SUCCESSFUL
                new int[]{
                        ResUtils.getStringId("m4399_ope_pay_status_success_subject"),
                        ResUtils.getDrawableId("m4399_ope_pay_status_success"),
                        ResUtils.getColorId("m4399_color_primary"),
                        ResUtils.getStringId("m4399_ope_pay_history_status_success")
                },
                // FAILED_USER_CANCELLED
                new int[]{
                        ResUtils.getStringId("m4399_ope_pay_status_cancelled_subject"),
                        ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                        ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                        ResUtils.getStringId("m4399_ope_pay_history_status_unfinished")
                },
                // FAILED_PROCESSING
                new int[]{
                        ResUtils.getStringId("m4399_ope_pay_status_processing_subject"),
                        ResUtils.getDrawableId("m4399_ope_pay_status_processing"),
                        ResUtils.getColorId("m4399_ope_pay_status_processing_color"),
                        ResUtils.getStringId("m4399_ope_pay_history_status_unfinished")
                },
                // FAILED_OTHER
                new int[]{
                        ResUtils.getStringId("m4399_ope_pay_status_failed_subject"),
                        ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                        ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                        ResUtils.getStringId("m4399_ope_pay_history_status_failed")
                },
                // FAILED_TIMEOUT
                new int[]{
                        ResUtils.getStringId("m4399_ope_pay_status_timeout_subject"),
                        ResUtils.getDrawableId("m4399_ope_pay_status_failed"),
                        ResUtils.getColorId("m4399_ope_pay_status_failed_color"),
                        ResUtils.getStringId("m4399_ope_pay_history_status_unfinished")
                }
            };

    // Such as success, payment fail, etc.
    public String subject;
    public String details;

    // Such as timeout, payment data error, etc.
    public String tip;
    /**
     * Set equal to code on every setCode call, and replaced by setTipWithLevel.
     */
    public int tipLevel;
    public int code;
    public int icon;
    public int color;
    public int historyStatus;

    private String inquiryUrl;

    public PayStatus(int code) {
        setCode(code);
    }

    /**
     * Also resets tipLevel to the code, so call setTipWithLevel after setCode when a separate
     * level is wanted. tip and details are left untouched.
     */
    public PayStatus setCode(int code) {
        this.code = code;
        tipLevel = code;

        int[] style;
        // Code 41 is checked before the table lookup. Codes 0 to 4 index STATUS_STYLES directly,
        // so 2 uses row 2, while 7 and -2 both use row 3.
        if (code == 41) {
            style = SUCCESS_STYLE;
        } else {
            // Codes outside the table fall back to the "failed" style
            int index = code <= -1 || code >= STATUS_STYLES.length ? 3 : code;
            style = STATUS_STYLES[index];
        }
        subject = ResUtils.getString2(style[0]);
        icon = style[1];
        color = style[2];
        historyStatus = style[3];
        return this;
    }

    public PayStatus setTipWithLevel(int tip, int level) {
        this.tip = ResUtils.getString2(tip);
        tipLevel = level;
        return this;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    /**
     * A non-empty URL set through setInquiryUrl wins. Otherwise the method builds
     * <payUrl>?ac=display&porder=<payId>, reading the pay id from PayManager's current session.
     */
    public String getInquiryUrl() {
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }

        String orderNo = PayManager.getInstance().getSession().getPayId();
        return String.format(Locale.US, "%s?ac=display&porder=%s", PayApiConfig.payUrl, orderNo);
    }

    public PayStatus setDetailsRes(int id) {
        this.details = ResUtils.getString2(id);
        return this;
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    /**
     * Only codes 0 and 2 count as finished.
     */
    public boolean isFinished() {
        return code == 0 || code == 2;
    }

    public PayStatus setTipRes(int id) {
        tip = ResUtils.getString2(id);
        return this;
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    /**
     * Leaves out tipLevel and historyStatus.
     */
    @NonNull
    @Override
    public String toString() {
        return "PayStatus{"
                + "code="
                + code
                + ", subject='"
                + subject
                + '\''
                + ", details='"
                + details
                + '\''
                + ", tip='"
                + tip
                + '\''
                + ", icon="
                + icon
                + ", color="
                + color
                + ", inquiryUrl='"
                + inquiryUrl
                + '\''
                + '}';
    }
}
