/*
 * Holds one session's set of six DAOs over a shared database. The constructor clones each DAO
 * configuration from the master's map, gives the clone an identity scope of the requested type,
 * builds the DAO from it with this session, and then registers the DAO under an entity class so
 * the base session's generic entity operations can find it. clearAllDaoCaches empties those
 * per-session scopes. The getters return the DAOs built once in the constructor.
 */
package com.bradedex.zzplay.db.autogenerate;

import com.bradedex.zzplay.db.bean.MatchResult;
import com.bradedex.zzplay.db.bean.MaterialData;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    /**
     * Per-session copies of the master's configurations; each carries this session's identity
     * scope, so cached entities are not shared between sessions.
     */
    private final DaoConfig   homePageDataDaoConfig;

    private final DaoConfig   materialDataDaoConfig;

    private final DaoConfig   playDataDaoConfig;

    private final DaoConfig   userInfoDataDaoConfig;
    private final DaoConfig   userPlayInfoDaoConfig;

    private final DaoConfig   userPlayDataDaoConfig;

    private final HomePageDataDao            homePageDataDao;

    private final MaterialDataDao            materialDataDao;

    private final PlayDataDao                playDataDao;

    private final UserInfoDataDao            userInfoDataDao;

    private final UserPlayDataDao            userPlayDataDao;
    private final UserPlayInfoDao            userPlayInfoDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from altering the master's shared config; get returns
        // null, and clone then throws, for any DAO class DaoMaster did not register.
        homePageDataDaoConfig = daoConfigMap.get(HomePageDataDao.class).clone();
        homePageDataDaoConfig.initIdentityScope(type);

        materialDataDaoConfig = daoConfigMap.get(MaterialDataDao.class).clone();
        materialDataDaoConfig.initIdentityScope(type);

        playDataDaoConfig = daoConfigMap.get(PlayDataDao.class).clone();
        playDataDaoConfig.initIdentityScope(type);

        userInfoDataDaoConfig = daoConfigMap.get(UserInfoDataDao.class).clone();
        userInfoDataDaoConfig.initIdentityScope(type);
        
        userPlayDataDaoConfig = daoConfigMap.get(UserPlayDataDao.class).clone();
        userPlayDataDaoConfig.initIdentityScope(type);

        userPlayInfoDaoConfig = daoConfigMap.get(UserPlayInfoDao.class).clone();
        userPlayInfoDaoConfig.initIdentityScope(type);


        // DAOs are built only after all configs are ready, since each takes its config and this
        // session.
        homePageDataDao = new HomePageDataDao(homePageDataDaoConfig, this);
        materialDataDao = new MaterialDataDao(materialDataDaoConfig, this);
        playDataDao = new PlayDataDao(playDataDaoConfig, this);
        userInfoDataDao = new UserInfoDataDao(userInfoDataDaoConfig, this);
        userPlayDataDao = new UserPlayDataDao(userPlayDataDaoConfig, this);
        userPlayInfoDao = new UserPlayInfoDao(userPlayInfoDaoConfig, this);


        // Each entity class maps to one DAO for generic session calls such as insert or load; here
        // PlayRecord goes to homePageDataDao and MatchResult to userPlayInfoDao.
        registerDao(PlayRecord.class, homePageDataDao);
        registerDao(MaterialData.class, materialDataDao);
        registerDao(PlayData.class, playDataDao);
        registerDao(UserInfoData.class, userInfoDataDao);
        registerDao(UserPlayData.class, userPlayDataDao);
        registerDao(MatchResult.class, userPlayInfoDao);
    }
    
    public void clearAllDaoCaches()
    {
        // Drops cached entities in every scope, so later loads read from the database again; the
        // DAOs and configs stay in use.
        homePageDataDaoConfig.clearIdentityScope();
        materialDataDaoConfig.clearIdentityScope();
        playDataDaoConfig.clearIdentityScope();
        userInfoDataDaoConfig.clearIdentityScope();
        userPlayDataDaoConfig.clearIdentityScope();
        userPlayInfoDaoConfig.clearIdentityScope();
    }

    public HomePageDataDao getHomePageDataDao() {
        return homePageDataDao;
    }

    public MaterialDataDao getMaterialDataDao() {
        return materialDataDao;
    }

    public PlayDataDao getPlayDataDao() {
        return playDataDao;
    }

    public UserInfoDataDao getUserInfoDataDao() {
        return userInfoDataDao;
    }

    public UserPlayDataDao getUserPlayDataDao() {
        return userPlayDataDao;
    }
    public UserPlayInfoDao getUserPlayInfoDao() {
        return userPlayInfoDao;
    }


}
