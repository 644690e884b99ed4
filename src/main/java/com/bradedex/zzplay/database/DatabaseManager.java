/*
 * Opens the app's greenDAO database "zzplay.db" lazily, on the first getDaoSession call, and keeps
 * one static DaoSession that DataRepository uses for every query. The volatile instance with
 * double-checked locking lets concurrent first callers build only one manager, and the constructor
 * assigns the session. Because the context comes from CiDaoApplication.getAppContext, the first
 * call must come after the application's onCreate. MigrationOpenHelper migrates the listed tables
 * when the schema version rises.
 */
package com.bradedex.zzplay.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.db.autogenerate.DaoMaster;
import com.bradedex.zzplay.db.autogenerate.DaoSession;
import com.bradedex.zzplay.db.autogenerate.HomePageDataDao;
import com.bradedex.zzplay.db.autogenerate.MaterialDataDao;
import com.bradedex.zzplay.db.autogenerate.PlayDataDao;
import com.bradedex.zzplay.db.autogenerate.UserInfoDataDao;
import com.bradedex.zzplay.db.autogenerate.UserPlayDataDao;
import com.bradedex.zzplay.db.autogenerate.UserPlayInfoDao;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class DatabaseManager {
    private static volatile DatabaseManager instance = null;
    private static DaoSession daoSession = null;

    private DatabaseManager(Context context) {
        MigrationOpenHelper helper = new MigrationOpenHelper(context, "zzplay.db", null);
        Database db = helper.getEncryptedWritableDb("YOUR_DB_PASSWORD");
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public static DaoSession getDaoSession() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    // This uses the application context rather than an activity, so the open
                    // database does not hold a reference to any screen.
                    instance = new DatabaseManager(CiDaoApplication.getAppContext());
                }
            }
        }

        return daoSession;
    }

    public int getDbVersion() {
        return 4;
    }

    public static class MigrationOpenHelper extends DaoMaster.OpenHelper {
        public MigrationOpenHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * MigrationHelper carries the rows of the six listed tables across a schema change, and
         * the listener drops and recreates every table through DaoMaster. A new DAO must be added
         * to this list for its rows to be carried over.
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            StringBuilder value = new StringBuilder();
            value.append("oldVersion = ")
                    .append(oldVersion)
                    .append(", newVersion = ")
                    .append(newVersion);

            // migrate existing tables, recreating them through DaoMaster
            MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {

                @Override
                public void onCreateAllTables(Database db, boolean ifNotExists) {
                    DaoMaster.createAllTables(db, ifNotExists);
                }

                @Override
                public void onDropAllTables(Database db, boolean ifExists) {
                    DaoMaster.dropAllTables(db, ifExists);
                }
            }, PlayDataDao.class, UserPlayInfoDao.class, UserPlayDataDao.class, UserInfoDataDao.class,
                    HomePageDataDao.class, MaterialDataDao.class);
        }
    }

}
