/*
 * Loads a URL into an AlWebView, hosted in an AbsActivity or shown as a dialog, using arguments
 * written by the nested HtmlFragmentBuilder. isReady reads the URL and progress style from the
 * arguments; initViews then builds the navigation bar and sets the web and chrome clients, and
 * onViewCreated starts loading with this fragment as the error listener. After each page finishes,
 * the title bar's return button either steps back in web history or closes the fragment. A load
 * error swaps in an error view whose container reloads the URL. closeFragment dismisses the
 * fragment when it has a dialog and otherwise goes back through the activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.support.component.webview.WebViewClientImpl;

/**
 * Fragment showing a web page in an {@link AlWebView}, in an activity or as a dialog.
 */
public class HtmlFragment extends AbsFragment implements WebErrorListener {
  /**
   * Argument keys written by HtmlFragmentBuilder. KEY_TITLE is inherited from AbsFragment.
   */
  static final String KEY_URL = "HtmlFragment.KEY_ENTRY_URL";
  static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
  protected FileChooseWebChromeClient chromeClient;
  protected View errorView;
  protected String url;
  protected int progressStyle;
  protected AlWebView webView;
  protected NavigationBar titleBar;

  /**
   * Reads the navigation mode, inflates the matching ViewStub and builds the bar on rootView. With
   * no arguments the mode is 2, so no stub is inflated and a NullNavigationBar is returned.
   */
  private NavigationBar createTitleBar() {
    // 0: navigation bar outside the page, 1: inside the page, others: no navigation bar.
    int navigation;
    Bundle bundle = getArguments();
    if (bundle != null) {
      navigation = bundle.getInt(KEY_NAVIGATION, 0);
    } else {
      navigation = 2;
    }

    boolean needed = navigation == 0 || navigation == 1;
    if (!needed) {
      return new NavigationBar.NullNavigationBar(getContext());
    }

    // The stub is inflated before NavigationBar is built on rootView, so that the bar's views
    // exist.
    int layout = navigation == 1 ?
        ResUtils.getIdId("m4399_webview_stub_inside_nav") :
        ResUtils.getIdId("m4399_webview_stub_outside_nav");
    ((ViewStub) findView(layout)).inflate();

    NavigationBar navigationBar = new NavigationBar(rootView);
    String title = getTitle();
    // Only the outside bar gets the title; mode 1 never receives one here.
    if (navigation == 0 && !TextUtils.isEmpty(title)) {
      navigationBar.setTitle(title);  // Default title for HtmlFragment
    }

    return navigationBar;
  }

