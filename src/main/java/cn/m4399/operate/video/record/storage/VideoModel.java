/*
 * Holds one video record, with its file paths, duration, type, owner uid, publish flag and
 * timestamps, and converts it to and from rows of VideoDatabase's table. A record comes either
 * from the public constructor, which stamps the current time and derives its key, or from
 * fromCursor when rows are read back. toRowValues gives the values in the table's column order for
 * the positional insert. The TYPE_ constants are the stored type values that VideoStorage queries
 * by.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

public class VideoModel implements BaseColumns {

    /**
     * Values stored in the type column; VideoStorage lists TYPE_LOCAL and TYPE_CACHED rows
     * separately and stores shared recordings as TYPE_CACHED.
     */
    public static final int TYPE_CACHED = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SHARED = 2;

    /**
     * Column names, shared with VideoDatabase's create, query, update and delete statements.
     */
    static final String COLUMN_KEY = "key";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_UID = "uid";
    static final String COLUMN_MP4 = "mp4";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_CREATED_AT = "createdAt";
    static final String COLUMN_UPDATED_AT = "updatedAt";
    static final String COLUMN_THUMBNAIL = "thumbnail";
    static final String COLUMN_ORIGIN = "origin";
    static final String COLUMN_PUBLISHED = "published";

    String key;
    int type = TYPE_CACHED;
    String uid;
    String mp4;
    long duration;
    long createdAt;
    long updatedAt;
    int published;
    String thumbnail;
    String origin;

    /**
     * Used only by fromCursor, which fills every field from a row.
     */
    private VideoModel() {
    }

    /**
     * Columns are looked up by name, so the cursor's column order does not matter, but every named
     * column must be present.
     */
    static VideoModel fromCursor(Cursor cursor) {
        VideoModel model = new VideoModel();
        model.key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        model.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        model.uid = cursor.getString(cursor.getColumnIndex(COLUMN_UID));
        model.mp4 = cursor.getString(cursor.getColumnIndex(COLUMN_MP4));
        model.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
        model.thumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        model.createdAt = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        model.published = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLISHED));
        model.origin = cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN));

        return model;
    }

    public VideoModel(String videoPath, String thumbnail, long duration, int videoType,
                      String currentUid) {
        uid = currentUid;
        mp4 = videoPath;
        this.duration = duration;
        this.thumbnail = thumbnail;
        // A new record has equal createdAt and updatedAt; only createdAt is later changed, by
        // VideoDatabase.markRecent.
        createdAt = updatedAt = System.currentTimeMillis();
        published = 0;
        type = videoType;

        // Key and origin are both the decimal createdAt, e.g. createdAt 12345 gives key "12345";
        // two models made in the same millisecond get the same key, and the OR IGNORE insert keeps
        // only the first.
        key = origin = String.valueOf(createdAt);
    }

    public long getDuration() {
        return duration;
    }

    public String getMp4() {
        return mp4;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Order must match the table's columns, because VideoDatabase binds these values positionally.
     */
    Object[] toRowValues() {
        return new Object[]{
                key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin
        };
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        // This text is what the insert log line prints for a model.
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4 + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnail + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
