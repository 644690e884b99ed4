/*
 * Maps UserPlayData objects to user_play_data through greenDAO's AbstractDao, keyed by the Long id
 * in _id. The fixed order id, userId, msgId, playId, msgType, msgData, text ties the Properties
 * ordinals to the CREATE TABLE columns, to bind indexes one higher and to cursor columns at offset
 * + ordinal. Four of the fields are primitive ints, stored NOT NULL and bound and read with no
 * null check; only msgData and text may be NULL. bindValues serves writes, readEntity and readKey
 * serve reads, and updateKeyAfterInsert gives an inserted entity its row id.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.db.bean.UserPlayData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "user_play_data".
*/
public class UserPlayDataDao extends AbstractDao<UserPlayData, Long> {

    public static final String TABLENAME = "user_play_data";

    /**
     * Properties of entity UserPlayData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinals 1 to 4 are all ints; here userId is an int, unlike the String userId column of
         * user_info_data.
         */
        public final static Property UserId = new Property(1, int.class, "userId", false, "USER_ID");
        public final static Property MsgId = new Property(2, int.class, "msgId", false, "MSG_ID");
        public final static Property PlayId = new Property(3, int.class, "playId", false, "PLAY_ID");
        public final static Property MsgType = new Property(4, int.class, "msgType", false, "MSG_TYPE");
        public final static Property MsgData = new Property(5, String.class, "msgData", false, "MSG_DATA");
        public final static Property Text = new Property(6, String.class, "text", false, "TEXT");
    }

    public UserPlayDataDao(DaoConfig config) {
        super(config);
    }
    
    public UserPlayDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each int field gets INTEGER NOT NULL; only the two String fields are nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"user_play_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"MSG_ID\" INTEGER NOT NULL ," + // 2: msgId
                "\"PLAY_ID\" INTEGER NOT NULL ," + // 3: playId
                "\"MSG_TYPE\" INTEGER NOT NULL ," + // 4: msgType
                "\"MSG_DATA\" TEXT," + // 5: msgData
                "\"TEXT\" TEXT);"); // 6: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_play_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserPlayData entity) {
        // Clearing matters for the two nullable Strings: a null msgData or text is skipped below
        // and must end up NULL, not a value left from an earlier binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The four int fields bind unconditionally at parameters 2 to 5, widened to long.
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getMsgId());
        stmt.bindLong(4, entity.getPlayId());
        stmt.bindLong(5, entity.getMsgType());
 
        String msgData = entity.getMsgData();
        if (msgData != null) {
            stmt.bindString(6, msgData);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(7, text);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserPlayData entity) {
        // Mirrors the SQLiteStatement variant; both must use parameters 1 to 7 in the same order.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getMsgId());
        stmt.bindLong(4, entity.getPlayId());
        stmt.bindLong(5, entity.getMsgType());
 
        String msgData = entity.getMsgData();
        if (msgData != null) {
            stmt.bindString(6, msgData);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(7, text);
        }
    }

    @Override
    public Long getKey(UserPlayData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserPlayData entity){
        // Requires a non-null entity; false means no id is set yet.
        return entity.getId() != null;
    }

    @Override
    public UserPlayData readEntity(Cursor cursor, int offset) {
        // With offset 0 the ints come from columns 1 to 4, and msgData and text from columns 5 and
        // 6.
        UserPlayData entity = new UserPlayData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // userId
            cursor.getInt(offset + 2), // msgId
            cursor.getInt(offset + 3), // playId
            cursor.getInt(offset + 4), // msgType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msgData
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // text
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UserPlayData entity, int offset) {
        // Sets all seven fields from the cursor, so nothing from the entity's previous state
        // survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setMsgId(cursor.getInt(offset + 2));
        entity.setPlayId(cursor.getInt(offset + 3));
        entity.setMsgType(cursor.getInt(offset + 4));
        entity.setMsgData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    protected final Long updateKeyAfterInsert(UserPlayData entity, long rowId) {
        // Row id 3 from an insert becomes both the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
