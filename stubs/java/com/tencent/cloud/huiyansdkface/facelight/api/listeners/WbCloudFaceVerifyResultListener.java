// Stand-in for Tencent's face verification SDK (WbCloudFaceLiveSdk), which no registry serves: only the members the SDK calls.
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public interface WbCloudFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
