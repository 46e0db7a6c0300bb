package cn.m4399.operate.extension.fab;

import cn.m4399.operate.ComplaintRequester;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

/**
 * Asks whether the ball's red dot should show: it does while a message is waiting that the player
 * has not opened yet.
 */
class RedDotRequester {

    void fetchRedDot(final ResultCallback<Void> callback) {
        new ComplaintRequester().requestComplaintInfo(new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                boolean unseen = result.isSuccess()
                        && !new FloatBallPrefs().isNewMsg(result.getData().getJson().optString("id"));
                callback.onResult(unseen ? Result.SUCCESS : Result.FAILURE);
            }
        });
    }
}
