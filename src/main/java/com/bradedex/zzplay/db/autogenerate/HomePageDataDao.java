/*
 * Maps PlayRecord objects to the home_page_data SQLite table through greenDAO. Properties fixes
 * each field's ordinal and column name. createTable and dropTable issue the schema statements,
 * bindValues copies an entity into statement parameters, and readEntity copies a cursor row back.
 * The ordinal order must match the CREATE column order, the bind index (ordinal plus one) and the
 * cursor position (offset plus ordinal).
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.db.bean.PlayRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "home_page_data".
*/
public class HomePageDataDao extends AbstractDao<PlayRecord, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "home_page_data";

    /**
     * Properties of entity PlayRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key in column "_id". A null Long marks a record not yet
         * inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Primitive int fields map to NOT NULL columns, so they are bound and read without null
         * checks.
         */
        public final static Property UserId = new Property(1, int.class, "userId", false, "USER_ID");
        public final static Property PlayId = new Property(2, int.class, "playId", false, "PLAY_ID");
        public final static Property ShareContent = new Property(3, String.class, "shareContent", false, "SHARE_CONTENT");
        public final static Property Text = new Property(4, String.class, "text", false, "TEXT");
    }

    public HomePageDataDao(DaoConfig config) {
        super(config);
    }
    
    public HomePageDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS", so running it
        // against an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert with no id bound lets
        // the database assign one.
        db.execSQL("CREATE TABLE " + constraint + "\"home_page_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"PLAY_ID\" INTEGER NOT NULL ," + // 2: playId
                "\"SHARE_CONTENT\" TEXT," + // 3: shareContent
                "\"TEXT\" TEXT);"); // 4: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"home_page_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PlayRecord entity) {
        // Null fields are skipped rather than bound, so clearing first resets every parameter to
        // NULL instead of leaving a value from a previous entity on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // userId goes to parameter 2 and playId to 3, matching ordinals 1 and 2.
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getPlayId());
 
        String shareContent = entity.getShareContent();
        if (shareContent != null) {
            stmt.bindString(4, shareContent);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PlayRecord entity) {
        // Does the same binding for greenDAO's Database statement type; both overloads must change
        // together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getPlayId());
 
        String shareContent = entity.getShareContent();
        if (shareContent != null) {
            stmt.bindString(4, shareContent);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(5, text);
        }
    }

    @Override
    public Long getKey(PlayRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PlayRecord entity){
        // Unlike getKey, this expects a non-null entity.
        return entity.getId() != null;
    }

    @Override
    public PlayRecord readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row: with offset 2, id is read from
        // column 2 and text from column 6.
        PlayRecord entity = new PlayRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // userId
            cursor.getInt(offset + 2), // playId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // shareContent
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // text
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PlayRecord entity, int offset) {
        // Overwrites every field of an existing entity from the row, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setPlayId(cursor.getInt(offset + 2));
        entity.setShareContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    @Override
    protected final Long updateKeyAfterInsert(PlayRecord entity, long rowId) {
        // Stores the new rowid in the entity so later updates and deletes address the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
