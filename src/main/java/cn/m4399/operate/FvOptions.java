/*
 * Holds four options with defaults: the language constant, "white", and both flags off. Each
 * setter returns this so calls can be chained; for example, new
 * FvOptions().setColor("black").setPlayVoice(true) leaves language and video recording at their
 * defaults.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class FvOptions {
    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean isRecordVideo = false;
    public boolean isPlayVoice = false;

    public FvOptions setColor(String color) {
        this.color = color;
        return this;
    }

    public FvOptions setPlayVoice(boolean playVoice) {
        isPlayVoice = playVoice;
        return this;
    }

    public FvOptions setLanguage(String language) {
        this.language = language;
        return this;
    }

    public FvOptions setRecordVideo(boolean recordVideo) {
        isRecordVideo = recordVideo;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + isRecordVideo +
                ", isPlayVoice=" + isPlayVoice +
                '}';
    }
}
