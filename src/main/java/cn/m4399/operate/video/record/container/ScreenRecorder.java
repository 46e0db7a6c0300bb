/*
 * Records the screen to an MP4 file by rendering a MediaProjection virtual display into a
 * MediaRecorder input surface. The constructor picks the video width, height and frame rate once,
 * from the screen's aspect ratio and the AVC codec limits the device reports. Callers set the
 * output path, then call start with a projection, and later call stop, which releases the display
 * before the recorder. The mic is recorded only when the per-user switch in RecordSettings is on.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    /**
     * Upper bound for the chosen frame rate; start also uses it as the divisor in the bitrate
     * formula.
     */
    private static final int frameRateLimit = 30;
    private static final int bitrateFactor = 6;
    private final int densityDpi;
    private final int[] videoSize;

    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String outputPath;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

        // The shorter side is fixed at this baseline and the longer side is scaled by the screen's
        // aspect ratio. For a 1080x1920 portrait screen on P or later this gives width 720 and
        // height 1920/1080*720 = 1280.
        final int baseline = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int width = baseline, height = baseline;
        if (metrics.heightPixels > metrics.widthPixels) {
            height = (int) ((float) (metrics.heightPixels) / (float) (metrics.widthPixels) * baseline);
        } else {
            width = (int) ((float) (metrics.widthPixels) / (float) (metrics.heightPixels) * baseline);
        }
        videoSize = selectSupportedSize(width, height);
    }

    private int[] selectSupportedSize(int width, int height) {
        int frameRate = frameRateLimit;
        double ratio = 0f;
        MediaCodecInfo.VideoCapabilities pick = null;

        MediaCodecList list = new MediaCodecList(0);
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (capabilities == null || capabilities.getVideoCapabilities() == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                final int maxWidth = video.getSupportedWidths().getUpper();
                final int maxHeight = video.getSupportedHeights().getUpper();

                // try the desired size and frame rate.
                final int toWidth = width % video.getWidthAlignment() == 0 ?
                        width : width - (width % video.getWidthAlignment());
                final int toHeight = height % video.getHeightAlignment() == 0 ?
                        height : height - (height % video.getHeightAlignment());
                // The first codec that accepts the aligned size is used at once, with its frame
                // rate capped at 30.
                if (maxWidth >= toWidth && maxHeight >= toHeight && video.isSizeSupported(toWidth, toHeight)) {
                    int maxRate = video.getSupportedFrameRatesFor(toWidth, toHeight).getUpper().intValue();
                    return new int[]{toWidth, toHeight, Math.min(maxRate, frameRate)};
                }
                // Otherwise the loop keeps the largest shrink factor that fits a codec, capped at
                // 1. For a desired 720x1280 and limits 1920x640 the factor is min(2.67, 0.5) =
                // 0.5.
                double desiredRatio = Math.min((double) maxWidth / (double) width, (double) maxHeight / (double) height);
                if (desiredRatio > ratio) {
                    ratio = Math.min(1f, desiredRatio);
                    pick = video;
                }
            }
        }

        // When no codec fits directly, the best factor scales the size and each side is rounded
        // down to the codec's alignment: 360x640 with alignment 16 becomes 352x640. With no AVC
        // codec at all the factor stays 0 and the result is {0, 0, 30}.
        int pickWidth = (int) (width * ratio), pickHeight = (int) (height * ratio);
        if (pick != null) {
            if (pickWidth % pick.getWidthAlignment() != 0) {
                pickWidth -= pickWidth % pick.getWidthAlignment();
            }
            if (pickHeight % pick.getHeightAlignment() != 0) {
                pickHeight -= pickHeight % pick.getHeightAlignment();
            }

            int maxRate = pick.getSupportedFrameRatesFor(pickWidth, pickHeight).getUpper().intValue();
            frameRate = maxRate < frameRateLimit ? maxRate : frameRateLimit;
        }
        return new int[]{pickWidth, pickHeight, frameRate};
    }

    ScreenRecorder start(MediaProjection projection) {
        boolean isMic = RecordSettings.isVoiceEnabled();

        // A new recorder is built on each start. MediaRecorder needs the sources set before the
        // output format, and the format before size, encoders and bitrate, so this order must be
        // kept.
        recorder = new MediaRecorder();
        if (isMic) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isMic) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Bits per second scale with pixel count and frame rate: 720x1280 at 30 fps gives
        // 720*1280*30/30*6 = 5,529,600.
        recorder.setVideoEncodingBitRate(videoSize[0] * videoSize[1] * videoSize[2] / frameRateLimit * bitrateFactor);
        recorder.setVideoFrameRate(videoSize[2]);
        // A prepare failure is only logged and does not end the method.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Newer Android versions require a callback on the projection before a virtual display can
        // be created.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The virtual display has the same size as the video and draws straight into the
        // recorder's input surface.
        virtualDisplay = projection.createVirtualDisplay("op-recorder", videoSize[0], videoSize[1], densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        return this;
    }

    ScreenRecorder setOutputPath(String path) {
        this.outputPath = path;
        return this;
    }

    void stop() {
        // The display is detached and released first so no frames reach the recorder while it
        // stops.
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            // MediaRecorder.stop throws when nothing was recorded; the exception is logged and
            // release still runs. The fields are nulled, so a second stop does nothing.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
