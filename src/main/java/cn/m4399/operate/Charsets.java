/*
 * Holds the UTF-8 charset name as a shared string constant.
 */
package cn.m4399.operate;

final class Charsets {
    static final String UTF8 = "UTF-8";
}
