/*
 * Sets up a greenDAO database at schema version 4 covering six DAO classes. createAllTables and
 * dropAllTables apply the same flag to each DAO's table in turn; OpenHelper builds every table
 * when a database file is first created, and DevOpenHelper rebuilds them from scratch on a version
 * change. A DaoMaster registers the six DAO classes so that each DaoSession it hands out can clone
 * their configurations. newDevSession chains these steps: helper, then writable database, then
 * master, then session.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 4): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed to the open helper, which compares it with the version stored in the database file;
     * raising it sends existing databases through onUpgrade.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        HomePageDataDao.createTable(db, ifNotExists);
        MaterialDataDao.createTable(db, ifNotExists);
        PlayDataDao.createTable(db, ifNotExists);
        UserInfoDataDao.createTable(db, ifNotExists);
        UserPlayDataDao.createTable(db, ifNotExists);
        UserPlayInfoDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        HomePageDataDao.dropTable(db, ifExists);
        MaterialDataDao.dropTable(db, ifExists);
        PlayDataDao.dropTable(db, ifExists);
        UserInfoDataDao.dropTable(db, ifExists);
        UserPlayDataDao.dropTable(db, ifExists);
        UserPlayInfoDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade to subclasses; only table creation is shared here.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because this runs on a new database or, through DevOpenHelper, right
            // after every table was dropped.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true lets the drop go through even if some tables are absent; every stored
            // row is lost before onCreate rebuilds empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, which DaoSession looks up by DAO class; a class not
        // registered here would make that lookup return null.
        registerDaoClass(HomePageDataDao.class);
        registerDaoClass(MaterialDataDao.class);
        registerDaoClass(PlayDataDao.class);
        registerDaoClass(UserInfoDataDao.class);
        registerDaoClass(UserPlayDataDao.class);
        registerDaoClass(UserPlayInfoDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }


	public static DaoSession newDevSession(Context context,
			String name) {
		
        DatabaseOpenHelper helper = new DaoMaster.DevOpenHelper(
				context, name);
		
		// Opening the writable database is what triggers onCreate or onUpgrade on the helper.
		Database db = helper.getWritableDb();
		DaoMaster daoMaster = new DaoMaster(db);
		return daoMaster.newSession();
	}
}
