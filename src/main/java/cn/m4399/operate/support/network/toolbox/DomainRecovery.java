/*
 * Keeps groups of interchangeable domains, counts failures reported against the domain a group is
 * using, and after enough failures moves the group to its next domain so that replaceDomain
 * rewrites URLs to it. init must run first. It builds one DomainCycle per group, an index from
 * each domain name to its group and position, and a RecordStore that persists, for each backup in
 * use, the epoch-millisecond time at which the group may go back to its first domain. The group
 * returns to its first domain when a lookup finds that time has passed and the group has no check
 * API, or when a scheduled check of the check API succeeds. The listener hears of each switch.
 */
package cn.m4399.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.PropsStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"SpellCheckingInspection", "FieldNamingConvention"})
public class DomainRecovery {
    // Created under the filesDir given to init; it holds domain=restore-time pairs.
    static final String recordFileName = "recovery_record.properties";
    // One entry per group passed to init, in the same order, and DomainIndex.groupIndex indexes
    // into it. It is null until init runs, which makes replaceDomain and the report methods return
    // early.
    DomainCycle[] cycles;
    // Codes at or above this count as a failure in reportBroken, e.g. 404 or 500.
    private static final int okCode = 400;
    // Codes strictly below this count in reportRecovered, so -13 passes but -12 does not.
    private static final int failCode = -12;
    // Fair lock guarding RecordStore.remove and getUnexpired. Because it is reentrant,
    // getUnexpired can call remove while holding it.
    private final ReentrantLock lock = new ReentrantLock(true);
    // Restore checks queued by scheduleRestore are posted here, so their run methods start on the
    // main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Maps every registered domain name to its group and slot. A name listed twice keeps the
    // position of its last occurrence, since put overwrites.
    private final Map<String, DomainIndex> indexMap = new ConcurrentHashMap<>();

    private RecordStore recordStore;
    private DomainChangeListener listener;

