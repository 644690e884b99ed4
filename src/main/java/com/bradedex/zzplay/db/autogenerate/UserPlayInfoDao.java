/*
 * Maps MatchResult objects to the user_play_info table through greenDAO's AbstractDao, keyed by
 * the Long id in _id. Two list fields do not fit a column directly: the ArrayList<Integer> of
 * matched message ids and the ArrayList<Long> of their timestamps. Each passes through a converter
 * held by this DAO, becoming a TEXT value in bindValues and turned back into a list in readEntity.
 * The column order id, userId, playId, matchedMsgIds, matchedMsgIdsTimestamp, text links the
 * Properties ordinals, the CREATE TABLE statement, the bind indexes and the cursor offsets.
 * updateKeyAfterInsert writes the inserted row id into the entity.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.database.IntegerListConverter;
import com.bradedex.zzplay.database.LongListConverter;
import com.bradedex.zzplay.db.bean.MatchResult;

import java.util.ArrayList;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "user_play_info".
*/
public class UserPlayInfoDao extends AbstractDao<MatchResult, Long> {

    public static final String TABLENAME = "user_play_info";

    /**
     * Properties of entity MatchResult.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The entity type is MatchResult although the table and DAO are named user_play_info.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, int.class, "userId", false, "USER_ID");
        public final static Property PlayId = new Property(2, int.class, "playId", false, "PLAY_ID");
        /**
         * Declared String because that is the column type; the entity field is a list converted by
         * matchedMsgIdsConverter.
         */
        public final static Property MatchedMsgIds = new Property(3, String.class, "matchedMsgIds", false, "MATCHED_MSG_IDS");
        public final static Property MatchedMsgIdsTimestamp = new Property(4, String.class, "matchedMsgIdsTimestamp", false, "MATCHED_MSG_IDS_TIMESTAMP");
        public final static Property Text = new Property(5, String.class, "text", false, "TEXT");
    }

    /**
     * One converter instance per list column, created with the DAO and used by both bindValues
     * variants and both readEntity forms.
     */
    private final IntegerListConverter matchedMsgIdsConverter = new IntegerListConverter();
    private final LongListConverter matchedMsgIdsTimestampConverter = new LongListConverter();

    public UserPlayInfoDao(DaoConfig config) {
        super(config);
    }
    
    public UserPlayInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"user_play_info\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"PLAY_ID\" INTEGER NOT NULL ," + // 2: playId
                "\"MATCHED_MSG_IDS\" TEXT," + // 3: matchedMsgIds
                "\"MATCHED_MSG_IDS_TIMESTAMP\" TEXT," + // 4: matchedMsgIdsTimestamp
                "\"TEXT\" TEXT);"); // 5: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_play_info\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MatchResult entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getPlayId());
 
        ArrayList<Integer> matchedMsgIds = entity.getMatchedMsgIds();
        if (matchedMsgIds != null) {
            // Only a non-null list reaches the converter; a null list leaves the column NULL, and
            // readEntity turns NULL back into a null list.
            stmt.bindString(4, matchedMsgIdsConverter.convertToDatabaseValue(matchedMsgIds));
        }
 
        ArrayList<Long> matchedMsgIdsTimestamp = entity.getMatchedMsgIdsTimestamp();
        if (matchedMsgIdsTimestamp != null) {
            // The timestamp list is converted on its own into column 5, so nothing here keeps it
            // the same length as matchedMsgIds.
            stmt.bindString(5, matchedMsgIdsTimestampConverter.convertToDatabaseValue(matchedMsgIdsTimestamp));
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MatchResult entity) {
        // Same bindings and conversions as the SQLiteStatement variant; the converters run again
        // on each bind.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getPlayId());
 
        ArrayList<Integer> matchedMsgIds = entity.getMatchedMsgIds();
        if (matchedMsgIds != null) {
            stmt.bindString(4, matchedMsgIdsConverter.convertToDatabaseValue(matchedMsgIds));
        }
 
        ArrayList<Long> matchedMsgIdsTimestamp = entity.getMatchedMsgIdsTimestamp();
        if (matchedMsgIdsTimestamp != null) {
            stmt.bindString(5, matchedMsgIdsTimestampConverter.convertToDatabaseValue(matchedMsgIdsTimestamp));
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }
    }

    @Override
    public Long getKey(MatchResult entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MatchResult entity){
        // The entity must not be null; the result is true once an id is set.
        return entity.getId() != null;
    }

    @Override
    public MatchResult readEntity(Cursor cursor, int offset) {
        // A NULL list column yields a null list without calling the converter; otherwise the
        // stored text is passed to the same converter that wrote it. With offset 0 the lists come
        // from columns 3 and 4.
        MatchResult entity = new MatchResult( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // userId
            cursor.getInt(offset + 2), // playId
            cursor.isNull(offset + 3) ? null : matchedMsgIdsConverter.convertToEntityProperty(cursor.getString(offset + 3)), // matchedMsgIds
            cursor.isNull(offset + 4) ? null : matchedMsgIdsTimestampConverter.convertToEntityProperty(cursor.getString(offset + 4)), // matchedMsgIdsTimestamp
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // text
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MatchResult entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setPlayId(cursor.getInt(offset + 2));
        // Refilling an entity replaces each list with the converter's result, or with null for a
        // NULL column.
        entity.setMatchedMsgIds(cursor.isNull(offset + 3) ? null : matchedMsgIdsConverter.convertToEntityProperty(cursor.getString(offset + 3)));
        entity.setMatchedMsgIdsTimestamp(cursor.isNull(offset + 4) ? null : matchedMsgIdsTimestampConverter.convertToEntityProperty(cursor.getString(offset + 4)));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    protected final Long updateKeyAfterInsert(MatchResult entity, long rowId) {
        // Row id 15 from an insert sets id 15, so later updates of this entity target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
