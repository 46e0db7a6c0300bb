/*
 * Plays media scenarios through the example game's Player script and checks the printed output,
 * the RecordController state and the files in the video folder. Before each test a fresh Player
 * logs in and waits out the menu's tap guard. The process-wide RecordController is then reset and
 * its stored models deleted, so one test's recordings never show up in another's lists or folder
 * counts. Editor tests locate the seek bar with a depth-first search of the decor view.
 * Provisioning tests count abiLoad requests on the shared stub server from a baseline taken at the
 * start of the test.
 */
package cn.m4399.operate.media;

import static org.example.game.Player.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.example.game.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.video.edit.ui.VideoEditSeekBarView;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.container.RecordSettings;
import cn.m4399.operate.video.record.storage.VideoModel;
import stub.server.Call;
import stub.server.StubServer;

/**
 * The media jobs played from the example game: recording from the user centre's record button,
 * the recording settings and help, my videos, the video editor, publishing, and the ffmpeg
 * provisioning. The device's part (prompts, services, media framework) is MediaDevice's.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Replaced before every test, so no window, printed line or clock position carries over from
     * an earlier test.
     */
    private Player p;

    @Before
    public void startGame() {
        p = new Player();
        // The menu's entries ignore taps in the first half second of the device clock.
        p.run("account rec1 pass1", "returning rec1", "init", "wait 1000");
        // The controller is one per process: each game starts with no recording and no videos.
        RecordController controller = RecordController.getInstance();
        controller.reset();
        // Only the models listTypeZeroModels returns are removed; the later checks that the folder
        // holds zero or one file depend on this clearing.
        for (VideoModel v : controller.storage.listTypeZeroModels()) {
            controller.storage.deleteModel(v, true);
        }
    }


    /**
     * Depth-first, pre-order search that returns the first view of the type, which may be the root
     * itself, or null when the tree holds none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so only
        // groups are descended.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The two consent steps are answered in turn: the first grants the pending RECORD_AUDIO
     * request, the second allows the screen-capture activity. The background step then pauses and
     * resumes the game, and services delivers the started RecordService.
     */
    @Test
    public void plainRecordingAsksPermissionsStartsAndEndsWhereTheHostHasNoScreenCapture() {
        List<String> out = p.run("record", "tap 我知道了", "tap 录制视频", "tap 去开启", "consent allow",
                "consent allow", "background", "wait 100", "screen", "services");
        assertTrue(has(out, "PermissionFragment"));
        assertTrue(has(out, "[android.permission.RECORD_AUDIO] granted"));
        assertTrue(has(out, "MediaProjectionPermissionActivity} allowed"));
        assertTrue(has(out, "button#m4399_record_sus_stop '停止'"));
        assertTrue(has(out, "RecordService.KEY_ACTION=2"));
        // The host's MediaProjectionManager gives no projection for the consent: the capture ends.
        assertTrue(has(out, "toast: 无法录制屏幕，录制已结束"));
        assertTrue(has(out, "service stopped: .video.record.container.RecordService"));
        // With no projection from the host the controller ends finished, and no recording file is
        // left behind.
        assertEquals(RecordController.STATE_FINISHED, RecordController.getInstance().getState());
        assertEquals(0, new File(RecordController.getInstance().storage.getVideoDir()).list().length);
    }

    /**
     * Picks entry 1 of the duration list, read back as 60 seconds, and switches the microphone off
     * before checking the help page.
     */
    @Test
    public void settingsKeepDurationAndMicrophoneAndHelpExplains() {
        List<String> out = p.run("record", "tap 我知道了", "tap 录制设置", "item m4399_record_setting_durations 1",
                "tap m4399_record_id_micro_switch", "tap 完成", "tap 帮助", "screen");
        assertEquals(60, RecordSettings.getSelectedDuration());
        assertFalse(RecordSettings.isVoiceEnabled());
        assertTrue(has(out, "'录屏说明'"));

        // Leaving the recorder and opening it again shows that the chosen 60 seconds survives in
        // the shown label.
        out = p.run("tap 我知道了", "tap 退出录屏", "tap 退出", "record", "screen");
        assertTrue(has(out, "'精彩时刻 60秒'"));
    }

    @Test
    public void myVideosListsTheStoredVideosAndDeletesTheSelected() {
        // Two stored recordings of 8 and 75 seconds are listed as minutes and seconds: 75 s shows
        // as 01:15.
        List<String> out = p.run("video 8", "video 75", "record", "tap 我知道了", "tap 我的视频", "screen");
        assertTrue(has(out, "MyVideoFragment"));
        assertTrue(has(out, "'00:08'") && has(out, "'01:15'"));

        // Edit, select all, delete both and confirm; the one-second wait lets the deletion finish
        // before the empty-list text is looked for.
        out = p.run("tap 编辑", "tap 全选", "tap 删除(2)", "tap 删除", "wait 1000", "screen");
        assertTrue(has(out, "'还没有录制的视频'"));
        assertEquals(0, RecordController.getInstance().storage.listTypeZeroModels().length);
    }

    @Test
    public void videoEditOpensWithTheVideoAndLeavesWhenTheLibraryIsRefused() {
        // With an arm64-v8a ABI the editor opens on the 10-second video; surface runs the
        // SurfaceHolder callbacks of the SurfaceViews on screen.
        List<String> out = p.run("abi arm64-v8a", "video 10", "record", "tap 我知道了", "tap 我的视频",
                "wait 1500", "item m4399_record_video_grid_videos 0", "surface", "wait 100", "screen");
        assertTrue(has(out, "VideoEditFragment"));
        VideoEditSeekBarView seekBar = find(p.top().getWindow().getDecorView(), VideoEditSeekBarView.class);
        // The seek bar's end is the video length in milliseconds: 10 s gives 10000.
        assertEquals(10000, seekBar.getEndPosition());
        assertTrue(has(out, "'剪辑组件加载失败'"));

        out = p.run("tap 关闭");
        assertTrue(has(out, "activity finished: OperateActivity"));
        // Closing the editor leaves the recording in place: one file remains in the folder.
        assertEquals(1, new File(RecordController.getInstance().storage.getVideoDir()).list().length);
    }

    @Test
    public void publishShowsTheChannelsAndTheGameBoxChannelOffersTheBoxDownload() {
        // publish shares the newest stored video, so a video has to be stored first.
        List<String> out = p.run("video 10", "publish", "screen");
        assertTrue(has(out, "'游戏盒'") && has(out, "'QQ'") && has(out, "'微信'"));

        out = p.run("item m4399_ope_share_gv_channel 1", "item m4399_ope_share_gv_channel 0", "screen");
        // Position 1 ends in a toast because its app is not installed, while position 0 opens the
        // box-download dialog.
        assertTrue(has(out, "toast: 请先安装QQ"));
        assertTrue(has(out, "m4399_ope_box_download_dialog_content"));
    }

    @Test
    public void ffmpegProvisioningRequestsTheLibraryAndRefusesTheUnsignedAnswer() {
        // The stub server is shared, so only calls after this baseline count as this test's.
        int before = StubServer.get().callsTo("/openapiv2/abiLoad-get.html").size();
        List<String> out = p.run("abi arm64-v8a", "video 10", "record", "tap 我知道了", "tap 我的视频",
                "wait 1500", "item m4399_record_video_grid_videos 0", "screen", "tap 重试", "tap 关闭");
        List<Call> calls = StubServer.get().callsTo("/openapiv2/abiLoad-get.html");
        calls = calls.subList(before, calls.size());
        // The script opens the editor and then taps retry, and exactly two requests follow.
        assertEquals(2, calls.size());
        assertEquals("3", calls.get(0).param("type"));
        assertEquals("", calls.get(0).param("md5"));
        assertTrue(has(out, "'剪辑组件加载失败'"));
        // Nothing of the refused answer is kept or downloaded.
        assertEquals("", EncryptedPrefs.readString("ffmpeg_so_path", ""));
        assertEquals(0, StubServer.get().callsTo("libffmpeg.so").size());
    }

    @Test
    public void anUnsupportedAbiEndsTheProvisioningWithoutARequestAndTheEditorLeaves() {
        int before = StubServer.get().callsTo("/openapiv2/abiLoad-get.html").size();
        List<String> out = p.run("abi x86_64", "video 10", "record", "tap 我知道了", "tap 我的视频", "wait 1500",
                "item m4399_record_video_grid_videos 0");
        assertTrue(has(out, "VideoEditFragment"));
        assertTrue(has(out, "activity finished: OperateActivity"));
        assertEquals(before, StubServer.get().callsTo("/openapiv2/abiLoad-get.html").size());
    }
}
