package cn.m4399.operate;

/**
 * Package-private holder for the header name constant.
 */
class BusHeaders {
    // network bus key
    public static final String HEADER_BUS_KEY = "X-BUS";
}
