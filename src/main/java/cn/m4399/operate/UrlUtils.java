package cn.m4399.operate;

/**
 * Small helpers for building URLs.
 */
public class UrlUtils {

    /**
     * Appends "key=value" to the query, with '?' for the first parameter and '&' after that.
     */
    public static String appendParam(String url, String param) {
        if (url == null) {
            return null;
        }
        return url + (url.contains("?") ? "&" : "?") + param;
    }
}