    // Shared path of the public report methods. It returns early when init has not run, when the
    // device is offline, when the URL has no host, when the predicate rejects the code, or when
    // the host is unregistered. Otherwise it adds one failure to that domain and, once the domain
    // reaches its threshold, switches the group and tells the listener.
    private void report(String url, int code, Predicate<Integer> predicate) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }
        if (DeviceInfo.isNoNetwork()) {
            log("[DomainRecovery] No available net work\n");
            return;
        }
        String host = extractHost(url);
        if (host == null) {
            return;
        }
        if (!predicate.test(code)) {
            return;
        }
        DomainIndex index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.groupIndex];
            Domain domain1 = null;
            // The check and the switch happen under the cycle's monitor, so two failing requests
            // cannot both advance usingIndex.
            synchronized (cycle) {
                // Only the domain in use counts failures. A late report for a.com after the group
                // has moved to b.com is dropped, so it cannot push the group on again.
                if (cycle.usingIndex != index.domainIndex) {
                    log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
                    return;
                }
                Domain domain = cycle.domainAt(index.domainIndex);
                domain.markBroken();
                log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);
                // With a threshold of 3, the third counted report switches the group; switchDomain
                // zeroes the old domain's count.
                if (domain.isBroken()) {
                    domain1 = cycle.switchDomain();
                }
            }
            // The listener is called after the synchronized block is left, with the reported host
            // and the new domain's name.
            if (domain1 != null) {
                listener.onDomainChanged(host, domain1.name);
            }
        }
    }

    private void log(String str, Object... args) {
        SdkCore.logger.f(String.format(str, args));
    }

    private boolean isNotReady() {
        return cycles == null || recordStore == null;
    }

    DomainIndex findIndex(String key) {
        return indexMap.get(key);
    }

    String extractHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                URL subUrl = new URL(url);
                return subUrl.getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Rewrites a URL whose host belongs to any registered group to that group's current domain.
    // Unregistered hosts, and calls made before init, get the URL back unchanged.
    public String replaceDomain(String url) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }
        String host = extractHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }
        DomainIndex index = findIndex(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.groupIndex];
            Domain domain = cycle.current();

            // canRestore may reset the cycle to its first domain. domain still holds the one that
            // was in use before the reset, so its record is the one dropped.
            if (cycle.canRestore()) {
                recordStore.remove(domain.name);
                log("[DomainRecovery] restore domain directly: %s(%s)\n", domain.name, url);
            }
            // Read again after canRestore, because a reset may have changed the current domain.
            String name = cycle.current().name;
            if (!name.equals(host)) {
                String replaced = url.replace(host, name);
                log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, replaced);
                return replaced;
            }
        }
        return url;
    }

    // Must run before the other methods. domains holds one array per group, and checkApis is
    // matched to groups by position, so a group past the end of checkApis gets no check API.
    public void init(
            String[][] domains, String[] checkApis, String filesDir,
            @NonNull DomainChangeListener listener) {
        this.listener = listener;
        File file = new File(filesDir, recordFileName);
        FileUtil.createFile(file);

        // Assigned before the cycles are built, because DomainCycle's constructor reaches
        // recordStore through the outer instance.
        this.recordStore = new RecordStore(file.getAbsolutePath());

        int size = domains.length;
        cycles = new DomainCycle[size];
        // getUnexpired deletes expired records, so a group only starts on a backup whose restore
        // time is still ahead.
        Map<String, Long> unexpired = recordStore.getUnexpired();
        for (int i = 0; i < size; i++) {
            String[] group = domains[i];
            // Without a check API, the group is restored only by replaceDomain once its restore
            // time has passed.
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            cycles[i] = new DomainCycle(group, checkApi, unexpired);
            for (int j = 0; j < group.length; j++) {
                indexMap.put(group[j], new DomainIndex(i, j));
            }
        }
        LogHelper.SKETCH_LOGGER.e("[DomainRecovery] domain registered: " + indexMap);
    }

    // Counts the code as a failure when it is at least okCode.
    public void reportBroken(String url, int code) {
        report(url, code, new Predicate<Integer>() {
            @Override
            public boolean test(Integer code) {
                //code >= 400
                return code >= okCode;
            }
        });
    }

    // Feeds codes below failCode into the same failure count as reportBroken; report treats both
    // alike.
    public void reportRecovered(String url, int code) {
        report(url, code, new Predicate<Integer>() {
            @Override
            public boolean test(Integer code) {
                //code<-12
                return code < failCode;
            }
        });
    }

    // Other names the callers use for the members above.
    public void configure(String[][] domains, String[] checkApis, String filesDir,
                          @NonNull DomainChangeListener listener) { init(domains, checkApis, filesDir, listener); }
    // These aliases add no behaviour. Each one forwards to init, replaceDomain, reportBroken,
    // reportRecovered or report.
    public String resolveUrl(String url) { return replaceDomain(url); }
    public String replaceHost(String url) { return replaceDomain(url); }
    public String lookupUrl(String url) { return replaceDomain(url); }
    public String resolve(String url) { return replaceDomain(url); }
    public void recordStatus(String url, int code) { reportBroken(url, code); }
    public void onHttpError(String url, int code) { reportBroken(url, code); }
    public void onLoadError(String url, int code) { reportRecovered(url, code); }
    // An HTTP status (>= 400) or a WebView error code (< -12); each predicate takes only its own.
    public void report(String url, int code) { reportBroken(url, code); reportRecovered(url, code); }
    public void reportDomain(String url, int code) { report(url, code); }
    public void markFailed(String url, int code) { report(url, code); }

    // Rotation state for one group. usingIndex is the domain in use. restoreAt is the epoch time
    // at which the group may go back to index 0, and it is Long.MAX_VALUE when no restore is
    // pending. restoreTask is the queued check.
    class DomainCycle {
        /**
         * One hour in milliseconds: 60*60*1000 = 3,600,000.
         */
        static final long CHECK_INTERVAL = 60 * 60 * 1000L;
        private final Domain[] domains;
        private final String checkApi;
        int usingIndex = 0;
        long restoreAt = Long.MAX_VALUE;
        private Runnable restoreTask;
        /**
         * Read only by scheduleRestoreByUrl's task, so that its first run extends the restore time
         * rather than testing the response.
         */
        boolean checked = false;

        /**
         * Starts on a backup domain when the store still holds an unexpired record for it, and a
         * record for index 0 is never applied. If several backups have records, the last in array
         * order wins, and each one schedules a check that replaces the previous one.
         */
        public DomainCycle(String[] domains, String checkApi, Map<String, Long> unexpired) {
            final int len = domains.length;
            this.domains = new Domain[len];
            this.checkApi = checkApi;
            for (int i = 0; i < len; i++) {
                String domain = domains[i];
                this.domains[i] = new Domain(domain);
                if (i != 0 && unexpired.containsKey(domain)) {
                    usingIndex = i;
                    Long unexpiredTs = unexpired.get(domain);
                    if (unexpiredTs != null) {
                        restoreAt = unexpiredTs;
                        // The delay is the time left until the stored restore time.
                        scheduleRestore(restoreAt - System.currentTimeMillis());
                    } else {
                        restoreAt = System.currentTimeMillis() + CHECK_INTERVAL;
                        scheduleRestore(CHECK_INTERVAL);
                        recordStore.put(domain, restoreAt);
                    }
                }
            }
        }

        /**
         * Returns the group to its first domain, clears the pending restore time and cancels a
         * queued handler check.
         */
        private void reset() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        Domain domainAt(int index) {
            return domains[index];
        }

        /**
         * Queues a check on the main handler only when the group has a check API and is on a
         * backup. A new call cancels the previous task, so at most one handler check is pending
         * per cycle.
         */
        void scheduleRestore(long interval) {
            if (TextUtils.isEmpty(checkApi)) {
                return;
            }
            if (usingIndex != 0) {
                log("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                        interval, checkApi, usingIndex);
            } else {
                return;
            }
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }
            restoreTask = new Runnable() {

                @Override
                public void run() {

                    String primaryDomain = current().name;
                    log("[DomainCycle] check primary domain use %s\n", checkApi);
                    Request.<NetworkResponse>get()
                            .setUrl(checkApi)
                            .setResolveHost(false)
                            .executeWithCallback(new ResultCallback<NetworkResponse>() {
                                @Override
                                public void onResult(Result<NetworkResponse> result) {
                                    // A successful check puts the group back on its first domain.
                                    // A failed one keeps the backup for another hour and queues
                                    // the next check.
                                    if (result.isSuccess()) {
                                        reset();
                                        log("[DomainCycle] restored '%s'->'%s' after check",
                                                primaryDomain, current().name);
                                    } else {
                                        extendDomain();
                                    }
                                }
                            });
                }

                // Pushes the restore time of the domain in use one hour ahead, persists it and
                // queues this check again, so the check repeats hourly until it succeeds.
                private void extendDomain() {
                    String primaryDomain = current().name;
                    restoreAt = System.currentTimeMillis() + CHECK_INTERVAL;
                    recordStore.put(primaryDomain, restoreAt);

                    log("[DomainCycle] extend domain %s to %s\n", primaryDomain, restoreAt);
                    scheduleRestore(CHECK_INTERVAL);
                }
            };
            handler.postDelayed(restoreTask, interval);
        }

        /**
         * The caller holds the cycle's monitor. The group moves to the next domain and wraps from
         * the last back to index 0, so with three domains, 2 becomes 0. The old domain's failure
         * count is cleared, and its record moves to the new domain with a restore time one hour
         * ahead.
         */
        Domain switchDomain() {
            Domain current = domains[usingIndex];
            current.reset();
            usingIndex = (usingIndex + 1) % domains.length;
            Domain target = domains[usingIndex];

            restoreAt = System.currentTimeMillis() + CHECK_INTERVAL;
            recordStore.replace(current.name, target.name, restoreAt);

            // When the switch has wrapped to index 0, this returns without queuing anything.
            scheduleRestore(CHECK_INTERVAL);

            log("[DomainRecovery] domain changed '%s' -> '%s'\n", current.name, target.name);
            return target;
        }

        /**
         * Variant of scheduleRestore that runs the check with a plain URLConnection on a new
         * single-thread scheduled executor instead of the main handler. It does not cancel an
         * earlier task.
         */
        void scheduleRestoreByUrl(long interval) {
            if (TextUtils.isEmpty(checkApi)) {
                return;
            }
            if (usingIndex != 0) {
                log("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                        interval, checkApi, usingIndex);
            } else {
                return;
            }
            restoreTask = new Runnable() {

                @Override
                public void run() {
                    String primaryDomain = current().name;
                    log("[DomainCycle java] check primary domain use %s\n", checkApi);
                    try {
                        URLConnection connection = (new URL(checkApi)).openConnection();
                        connection.setRequestProperty("accept", "*/*");
                        connection.setRequestProperty("connection", "Keep-Alive");
                        connection.setRequestProperty("user-agent",
                                "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        // available() sizes the buffer, and reading into a zero-length array
                        // returns 0. So an empty buffer leads to extendDomain, while any other
                        // return, including -1 at end of stream, restores.
                        byte[] b = new byte[is.available()];
                        // The first check always extends; later ones restore on a non-empty read
                        if (!checked) {
                            checked = true;
                            extendDomain();
                        } else if (is.read(b) != 0) {
                            reset();
                            log("[DomainCycle java] restored '%s'->'%s' after check",
                                    primaryDomain, current().name);
                        } else {
                            extendDomain();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                private void extendDomain() {
                    String primaryDomain = current().name;
                    restoreAt = System.currentTimeMillis() + CHECK_INTERVAL;
                    log("[DomainCycle java] extend domain %s to %s\n", primaryDomain, restoreAt);
                    recordStore.put(primaryDomain, restoreAt);
                    scheduleRestoreByUrl(CHECK_INTERVAL);
                }
            };

            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(restoreTask, interval, TimeUnit.MILLISECONDS);
        }

        Domain current() {
            return domains[usingIndex];
        }

        /**
         * True only when the restore time has passed and the group has no check API, in which case
         * it also resets the cycle. Groups with a check API wait for the check instead.
         */
        boolean canRestore() {
            if (restoreAt < System.currentTimeMillis()) {
                if (TextUtils.isEmpty(checkApi)) {
                    reset();
                    return true;
                }
            }
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    // Failure counter for one domain name; three failures mark it broken.
    static class Domain {
        private static final int MAX_FAILURES = 3;
        final String name;
        final int threshold;
        int failCount;

        Domain(String name) {
            this.name = name;
            this.threshold = MAX_FAILURES;
            this.failCount = 0;
        }

        void markBroken() {
            ++failCount;
            System.out.printf("Domain broken: %s, %d\n", name, failCount);
        }

        boolean isBroken() {
            return failCount >= threshold;
        }

        void reset() {
            this.failCount = 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + name + "'" +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + failCount +
                    ']';
        }
    }

    // Position of a domain name: the group's slot in cycles and the domain's slot within that
    // group's array.
    static class DomainIndex {
        int groupIndex;

        int domainIndex;

        public DomainIndex(int groupIndex, int domainIndex) {
            this.groupIndex = groupIndex;
            this.domainIndex = domainIndex;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{" +
                    "i=" + groupIndex +
                    ", j=" + domainIndex +
                    '}';
        }
    }

    // Persists domain-to-restore-time pairs as a properties file whose values are decimal epoch
    // milliseconds. If the file was not readable at construction, props stays null, every method
    // does nothing and getUnexpired returns an empty map.
    class RecordStore {
        private final String path;
        Properties props;

        public RecordStore(String path) {
            this.path = path;
            File file = new File(path);
            if (FileUtil.isReadable(file)) {
                this.props = PropsStore.load(file);
            }
        }

        private boolean isLoaded() {
            return null != props;
        }

        public void remove(Object key) {
            if (isLoaded()) {
                lock.lock();
                try {
                    props.remove(key);
                    // Each change rewrites the whole file.
                    PropsStore.store(new File(path), props);
                } finally {
                    lock.unlock();
                }
            }
        }

        void put(String domain, long restoreAt) {
            if (isLoaded()) {
                props.put(domain, String.valueOf(restoreAt));
                PropsStore.store(new File(path), props);
            }
        }

        /**
         * Moves the pending record from the domain that was left to the one switched to, in a
         * single write.
         */
        void replace(String currentDomain, String targetDomain, long restoreAt) {
            if (isLoaded()) {
                props.remove(currentDomain);
                props.put(targetDomain, String.valueOf(restoreAt));
                PropsStore.store(new File(path), props);
            }
        }

        /**
         * Returns the records whose time is still ahead and deletes the expired ones. Entries
         * whose value does not parse as a long are skipped and left in place.
         */
        public Map<String, Long> getUnexpired() {
            Map<String, Long> unexpired = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return unexpired;
            }
            lock.lock();
            try {
                // Iterate over a copy, expired keys are removed from props in the loop
                final Set<Object> domains = new HashSet<>(props.keySet());
                for (Object domain : domains) {
                    String restoreAt = (String) props.get(domain);
                    if (null == restoreAt) {
                        continue;
                    }
                    try {
                        long expired = Long.parseLong(restoreAt);
                        if (expired < System.currentTimeMillis()) {
                            // remove takes the same lock again, which the reentrant lock allows.
                            remove(domain);
                            continue;
                        }
                        unexpired.put((String) domain, expired);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                return unexpired;
            } finally {
                lock.unlock();
            }
        }
    }

    // Called from report after a switch, on the thread that made the report.
    public interface DomainChangeListener {
        void onDomainChanged(String oldDomain, String newDomain);
    }
}
