/*
 * Turns the implementation apk bundled in assets into a file the loader can use. readDescriptor()
 * reads the assets' JSON descriptor and checks that implApk, implPkg and implClass are present. It
 * parses the JSON into a LocalDescriptor whose workspace is fixed to "internal", then confirms the
 * named apk asset is non-empty. The caller then passes the descriptor's implApk and workspace to
 * extractAsset(), which copies that asset into the dll directory's matching subdirectory. Every
 * read, parse or validation failure in readDescriptor() yields null instead of an exception.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.IoUtils;

/**
 * Extract the builtin implementation apk
 */
class DllExtractor {
    // Descriptor file of the built-in dll in assets
    private static final String VERSION_FILE = "dll_version.json";

    /**
     * Buffer size shared by the JSON read and the apk copy.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * Reuses the ResponseParser contract so a local JSON file goes through the same
     * isSuccess/parse pair as a network response.
     */
    private static class LocalDescriptor extends DllDescriptor
            implements ResponseParser {

        /**
         * The status argument is ignored. Only the three fields needed to locate and instantiate
         * the implementation are required, and a missing key among the other fields parses as an
         * empty string, 0 or 0L.
         */
        @Override
        public boolean isSuccess(int status, JSONObject json) {
            JsonChecker jsonChecker = new JsonChecker()
                    .addNonEmpty("implApk")
                    .addNonEmpty("implPkg")
                    .addNonEmpty("implClass");

            return jsonChecker.check(json);

        }

        @Override
        public void parse(JSONObject json) {
            this.sdk = json.optString("name");
            this.versionName = json.optString("versionName");
            this.versionCode = json.optInt("versionCode");
            this.createdAt = json.optString("createdAt");
            this.implPkg = json.optString("implPkg");
            this.implClass = json.optString("implClass");
            this.implApk = json.optString("implApk");
            this.artMd5 = json.optString("argMd5");
            this.artSize = json.optLong("artSize");
            // Fixed so that getApkPath() resolves under the dll directory's internal subdirectory,
            // which is where extractAsset() writes when given this workspace.
            this.workspace = "internal";
        }

        @NonNull
        @Override
        public String toString() {
            return "DescriptorIn{" +
                    "sdk='" + sdk + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    ", createdAt='" + createdAt + '\'' +
                    ", artMd5='" + artMd5 + '\'' +
                    ", artSize=" + artSize +
                    ", implApk='" + implApk + '\'' +
                    ", implPkg='" + implPkg + '\'' +
                    ", implClass='" + implClass + '\'' +
                    ", workspace='" + workspace + '\'' +
                    '}';
        }
    }

    public static DllDescriptor readDescriptor(Context context) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            final AssetManager assetManager = context.getAssets();
            is = assetManager.open(VERSION_FILE);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];

            int readLen;
            // read() returns -1 at end of stream, so the loop stops there.
            while ((readLen = is.read(buffer)) > 0) {
                baos.write(buffer, 0, readLen);
            }
            baos.flush();

            // Leading and trailing whitespace in the asset file is trimmed before parsing.
            JSONObject json = new JSONObject(baos.toString().trim());
            final LocalDescriptor descriptor = new LocalDescriptor();
            // The 200 status is only there to satisfy the interface, since LocalDescriptor's
            // isSuccess() does not look at it.
            if (!descriptor.isSuccess(200, json)) {
                return null;
            }
            descriptor.parse(json);

            // Check whether the corresponding impl apk exists by now.
            InputStream apk = assetManager.open(descriptor.implApk);
            try {
                // An apk asset that reports no available bytes is treated as absent.
                if (apk.available() <= 0) {
                    return null;
                }
            } finally {
                IoUtils.close(apk);
            }
            return descriptor;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.close(is);
            IoUtils.close(baos);
        }
    }

    /**
     * Extract the implementation apk from assets to a sub directory of {@link ImplApkLoader#getDllDir()}.
     *
     * @param context Context object
     * @param apkName Apk name to extract
     * @param subDir  Sub directory of dll dir
     * @return True if the extracted file exists and is not empty
     */
    public static boolean extractAsset(Context context, String apkName, String subDir) {
        // dir/name.ext
        final File dir = new File(
                new File(ImplApkLoader.getDllDir()), subDir);
        FileUtil.ensureDir(dir);
        File localFile = new File(dir, apkName);
        // Any existing copy is removed first, so a stale apk cannot stay behind. The result of the
        // delete is only logged.
        if (localFile.exists()) {
            boolean deleteSuccess = localFile.delete();
            DllLoader.log.info("[DLL] remove existing impl apk success: {0}", deleteSuccess);
        }

        InputStream is = null;
        BufferedOutputStream bos = null;
        try {
            is = context.getAssets().open(apkName);
            bos = new BufferedOutputStream(new FileOutputStream(localFile));
            byte[] buffer = new byte[BUFFER_SIZE];
            int readLen;
            while ((readLen = is.read(buffer)) > 0) {
                bos.write(buffer, 0, readLen);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.close(is);
            IoUtils.close(bos);
        }
        // Returns false when the asset cannot be opened, when copying throws, or when the copy
        // ends up empty.
        return localFile.exists() && localFile.length() > 0;
    }
}
