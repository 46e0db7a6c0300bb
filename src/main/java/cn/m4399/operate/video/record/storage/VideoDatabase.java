/*
 * Stores video records in a SQLite file under the app's private "databases" directory, one table
 * per instance, with columns that match VideoModel. The constructor creates the file, throwing
 * SQLException if it cannot, then prebuilds the insert and select SQL and creates the table if it
 * is absent. If table setup fails, `available` stays false, and every later operation does nothing
 * or returns an empty result. Each operation opens the database, works, and closes it again, so no
 * connection is kept between calls. Queries return rows newest first by createdAt.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.support.SdkCore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manage database for every file info in storage.
 * <p>
 * - Query model with type;
 * <p>
 * - Insert new model;
 */
class VideoDatabase {

    // Use lock to manager access to db.
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Both views come from one fair lock, so read-side and write-side opens wait for each other in
     * arrival order; each is held only while openOrCreateDatabase runs.
     */
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    private final File databaseFile;
    private final String tableName, insertSql, selectSql, orderBy;
    /**
     * Set once in the constructor; when false, insert, deleteByKey, markRecent and all queries
     * skip the database entirely.
     */
    private final boolean available;

    VideoDatabase(String name, String table) {
        // ensureDatabaseFile returns null when the directory or file cannot be created, so a
        // constructed instance never has a null databaseFile.
        databaseFile = ensureDatabaseFile(name);
        if (databaseFile == null) {
            throw new SQLException("Create database failed!");
        }

        tableName = table;
        // Ten positional placeholders, filled in the column order of buildCreateTableSql by
        // VideoModel.toRowValues; OR IGNORE turns an insert with an existing key into a silent
        // no-op.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        // Appended to every query, so results run newest first and the first element of any result
        // is the most recently created or marked row.
        orderBy = "ORDER BY createdAt DESC";

        // A setup SQLException is logged and swallowed here, so construction still succeeds but
        // with available false.
        boolean initialed = false;
        try {
            initialed = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= 21) {
                ScreenRecordHelper.LOG.d("Init database error: {0}", e.getMessage());
            }
        }
        available = initialed;
    }

    private String buildCreateTableSql() {
        // The order here must match insertSql and toRowValues, because inserts bind by position;
        // key is the primary key.
        String fields[] = {
                VideoModel.COLUMN_KEY + " VARCHAR(32) PRIMARY KEY",
                VideoModel.COLUMN_TYPE + " INTEGER",
                VideoModel.COLUMN_UID + " VARCHAR(32)",
                VideoModel.COLUMN_MP4 + " VARCHAR(128)",
                VideoModel.COLUMN_DURATION + " INTEGER",
                VideoModel.COLUMN_THUMBNAIL + " VARCHAR(128)",
                VideoModel.COLUMN_CREATED_AT + " INTEGER",
                VideoModel.COLUMN_UPDATED_AT + " INTEGER",
                VideoModel.COLUMN_PUBLISHED + " INTEGER",
                VideoModel.COLUMN_ORIGIN + " VARCHAR(32)",
        };
        // For table op_video this yields "CREATE TABLE op_video (key VARCHAR(32) PRIMARY KEY, type
        // INTEGER, ..., origin VARCHAR(32))", with a separator between entries but none after the
        // last.
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i]);
            if (i < fields.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");

        return sb.toString();
    }

    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        // On an open failure the error is logged and null is returned; callers treat null as "skip
        // the operation".
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            ScreenRecordHelper.LOG.d("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return db;
    }

    private File ensureDatabaseFile(String name) {
        // getDir makes the directory if needed; the exists-or-mkdirs check covers the case where
        // it still is missing.
        File parent = SdkCore.getAppContext().getDir("databases", Context.MODE_PRIVATE);
        File db = null;
        if (parent.exists() || parent.mkdirs()) {
            File f = new File(parent.getAbsoluteFile() + File.separator + name);
            // An existing file is reused as is; a file that cannot be created leaves the result
            // null.
            if (f.exists()) {
                db = f;
            } else {
                try {
                    if (f.createNewFile()) {
                        db = f;
                    }
                } catch (IOException e) {
                    ScreenRecordHelper.LOG.d("create file failed {0}", e.getMessage());
                }
            }
        }

        return db;
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;

        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            ScreenRecordHelper.LOG.d("Open database error: {0}", e.getMessage());
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }

        return db;
    }

    /**
     * Returns true only when a writable database opened; the table is created only if
     * sqlite_master lists no table of this name, and the handle is closed in every case.
     * SQLException from the lookup or the create statement propagates to the constructor.
     */
    private boolean initTable() throws SQLException {
        SQLiteDatabase db = openForWrite();
        boolean initialed = false;
        try {
            if (db != null && db.isOpen() && !db.isReadOnly()) {

                // Look up the table.
                Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master"
                        + " WHERE tbl_name = '" + tableName + "'", null);

                // Create the specified table if needed.
                String sql = buildCreateTableSql();
                // A null cursor gives no answer about the table, so the create statement runs
                // unconditionally.
                if (c != null) {
                    try {
                        if (c.getCount() <= 0) {
                            db.execSQL(sql);
                        }
                    } finally {
                        c.close();
                    }
                } else {
                    db.execSQL(sql);
                }

                initialed = true;
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return initialed;
    }

    /**
     * where is raw SQL text spliced before orderBy, and args bind its ? placeholders; an
     * unavailable or unopenable database yields an empty array. The array is sized by getCount and
     * filled in cursor order.
     */
    private VideoModel[] queryModels(String where, String[] args) {
        int i = 0;
        VideoModel models[] = new VideoModel[0];

        SQLiteDatabase db = available ? openForRead() : null;
        if (available && db != null && db.isOpen()) {
            // For queryByType(1) on op_video this runs "SELECT * FROM op_video WHERE type=1 ORDER
            // BY createdAt DESC".
            Cursor cursor = db.rawQuery(selectSql + " " + where + " " + orderBy, args);
            ScreenRecordHelper.LOG.f("Query Model: {0} {1} {2}", selectSql, where, orderBy);
            if (cursor != null) {
                models = new VideoModel[cursor.getCount()];
                while (cursor.moveToNext()) {
                    models[i++] = VideoModel.fromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }

        return models;
    }

    void insert(VideoModel model) {
        SQLiteDatabase db = available ? openForWrite() : null;
        if (available && db != null && db.isOpen()) {
            // If execSQL throws, setTransactionSuccessful is skipped, so endTransaction rolls the
            // insert back and the error is only printed.
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toRowValues());
                ScreenRecordHelper.LOG.f("Add a new VideoModel {0} in TABLE {1}", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            db.close();
        }
    }

    /**
     * Removes the row with this primary key; a key with no row deletes nothing. Errors roll back
     * and are only printed.
     */
    void deleteByKey(String key) {
        SQLiteDatabase db = available ? openForWrite() : null;
        if (available && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                ScreenRecordHelper.LOG.f("Delete an VideoModel: {0}", key);
                db.delete(tableName, VideoModel.COLUMN_KEY + "=?", new String[]{key});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            db.close();
        }
    }

    /**
     * The integer is written straight into the SQL, so no bind arguments are needed.
     */
    VideoModel[] queryByType(int type) {
        return queryModels("WHERE " + VideoModel.COLUMN_TYPE + "=" + type, null);
    }

    /**
     * When several rows share the path, the newest by createdAt is returned; null when none match.
     */
    VideoModel queryByPath(String mp4) {
        VideoModel[] videoModels = queryModels(
                "WHERE " + VideoModel.COLUMN_MP4 + "=?", new String[]{mp4});

        if (videoModels.length > 0) {
            return videoModels[0];
        }

        return null;
    }

    /**
     * Sets every row with this mp4 path to TYPE_CACHED and stamps createdAt with the current time,
     * which moves those rows to the front of the newest-first ordering.
     */
    void markRecent(String videoPath) {
        SQLiteDatabase db = available ? openForWrite() : null;
        if (available && db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(VideoModel.COLUMN_TYPE, VideoModel.TYPE_CACHED);
            values.put(VideoModel.COLUMN_CREATED_AT, System.currentTimeMillis());
            db.beginTransaction();
            try {
                db.update(tableName, values, VideoModel.COLUMN_MP4 + "=?", new String[]{videoPath});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            db.close();
        }
    }

    /**
     * An empty where gives "SELECT * FROM op_video  ORDER BY createdAt DESC", i.e. every row,
     * newest first.
     */
    VideoModel[] queryAll() {
        return queryModels("", null);
    }
}
