// Stand-in for Tencent's face verification SDK (WbCloudFaceLiveSdk), which no registry serves: only the members the SDK calls.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode { GRADE, REFLECTION, ACT }
}
