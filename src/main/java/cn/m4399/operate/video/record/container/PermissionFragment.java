/*
 * Runs the permission steps as a chain of callbacks. onCreate asks for RECORD_AUDIO when it is
 * needed and otherwise goes straight to requestCapture. onRequestPermissionsResult then continues
 * to requestCapture or stops, and onActivityResult receives the capture consent. The request codes
 * tell each callback which request it answers. Every outcome ends with finishActivity, after the
 * fragment either hands the grant over or resets the controller through refuse.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * Headless page on a translucent OperateActivity that asks for the microphone (when the user
 * records with voice) and for the screen capture. A grant hands the capture to RecordService and
 * leaves the controller in STATE_PERMISSION, so the game's resume starts recording; a refusal ends
 * the attempt.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    private static final int REQUEST_AUDIO = 0x31;
    private static final int REQUEST_CAPTURE = 0x32;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment has already made its request, so it does not ask again after the
        // activity is recreated.
        if (savedInstanceState != null) {
            return;
        }
        // checkSelfPermission exists on Activity from API 23; below that, the microphone
        // permission is granted at install time, so capture is requested straight away.
        if (RecordSettings.isVoiceEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && requireAttachedActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        } else {
            requestCapture();
        }
    }

    private void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) requireAttachedActivity()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_AUDIO) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCapture();
        } else {
            refuse();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A cancelled consent dialog or missing data ends the attempt.
        if (resultCode != Activity.RESULT_OK || data == null) {
            refuse();
            return;
        }
        // The grant is placed in RecordService's static fields before the start intent goes out.
        RecordService.grantCode = resultCode;
        RecordService.grantData = data;
        Intent intent = new Intent(requireAttachedActivity(), RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, 1);
        RecordService.start(requireAttachedActivity(), intent);
        RecordController.getInstance().state = RecordController.STATE_PERMISSION;
        finishActivity();
    }

    private void refuse() {
        RecordController.getInstance().reset();
        finishActivity();
    }
}
