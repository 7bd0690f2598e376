/*
 * Builds the session's VideoAlbumDao from the master's shared config and registers it for
 * VideoAlbum.
 */
package com.melnodex.video.db.greendao;

import com.melnodex.video.bean.VideoAlbum;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {
    private final VideoAlbumDao videoAlbumDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning gives this session its own identity scope without touching the master's config;
        // get returns null if VideoAlbumDao was never registered with the master.
        DaoConfig config = daoConfigMap.get(VideoAlbumDao.class).clone();
        config.initIdentityScope(type);
        videoAlbumDao = new VideoAlbumDao(config, this);
        // Lets the session's generic entity methods find the DAO by the VideoAlbum class.
        registerDao(VideoAlbum.class, videoAlbumDao);
    }

    public VideoAlbumDao getVideoAlbumDao() {
        return videoAlbumDao;
    }
}
