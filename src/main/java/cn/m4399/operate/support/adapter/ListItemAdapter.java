/*
 * Backs an AbsListView with a list of models, creating one ItemHolder per new row by reflection
 * and binding the model at each position into it on every getView. An optional filter decides
 * which rows are enabled: rejected rows are dimmed and skipped by checkFirstMatching. The checked
 * state lives in the list view itself, and getView marks a row's container selected when its
 * position equals the parent's checked position, so checkPosition refreshes the data set to redraw
 * the rows.
 */
package cn.m4399.operate.support.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;

import java.util.List;

/**
 * 表单列表项.
 * <p>
 * 通过 {@link ItemHolder} 复用列表项的 view 和与其相关联的视图元素。
 */
public class ListItemAdapter<M> extends BaseAdapter {
  /**
   * Held by reference, so addItems appends to the caller's own list.
   */
  private final List<M> items;

  private final Class<? extends ItemHolder<M>> holderClass;
  private final int itemLayout;
  private final AbsListView listView;

  /**
   * Null means every row is enabled. setFilter does not refresh the list by itself.
   */
  private Predicate<M> filter;

  /**
   * 为 listView 的每、一项创建一个 view，并和其绑定的 model 一起放到 {@link ItemHolder}
   * 中，以便在 adapter
   * 方法中通过值引用减少 new 的操作。
   *
   * @param listView     为项填充 view 后放到此 listView 中。
   * @param items        data/model collection of current list。
   * @param holderClass  为每一项创建一个 holder。
   * @param itemLayout   单项 view 布局。
   */
  public ListItemAdapter(AbsListView listView, List<M> items,
      Class<? extends ItemHolder<M>> holderClass, int itemLayout) {
    this.listView = listView;
    this.items = items;
    this.holderClass = holderClass;
    this.itemLayout = itemLayout;
  }

  public void addItems(List<M> models) {
    items.addAll(models);
    this.notifyDataSetChanged();
  }

  /**
   * Checks the first row that passes both the filter and the predicate. For example, with a filter
   * rejecting index 0 and a predicate matching 0 and 2, index 2 is checked. Nothing changes if no
   * row matches.
   */
  public void checkFirstMatching(Predicate<M> predicate) {
    for (int i = 0; i < items.size(); ++i) {
      M m = items.get(i);
      boolean skip = filter != null && !filter.test(m);
      if (skip || !predicate.test(m)) {
        continue;
      }
      listView.setItemChecked(i, true);
      break;
    }
  }

  public void setFilter(Predicate<M> filter) {
    this.filter = filter;
  }

  public void checkPosition(int position) {
    listView.setItemChecked(position, true);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public M getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id only names the same model while the list is
    // unchanged.
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    return filter == null || filter.test(getItem(position));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemHolder<M> holder = null;
    if (convertView == null) {
      // If no holder comes back, convertView stays null and is returned as is.
      holder = ReflectUtils.newInstance(holderClass);
      // 创建 layout 项。
      if (holder != null) {
        convertView = holder.createView(itemLayout);
      }
    } else {
      // convertView 重用旧的 holder。
      Object tag = convertView.getTag();
      // A recycled view whose tag is not this adapter's holder type is returned unbound.
      if (holderClass.isInstance(tag)) {
        holder = holderClass.cast(tag);
      }
    }

    // holder 类不匹配时，不改变原有 view。
    if (holder != null) {
      boolean enabled = isEnabled(position);
      // Rows rejected by the filter stay visible at 0.8 alpha and are disabled.
      convertView.setAlpha(enabled ? 1f : 0.8f);
      convertView.setEnabled(enabled);
      // The cast requires the parent to be an AbsListView. A row is selected only when it is the
      // parent's single checked position.
      boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;
      View child = convertView.findViewById(ResUtils.getIdId("m4399_item_view_container"));
      if (child != null) {
        child.setSelected(checked);
      }
      holder.bindItem(position, getItem(position));
    }

    return convertView;
  }
}
