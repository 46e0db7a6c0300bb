package cn.m4399.operate.support.adapter;

import android.view.View;

import cn.m4399.operate.support.SdkCore;

/**
 * Item 视图，根据数据 M 显示项条目各元素.
 * <p>
 * 为每个 {@link android.widget.AdapterView} 项创建一个 holder，并初始化其视图，然后通过
 * {@link View#setTag(Object)} 把 holder 和 view 关联起来，以便下次重用时访问和更新 model.
 *
 * @param <M> {@link android.widget.Adapter} 内的 data model.
 */
public abstract class ItemHolder<M> {

  /**
   * 显示数据 M.
   *
   * @param position 在 list collection 中的位置。
   * @param data {@link android.widget.Adapter} 中对应位置的数据。
   */
  protected abstract void bindItem(int position, M data);

  @SuppressWarnings("WeakerAccess")
  public View createView(int layoutId) {
    View view = SdkCore.inflateView(layoutId);
    initViews(view);
    // The tag links the view back to this holder. ListItemAdapter reuses a recycled view only when
    // its tag is an instance of the holder class.
    view.setTag(this);
    return view;
  }

  /**
   * 视图初始化，逐个创建和初始化项内组成元素。
   * <p>
   * 如，获取视图，并为其设置基本逻辑。
   *
   * @param view 列表项视图。
   */
  protected abstract void initViews(View view);
}
