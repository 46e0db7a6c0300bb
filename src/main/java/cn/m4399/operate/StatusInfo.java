package cn.m4399.operate;

import androidx.annotation.Keep;

/**
 * One cloud-archive slot: its index, title, last update time (seconds) and saved data.
 */
@Keep
public class StatusInfo {
    public final int code;
    public final String message;
    public final int updateTime;
    public final String extra;

    public StatusInfo(int index, String title, int updateTime, String data) {
        this.code = index;
        this.message = title;
        this.updateTime = updateTime;
        this.extra = data;
    }
}
