/*
 * Adds web file uploads to the progress and error-title handling of ProgressChromeClient. On API
 * 21 and above, onShowFileChooser stores the page's callback and shows a consent dialog until the
 * user has agreed once, which is remembered in EncryptedPrefs. It then starts a document picker
 * whose MIME filter is built from the page's accept types. The picker result returns through the
 * HtmlFragment, and it reaches the page only when it is passed to onActivityResult, which hands
 * the Uris to the stored callback and clears it. The single-Uri openFileChooser methods keep the
 * older callback type and start a GET_CONTENT chooser under a separate request code.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.HashSet;
import java.util.Set;

/**
 * Customize the web chrome client to support uploading file and request permission
 * app needed.
 */
@Keep
public class FileChooseWebChromeClient extends AlWebView.ProgressChromeClient {

    /**
     * Request code of the file chooser for Android 5.0 and over.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for lower android version.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    /**
     * Preference key; once it holds true, the consent dialog is skipped on every later request.
     */
    public static final String KEY_FILE_CHOOSER_SHOW_GRANT = "KEY_FILE_CHOOSER_SHOW_GRANT";
    private final HtmlFragment htmlFragment;
    /**
     * Pending single-Uri callback from the openFileChooser overloads; delivered in
     * onActivityResult only below API 21.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback of the current onShowFileChooser request; at most one is held at a time.
     */
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Intent createAcceptTypeIntent(WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // Starts from the platform's intent for these parameters but switches it to
        // ACTION_OPEN_DOCUMENT with openable content.
        Intent sdcardAcceptIntent = fileChooserParams.createIntent();
        sdcardAcceptIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        sdcardAcceptIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Set<String> acceptTypesSet = new HashSet<>();
        if (acceptTypes.length > 0) {
            for (String acceptType : acceptTypes) {
                switch (acceptType) {
                    case ".png":
                        acceptTypesSet.add("image/png");
                        break;
                    case ".jpg":
                    case ".jpeg":
                        acceptTypesSet.add("image/jpeg");
                        break;
                    case ".mp4":
                        acceptTypesSet.add("video/mp4");
                        break;
                    case ".3gp":
                        acceptTypesSet.add("video/3gpp");
                        break;
                    case ".wmv":
                        acceptTypesSet.add("video/x-ms-wmv");
                        break;
                    case ".asf":
                        acceptTypesSet.add("video/x-ms-asf");
                        break;
                    case ".avi":
                        acceptTypesSet.add("video/x-msvideo");
                        break;
                    case ".flv":
                        acceptTypesSet.add("video/x-flv");
                        break;
                    case ".mov":
                        acceptTypesSet.add("video/quicktime");
                        break;
                    case ".m4v":
                        acceptTypesSet.add("video/x-m4v");
                        break;
                    case ".mkv":
                        acceptTypesSet.add("video/x-matroska");
                        break;
                    case ".mpg":
                    case ".mpeg":
                        acceptTypesSet.add("video/mpeg");
                        break;
                    case ".rm":
                    case ".rmvb":
                        // The broad type set here for .rm, .rmvb and .wav can be overwritten by
                        // the check on the first collected type below.
                        acceptTypesSet.add("application/vnd.rn-realmedia");
                        sdcardAcceptIntent.setType("video/*");
                        break;
                    case ".wav":
                        acceptTypesSet.add("audio/x-wav");
                        sdcardAcceptIntent.setType("audio/*");
                        break;
                    case "*/*":
                        sdcardAcceptIntent.setType("*/*");
                        // Returns straight away, so types collected from earlier entries are
                        // dropped and no EXTRA_MIME_TYPES is set.
                        return sdcardAcceptIntent;
                    case "image/*":
                        sdcardAcceptIntent.setType("image/*");
                        break;
                    case "video/*":
                        sdcardAcceptIntent.setType("video/*");
                        break;
                    default:
                        // Entries that are not listed, such as ".doc" or "application/pdf", are
                        // passed through as they are.
                        acceptTypesSet.add(acceptType);
                }
            }
            String[] mimeTypes = acceptTypesSet.toArray(new String[]{});
            sdcardAcceptIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.length > 0 ? mimeTypes : acceptTypes);
            if (mimeTypes.length > 0) {
                // The first element comes from HashSet iteration, whose order is not fixed, so a
                // mix of image and video types may end up with either family as the type.
                if (mimeTypes[0].contains("image")) {
                    sdcardAcceptIntent.setType("image/*");
                } else if (mimeTypes[0].contains("video")) {
                    sdcardAcceptIntent.setType("video/*");
                }
            }
        } else {
            // A page that gives no accept types gets an image picker.
            sdcardAcceptIntent.setType("image/*");
        }
        return sdcardAcceptIntent;
    }

    private SpannableStringBuilder createSpannable(String text, String color, float size) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // Text color
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor(color));
        // Text size, relative to a size of 12.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(size / 12f);
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(sizeSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openFileChooser(final WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            // The result returns under REQUEST_SELECT_FILE. If no activity can handle the intent,
            // the callback is settled with null so the page does not keep waiting, and a toast is
            // shown.
            htmlFragment.startActivityForResult(createAcceptTypeIntent(fileChooserParams), REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException activityNotFoundException) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
            UiHelper.showToastResource(ResUtils.getStringId("m4399_webview_show_file_chooser_failed"));
        }
    }

    private boolean tryMiuiFileChooser(Intent miuiIntent) {
        try {
            // Try to launch the MIUI file chooser.
            miuiIntent.setPackage("com.android.fileexplorer");
            miuiIntent.addCategory(Intent.CATEGORY_OPENABLE);
            miuiIntent.setType("image/*");
            htmlFragment.startActivityForResult(miuiIntent, REQUEST_SELECT_FILE);
            // True only when starting the activity did not throw; any exception gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Branches by SDK level, because each level uses a different callback and request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
                // A cancelled or failed picker gives the page null.
                if (resultCode != Activity.RESULT_OK) {
                    uploadMessageArray.onReceiveValue(null);
                } else {
                    Uri uri = intent.getData();
                    // A Uri whose content type the resolver cannot report counts as a failure and
                    // gives null; otherwise parseResult builds the Uri array from the intent.
                    String type = uri == null ? null : SdkCore.getAppContext().getContentResolver().getType(uri);
                    if (type != null) {
                        uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,
                                intent));
                    } else {
                        uploadMessageArray.onReceiveValue(null);
                    }
                }
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null) {
                // A null intent or a result other than OK gives null.
                Uri result = (null == intent || (resultCode != Activity.RESULT_OK)) ? null :
                        intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // Clears the array callback for every request code that reaches here, without calling it.
        uploadMessageArray = null;
    }

    // For Android 5.0 and over
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        // Make sure only one loop to ask the uploadMessage using.
        if (uploadMessageArray != null) {
            // A new request before the previous one finished settles the old callback with null
            // first.
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        if (!EncryptedPrefs.readBoolean(KEY_FILE_CHOOSER_SHOW_GRANT, false)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Two spans form the dialog message: a scale of 12/12 for the main text and 10/12,
            // about 0.83, for the note.
            spannableStringBuilder.append(createSpannable(ResUtils.getString(ResUtils.getStringId("m4399_webview_file_choose_need_permission")), "#DE000000", 12f));
            spannableStringBuilder.append(createSpannable(ResUtils.getString(ResUtils.getStringId("m4399_webview_file_choose_only_photo")), "#999999", 10f));
            new ConfirmDialog(htmlFragment.getActivity(),
                    new BaseDialog.Params().setTitle(ResUtils.getStringId("m4399_webview_file_choose_permission_apply"))
                            .setPositiveButton(ResUtils.getStringId("m4399_webview_file_choose_agree"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is written before the picker opens, so
                                            // later requests skip the dialog.
                                            EncryptedPrefs.writeBoolean(KEY_FILE_CHOOSER_SHOW_GRANT, true);
                                            openFileChooser(fileChooserParams);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(ResUtils.getStringId("m4399_webview_file_choose_no_agree"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining settles the callback with null; the flag
                                            // stays false, so the dialog appears again next time.
                                            uploadMessageArray.onReceiveValue(null);
                                            uploadMessageArray = null;
                                            dialog.dismiss();
                                        }
                                    }), spannableStringBuilder).show();
        } else {
            openFileChooser(fileChooserParams);
        }
        // Returning true tells the WebView that this client handles the request and will call
        // filePathCallback itself.
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        // acceptType and capture are ignored; the chooser always asks for images.
        uploadMessage = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Same as the three-argument overload, but with a different chooser title.
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
