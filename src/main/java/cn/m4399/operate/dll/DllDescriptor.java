package cn.m4399.operate.dll;

import androidx.annotation.NonNull;

import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.support.persist.FileUtil;

class DllDescriptor {
    // Like: "operate"
    String sdk;
    // Like: "3.0.0"
    String versionName;
    // Like: 100
    int versionCode;
    String createdAt;

    //------------------------------------
    // IMPL INFO
    //------------------------------------
    // For external impl apk, we want to verify the md5 hash of it.
    String artMd5;
    // Implementation apk file name
    String implApk;
    // Like: "cn.m4399.operate.main"
    String implPkg;
    // Like: "QuitGame"
    protected String implClass;
    // Apk file size
    long artSize;

    // Extracted files or downloaded apk save under internal storage of this package. Like:
    // - files/dll
    //     - internal/{implApk}
    //     - internal/jniLibs
    //     - external/{implApk}
    //     - external/jniLibs
    // use to locate the absolute path of the implementation apk
    String workspace;

    static DllDescriptor createDefault() {
        final DllDescriptor d = new DllDescriptor();
        d.sdk = "operate";
        d.versionName = "3.16.0";
        d.versionCode = 653;
        d.implClass = QuitGame.class.getSimpleName();
        d.implPkg = QuitGame.class.getName()
                .substring(0, QuitGame.class.getName().lastIndexOf(d.implClass) - 1);

        return d;
    }

    @NonNull
    String getApkPath() {
        final String baseDir = ImplApkLoader.getDllDir();
        String path = FileUtil.joinPath(baseDir, workspace, this.implApk);
        return path;
    }

    @NonNull
    String getImplClassName() {
        return implPkg + "." + implClass;
    }

    @NonNull
    @Override
    public String toString() {
        return "Descriptor{" +
                "sdk='" + sdk + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", createdAt='" + createdAt + '\'' +
                ", artMd5='" + artMd5 + '\'' +
                ", artSize=" + artSize +
                ", implApk='" + implApk + '\'' +
                ", implPkg='" + implPkg + '\'' +
                ", implClass='" + implClass + '\'' +
                ", workspace='" + workspace + '\'' +
                ", implApkAbsPath='" + getApkPath() + '\'' +
                '}';
    }
}
