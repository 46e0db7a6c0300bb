package cn.m4399.operate;

/**
 * Base URL of the pay server's PHP endpoint, asked with {@code ?ac=payconfig|amount|display}.
 */
public class PayApiConfig {
    public static final String PAY_URL = "https://cz.gamepay.example/v3/netpay/sdkpay.php";

    public static String payUrl = PAY_URL;

    /**
     * Called at SDK start: every pay request of this run goes to the release endpoint.
     */
    public static void refreshPayUrl() {
        payUrl = PAY_URL;
    }
}
