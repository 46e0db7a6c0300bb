/*
 * Runs the support layer's background jobs end to end: crash capture and upload, resumable
 * download, host failover, log routing and encrypted storage. Each test calls SdkCore.init with
 * the options Initializer would give, starts the job, and uses waitFor to run the main looper
 * until the asynchronous result arrives. SdkCore and the stores keep their context and options in
 * statics for the whole JVM, so resetCore clears them by reflection before every test. It is also
 * called inside a test to model a process restart. The helpers are static and package-visible, so
 * SupportRulesTest reuses them.
 */
package cn.m4399.operate.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.LogManager;

import cn.m4399.operate.support.download.FileDownloadTask;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.PropsStore;
import cn.m4399.operate.support.persist.SerialStore;
import cn.m4399.operate.support.security.HexUtil;
import stub.server.Call;
import stub.server.StubServer;
import stub.server.SupportEndpoints;

/**
 * The support layer's own jobs, each started the way the SDK's start-up starts it (SdkCore.init
 * with the options Initializer gives), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {
    /**
     * Holds the default uncaught handler from before the test. It is put back afterwards because
     * the crash test, and SdkCore.init with crash upload, both replace it.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    /** SdkCore and the stores keep the first context and options of the JVM; each test starts afresh. */
    static void resetCore() throws Exception {
        // With options and providers nulled, the next SdkCore.init takes the new options instead
        // of keeping the first ones.
        SdkCore.appContext = null;
        for (String name : new String[]{"options", "hostProvider", "infoProvider"}) {
            setStatic(SdkCore.class, name, null);
        }
        setStatic(EncryptedPrefs.class, "instance", null);
        // The resolver gets a new DomainRecovery instead of null, so requests can still resolve
        // hosts while nothing held by the previous resolver object carries over.
        setStatic(NetworkManager.class, "hostResolver", new DomainRecovery());
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, and throws
        // NoSuchFieldException if the name is gone, which fails the test at setup.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The options Initializer.initSdk gives, without the hosts. */
    static SdkCore.Options options() {
        // Tests that need host failover add setHosts to these options.
        return new SdkCore.Options(RuntimeEnvironment.getApplication())
                .setAppId("game-key").setSdkName("m4399_operate").setSdkVersion("1.0.0")
                .setSdkBuildType("release").setAuthority("operate");
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Gives up after 20 seconds with an AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Running the main looper lets results posted to the main thread be delivered; without
            // it, the condition would never become true for callbacks that run there. The 20 ms
            // sleep gives worker threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetCore();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // start returns the shared server, which later code fetches with StubServer.get; it is
        // reset before every test.
        StubServer.start().reset();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void crashIsWrittenThenUploadedOnTheNextStart() throws Exception {
        final List<Throwable> chained = new ArrayList<>();
        // A recording handler is installed before init, so the crash handler that SdkCore installs
        // has a previous handler to pass the exception on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                chained.add(e);
            }
        });
        SdkCore.init(options().setUploadCrash(true));
        // The host provider supplies the device id that is written into the crash report.
        SdkCore.setHostProvider(new SdkCore.HostProvider() {
            @Override
            public String getHost() {
                return "";
            }

            @Override
            public String getDeviceId() {
                return "device-7";
            }
        });
        final File crashDir = new File(SdkCore.getOptions().getMainDir(), "crash");

        IllegalStateException boom = new IllegalStateException("boom");
        // The installed handler is called directly rather than by throwing, so the test thread
        // survives. It must write exactly one report and still hand the same exception to the
        // recording handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        assertEquals(Arrays.asList((Throwable) boom), chained);
        File[] written = crashDir.listFiles();
        assertEquals(1, written.length);
        String report = FileUtil.readFile(written[0]);
        assertTrue(report, report.contains("device_id=device-7\n"));
        assertTrue(report, report.contains("error_msg=java.lang.IllegalStateException: boom"));

        // The next start of the process.
        resetCore();
        SdkCore.init(options().setUploadCrash(true));
        final StubServer server = StubServer.get();
        // The upload runs in the background and leaves the crash directory empty once it is done,
        // so an empty directory is the signal to check the server.
        waitFor("the crash upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crashDir.listFiles().length == 0;
            }
        });
        List<Call> uploads = server.callsTo("/openapiv2/report-index.html");
        assertEquals(1, uploads.size());
        assertEquals("api.example", uploads.get(0).host());
        // Exactly one upload is made, and its body is the report text as it was written to disk.
        assertEquals(report, uploads.get(0).body());
    }

    @Test
    public void downloadContinuesWithRangeAndChecksMd5() throws Exception {
        SdkCore.init(options());
        byte[] all = SupportEndpoints.fileContent("game.apk", 40000);
        File local = new File(SdkCore.getOptions().getMainDir(), "game.apk");
        // The local file holds the first 15000 of 40000 bytes; the MD5 of the full content is
        // passed as the third execute argument to check the finished file.
        Files.write(local.toPath(), Arrays.copyOf(all, 15000));
        String md5 = HexUtil.toHexString(MessageDigest.getInstance("MD5").digest(all));

        final List<Result<Void>> results = new ArrayList<>();
        new FileDownloadTask(new DefaultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        }).execute("http://dl.game.example/support/files?name=game.apk&size=40000", local.getPath(), md5);
        waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });

        assertEquals(FileDownloadTask.CODE_SUCCESS, results.get(0).getCode());
        assertTrue(results.get(0).isSuccess());
        List<Call> calls = StubServer.get().callsTo("/support/files");
        // The task first asks with HEAD, then resumes with a GET whose Range starts at the 15000
        // bytes already on disk and names 40000 as its end.
        assertEquals("HEAD", calls.get(0).method());
        assertEquals("GET", calls.get(1).method());
        assertEquals("bytes=15000-40000", calls.get(1).header("Range"));
        // The resumed file must equal the whole content, not only the fetched tail.
        assertArrayEquals(all, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void hostFailingThreeTimesIsReplacedByItsBackupAndReported() throws Exception {
        final List<String> changes = new ArrayList<>();
        // One host pair maps the primary to its backup, and the listener records each switch as
        // previous -> new.
        SdkCore.init(options().setHosts(
                new String[][]{{"m.sdkapi.example", "ext-sdk.sdkapi2.example"}},
                new String[]{"https://m.sdkapi.example/resource/openapiv2/check.html"},
                new DomainRecovery.DomainChangeListener() {
                    @Override
                    public void onDomainChanged(String previous, String newOne) {
                        changes.add(previous + " -> " + newOne);
                    }
                }));
        StubServer server = StubServer.get();
        // Marking the primary down makes every request sent to it fail.
        server.settings.put("down:m.sdkapi.example", "1");
        String api = "https://m.sdkapi.example/resource/openapiv2/check.html";

        // Three failures in a row trigger the switch: after the third, exactly one change has been
        // reported.
        for (int i = 0; i < 3; i++) {
            assertFalse(Request.get().setUrl(api).executeForResult().isSuccessful());
        }

        assertEquals(Arrays.asList("m.sdkapi.example -> ext-sdk.sdkapi2.example"), changes);
        // A fourth request to the same primary URL now succeeds because it goes to the backup
        // host, as the last recorded call shows.
        assertTrue(Request.get().setUrl(api).executeForResult().isSuccessful());
        List<Call> calls = server.callsTo("/resource/openapiv2/check.html");
        assertEquals("ext-sdk.sdkapi2.example", calls.get(calls.size() - 1).host());
    }

    @Test
    public void logLinesReachLogcatAndTheFileAsConfigured() throws Exception {
        SdkCore.init(options());
        String logDir = SdkCore.getOptions().getMainDir() + File.separator + "log";
        String misc = logDir + File.separator + "logging.json";
        // Sets the overall level to info, the console to fine and the file to warning, with only
        // the Pay logger enabled.
        FileUtil.writeFile(misc, "{\"level\":\"info\",\"console_handler\":{\"level\":\"fine\"},"
                + "\"file_handler\":{\"level\":\"warning\"},\"enable_loggers\":[\"Pay\"]}");
        // Network is enabled only through Pay's depends list; Account appears in no list and stays
        // silent.
        LogHelper.writeLogs(new LogHelper.LogOptions().setMiscPath(misc).setLogDir(logDir)
                .addDepends("Pay", new String[]{"Support", "Network"}).setBuildType("release"));

        SdkLogger log = LogHelper.createLogger("Network");
        // The debug line reaches logcat under the OPERATE tag but not the file, whose level is
        // warning; the warning line reaches both, as asserted below.
        log.debugObj("fine line {0}", 1);
        log.warn("warning line {0}", 2);
        LogHelper.createLogger("Account").debugObj("not enabled");

        StringBuilder logcat = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OPERATE")) {
            logcat.append(item.msg);
        }
        assertTrue(logcat.toString(), logcat.toString().contains("fine line 1"));
        assertTrue(logcat.toString(), logcat.toString().contains("warning line 2"));
        assertFalse(logcat.toString(), logcat.toString().contains("not enabled"));
        String file = FileUtil.readFile(LogHelper.findLatestLogFile());
        // Back to the JDK's default handlers, so later tests don't write into this test's files.
        LogManager.getLogManager().readConfiguration();
        assertTrue(file, file.contains("warning line 2"));
        assertFalse(file, file.contains("fine line 1"));
    }

    @Test
    public void encryptedPrefsAndStoresReadBackWhatTheyWrote() throws Exception {
        SdkCore.init(options());
        // Each type is written and then read back through the same static API; the string mixes
        // CJK and ASCII text to check that both survive storage.
        EncryptedPrefs.writeString("k_str", "秘密 value");
        EncryptedPrefs.writeBoolean("k_bool", true);
        EncryptedPrefs.writeInt("k_int", 42);
        EncryptedPrefs.writeLong("k_long", 1L << 40);
        EncryptedPrefs.writeFloat("k_float", 1.5f);
        assertEquals("秘密 value", EncryptedPrefs.readString("k_str", null));
        assertTrue(EncryptedPrefs.readBoolean("k_bool", false));
        assertEquals(42, EncryptedPrefs.readInt("k_int", 0));
        assertEquals(1L << 40, EncryptedPrefs.getInstance().readLong("k_long", 0));
        assertEquals(1.5f, EncryptedPrefs.getFloat("k_float", 0f), 0f);
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("m4399_ope_encrypted_prefs", Context.MODE_PRIVATE).getString("k_str", "");
        // The raw value in the shared preferences file is present but does not contain the
        // plaintext, so it is stored transformed.
        assertNotEquals("", stored);
        assertFalse(stored, stored.contains("value"));
        EncryptedPrefs.deleteKey("k_str");
        // After deleteKey, the caller's default comes back.
        assertEquals("gone", EncryptedPrefs.readString("k_str", "gone"));

        PropsStore.open("history_accounts").put("accounts", "b,a").save();
        // Reopening the store by the same name returns the value saved through the first handle.
        assertEquals("b,a", PropsStore.open("history_accounts").getString("accounts", ""));

        SerialStore.save(new JsonMap<String, String>().putItem("uid", "10001"));
        // SerialStore writes the object to a file named after its class in the main dir, which a
        // plain ObjectInputStream can read back.
        File file = new File(SdkCore.getOptions().getMainDir(), JsonMap.class.getName());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            assertEquals("10001", ((JsonMap<?, ?>) in.readObject()).get("uid"));
        }
    }
}
