package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;

import java.io.File;

/**
 * Checks that a directory's volume has room for a recording or a clip, and tells the user when it
 * has not.
 */
public class StorageSpaceChecker {
    /**
     * Room asked for a new recording when no size is given: 200 MB.
     */
    private static final long DEFAULT_REQUIRED_BYTES = 200L * 1024 * 1024;
    private final long requiredBytes;

    public StorageSpaceChecker() {
        this(DEFAULT_REQUIRED_BYTES);
    }

    public StorageSpaceChecker(long requiredBytes) {
        this.requiredBytes = requiredBytes;
    }

    public void checkSpaceAndWarn(Activity activity, String dirPath, @NonNull ResultCallback<Void> callback) {
        long available = new File(dirPath).getUsableSpace();
        ScreenRecordHelper.LOG.debugObj("storage {0}: {1} available, {2} required", dirPath, available, requiredBytes);
        if (available >= requiredBytes) {
            callback.onResult(Result.SUCCESS);
        } else {
            UiHelper.showToastText(ResUtils.getStringFormat(
                    ResUtils.getStringId("m4399_record_storage_not_enough"), requiredBytes / (1024 * 1024)));
            callback.onResult(Result.FAILURE);
        }
    }
}
