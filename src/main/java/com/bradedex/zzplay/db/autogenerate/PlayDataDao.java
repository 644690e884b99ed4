/*
 * Maps PlayData objects to rows of the play_data table through greenDAO's AbstractDao, keyed by a
 * Long id stored in the _id column. The column order id, playId, playKey, playDisplayData, text
 * appears in four places: the Properties ordinals, the CREATE TABLE statement, the bind indexes
 * (ordinal + 1) and the cursor offsets (offset + ordinal). A column can only be moved or added by
 * changing all four together. On writes the base class calls bindValues, on reads readEntity or
 * readKey, and after an insert updateKeyAfterInsert copies the new row id into the entity.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.db.bean.PlayData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "play_data".
*/
public class PlayDataDao extends AbstractDao<PlayData, Long> {

    public static final String TABLENAME = "play_data";

    /**
     * Properties of entity PlayData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; the ordinal is also the cursor column that readEntity and
         * readKey read as offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive int, so the column is NOT NULL and the readers call getInt without an isNull
         * check.
         */
        public final static Property PlayId = new Property(1, int.class, "playId", false, "PLAY_ID");
        public final static Property PlayKey = new Property(2, String.class, "playKey", false, "PLAY_KEY");
        public final static Property PlayDisplayData = new Property(3, String.class, "playDisplayData", false, "PLAY_DISPLAY_DATA");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
    }

    public PlayDataDao(DaoConfig config) {
        super(config);
    }
    
    public PlayDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"play_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PLAY_ID\" INTEGER NOT NULL ," + // 1: playId
                "\"PLAY_KEY\" TEXT," + // 2: playKey
                "\"PLAY_DISPLAY_DATA\" TEXT," + // 3: playDisplayData
                "\"TEXT\" TEXT);"); // 4: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"play_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayData entity) {
        // Clearing first makes any nullable field skipped below go in as NULL instead of keeping a
        // value bound by an earlier use of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Parameter indexes are 1-based, one above the Property ordinal: playId has ordinal 1 and
        // binds at 2.
        stmt.bindLong(2, entity.getPlayId());
 
        String playKey = entity.getPlayKey();
        if (playKey != null) {
            stmt.bindString(3, playKey);
        }
 
        String playDisplayData = entity.getPlayDisplayData();
        if (playDisplayData != null) {
            stmt.bindString(4, playDisplayData);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PlayData entity) {
        // Same bindings as the SQLiteStatement variant above; the two must stay in step index for
        // index.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPlayId());
 
        String playKey = entity.getPlayKey();
        if (playKey != null) {
            stmt.bindString(3, playKey);
        }
 
        String playDisplayData = entity.getPlayDisplayData();
        if (playDisplayData != null) {
            stmt.bindString(4, playDisplayData);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
    }

    @Override
    public Long getKey(PlayData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PlayData entity){
        // Unlike getKey this dereferences the entity, so it must not be null.
        return entity.getId() != null;
    }

    @Override
    public PlayData readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row; with offset 0, _id is
        // column 0 and text is column 4.
        PlayData entity = new PlayData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // playId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // playKey
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // playDisplayData
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // text
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PlayData entity, int offset) {
        // Overwrites every field of an existing entity, setting nullable ones back to null when
        // their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlayId(cursor.getInt(offset + 1));
        entity.setPlayKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlayDisplayData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    protected final Long updateKeyAfterInsert(PlayData entity, long rowId) {
        // An entity inserted with a null id and given row id 7 ends up with id 7, which is also
        // the key returned.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
