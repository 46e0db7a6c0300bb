/*
 * Holds static network state shared by the package: one Volley queue, one retry policy, the host
 * resolver and the logger. init or initWithHosts must run before addRequest, because addRequest
 * adds to queue directly. Both init methods create the queue only once and install a TLS socket
 * factory, ignoring failures.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

public class NetworkManager {

    static RequestQueue queue;

    /**
     * 15000 ms timeout, 0 retries, backoff multiplier 1; one instance is given to every request.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);

    static DomainRecovery hostResolver = new DomainRecovery();
    public static SdkLogger logger = LogHelper.createLogger("Network");

    public static void addRequest(Request<?> request) {
        // Tag the request with its class name
        String cancellationTag = request.getClass().getName();
        request.setTag(cancellationTag);
        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    /**
     * Creates the request queue once and installs the SSL socket factory.
     *
     * @param applicationContext receive application's context.
     */
    public static void init(Context applicationContext) {
        // Later calls keep the first queue, and their context is not used for it.
        if (queue == null) {
            queue = Volley.newRequestQueue(applicationContext, new HurlStack());
        }

        // Try to install the SSL socket factory
        try {
            // Failures are printed and do not stop initialisation.
            installSslSocketFactory();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void initWithHosts(Context applicationContext, String[][] reserveHosts,
            String[] enableHosts, String recentRecordFilePath,
            DomainRecovery.DomainChangeListener callback) {
        if (queue == null) {
            queue = Volley.newRequestQueue(applicationContext, new HurlStack());
        }
        // Unlike the queue, the resolver is reconfigured on every call.
        hostResolver.configure(reserveHosts, enableHosts, recentRecordFilePath, callback);

        // Try to install the SSL socket factory
        try {
            installSslSocketFactory();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static DomainRecovery getHostResolver() {
        return hostResolver;
    }

    public static void installSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers select the platform's default certificate checks
        sc.init(null, null, new SecureRandom());
        // Sets the process-wide default for every HttpsURLConnection created afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
