package cn.com.chinatelecom.account.api;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): request timeouts. */
public class CtSetting {
    public final int connTimeout, readTimeout, totalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
