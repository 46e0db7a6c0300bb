/*
 * Checks, one branch at a time, the rules the support jobs rest on. These cover how the transport
 * maps replies to Result codes, when a host counts as broken and how a switch persists, and when a
 * download fetches nothing or fails. They also cover where an APK download is written and how the
 * web page screen asks for consent before its file chooser. The file reuses SupportJobsTest's
 * resetCore, options and waitFor, and collects each asynchronous result into a list that await
 * waits on. Probe and HostActivity are public static because the code under test is given their
 * classes.
 */
package cn.m4399.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.download.FileDownloadTask;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import stub.server.StubServer;
import stub.server.SupportEndpoints;

/**
 * Rules and branches that the support layer's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {
    private static final String CHECK_API = "https://m.sdkapi.example/resource/openapiv2/check.html";

    /** Records what the transport hands to a parser. */
    public static class Probe implements ResponseParser {
        JSONObject parsed;

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Success depends only on the JSON body's code field, not on the HTTP status; a
            // missing code reads as 0 and fails.
            return response.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            // Keeps the body so the test can read its message through the Result's data.
            parsed = result;
        }
    }

    /** A host screen of the SDK's web pages, as the game's concrete AbsActivity would be. */
    public static class HostActivity extends AbsActivity {
    }

    @Before
    public void setUp() throws Exception {
        SupportJobsTest.resetCore();
        StubServer.start().reset();
    }

    /**
     * Returns only the first result; any later ones in the list are ignored.
     */
    private static <T> Result<T> await(final List<Result<T>> results) throws Exception {
        SupportJobsTest.waitFor("a result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }

    private static Result<Probe> fetch(String url) throws Exception {
        final List<Result<Probe>> results = new ArrayList<>();
        // Only the class is passed, so the Probe in the Result is one the transport created and
        // filled through parse.
        Request.get().setUrl(url).executeTyped(Probe.class, new ResultCallback<Probe>() {
            @Override
            public void onResult(Result<Probe> result) {
                results.add(result);
            }
        });
        return await(results);
    }

    @Test
    public void transportParsesTheReplyAndMapsHttpErrorsToTheirCodes() throws Exception {
        SdkCore.init(SupportJobsTest.options());

        // A 200 reply is a success whose code and message come from the body.
        Result<Probe> ok = fetch(CHECK_API);
        assertTrue(ok.isSuccess());
        assertEquals(200, ok.getCode());
        assertEquals("ok", ok.getMessage());
        assertEquals("ok", ok.getData().parsed.optString("message"));

        StubServer.get().settings.put("down:m.sdkapi.example", "1");
        // A host marked down gives code 186 with the server-error string from resources.
        Result<Probe> server = fetch(CHECK_API);
        assertEquals(186, server.getCode());
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_network_error_server")), server.getMessage());

        // A file request with an empty name gives code 182 and is not a success.
        Result<Probe> client = fetch("https://m.sdkapi.example/support/files?name=");
        assertEquals(182, client.getCode());
        assertFalse(client.isSuccess());
    }

    @Test
    public void switchedHostIsKeptOnTheNextStartAndOnlyTheHostInUseCounts() throws Exception {
        final List<String> changes = new ArrayList<>();
        DomainRecovery.DomainChangeListener listener = new DomainRecovery.DomainChangeListener() {
            @Override
            public void onDomainChanged(String previous, String newOne) {
                changes.add(previous + " -> " + newOne);
            }
        };
        String[][] hosts = {{"m.sdkapi.example", "ext-sdk.sdkapi2.example"}};
        String[] checks = {CHECK_API};
        SdkCore.init(SupportJobsTest.options().setHosts(hosts, checks, listener));
        DomainRecovery resolver = NetworkManager.getHostResolver();

        // Codes below 400 and reports for the backup, which is not in use, do not count.
        for (int i = 0; i < 3; i++) {
            // 302 is below 400, so it does not count against the primary.
            resolver.reportBroken(CHECK_API, 302);
            // The backup is not in use, so its 500s do not count either.
            resolver.reportBroken("https://ext-sdk.sdkapi2.example/a.html", 500);
        }
        // buildUrl still returns the primary URL, so none of the six reports above caused a
        // switch.
        assertEquals(CHECK_API, Request.get().setUrl(CHECK_API).buildUrl());
        for (int i = 0; i < 3; i++) {
            // 404 counts, and the third one causes exactly one switch.
            resolver.reportBroken(CHECK_API, 404);
        }
        assertEquals(Arrays.asList("m.sdkapi.example -> ext-sdk.sdkapi2.example"), changes);

        // The next start reads the recorded switch back.
        SupportJobsTest.resetCore();
        // The same hosts and listener are passed again after the reset, yet buildUrl rewrites to
        // the backup and the listener is not called a second time.
        SdkCore.init(SupportJobsTest.options().setHosts(hosts, checks, listener));
        assertEquals("https://ext-sdk.sdkapi2.example/resource/openapiv2/check.html",
                Request.get().setUrl(CHECK_API).buildUrl());
        assertEquals(1, changes.size());
    }

    @Test
    public void downloadOfACompleteFileFetchesNothingAndAFailedHeadIsAnError() throws Exception {
        SdkCore.init(SupportJobsTest.options());
        File local = new File(SdkCore.getOptions().getMainDir(), "done.apk");
        // The local file already holds all 5000 bytes the server returns for this name.
        Files.write(local.toPath(), SupportEndpoints.fileContent("done.apk", 5000));

        Result<Void> complete = download("http://dl.game.example/support/files?name=done.apk&size=5000", local);
        assertEquals(FileDownloadTask.CODE_ALREADY_DOWNLOADED, complete.getCode());
        assertTrue(complete.isSuccess());
        // Only one request reaches the server, so the complete file is not fetched again.
        assertEquals(1, StubServer.get().callsTo("/support/files").size());

        // The server does not serve this path, so the first request fails and the task ends with
        // CODE_ERROR.
        Result<Void> missing = download("http://dl.game.example/support/none.apk",
                new File(SdkCore.getOptions().getMainDir(), "none.apk"));
        assertEquals(FileDownloadTask.CODE_ERROR, missing.getCode());
        assertFalse(missing.isSuccess());
    }

    private static Result<Void> download(String url, File local) throws Exception {
        final List<Result<Void>> results = new ArrayList<>();
        // Calls execute without an MD5, unlike the resumable download test.
        new FileDownloadTask(new DefaultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        }).execute(url, local.getPath());
        return await(results);
    }

    @Test
    public void apkDownloadGoesToTheFileTheTrackerWatches() throws Exception {
        SdkCore.init(SupportJobsTest.options());
        String url = "https://dl.game.example/apk/gamebox.apk";

        // The tracker queues the URL with the system DownloadManager, and obtainTask then returns
        // the task it made for that URL.
        new DownloadTracker().onDownloadRequest(url);

        DownloadTask task = DownloadTracker.obtainTask(url);
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The first queued row is read, and its request's destination must be the task's file
        // path.
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals(new File(task.getFilePath()), new File(request.getDestination().getPath()));
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_download_toast_pending")),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageScreenShowsThePageAndAsksConsentOnceBeforeTheFileChooser() throws Exception {
        SdkCore.init(SupportJobsTest.options());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "https://m.sdkapi.example/help.html";
        // startIn launches HostActivity with request code 0. The started intent is captured and
        // used to build the screen, since Robolectric records the launch but does not start the
        // activity itself.
        HtmlFragment.builder().setUrl(url).setTitle("Help").startIn(game, 0, HostActivity.class);
        Intent next = shadowOf(game).getNextStartedActivity();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, next).setup().get();

        TextView title = host.findViewById(ResUtils.getIdId("m4399_nav_title"));
        assertEquals("Help", title.getText().toString());
        WebView web = host.findViewById(ResUtils.getIdId("m4399_native_webview"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked.add(value);
            }
        };
        // An image-only chooser first shows a consent dialog whose message mentions the photo-only
        // case, and it starts no picker yet.
        chrome.onShowFileChooser(web, callback, imagesOnly());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertEquals(ResUtils.getString(ResUtils.getStringId("m4399_webview_file_choose_permission_apply")),
                ((TextView) consent.findViewById(ResUtils.getIdId("m4399_id_tv_dialog_title"))).getText().toString());
        String message = ((TextView) consent.findViewById(ResUtils.getIdId("m4399_component_tv_message"))).getText().toString();
        assertTrue(message, message.contains(ResUtils.getString(ResUtils.getStringId("m4399_webview_file_choose_only_photo"))));
        assertNull(shadowOf(host).getNextStartedActivity());

        // Tapping the positive button stores the grant under KEY_FILE_CHOOSER_SHOW_GRANT and opens
        // the picker with ACTION_OPEN_DOCUMENT, not the GET_CONTENT intent that imagesOnly's
        // createIntent offers.
        consent.findViewById(ResUtils.getIdId("m4399_id_tv_positive")).performClick();
        assertTrue(EncryptedPrefs.readBoolean("KEY_FILE_CHOOSER_SHOW_GRANT", false));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host).getNextStartedActivity().getAction());

        // With the grant stored, a second request opens the picker directly, and the latest dialog
        // is still the first one.
        chrome.onShowFileChooser(web, callback, imagesOnly());
        assertSame(consent, ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host).getNextStartedActivity().getAction());
        // The pending choice of the first call is answered empty before the second one starts.
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }

    private static WebChromeClient.FileChooserParams imagesOnly() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT);
            }
        };
    }
}
