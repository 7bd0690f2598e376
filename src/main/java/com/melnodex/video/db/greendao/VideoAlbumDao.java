/*
 * Maps VideoAlbum to the VIDEO_ALBUM table: createTable and dropTable manage the schema,
 * bindValues writes an entity into a statement and readEntity fills one from a cursor. The
 * Properties ordinals, the bind indexes (ordinal plus one) and the cursor offsets follow the same
 * column order, so a new column means changing all three. Inserts without an id get it from SQLite
 * through updateKeyAfterInsert.
 */
package com.melnodex.video.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melnodex.video.bean.VideoAlbum;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the table "VIDEO_ALBUM": the albums the user opened.
 */
public class VideoAlbumDao extends AbstractDao<VideoAlbum, Long> {
    public static final String TABLENAME = "VIDEO_ALBUM";

    public static class Properties {
        /**
         * Column order: 0 _id, 1 NAME, 2 PIC, 3 TIMESTAMP.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property Pic = new Property(2, String.class, "pic", false, "PIC");
        public static final Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
    }

    public VideoAlbumDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // An INTEGER PRIMARY KEY column is SQLite's rowid, so a NULL id on insert is given the
        // next row id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"VIDEO_ALBUM\" ("
                + "\"_id\" INTEGER PRIMARY KEY ,\"NAME\" TEXT,\"PIC\" TEXT,\"TIMESTAMP\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_ALBUM\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, VideoAlbum entity) {
        // Statements are reused, so without clearing a null name or pic would keep the previous
        // entity's value.
        stmt.clearBindings();
        // An unbound id stays NULL, which lets SQLite choose the key.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.name != null) {
            stmt.bindString(2, entity.name);
        }
        if (entity.pic != null) {
            stmt.bindString(3, entity.pic);
        }
        // Always bound, matching the column's NOT NULL.
        stmt.bindLong(4, entity.timestamp);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoAlbum entity) {
        // Wraps the platform statement so both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected VideoAlbum readEntity(Cursor cursor, int offset) {
        VideoAlbum entity = new VideoAlbum();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, VideoAlbum entity, int offset) {
        // offset + n reads the column with ordinal n, e.g. with offset 0 the timestamp is read at
        // 3.
        entity.id = readKey(cursor, offset);
        entity.name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.pic = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.timestamp = cursor.getLong(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(VideoAlbum entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so later updates and deletes
        // find the row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(VideoAlbum entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean hasKey(VideoAlbum entity) {
        // False for an album never inserted.
        return entity.id != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
