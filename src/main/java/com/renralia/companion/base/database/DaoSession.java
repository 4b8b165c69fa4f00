/*
 * Builds one DAO per entity from the master's configuration map, each with its own identity scope
 * of the requested type. It registers them so the session can send generic entity operations to
 * the right DAO.
 */
package com.renralia.companion.base.database;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The local database's session: its DAOs share one connection and identity scope.
 */
public class DaoSession extends AbstractDaoSession {
    private final LocalAppDao localAppDao;
    private final InnerListDao innerListDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The configuration is cloned so that this session's identity scope stays apart from other
        // sessions built from the same map; the map must contain both DAO classes.
        DaoConfig localAppConfig = daoConfigMap.get(LocalAppDao.class).clone();
        localAppConfig.initIdentityScope(type);
        DaoConfig innerListConfig = daoConfigMap.get(InnerListDao.class).clone();
        innerListConfig.initIdentityScope(type);

        localAppDao = new LocalAppDao(localAppConfig, this);
        innerListDao = new InnerListDao(innerListConfig, this);
        // Links each entity class to its DAO for the session's generic insert, load and delete
        // calls.
        registerDao(LocalApp.class, localAppDao);
        registerDao(InnerList.class, innerListDao);
    }

    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    public InnerListDao getInnerListDao() {
        return innerListDao;
    }
}
