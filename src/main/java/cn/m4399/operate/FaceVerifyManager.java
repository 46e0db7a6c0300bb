/*
 * Process-wide singleton that holds the face verification config, listener and common request
 * params set by init. It hands verify and detect calls to its requester objects along with that
 * config. init has to run first: before it, config is null and copyCommonParams throws on the
 * unset map.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResultCallback;

public class FaceVerifyManager {
    private static final String TAG = "FV";
    private static final FaceVerifyManager INSTANCE = new FaceVerifyManager();
    private final FaceVerifyRequester verifier = new FaceVerifyRequester();
    private final FaceCheckRequest detector = new FaceCheckRequest();
    private FvClient config;
    private FvOptions listener;
    private JsonMap<String, String> commonParams;

    private FaceVerifyManager() {
    }

    public static FaceVerifyManager getInstance() {
        return INSTANCE;
    }

    public FvClient getConfig() {
        return config;
    }

    public void init(Context context, FvClient config, FvOptions listener) {
        this.config = config;
        this.listener = listener;
        this.commonParams = FaceDetectApi.buildRequestParams(config.id, config.group, context.getPackageName());
        FaceVerifyManager2.LOG.verbose("Initialize 4399 Face Verify: {0}, {1}", this.config, this.listener);
    }

    public void verify(FvWorkOrder workOrder, ResultCallback<FaceVerifyArgs> callback) {
        verifier.requestFaceVerify(config, workOrder, callback);
    }

    public void detect(String detectUrl, int workflowType, ResultCallback<OrderResult> callback) {
        detector.checkFace(config, detectUrl, workflowType, callback);
    }

    /**
     * Returns a new map each time so callers such as FaceDetectReport can add keys without
     * touching the shared params.
     */
    public final JsonMap<String, String> copyCommonParams() {
        final Set<Map.Entry<String, String>> entries = commonParams.entrySet();
        JsonMap<String, String> result = new JsonMap<>();
        for (Map.Entry<String, String> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public FvOptions getListener() {
        // Creates a default FvOptions when init hasn't run or was given null, so callers never get
        // null.
        if (listener == null) {
            listener = new FvOptions();
        }
        return listener;
    }

    public String getVersion() {
        // Joins version name and build number, for example "1.0.1-SNAPSHOT+8".
        return FvBuildConfig.VERSION_NAME + "+" + FvBuildConfig.BUILD_NUMBER;
    }
}
