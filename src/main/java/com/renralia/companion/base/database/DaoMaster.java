/*
 * greenDAO schema master for version 1: it registers the two DAO classes, creates their tables,
 * and hands out DaoSessions that share its database and DAO configurations. OpenHelper creates the
 * tables on a new database file. createAllTables with ifNotExists true can also run on an existing
 * database without failing.
 */
package com.renralia.companion.base.database;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The local database's schema: creates its tables and opens sessions over it.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to both the master and the open helper, so the file's version and the registered
     * schema agree.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        LocalAppDao.createTable(db, ifNotExists);
        InnerListDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(LocalAppDao.class);
        registerDaoClass(InnerListDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Sessions default to a session-wide identity scope, so loading the same row twice in one
        // session gives back the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file, creating its tables the first time.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough here because the tables cannot exist yet in a newly created file.
            createAllTables(db, false);
        }
    }
}
