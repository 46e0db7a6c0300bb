/*
 * Supplies a device ID that persists across runs. getUdid returns the in-memory value, else loads
 * one from storage, else generates a new one and saves it. Loading prefers a valid ID from an
 * index file on external storage, which is only read and only with the write-storage permission.
 * It falls back to the value in encrypted preferences. Every stored ID is checked against a salted
 * MD5 checksum, so a corrupted or edited value counts as absent.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.security.Md5Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidProvider {
    private final CompositeUdidStore store = new CompositeUdidStore();
    /**
     * Empty means not yet loaded. getUdid is synchronized, so concurrent callers share one
     * generated ID.
     */
    private String cachedUdid = "";

    @NonNull
    synchronized String getUdid() {
        // The assignment inside the condition loads from the store only when the cache is empty. A
        // new ID is generated only if the store has none either.
        if (TextUtils.isEmpty(cachedUdid) && TextUtils.isEmpty(cachedUdid = store.load())) {
            cachedUdid = UdidCodec.generate();
            store.save(cachedUdid);
        }

        return cachedUdid;
    }

    private interface UdidStore {
        void save(@NonNull String udid);

        @NonNull
        String load();

        void clear();
    }

    /**
     * An ID is a 48-character payload followed by a 14-character checksum, 62 in all. The payload
     * is the yyyyMMddHHmmss time, the MD5 of a random UUID, and the flag 00. The checksum is the
     * first 14 characters of an MD5 over the salt plus payload.
     */
    private static class UdidCodec {
        private static final String SALT = "com.example.uuid";
        private static final int PAYLOAD_LENGTH = 48;
        private static final int CHECKSUM_LENGTH = 14;
        private static final int FULL_LENGTH = PAYLOAD_LENGTH + CHECKSUM_LENGTH;

        @NonNull
        public static String generate() {
            // SimpleDateFormat uses the default locale and time zone.
            final String clientTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final String uuid = Md5Utils.md5(UUID.randomUUID().toString());
            final String flag = "00";
            final String codePart = clientTime + uuid + flag;

            return codePart + checksum(codePart);
        }

        /**
         * Null, wrong length or a checksum mismatch all fail. For example, a 62-character ID whose
         * last 14 characters were edited is rejected.
         */
        public static boolean isValid(@Nullable final String udid) {
            return udid != null && udid.length() == FULL_LENGTH &&
                    udid.substring(PAYLOAD_LENGTH).equals(checksum(udid.substring(0, PAYLOAD_LENGTH)));
        }

        @NonNull
        private static String checksum(@NonNull final String payload) {
            return Md5Utils.md5(SALT + payload).substring(0, CHECKSUM_LENGTH);
        }
    }

    private static class ExternalUdidStore implements UdidStore {
        /**
         * Directories under external storage, searched in this order for the index file; the first
         * valid ID wins.
         */
        private static final String[] SEARCH_DIRS = {".system_ext", ".system_process",
                Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MUSIC,
                "Video", "Picture"};
        private static final String INDEX_FILE_NAME = ".sys_idx0";

        /**
         * Checks the write permission even though this store only reads.
         */
        private boolean hasStoragePermission() {
            return ContextCompat.checkSelfPermission(
                    SdkCore.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        //获取外部存储文件目录
        @SuppressWarnings("deprecation")
        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        @NonNull
        private String readExternalUdid() {
            final File directory = getExternalDir();
            for (final String dirName : SEARCH_DIRS) {
                try {
                    final File dirFile = new File(directory, dirName);
                    final File file = new File(dirFile, INDEX_FILE_NAME);

                    if (file.exists()) {
                        final String udid = FileUtil.readFile(file);
                        if (UdidCodec.isValid(udid)) {
                            return udid;
                        }
                    }
                } catch (final Exception ex) {
                    SdkProvider.LOG.error("read external udid failed", ex);
                }
            }

            return "";
        }

        /**
         * External files are never written or deleted here; save and clear only log a warning.
         */
        @Override
        public void save(@NonNull final String udid) {
            SdkProvider.LOG.warn("Do not access external file");
        }

        @NonNull
        @Override
        public String load() {
            return hasStoragePermission() ? readExternalUdid() : "";
        }

        @Override
        public void clear() {
            SdkProvider.LOG.warn("Do not access external file");
        }
    }

    private static class PersistUdidStore implements UdidStore {
        private static final String LOCAL_UDID_KEY = "local_udid";

        @Override
        public void save(@NonNull final String udid) {
            EncryptedPrefs.writeString(LOCAL_UDID_KEY, udid);
        }

        @NonNull
        @Override
        public String load() {
            final String udid = EncryptedPrefs.readString(LOCAL_UDID_KEY, "");

            // An invalid stored value is reported as empty.
            return UdidCodec.isValid(udid) ? udid : "";
        }

        @Override
        public void clear() {
            EncryptedPrefs.deleteKey(LOCAL_UDID_KEY);
        }
    }

    private static class CompositeUdidStore implements UdidStore {
        private final ExternalUdidStore externalStore = new ExternalUdidStore();
        private final PersistUdidStore persistStore = new PersistUdidStore();

        @Override
        public void save(@NonNull final String udid) {
            // Clears the preference entry before writing the new ID; external files are not
            // touched.
            clear();
            persistStore.save(udid);
        }

        @NonNull
        @Override
        public String load() {
            // Preferences are rewritten only when external storage has a valid ID that differs
            // from them. For example, external A with prefs B returns A and saves it. Invalid
            // external with valid prefs P returns P unchanged. With neither valid, the result is
            // empty and getUdid generates a new ID.
            String udid = externalStore.load();
            String persistUdid = persistStore.load();

            if (!UdidCodec.isValid(udid)) {
                udid = UdidCodec.isValid(persistUdid) ? persistUdid : "";
            }
            if (!udid.equals(persistUdid)) {
                persistStore.save(udid);
            }
            return udid;
        }

        @Override
        public void clear() {
            persistStore.clear();
        }
    }
}
