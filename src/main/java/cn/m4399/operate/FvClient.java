/*
 * Holds face verification client settings: a fixed id and group, plus a platform (default "1") and
 * a secret that chained setters can change after construction.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class FvClient {

    public static final String DEFAULT_PLATFORM = "1";
    public static final String DEFAULT_GROUP = "1";
    public static final String ALT_PLATFORM = "2";

    /**
     * Default: "1"
     */
    public String platform = DEFAULT_PLATFORM;
    public final String group;
    public final String id;
    /**
     * The constructor does not set it; it stays null until setSecret is called.
     */
    public String secret;

    public FvClient(String id, String group) {
        this.group = group;
        this.id = id;
    }

    public FvClient setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public FvClient setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvClient{" +
                "platform=" + platform +
                ", group=" + group +
                ", id='" + id + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }
}
