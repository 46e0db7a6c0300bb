/*
 * Stand-in for the SDK's native library libm4399OperateSDKNative.so, which start-up loads
 * (Initializer.loadNativeLibrary) and whose absence ends init as failed. No Java native method of
 * start-up uses it; the upgrade's patch merge (TaskMerge.applyPatch) adds its function below.
 * Built by build/android.sh into target/native and found through java.library.path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
