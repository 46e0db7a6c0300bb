/*
 * Holds an item's key, title and hint as final fields; the constructor takes hint before title.
 */
package cn.m4399.operate.api;

public class ApiItem {
    public final String key;
    public final String title;
    public final String hint;

    public ApiItem() {
       this("","","");
    }
    public ApiItem(String key, String hint, String title) {
        this.key = key;
        this.title = title;
        this.hint = hint;
    }
}
