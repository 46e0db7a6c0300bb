/*
 * Hosts a fragment-based screen whose layout, theme and entry fragment class come from intent
 * extras written by the nested ActivityBuilder. onCreate reads those extras, instantiates the
 * entry fragment by class name, hands it the passthrough bundle as its arguments and puts it in
 * the fragment container; a missing piece shows a broken-state toast and finishes. Later fragments
 * are swapped in through addFragment or replaceFragment with the SdkCore animation options. Back
 * presses and finish are relayed to AbsFragment instances, so a visible fragment can consume back
 * or react to closing.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;

import java.io.Serializable;
import java.util.List;

public abstract class AbsActivity extends FragmentActivity {
  /**
   * Extra keys shared by ActivityBuilder, which writes them, and loadIntentArgs, which reads them.
   */
  public static final String KEY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
  public static final String KEY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
  public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";

  public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
  private int themeId;
  private int layoutId;

  private String entryFragment;
  private Bundle passthroughArgs;

  /**
   * Returns false when the SDK has no application context, when there is no intent, or when the
   * entry fragment name is null or empty. Layout and theme fall back to the SDK defaults when
   * their extras are absent.
   */
  private boolean loadIntentArgs() {
    if (SdkCore.getAppContext() == null) {
      return false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      layoutId = intent.getIntExtra(KEY_LAYOUT,
          ResUtils.getLayoutId("m4399_ope_support_activity"));
      // An explicit theme of 0 in the extras makes onCreate skip setTheme, while an absent extra
      // gives the SDK theme.
      themeId = intent.getIntExtra(KEY_THEME, SdkCore.getThemeId());
      entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
      passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);
      return !TextUtils.isEmpty(entryFragment);
    }
    return false;
  }

  /**
   * Overridable hook. onCreate treats a null result as a broken state.
   */
  protected Fragment createFragment(String className) {
    return ReflectUtils.newInstanceByName(className, Fragment.class);
  }

  public final void addFragment(Fragment fragment) {
    SdkCore.Options options = SdkCore.getOptions();

    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(options.enterAnim, options.exitAnim, options.popEnterAnim,
            options.popExitAnim);

    // The fragment is recorded on the back stack under its class name, so back pops it and shows
    // the one below again.
    transaction.addToBackStack(fragment.getClass().getName());
    // commitAllowingStateLoss lets the transaction run even after the activity state was saved, at
    // the cost of losing it on restore.
    transaction.add(ResUtils.getIdId("m4399_ope_fragment_container"), fragment)
        .commitAllowingStateLoss();
  }

  /**
   * The toast appears only when the SDK holds an application context. super.finish is called
   * directly, so the pop animation and fragment notification in this class's finish are skipped.
   */
  protected void exitOnBrokenState() {
    if (SdkCore.getAppContext() != null) {
      UiHelper.showToastResource(ResUtils.getStringId("m4399_error_broken_state"));
    }
    super.finish();
  }

  public final void replaceFragment(Fragment fragment, boolean recorded) {
    SdkCore.Options options = SdkCore.getOptions();
    FragmentTransaction transaction = this.getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(options.enterAnim, options.exitAnim, options.popEnterAnim,
            options.popExitAnim);

    // Without recording, back does not return to the replaced fragment.
    if (recorded) {
      transaction.addToBackStack(fragment.getClass().getName());
    }
    transaction.replace(ResUtils.getIdId("m4399_ope_fragment_container"), fragment)
        .commitAllowingStateLoss();
  }

  @Override
  public void finish() {
    super.finish();
    final SdkCore.Options options = SdkCore.getOptions();
    if (options != null) {
      // Calling overridePendingTransition right after finish applies the pop animations to the
      // closing transition.
      overridePendingTransition(options.popEnterAnim, options.popExitAnim);
    }
    // Notify the visible (or the only) fragment that the activity finishes.
    List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      // Only the first AbsFragment that is visible, or that is the sole fragment, gets onFinish.
      // For example, with one hidden and one visible AbsFragment, only the visible one is told.
      if (fragment instanceof AbsFragment && (fragment.isVisible() || fragments.size() == 1)) {
        AbsFragment entity = (AbsFragment) fragment;
        entity.onFinish();
        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
    // Each visible AbsFragment is asked in manager order, and the first to return true stops the
    // default handling, which otherwise pops the back stack or finishes.
    for (Fragment fragment : fragments) {
      // Send android back key event to the visible fragments.
      if (fragment instanceof AbsFragment && fragment.isVisible()) {
        if (((AbsFragment) fragment).consumeBackPressed()) {
          return;
        }
      }
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!loadIntentArgs()) {
      exitOnBrokenState();
      return;
    }

    SdkCore.logger.printf("{0}, {1}", entryFragment, String.valueOf(passthroughArgs));

    Fragment fragment = createFragment(entryFragment);
    if (fragment == null) {
      exitOnBrokenState();
      return;
    }

    // A null passthrough bundle leaves the fragment without arguments.
    fragment.setArguments(passthroughArgs);

    // The theme is set before setContentView so that the layout inflates under it.
    if (themeId != 0) {
      setTheme(themeId);
    }
    if (SdkCore.getOptions().safeMode) {
      DisplayCutoutHelper.applyForActivity(this);
    }
    setContentView(layoutId);
    // Uses replace with no back-stack entry, so back from the entry fragment reaches the default
    // handling and finishes the activity.
    getSupportFragmentManager().beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_NONE)
        .replace(ResUtils.getIdId("m4399_ope_fragment_container"), fragment)
        .commitAllowingStateLoss();
  }

  public static ActivityBuilder newBuilder(Activity activity,
      Class<? extends AbsActivity> activityClass) {
    return new ActivityBuilder(activity, activityClass);
  }

  /**
   * Collects intent extras plus a separate arguments bundle. The bundle is attached as the
   * passthrough extra only in start or startForResult, so the bundle in place at launch is the one
   * sent.
   */
  public static final class ActivityBuilder {
    private final Intent intent;
    private final Activity activity;
    private Bundle arguments;

    ActivityBuilder(Activity activity, Class<? extends AbsActivity> activityClass) {
      this.activity = activity;
      this.arguments = new Bundle();
      this.intent = new Intent(activity, activityClass);
    }

    public ActivityBuilder putSerializable(String key, Serializable value) {
      arguments.putSerializable(key, value);
      return this;
    }

    public ActivityBuilder putBoolean(String key, Boolean value) {
      arguments.putBoolean(key, value);
      return this;
    }

    public ActivityBuilder putInt(String key, Integer value) {
      arguments.putInt(key, value);
      return this;
    }

    public ActivityBuilder putString(String key, String value) {
      arguments.putString(key, value);
      return this;
    }

    /**
     * Replaces the bundle wholesale, dropping earlier putX values; putX calls made afterwards go
     * into the new bundle.
     */
    public ActivityBuilder setArguments(Bundle args) {
      this.arguments = args;
      return this;
    }

    public ActivityBuilder setFragment(Class<? extends AbsFragment> fragment) {
      intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
      return this;
    }

    public ActivityBuilder setLayout(int layoutId) {
      intent.putExtra(KEY_LAYOUT, layoutId);
      return this;
    }

    public void start() {
      // Nothing is launched unless AppChecker reports the calling activity alive.
      if (AppChecker.isActivityAlive(activity)) {
        intent.putExtra(KEY_PASSTHROUGH_ARGS, arguments);
        UiHelper.startActivityWithTransition(activity, intent);
      }
    }

    public ActivityBuilder setTheme(int themeId) {
      intent.putExtra(KEY_THEME, themeId);
      return this;
    }

    /**
     * As start, with the result delivered to the calling activity under requestCode.
     */
    public void startForResult(int requestCode) {
      if (AppChecker.isActivityAlive(activity)) {
        intent.putExtra(KEY_PASSTHROUGH_ARGS, arguments);
        activity.startActivityForResult(intent, requestCode);
      }
    }

    // Other names the callers use for the members above.
    public ActivityBuilder withFragment(Class<? extends AbsFragment> fragment) { return setFragment(fragment); }
    public ActivityBuilder fragment(Class<? extends AbsFragment> fragment) { return setFragment(fragment); }
    public ActivityBuilder entry(Class<? extends AbsFragment> fragment) { return setFragment(fragment); }
    public ActivityBuilder entryFragment(Class<? extends AbsFragment> fragment) { return setFragment(fragment); }
    public ActivityBuilder setEntryFragment(Class<? extends AbsFragment> fragment) { return setFragment(fragment); }
    public ActivityBuilder withTheme(int themeId) { return setTheme(themeId); }
    public ActivityBuilder setPassthroughArgs(Bundle args) { return setArguments(args); }
    public ActivityBuilder putExtra(String key, String value) { return putString(key, value); }
    public ActivityBuilder withExtra(String key, Serializable value) { return putSerializable(key, value); }
    public void launch() { start(); }
  }
}