  private void bindBackButton() {
    titleBar.onReturn(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeFragment();
      }
    });
  }

  public static HtmlFragmentBuilder builder() {
    return new HtmlFragmentBuilder();
  }

  /**
   * Replaces the client set in initViews with one that also reports success to startCallback each
   * time a page starts. Nothing happens when the web view does not exist yet or the callback is
   * null.
   */
  protected void setupWebView(ResultCallback<Void> startCallback) {
    if (webView != null && startCallback != null) {
      webView.setWebViewClient(new WebViewClientImpl(getContext(), webView) {
        @Override
        public void onPageFinished(WebView view, String url) {
          // When the web view can go back from this url, return steps back in web history and
          // close calls closeFragment. Otherwise return closes the fragment.
          if (webView.canGoBack(url)) {
            titleBar.onReturn(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                webView.goBack();
              }
            }).onClose(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                closeFragment();
              }
            });
          } else {
            bindBackButton();
          }
          super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          // Runs on every page start, so the callback can fire many times during one fragment's
          // life.
          startCallback.onResult(Result.SUCCESS);
        }
      });
    }
  }

  protected void closeFragment() {
    // A non-null dialog means the fragment is shown as a dialog and is dismissed. Inside an
    // activity, goBack pops the back stack or finishes.
    if (getDialog() != null) {
      dismiss();
    } else {
      goBack();
    }
  }

  @Override
  public void onError2(String error, String message) {
    // The error stub is inflated at most once per view. onDestroyView clears errorView, so a
    // recreated view inflates its own stub.
    if (errorView == null) {
      errorView = ((ViewStub) findView(ResUtils
          .getIdId("m4399_webview_stub_error_view")))
          .inflate();
    }

    // The error view replaces the web view, so return is rebound to close the fragment rather than
    // step through the hidden web history.
    errorView.setVisibility(View.VISIBLE);
    webView.setVisibility(View.GONE);

    // Back button closes the fragment.
    bindBackButton();

    errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_container"))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Retrying shows the web view again, since the error path hid it, and reloads the
            // stored url.
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            webView.loadUrlAndClearHistory(url);
          }
        });

    errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_header"))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The header opens the system settings screen.
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
          }
        });
  }

  @Override
  protected int getLayoutId() {
    return ResUtils.getLayoutId("m4399_ope_support_fragment_html");
  }

  /**
   * chromeClient is assigned in initViews, so forwarding relies on the view having been created.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Forward the result to the chrome client, for the use of file choose.
    chromeClient.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check the SDK and extract the arguments once more.
    isReady();

    // setStyle runs in onCreate, before any dialog exists, so a page shown by showDialog uses the
    // SDK theme.
    int theme = SdkCore.getThemeId();
    setStyle(STYLE_NORMAL, theme);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Not cancelable: the back key and taps outside do not dismiss the dialog.
    dialog.setCancelable(false);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setWindowAnimations(SdkCore.getOptions().windowAnimStyle);
    }
    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (webView != null) {
      // The native WebView is found by id under the AlWebView and destroyed together with the
      // fragment.
      WebView webView = this.webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
      if (webView != null) {
        webView.destroy();
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared so that the next view inflates the error stub again instead of reusing a view from
    // the old hierarchy.
    errorView = null;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // Loading starts only once the view exists. getWebViewPlugins supplies the URL interceptors,
    // none by default.
    webView.loadUrlWithCallback(url, this, getWebViewPlugins());
  }

  @Override
  protected boolean isReady() {
    if (SdkCore.getAppContext() == null) {
      return false;
    }

    Bundle bundle = getArguments();
    if (bundle != null) {
      // The progress-style key is a literal that HtmlFragmentBuilder.setProgressStyle writes with
      // the same spelling. A missing url becomes an empty string; with no arguments at all, url
      // and progressStyle keep their previous values.
      progressStyle = bundle.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
      url = bundle.getString(KEY_URL, "");
    }
    return true;
  }

  @Override
  protected void initViews() {
    titleBar = createTitleBar();

    // The id must resolve to an AlWebView in the layout, since findView casts to the type of the
    // assignment.
    webView = findView(ResUtils.getIdId("m4399_webview_parent"));
    webView.setProgressStyle(progressStyle);
    webView.setWebViewClient(new WebViewClientImpl(getContext(), webView) {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (webView.canGoBack(url)) {
          titleBar.onReturn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              webView.goBack();
            }
          }).onClose(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              closeFragment();
            }
          });
        } else {
          bindBackButton();
        }
        super.onPageFinished(view, url);
      }
    });
    // The chrome client is given this fragment, and onActivityResult forwards results to it.
    chromeClient = new FileChooseWebChromeClient(this, webView);
    webView.setWebChromeClient(chromeClient);
  }

  /**
   * Override to supply URL interceptors for loadUrlWithCallback. The default is an empty array.
   */
  protected UrlInterceptor[] getWebViewPlugins() {
    return new UrlInterceptor[0];
  }

  @Override
  public boolean consumeBackPressed() {
    // Back is not consumed, so the activity's default back handling runs whatever the web history
    // is. Stepping back in a page goes through the title bar instead.
    return false;
  }

  /**
   * Collects arguments for an HtmlFragment class, then builds the fragment, shows it as a dialog,
   * places it in an AbsActivity, or starts an AbsActivity through AbsActivity.ActivityBuilder.
   */
  public static class HtmlFragmentBuilder {
    protected final Bundle args;
    protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
    /**
     * Read only by startForResult. It defaults to 0, and AbsActivity skips setTheme for 0.
     */
    private int theme;

    protected HtmlFragmentBuilder() {
      this.args = new Bundle();
    }

    public HtmlFragmentBuilder setFragmentClass(Class<? extends HtmlFragment> fragmentClass) {
      this.fragmentClass = fragmentClass;
      return this;
    }

    public HtmlFragmentBuilder setNavigation(int navigation) {
      args.putInt(KEY_NAVIGATION, navigation);
      return this;
    }

    /**
     * setTitle and setTitleRes write the same key, so the later call wins. getTitle accepts either
     * type.
     */
    public HtmlFragmentBuilder setTitle(String title) {
      args.putString(KEY_TITLE, title);
      return this;
    }

    public HtmlFragmentBuilder setTitleRes(Integer titleRes) {
      args.putInt(KEY_TITLE, titleRes);
      return this;
    }

    public HtmlFragmentBuilder setUrl(String url) {
      args.putString(KEY_URL, url);
      return this;
    }

    public HtmlFragmentBuilder setProgressStyle(int progressStyle) {
      args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", progressStyle);
      return this;
    }

    /**
     * Does nothing unless the activity is an AbsActivity.
     */
    public void replaceIn(@Nullable FragmentActivity activity, boolean recorded) {
      if (activity instanceof AbsActivity) {
        AbsFragment fragment = build();
        ((AbsActivity) activity).replaceFragment(fragment, recorded);
      }
    }

    public void addIn(@Nullable FragmentActivity activity) {
      if (activity instanceof AbsActivity) {
        AbsFragment fragment = build();
        ((AbsActivity) activity).addFragment(fragment);
      }
    }

    /**
     * Shown as a dialog tagged with the fragment class name. onCreateDialog makes it
     * non-cancelable.
     */
    public void showDialog(FragmentActivity fragmentActivity) {
      build().show(fragmentActivity.getSupportFragmentManager(),
          fragmentClass.getName());
    }

    public HtmlFragment build() {
      // A null from AbsFragment.create is passed through to the caller.
      return (HtmlFragment) AbsFragment.create(fragmentClass, args);
    }

    /**
     * args become the whole passthrough bundle, which AbsActivity hands to the entry fragment as
     * its arguments.
     */
    public void  startIn(Activity activity, int theme, Class<? extends AbsActivity>
        aclass) {
      AbsActivity.newBuilder(activity, aclass)
          .setFragment(fragmentClass)
          .setTheme(theme)
          .setArguments(args)
          .start();
    }

    public void startFullscreen(Activity activity, Class<? extends AbsActivity> aclass) {
      // Uses the platform fullscreen theme without a title bar.
      this.startIn(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, aclass);
    }

    /**
     * Starts with the SDK's default activity theme.
     */
    public void start(Activity activity, Class<? extends AbsActivity> aclass) {
      // No theme extra is written, so AbsActivity falls back to SdkCore.getThemeId.
      AbsActivity.newBuilder(activity, aclass)
          .setFragment(fragmentClass)
          .setArguments(args)
          .start();
    }

    /**
     * Stored for startForResult only; startIn and start ignore it.
     */
    public HtmlFragmentBuilder theme(int theme) {
      this.theme = theme;
      return this;
    }

    /**
     * Starts with the theme given to theme(), the result going to the activity under requestCode.
     */
    public void startForResult(Activity activity, int requestCode, Class<? extends AbsActivity> aclass) {
      AbsActivity.newBuilder(activity, aclass)
          .setFragment(fragmentClass)
          .setTheme(theme)
          .setArguments(args)
          .startForResult(requestCode);
    }

    // Other names the callers use for the members above.
    public HtmlFragmentBuilder fragment(Class<? extends HtmlFragment> fragmentClass) { return setFragmentClass(fragmentClass); }
    public HtmlFragmentBuilder fragmentClass(Class<? extends HtmlFragment> fragmentClass) { return setFragmentClass(fragmentClass); }
    public HtmlFragmentBuilder setFragment(Class<? extends HtmlFragment> fragmentClass) { return setFragmentClass(fragmentClass); }
    public HtmlFragmentBuilder url(String url) { return setUrl(url); }
    public HtmlFragmentBuilder setBaseUrl(String url) { return setUrl(url); }
    public HtmlFragmentBuilder title(String title) { return setTitle(title); }
    public HtmlFragmentBuilder title(int titleRes) { return setTitleRes(titleRes); }
    public HtmlFragmentBuilder setTitle(int titleRes) { return setTitleRes(titleRes); }
    public HtmlFragmentBuilder navigation(int navigation) { return setNavigation(navigation); }
    public HtmlFragmentBuilder setTitleMode(int navigation) { return setNavigation(navigation); }
    public HtmlFragmentBuilder progress(int progressStyle) { return setProgressStyle(progressStyle); }
    public HtmlFragmentBuilder progressStyle(int progressStyle) { return setProgressStyle(progressStyle); }
    public HtmlFragmentBuilder setStyle(int progressStyle) { return setProgressStyle(progressStyle); }
    public void start(Activity activity, int theme, Class<? extends AbsActivity> aclass) { startIn(activity, theme, aclass); }
    public void show(Activity activity, int theme, Class<? extends AbsActivity> aclass) { startIn(activity, theme, aclass); }
    public void startWithTheme(Activity activity, int theme, Class<? extends AbsActivity> aclass) { startIn(activity, theme, aclass); }
    public void show(Activity activity, Class<? extends AbsActivity> aclass) { start(activity, aclass); }
  }
}
