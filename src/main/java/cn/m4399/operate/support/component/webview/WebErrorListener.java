package cn.m4399.operate.support.component.webview;

/**
 * Network error listener.
 */
public interface WebErrorListener {

    /**
     * NetError callback.
     *
     * @param url Url that failed to load
     * @param msg Error describe
     */
    void onError2(String url, String msg);
}
