/*
 * Runs a dialog through three phases: downloading an APK, installing it, and then launching the
 * installed app. initBody checks the DownloadTask status. Status 8 runs InstallAction; any other
 * status runs DownloadAction. DownloadAction calls startDownload, which passes progressCallback to
 * GameBoxDownloader. That callback updates a ProgressTracker and, on finish, either moves to
 * InstallAction or shows retry buttons. InstallAction registers a package-added receiver, and a
 * matching broadcast switches the dialog to JumpToBoxAction. The busy flag is shared by all
 * handlers and separates the download phase from the install and jump phases.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.AppConfig.UpgradeConfig.UpgradeInfo;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.xbus.XBus;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

import static cn.m4399.operate.support.ResUtils.getColor2;
import static cn.m4399.operate.support.ResUtils.getColorId;
import static cn.m4399.operate.support.ResUtils.getDimenId;
import static cn.m4399.operate.support.ResUtils.getDrawableId;
import static cn.m4399.operate.support.ResUtils.getIdId;
import static cn.m4399.operate.support.ResUtils.getLayoutId;
import static cn.m4399.operate.support.ResUtils.getString2;
import static cn.m4399.operate.support.ResUtils.getStringId;

class GameBoxUpgradeDialog extends BaseDialog {
	private final DownloadTask downloadTask;
	private ProgressBar progressBar;
	private ImageView iconView;
	private final String source;
	/**
	 * Set to true when an InstallAction is constructed and reset to false in DownloadAction.run.
	 * It decides whether showRetryState cancels the download, whether a package-added broadcast
	 * opens the jump UI, and which branch show() takes.
	 */
	private boolean busy;

	/**
	 * Only used by jumpListener, which sends it a failed Result with code 3 when launching the
	 * installed app fails.
	 */
	private ResultCallback<Void> callback;
	/**
	 * Created lazily and reused across registrations. It is registered on the application context
	 * and unregistered in dismiss.
	 */
	private BroadcastReceiver packageReceiver;

	public GameBoxUpgradeDialog(@NonNull Activity activity, DownloadTask downloadTask,
						 String source, ResultCallback<Void> callback, DialogInterface.OnDismissListener listener) {
		super(activity, new Params().setWidth(getDimenId("m4399_dialog_width_304"))
				.setLayout(getLayoutId("m4399_ope_box_download_dialog_native")));
		// The owner activity is set here because the ConfirmDialog instances and GameBoxLauncher
		// read it back through getOwnerActivity().
		setOwnerActivity(activity);
		this.downloadTask = downloadTask;
		this.source = source;
		this.callback = callback;
		setOnDismissListener(listener);
	}

	@Override protected void initViews() {
		setCanceledOnTouchOutside(false);
		// The positive, negative and divider stubs must be inflated before findViewById can return
		// the button views used below and by the actions.
		inflateStub(getIdId("m4399_id_stub_positive_container"));
		inflateStub(getIdId("m4399_id_stub_negative_container"));
		inflateStub(getIdId("m4399_id_stub_vertical_divider"));

		TextView negative = (TextView) findViewById(getIdId("m4399_id_tv_negative"));
		negative.setTextColor(getColor2(getColorId("m4399_ope_color_66000000")));
		negative.setText(getUpgradeInfo().download.cancelText);
		negative.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
				// In the download phase this returns the dialog to the retry layout and cancels
				// the running download. In the install phase the download is left untouched.
				if (!busy) {
					showRetryState();
				}
			}
		});
		TextView only = (TextView) findViewById(getIdId("m4399_id_tv_negative_only"));
		only.setTextColor(getColor2(getColorId("m4399_ope_color_66000000")));
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// The explicit dismiss after the base handling makes sure dismiss's cleanup runs: retry
		// state, the coupon event and receiver unregistration.
		dismiss();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override protected void initBody() {
		Window window = getWindow();
		if (window != null) {
			window.getDecorView().getRootView()
					.setBackgroundColor(getColor2(getColorId("wbcf_translucent_background")));
		}
		this.progressBar = (ProgressBar) findViewById(getIdId("m4399_ope_bd_progress"));
		this.iconView = (ImageView) findViewById(getIdId("m4399_ope_box_download_dialog_iv_rtc"));
		NetworkImageView imageView = (NetworkImageView) findViewById(getIdId("m4399_ope_bd_native_dialog_NetIv"));
		// The logo comes from GameBoxConfig with a referer header. The bundled drawable is shown
		// until it loads, or if it fails.
		NetworkImageLoader.create(3)
				.setUrl(getUpgradeInfo().logo)
				.addHeader("referer", "4399")
				.setDefaultImage(getDrawableId("m4399_pad_game_box_logo"))
				.into(imageView);
		// A task already at status 8 skips downloading: InstallAction(true) registers the receiver
		// and opens the installer straight away.
		runAction(downloadTask.refreshStatus() == 8 ? new InstallAction(true)
				: new DownloadAction());
	}

	/**
	 * The receiver object is built only once, but it is registered on every call. dismiss
	 * unregisters it, so show() can register it again.
	 */
	public void registerPackageReceiver() {
		if (packageReceiver == null) {
			packageReceiver = new BroadcastReceiver() {
				@Override public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
						String data = intent.getDataString();
						// The data string has the form "package:<name>", so the prefix is stripped
						// before the exact comparison.
						if (!TextUtils.isEmpty(data) && "com.m4399.gamecenter".equals(data.replace("package:", ""))) {
							// The UI switches to the jump step only in the install phase. The file
							// cleanup below runs in every phase.
							if (busy) {
								UiHelper.showToastText("ACTION_PACKAGE_ADDED ");
								runAction(new JumpToBoxAction());
							}
							// This removes the whole directory containing the APK, not only the
							// file. For example, a path of /a/b/x.apk deletes /a/b.
							FileUtil.deleteRecursively(new File(downloadTask.getFilePath()
									.substring(0, downloadTask.getFilePath().lastIndexOf(File.separator))));
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED broadcasts carry package: URIs, so without this data scheme the
		// filter would match nothing.
		filter.addDataScheme("package");
		SdkCore.getAppContext().registerReceiver(packageReceiver, filter);
	}

	/**
	 * When reopened in the install phase, the download restarts unless the task is still at status
	 * 8, in which case the package receiver that dismiss() unregistered is registered again.
	 * Otherwise a new download starts only while the single negative button is hidden. On mobile
	 * networks it waits for the user to confirm the traffic warning.
	 */
	@Override public void show() {
		if (busy) {
			if (downloadTask.refreshStatus() != 8) {
				runAction(new DownloadAction());
			} else {
				registerPackageReceiver();
			}
		} else {
			// startDownload makes this single button visible, while showRetryState and onFinished
			// hide it. A hidden button therefore means no download is running, and a new one is
			// started.
			TextView tv = (TextView) findViewById(getIdId("m4399_id_tv_negative_only"));
			if (tv != null && tv.getVisibility() != View.VISIBLE) {
				// On a mobile network, the title change and the download wait for the user to
				// press the continue button. Cancelling leaves the dialog as it was.
				if (DeviceInfo.isMobileNetwork()) {
					new ConfirmDialog(getOwnerActivity(), new Params().setTitleRes(getStringId("m4399_ope_warning"))
							.setNegativeButton(getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
								}
							}).setPositiveButton(getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									setTitle(getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.title :
											getString2(getStringId("m4399_ope_box_upgrade_downloading")));
									startDownload();
								}
							}), getStringId("m4399_ope_box_upgrade_traffic_tip")).show();
				} else {
					setTitle(getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.title :
							getString2(getStringId("m4399_ope_box_upgrade_downloading")));
					startDownload();
				}
			}
		}
		// The dialog is shown in every branch, including while the traffic confirmation is still
		// open.
		super.show();
	}

	@Override public void dismiss() {
		// Order matters here: the base dismiss runs first, then showRetryState cancels the
		// download only in the download phase, then a coupon event is posted on XBus, then the
		// receiver is removed.
		super.dismiss();
		showRetryState();
		XBus.getDefault().post(CouponEvent.obtain(3));
		if (packageReceiver != null) {
			// The field stays non-null after unregistering, so a second dismiss tries again. The
			// exception this throws for a receiver that is no longer registered is logged and
			// swallowed.
			try {
				SdkCore.getAppContext().unregisterReceiver(packageReceiver);
			} catch (Throwable e) {
				SdkLog.logErrorFormat("exception: %s", e.getMessage());
			}
		}
	}

	/**
	 * Turns byte counts into megabyte text and a percentage. The total is fixed when the tracker
	 * is created.
	 */
	private class ProgressTracker {
		private final float totalSize;
		private final TextView sizeView;
		private long completedSize;

		ProgressTracker(long startedSize, float total) {
			this.totalSize = total;
			this.sizeView = ((TextView) findViewById(getIdId("m4399_ope_bd_tv_completed_size")));
			this.completedSize = startedSize;
		}

		private void updateView() {
			// Bytes are divided by 1048576. For example, 5242880 of 10485760 displays as "5.00M /
			// 10.00M".
			sizeView.setText(formatSize(completedSize / (1024f * 1024), totalSize / (1024f * 1024)));
			// The division is done in floats because totalSize is a float. Using the same numbers,
			// 5242880 / 10485760 * 100 gives 50.
			progressBar.setProgress((int) (completedSize / totalSize * 100));
		}

		void updateProgress(long progress) {
			completedSize = progress;
			updateView();
		}
	}

	/**
	 * Only one instance exists per dialog, so the tracker and its total survive retries within
	 * that dialog.
	 */
	private final ActionCallback<Void> progressCallback = new ActionCallback<Void>() {
		private ProgressTracker tracker;

		@Override public void onProgress(long... progress) {
			// The first progress report must carry at least two values, completed and total. Later
			// reports only use progress[0].
			if (tracker == null) {
				tracker = new ProgressTracker(progress[0], progress[1]);
			}
			tracker.updateProgress(progress[0]);
		}

		@Override public void onStart() {
			super.onStart();
			TextView tv = (TextView) findViewById(getIdId("m4399_ope_bd_tv_completed_size"));
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
				// When the bar already shows some progress, the size text shows a status string
				// instead.
				if (progressBar.getProgress() != 0) {
					tv.setText(getStringId("m4399_ope_box_upgrade_box_request_apk_info"));
				}
			}
		}

		// Whatever the outcome, the single button is hidden and the two-button row is shown.
		@Override public void onFinished(int state, String message, Void pods) {
			findViewById(getIdId("m4399_id_tv_negative_only")).setVisibility(View.GONE);
			setVisibleOrInvisible(getIdId("m4399_id_btn_container"), true);
			// States 0 and -1 both lead to the install phase, which sets busy and opens the
			// installer. Any other state is treated as a failure.
			if (state == 0 || state == -1) {
				runAction(new InstallAction(true));
			} else {
				showRetryButtons(getStringId("m4399_action_retry"), retryListener);
				iconView.setEnabled(false);
				if (DeviceInfo.isNoNetwork()) {
					setTitle(getStringId("m4399_ope_network_error"));
				} else {
					UiHelper.showToastText(message);
					setTitle(getStringId("m4399_ope_box_upgrade_download_failed"));
				}
				TextView tv = (TextView) findViewById(getIdId("m4399_ope_bd_tv_completed_size"));
				// The size text stays visible on failure only if some progress was made.
				if (tv != null && progressBar.getProgress() == 0) {
					tv.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * showRetryButtons attaches this listener to both buttons, so it branches on the clicked
	 * view's id. The report below casts the view to TextView, which holds for both buttons.
	 */
	private final View.OnClickListener retryListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (v.getId() == getIdId("m4399_id_tv_positive")) {
				// Without a network, the download is not attempted and the title and a toast
				// explain why.
				if (!DeviceInfo.isNoNetwork()) {
					if (DeviceInfo.isMobileNetwork()) {
						new ConfirmDialog(getOwnerActivity(), new Params().setTitleRes(getStringId("m4399_ope_warning"))
								.setNegativeButton(getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int i) {
										dialog.dismiss();
									}
								}).setPositiveButton(getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int i) {
										dialog.dismiss();
										setTitle(getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.title :
												getString2(getStringId("m4399_ope_box_upgrade_downloading")));
										startDownload();
									}
								}), getStringId("m4399_ope_box_upgrade_traffic_tip")).show();
					} else {
						setTitle(getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.title :
								getString2(getStringId("m4399_ope_box_upgrade_downloading")));
						startDownload();
					}
				} else {
					setTitle(getStringId("m4399_ope_network_error"));
					UiHelper.showToastResource(getStringId("m4399_ope_game_box_net_error_tip2"));
				}
			} else if (v.getId() == getIdId("m4399_id_tv_negative")) {
				// 取消回到最初状态
				showRetryState();
				dismiss();
			}
			// Every click is reported as event 262 with the button's text. Failures while building
			// the JSON are only logged.
			try {
				EventReporter.reportWithExtend(262,
						new JSONObject().put("source", source)
								.put("elements_name", ((TextView) v).getText())
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_downloading")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
		}
	};

	/**
	 * Starts the download with progressCallback and swaps the button row for the single pause
	 * button. That button's visibility is what show() checks.
	 */
	private void startDownload() {
		iconView.setEnabled(true);
		GameBoxDownloader.download(downloadTask, progressCallback);
		setVisibleOrInvisible(getIdId("m4399_ope_bd_ll_container_progress"), true);
		findViewById(getIdId("m4399_id_btn_container")).setVisibility(View.GONE);
		final String text = getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.actionText :
				getString2(getStringId("m4399_ope_game_box_download_action_pause"));
		setText2(getIdId("m4399_id_tv_negative_only"), text);
		setVisibleOrInvisible(getIdId("m4399_id_tv_negative_only"), true);
	}

	/**
	 * Only the positive button's text changes. The negative button keeps its text but gets the
	 * same listener, so the listener has to tell the buttons apart by id.
	 */
	private void showRetryButtons(int textRes, View.OnClickListener clickListener) {
		TextView positive = (TextView) findViewById(getIdId("m4399_id_tv_positive"));
		positive.setEnabled(true);
		positive.setText(textRes);
		positive.setOnClickListener(clickListener);
		TextView negative = (TextView) findViewById(getIdId("m4399_id_tv_negative"));
		negative.setEnabled(true);
		negative.setOnClickListener(clickListener);
	}

	/**
	 * Does nothing in the install and jump phases. Otherwise it cancels the download and hides the
	 * single button, so the next show() starts a fresh download.
	 */
	private void showRetryState() {
		if (!busy) {
			GameBoxDownloader.cancelDownload();
			setTextRes(getIdId("m4399_id_tv_positive"), getStringId("m4399_action_retry"));
			findViewById(getIdId("m4399_id_btn_container")).setVisibility(View.VISIBLE);
			findViewById(getIdId("m4399_id_tv_negative_only")).setVisibility(View.GONE);
		}
	}

	/**
	 * Callers that null-check the result fall back to bundled string resources.
	 */
	private GameBoxConfig getUpgradeInfo() {
		return GameBoxDownloader.getBoxInfo();
	}

	private interface Action {
		void run();
	}

	private String formatSize(Object... size) {
		// Expects exactly two floating-point arguments. The decimal separator follows the default
		// locale.
		return String.format(Locale.getDefault(), "%.2fM / %.2fM", size);
	}

	private void runAction(Action action) {
		// Runs synchronously on the calling thread. Any side effects of an action's constructor
		// have already happened before this call.
		action.run();
	}

	/**
	 * Entering this phase happens at construction time: the constructor sets busy and registers
	 * the package receiver before run() is called.
	 */
	private class InstallAction implements Action {
		boolean launchAfterInstall;

		public InstallAction(boolean launch) {
			busy = true;
			launchAfterInstall = launch;
			registerPackageReceiver();
		}

		@Override public void run() {
			try {
				EventReporter.reportWithExtend(261,
						new JSONObject().put("source", source)
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_install")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
			setTitle(getUpgradeInfo() != null ? getUpgradeInfo().installTip.title :
					getString2(getStringId("m4399_ope_box_upgrade_download_complete")));
			TextView tv = (TextView) findViewById(getIdId("m4399_ope_bd_tv_completed_size"));
			// The size text is filled only when it is empty and some progress was recorded. Both
			// values are the same because the download has finished.
			if (tv != null && TextUtils.isEmpty(tv.getText()) && downloadTask.progress != 0) {
				tv.setText(formatSize(downloadTask.progress, downloadTask.progress));
			}
			progressBar.setProgress(100);
			// installListener is attached to both the negative and positive buttons by
			// setPositiveButton.
			setText2(getIdId("m4399_id_tv_negative"),
					getUpgradeInfo() != null ?
							getUpgradeInfo().installTip.actionText :
							getString2(getStringId("m4399_ope_game_box_install_action_pause")));
			setPositiveButton(getUpgradeInfo() != null ? getUpgradeInfo().installTip.installNowText :
					getString2(getStringId("m4399_ope_upd_install_now")), installListener);
			// Every call site in this class passes true, so the installer always opens as soon as
			// the phase begins.
			if (launchAfterInstall) {
				AppUtils.installApkPath(downloadTask.getFilePath());
			}
		}
	}

	private class DownloadAction implements Action {
		@Override public void run() {
			try {
				EventReporter.reportWithExtend(261,
						new JSONObject().put("source", source)
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_downloading")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
			// Clearing busy puts the dialog back in the download phase, so a later cancel or
			// dismiss stops the download.
			busy = false;
			setTitle(getUpgradeInfo() != null ? getUpgradeInfo().downloadTip.title :
					getString2(getStringId("m4399_ope_box_upgrade_downloading")));
			progressBar.setProgress(0);
			setVisibleOrInvisible(getIdId("m4399_ope_bd_ll_container_progress"), false);
			setText2(getIdId("m4399_id_tv_negative"), getUpgradeInfo().downloadTip.actionText);
			showRetryButtons(getStringId("m4399_action_retry"), retryListener);
			TextView only = (TextView) findViewById(getIdId("m4399_id_tv_negative_only"));
			only.setEnabled(true);
			// The single button cancels the running download through showRetryState, then
			// dismisses and reports the click.
			only.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showRetryState();
					dismiss();
					try {
						EventReporter.reportWithExtend(262,
								new JSONObject().put("source", source)
										.put("elements_name", ((TextView) v).getText())
										.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_downloading")))
										.toString());
					} catch (Throwable e) {
						SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
					}
				}
			});
			// Here the continue button only starts the download, without setting the title again.
			if (DeviceInfo.isMobileNetwork()) {
				new ConfirmDialog(getOwnerActivity(), new Params().setTitleRes(getStringId("m4399_ope_warning"))
						.setNegativeButton(getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						}).setPositiveButton(getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
								startDownload();
							}
						}), getStringId("m4399_ope_box_upgrade_traffic_tip")).show();
			} else {
				startDownload();
			}
		}
	}

	private final View.OnClickListener installListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (v.getId() == getIdId("m4399_id_tv_positive")) {
				// The positive button installs the file only while the task is still at status 8.
				// Otherwise it starts the download again through DownloadAction, which also clears
				// busy.
				if (downloadTask.refreshStatus() == 8) {
					AppUtils.installApkPath(downloadTask.getFilePath());
				} else {
					runAction(new DownloadAction());
				}
			} else if (v.getId() == getIdId("m4399_id_tv_negative")) {
				// In this phase busy is true, so dismissing does not cancel anything.
				dismiss();
			}
			try {
				EventReporter.reportWithExtend(262,
						new JSONObject().put("source", source)
								.put("elements_name", ((TextView) v).getText())
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_install")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
		}
	};

	/**
	 * Same as showRetryButtons except that the label is a string rather than a resource id.
	 */
	private void setPositiveButton(String str, View.OnClickListener clickListener) {
		TextView positive = (TextView) findViewById(getIdId("m4399_id_tv_positive"));
		positive.setEnabled(true);
		positive.setText(str);
		positive.setOnClickListener(clickListener);
		TextView negative = (TextView) findViewById(getIdId("m4399_id_tv_negative"));
		negative.setEnabled(true);
		negative.setOnClickListener(clickListener);
	}

	private class JumpToBoxAction implements Action {
		@Override public void run() {
			try {
				EventReporter.reportWithExtend(261,
						new JSONObject().put("source", source)
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_jump2box")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
			// Each text comes from the server's upgrade.jump settings, and an empty value falls
			// back to a bundled string.
			UpgradeInfo upgradeInfo = SdkProvider.getInstance().getServerInfo().upgrade.jump;
			setTitle(TextUtils.isEmpty(upgradeInfo.title) ? getString2(getStringId("m4399_ope_box_upgrade_jump_to_box")) :
					upgradeInfo.title);
			TextView tv = (TextView) findViewById(getIdId("m4399_ope_bd_tv_completed_size"));
			if (tv != null) {
				tv.setText(getStringId("m4399_ope_box_upgrade_box_installed"));
			}
			progressBar.setProgress(100);
			setText2(getIdId("m4399_id_tv_negative"),
					TextUtils.isEmpty(upgradeInfo.pauseText) ?
							getString2(getStringId("m4399_ope_box_upgrade_update_pause")) :
							upgradeInfo.pauseText);
			setPositiveButton(TextUtils.isEmpty(upgradeInfo.jumpText) ? getString2(getStringId("m4399_ope_box_upgrade_jump_to_immediately")) :
					upgradeInfo.jumpText, jumpListener);
		}
	}

	private final View.OnClickListener jumpListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (v.getId() == getIdId("m4399_id_tv_positive")) {
				// Without an owner activity the positive click only reports the event.
				if (getOwnerActivity() != null) {
					new GameBoxLauncher()
							.setTraceResId(getStringId("m4399_ope_game_box_from_use_update"))
							.gameDetails()
							.setHtmlDialog(true)
							.startGameBox(getOwnerActivity(), new ResultCallback<Void>() {
								@Override public void onResult(Result<Void> result) {
									String message = result.getMessage();
									// A failure when no callback is set falls into the else branch
									// and is reported as event 279, the same as a success.
									if (!result.isSuccess() && callback != null) {
										callback.onResult(new Result<Void>(3,
												false, message));
									} else {
										EventReporter.report(279);
									}
								}
							});
				}
			} else if (v.getId() == getIdId("m4399_id_tv_negative")) {
				dismiss();
			}
			try {
				EventReporter.reportWithExtend(262,
						new JSONObject().put("source", source)
								.put("elements_name", ((TextView) v).getText())
								.put("function_state", getString2(getStringId("m4399_ope_report_gbd_dialog_jump2box")))
								.toString());
			} catch (Throwable e) {
				SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
			}
		}
	};
}
