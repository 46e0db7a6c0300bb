/*
 * Card payment handler with two steps. preCheck checks the card serial and cipher stored in the
 * order's extra map against per-channel length rules. doPay then opens the payment page in a
 * fullscreen WebDialog whose window is fully transparent. Three URL interceptors watch the page's
 * navigation: an error URL, a page without pay data, and the result display page. Each path ends
 * in finishWith; the display path first queries the order again.
 */
package cn.m4399.operate;

import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class CardPayHandler extends BasePayHandler {
    // 主渠道、卡片位数、密码位数
    private static final int[][] cardRules = {
            {160, 16, 16}, {161, 17, 18}, {162, 15, 19}, {163, 19, 18}, {222, 16, 16}
    };

    @Override
    public Result<Void> preCheck(OrderModel order) {
        String serial = order.extra.get(OrderModel.KEY_SERIAL);
        String cipher = order.extra.get(OrderModel.KEY_CIPHER);

        // Both inputs must already be in extra under KEY_SERIAL and KEY_CIPHER; a missing one
        // fails before any length check.
        if (serial == null || cipher == null) {
            return new Result<>(3, false,
                    ResUtils.getStringId("m4399_ope_pay_impl_card_empty_input"));
        }

        // 卡密或者卡号位数不满足
        for (int[] r : cardRules) {
            // The channel id is parsed as an int for every row, so it must be numeric text;
            // Integer.parseInt throws NumberFormatException otherwise.
            if (r[0] == Integer.parseInt(order.getChannelId())) {
                int serialLen = r[1], cipherLen = r[2];
                PayChannel channel = order.getChannel();

                // Serial length is tested before cipher length, so an input with both wrong
                // reports only the serial error. Both messages carry the channel short name and
                // both expected lengths.
                if (serialLen != serial.length()) { // 卡号位数
                    return new Result<>(3, false, ResUtils.getStringFormat(
                            ResUtils.getStringId("m4399_ope_pay_impl_card_error_serial"),
                            channel.shortName, serialLen, cipherLen));
                } else if (cipherLen != cipher.length()) { // 密码位数
                    return new Result<>(3, false, ResUtils.getStringFormat(
                            ResUtils.getStringId("m4399_ope_pay_impl_card_error_cipher"),
                            channel.shortName, serialLen, cipherLen));
                }
            }
        }

        // Reached when no rule matches the channel or when both lengths fit.
        return Result.SUCCESS;
    }

    @Override
    protected void doPay(final FragmentActivity activity, JSONObject form,
                         final ResultCallback<PayStatus> callback) {
        // Loads the form's url field; optString gives an empty string when the field is absent.
        WebDialog dlg = new WebDialog(activity, form.optString("url"), 2, new BaseDialog.Params()
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_support_fragment_html"))) {
            @Override
            protected UrlInterceptor[] createWebPlugins() {
                return new UrlInterceptor[]{
                        // 充值失败，显示失败信息
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                // Matches "error" anywhere in the URL, including inside query
                                // values.
                                return url.contains("error");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                // The page's msg query parameter is shown when it is non-empty;
                                // otherwise the generic card-failure string is used.
                                String msg = Uri.parse(url).getQueryParameter("msg");
                                msg = TextUtils.isEmpty(msg) ? ResUtils.getString2(ResUtils
                                        .getStringId("m4399_ope_pay_impl_card_failed_details_card")) : msg;

                                finishWith(new Result<>(3, false, msg));
                                return true;
                            }
                        },
                        // 未获取到充值数据，显示失败信息
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                return url.contains("pay_info_display");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                finishWith(new Result<>(3, false, ResUtils.getStringId(
                                        "m4399_ope_pay_impl_card_failed_details_card")));
                                return true;
                            }
                        },
                        // 充值结果页显示后，再查询一次订单
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                return url.contains("ac=display");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                // The display URL is stored as the inquiry URL before
                                // fetchOrderInfo runs. The dialog stays open until that query
                                // answers, and its result becomes the payment outcome.
                                getPayResult().setInquiryUrl(url);
                                fetchOrderInfo(new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        finishWith(result);
                                    }
                                });
                                return true;
                            }
                        }
                };
            }

            // Shared exit for all three interceptors: it reports buildResult of the outcome to the
            // callback first, then releases the WebView and dismisses the dialog.
            private void finishWith(Result<Void> result) {
                callback.onResult(buildResult(result));
                webView.release();
                dismiss();
            }
        };

        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        // Alpha 0 keeps the dialog window invisible while the page loads and the interceptors run.
        params.alpha = 0;
        dlg.getWindow().setAttributes(params);
        dlg.show();
    }
}
