/*
 * Result container with a page count, a has-more flag and four lists of item variants. Every list
 * starts empty, so callers can add to it without a null check. Each nested type extends ApiItem
 * with its own extra fields and passes hint before title to the base constructor.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

public class ApiModels {

    public int pageCount;
    public boolean hasMore;
    public List<StyledItem> styledItems = new ArrayList<>();
    public List<EditableItem> editableItems = new ArrayList<>();
    public List<ApiItem> apiItems = new ArrayList<>();
    public List<CountedItem> countedItems = new ArrayList<>();

  public static class CountedItem extends ApiItem{
    public int count;
    public CountedItem(String key, String hint, String title,int count) {
      super(key, hint, title);
      this.count = count;
    }
  }
  public static class EditableItem extends ApiItem {
    public String link;
    public boolean texted;

    /**
     * texted is a Boolean that is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public EditableItem(String key, String link, String hint, String title, Boolean texted) {
      super(key, hint, title);
      this.link = link;
      this.texted = texted;
    }
  }

  public static class StyledItem extends ApiItem {
    public boolean style;
    public String path;
    public String url;

    /**
     * style is unboxed the same way, so a null style throws NullPointerException.
     */
    public StyledItem(String key, Boolean style, String path, String url, String hint, String title) {
      super(key, hint, title);
      this.style = style;
      this.path = path;
      this.url = url;
    }
  }
}
