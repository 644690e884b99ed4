/*
 * Maps UserInfoData objects to the user_info_data table through greenDAO's AbstractDao, keyed by
 * the Long id in _id. Ten columns keep one fixed order across the Properties ordinals, the CREATE
 * TABLE text, the bindValues indexes and the readEntity offsets. Only id and the int myUserId are
 * not plain strings; every other field, including the counts, is stored as nullable TEXT. Writes
 * go through bindValues, reads through readEntity or readKey, and an insert hands the new row id
 * back through updateKeyAfterInsert.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.db.bean.UserInfoData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "user_info_data".
*/
public class UserInfoDataDao extends AbstractDao<UserInfoData, Long> {

    public static final String TABLENAME = "user_info_data";

    /**
     * Properties of entity UserInfoData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * myUserId is a primitive int and so NOT NULL in the table, while userId at ordinal 2 is a
         * separate nullable String column.
         */
        public final static Property MyUserId = new Property(1, int.class, "myUserId", false, "MY_USER_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        /**
         * The counts are Strings stored as TEXT, so SQL ordering on them compares characters, not
         * numbers: "10" sorts before "9".
         */
        public final static Property FansCount = new Property(3, String.class, "fansCount", false, "FANS_COUNT");
        public final static Property FollowCount = new Property(4, String.class, "followCount", false, "FOLLOW_COUNT");
        public final static Property LikeCount = new Property(5, String.class, "likeCount", false, "LIKE_COUNT");
        public final static Property UserName = new Property(6, String.class, "userName", false, "USER_NAME");
        public final static Property UserSlogan = new Property(7, String.class, "userSlogan", false, "USER_SLOGAN");
        public final static Property UserGender = new Property(8, String.class, "userGender", false, "USER_GENDER");
        /**
         * The last ordinal, 9, gives bind index 10 and cursor column offset + 9.
         */
        public final static Property TargetUserId = new Property(9, String.class, "targetUserId", false, "TARGET_USER_ID");
    }

    public UserInfoDataDao(DaoConfig config) {
        super(config);
    }
    
    public UserInfoDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the CREATE fails if the table already exists; with true it leaves
        // an existing table and its rows as they are.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"user_info_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MY_USER_ID\" INTEGER NOT NULL ," + // 1: myUserId
                "\"USER_ID\" TEXT," + // 2: userId
                "\"FANS_COUNT\" TEXT," + // 3: fansCount
                "\"FOLLOW_COUNT\" TEXT," + // 4: followCount
                "\"LIKE_COUNT\" TEXT," + // 5: likeCount
                "\"USER_NAME\" TEXT," + // 6: userName
                "\"USER_SLOGAN\" TEXT," + // 7: userSlogan
                "\"USER_GENDER\" TEXT," + // 8: userGender
                "\"TARGET_USER_ID\" TEXT);"); // 9: targetUserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails; dropping removes every row stored
        // in the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_info_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfoData entity) {
        // Without this, a field that is null now but was set in an entity bound earlier to the
        // same statement would keep the old value, since null fields are skipped rather than
        // bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so an insert lets SQLite pick the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The int is widened to long for bindLong; parameter 2 matches ordinal 1.
        stmt.bindLong(2, entity.getMyUserId());
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
 
        String fansCount = entity.getFansCount();
        if (fansCount != null) {
            stmt.bindString(4, fansCount);
        }
 
        String followCount = entity.getFollowCount();
        if (followCount != null) {
            stmt.bindString(5, followCount);
        }
 
        String likeCount = entity.getLikeCount();
        if (likeCount != null) {
            stmt.bindString(6, likeCount);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(7, userName);
        }
 
        String userSlogan = entity.getUserSlogan();
        if (userSlogan != null) {
            stmt.bindString(8, userSlogan);
        }
 
        String userGender = entity.getUserGender();
        if (userGender != null) {
            stmt.bindString(9, userGender);
        }
 
        // targetUserId binds at 10, the highest parameter, which maps to the last column of the
        // table.
        String targetUserId = entity.getTargetUserId();
        if (targetUserId != null) {
            stmt.bindString(10, targetUserId);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfoData entity) {
        // The DatabaseStatement variant repeats the SQLiteStatement bindings index for index; a
        // column change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMyUserId());
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
 
        String fansCount = entity.getFansCount();
        if (fansCount != null) {
            stmt.bindString(4, fansCount);
        }
 
        String followCount = entity.getFollowCount();
        if (followCount != null) {
            stmt.bindString(5, followCount);
        }
 
        String likeCount = entity.getLikeCount();
        if (likeCount != null) {
            stmt.bindString(6, likeCount);
        }
 
        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(7, userName);
        }
 
        String userSlogan = entity.getUserSlogan();
        if (userSlogan != null) {
            stmt.bindString(8, userSlogan);
        }
 
        String userGender = entity.getUserGender();
        if (userGender != null) {
            stmt.bindString(9, userGender);
        }
 
        String targetUserId = entity.getTargetUserId();
        if (targetUserId != null) {
            stmt.bindString(10, targetUserId);
        }
    }

    @Override
    public Long getKey(UserInfoData entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserInfoData entity){
        // True only once the entity has an id, either set by the caller or by
        // updateKeyAfterInsert; a null entity throws here.
        return entity.getId() != null;
    }

    @Override
    public UserInfoData readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order; with offset 0, USER_ID is read from
        // column 2 and TARGET_USER_ID from column 9.
        UserInfoData entity = new UserInfoData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // myUserId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fansCount
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // followCount
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // likeCount
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userSlogan
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // userGender
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // targetUserId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UserInfoData entity, int offset) {
        // Refills an existing entity field by field from the same columns as the constructor form,
        // so a NULL column resets its field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMyUserId(cursor.getInt(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFansCount(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFollowCount(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLikeCount(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserSlogan(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUserGender(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTargetUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column, giving null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    protected final Long updateKeyAfterInsert(UserInfoData entity, long rowId) {
        // Keeps the entity's id equal to the inserted row: row id 42 sets id 42 and is returned as
        // the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
