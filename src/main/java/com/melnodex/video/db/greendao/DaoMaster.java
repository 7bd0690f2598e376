/*
 * The master registers VideoAlbumDao's table configuration, each newSession builds a DaoSession
 * from it, and DevOpenHelper creates or replaces the table when the database is opened. Raising
 * SCHEMA_VERSION makes onUpgrade run on existing databases.
 */
package com.melnodex.video.db.greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The video database's schema and sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Must happen here so daoConfigMap holds the config that DaoSession looks up.
        registerDaoClass(VideoAlbumDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session scope, loading the same key twice in one session returns the same
        // object.
        return newSession(IdentityScopeType.Session);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Drops and recreates the tables on a schema change.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Runs only on a new database, so the table cannot already exist.
            VideoAlbumDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every stored album is lost on an upgrade; the table is then recreated empty.
            VideoAlbumDao.dropTable(db, true);
            onCreate(db);
        }
    }
}
