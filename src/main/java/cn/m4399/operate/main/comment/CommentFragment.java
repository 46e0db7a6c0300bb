/*
 * Viewless fragment (null view, layout id 0) that, on creation, opens a game's detail screen in an
 * external app through a router intent carrying game, user, client and device identifiers. If no
 * activity can resolve the intent, it closes itself and shows a download prompt instead. When the
 * launched screen returns, it reports to the quitCallback installed by CommentDialog and then
 * finishes.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.RequestKeyBuilder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;

public class CommentFragment extends OperateFragment {
    private final static String VERSION = "6.7.0.0";

    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchGameBoxComment();
    }

    private void launchGameBoxComment() {
        final Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        final SdkProvider provider = SdkProvider.getInstance();
        // Without server or game info, nothing is launched and the fragment is not finished here.
        if (provider.getServerInfo() == null || provider.getServerInfo().gameInfo == null) {
            return;
        }
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", provider.getServerInfo().gameInfo.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("client_id", provider.getServerInfo().clientInfo.clientId);
        intent.putExtra("access_token", provider.getUser().accessToken);
        intent.putExtra("device_id", provider.getDeviceId());

        if (AppChecker.canResolveIntent(intent)) {
            // The trace extra is added only once the intent is known to resolve.
            intent.putExtra("intent_external_trace",
                    new RequestKeyBuilder().appendSegment(getString(ResUtils.getStringId("m4399_ope_comment_trace"))).build());
            // 只记录 extra 的键，避免把 access_token 写进日志
            SdkLog.logErrorFormat("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras().keySet());
            startActivityForResult(intent, 0);
        } else {
            finishActivity2(); // 关闭自身
            new GameBoxDownloader().downloadWithMessage(SdkProvider.getInstance().getActivity(),
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_down_msg_ask")),
                    false,
                    ResUtils.getStringId("m4399_ope_comment_trace"));
        }
    }

    /**
     * Request and result codes are ignored; any return counts as leaving the rating screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ActionLauncher.compareVersion(AppUtils.getCachedVersionName(), VERSION) >= 0) {
            SdkProvider.getInstance().commentManager.checkCommentPermission(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    SdkProvider.getInstance().quitCallback.onResult(result.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                }
            });
        } else {
            SdkProvider.getInstance().quitCallback.onResult(Result.SUCCESS);
        }
        // Finishes immediately, without waiting for the server check started above.
        finishActivity2();
    }
}
