/*
 * Single-method check of a value that returns true when the value matches.
 */
package cn.m4399.operate.support;

@SuppressWarnings("unused")
public interface Predicate<T> {
    boolean test(T value);
}
