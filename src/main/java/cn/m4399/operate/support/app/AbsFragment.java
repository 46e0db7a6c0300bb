/*
 * Base for the SDK's fragment screens. It extends DialogFragment, so a screen can run inside
 * AbsActivity or be shown as a dialog. onCreateView first asks isReady and finishes the activity
 * with a toast when it fails; otherwise it inflates getLayoutId into rootView and then calls
 * initViews, so subclasses find their views there. The view helpers look up children of rootView
 * and ignore ids that are absent. AbsActivity calls consumeBackPressed and onFinish, and
 * switchFragment sends fragment changes back through AbsActivity.replaceFragment.
 */
package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;

public abstract class AbsFragment extends DialogFragment {
  public static final String KEY_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";
  protected View rootView;

  /**
   * Called by AbsActivity.finish on the visible fragment, or on the only fragment. Empty by
   * default.
   */
  public void onFinish() {
    // No implementation.
  }

  /**
   * Handles the back key event.
   *
   * @return True if consumed back event.
   */
  public boolean consumeBackPressed() {
    // Returning false lets AbsActivity go on with the default back handling.
    return false;
  }

  @SuppressWarnings("unchecked")
  protected final <T extends View> T findView(@IdRes int id) {
    // The cast is unchecked, so a wrong T fails at the caller's assignment. rootView must already
    // be set, so call this from initViews or later.
    return (T) rootView.findViewById(id);
  }

  protected final void setTextRes(@IdRes int id, @StringRes int resId) {
    TextView textView = rootView.findViewById(id);
    if (textView != null) {
      textView.setText(resId);
    }
  }

  /**
   * Also makes the view clickable and focusable, so a plain view without those flags still
   * receives clicks.
   */
  protected final void setClickListener(@IdRes int id, View.OnClickListener listener) {
    View child = rootView.findViewById(id);
    if (child != null) {
      child.setClickable(true);
      child.setFocusable(true);
      child.setOnClickListener(listener);
    }
  }

  protected final void setText(@IdRes int id, CharSequence text) {
    TextView textView = rootView.findViewById(id);
    if (textView != null) {
      textView.setText(text);
    }
  }

  protected final void setVisible(@IdRes int id, boolean visible) {
    View view = findView(id);
    if (view != null) {
      view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  // Switch fragments of current activity.
  protected final void switchFragment(Fragment fragment, boolean recorded) {
    // The cast requires the host to be an AbsActivity. A null activity or a null fragment only
    // logs a warning.
    AbsActivity activity = (AbsActivity) getActivity();
    if (activity == null || fragment == null) {
      SdkCore.logger.d("WARNING: Activity or fragment is null? ");
    } else {
      activity.replaceFragment(fragment, recorded);
    }
  }

  protected final void finishActivity2() {
    finishActivity();
  }

  protected final void finishActivity() {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  /**
   * Unlike setVisible, hiding uses INVISIBLE, so the view keeps its layout space.
   */
  protected final void setInvisible(@IdRes int id, boolean visible) {
    View view = findView(id);
    if (view != null) {
      view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Returns null when no instance could be created. The arguments are set before the fragment is
   * attached.
   */
  public static AbsFragment create(Class<? extends AbsFragment> entityFragment, Bundle arguments) {
    AbsFragment fragment = ReflectUtils.newInstance(entityFragment);
    if (fragment != null) {
      fragment.setArguments(arguments);
    }
    return fragment;
  }

  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // No recoverable measures if ready check failed. Just exit the activity.
    if (!isReady()) {
      Toast.makeText(getActivity(),
          ResUtils.getString(ResUtils.getStringId("m4399_error_broken_state")),
          Toast.LENGTH_SHORT)
          .show();
      finishActivity();
      // Returns the superclass view for the failing case while the activity finishes.
      return super.onCreateView(inflater, container, savedInstanceState);
    }

    // No default layout, don't create its rootView.
    int layoutId = getLayoutId();
    // A zero layout returns no view and leaves rootView null, so initViews is not called.
    if (layoutId == 0) {
      return null;
    }

    // Inflating with a null root ignores the root element's layout params. Making the root
    // clickable keeps touches from reaching views beneath this fragment.
    rootView = inflater.inflate(layoutId, null, false);
    rootView.setClickable(true);
    initViews();
    return rootView;
  }

  // Return 0 to disable onCreateView().
  protected abstract int getLayoutId();

  /**
   * Return False if something wrong with this page or this page isn't ready to display.
   *
   * @return True if ready to be displayed.
   */
  protected boolean isReady() {
    return true;
  }

  /**
   * Bind UI event listeners for the elements of this fragment.
   */
  protected abstract void initViews();

  /**
   * The title argument may be a non-zero string resource id or a non-empty string. For example, an
   * Integer 0 or an empty string both fall back to getDefaultTitle.
   */
  protected final String getTitle() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      Object customTitle = bundle.get(KEY_TITLE);
      if (customTitle instanceof Integer) {
        int titleRes = (Integer) customTitle;
        if (titleRes != 0) {
          return getString(titleRes);
        }
      } else if (customTitle instanceof String) {
        String string = (String) customTitle;
        if (!TextUtils.isEmpty(string)) {
          return string;
        }
      }
    }
    return getDefaultTitle();
  }

  protected String getDefaultTitle() {
    return "";
  }

  protected void goBack() {
    if (getActivity() != null) {
      getActivity().onBackPressed();
    }
  }

  /**
   * The return arrow calls goBack, which goes through the activity's back handling and so through
   * consumeBackPressed.
   */
  protected final void setupTitleBar() {
    new NavigationBar(rootView)
        .setTitle(getTitle())
        .onReturn(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goBack();
          }
        });
  }


  /**
   * 获取 {@link DialogFragment} 所属的上下文 {@link android.app.Activity}.
   *
   * @return 宿主 Activity.
   */
  @NonNull
  public final Activity requireAttachedActivity() {
    // Unlike getActivity, this throws instead of returning null.
    FragmentActivity activity = getActivity();
    if (activity == null) {
      throw new RuntimeException("no attached to an Activity");
    }
    return activity;
  }

  // orientation: one of ActivityInfo.SCREEN_ORIENTATION_*.
  public void setOrientation(int orientation) {
    Activity activity = getActivity();
    // Skipped when the host activity is absent or not alive.
    if (AppChecker.isActivityAlive(activity)) {
      activity.setRequestedOrientation(orientation);
    }
  }
}
