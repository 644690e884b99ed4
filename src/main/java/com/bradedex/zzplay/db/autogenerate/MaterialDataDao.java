/*
 * Maps MaterialData objects to the material_data table with greenDAO, using an id key and three
 * text columns: tag, content and text. Properties gives ordinals 0 to 3 and the column names.
 * createTable, both bindValues overloads and readEntity must all follow that same order. Writing
 * goes through bindValues; reading goes through readEntity, readKey and getKey.
 */
package com.bradedex.zzplay.db.autogenerate;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bradedex.zzplay.db.bean.MaterialData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "material_data".
*/
public class MaterialDataDao extends AbstractDao<MaterialData, Long> {

    /**
     * Same name as the quoted one in the CREATE and DROP statements.
     */
    public static final String TABLENAME = "material_data";

    /**
     * Properties of entity MaterialData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * A Long rather than a long, so an entity can exist with no id before its first insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The three text columns carry no NOT NULL, so each may hold null in both directions.
         */
        public final static Property Tag = new Property(1, String.class, "tag", false, "TAG");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
    }

    public MaterialDataDao(DaoConfig config) {
        super(config);
    }
    
    public MaterialDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, a second createTable on the same database fails because the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"material_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TAG\" TEXT," + // 1: tag
                "\"CONTENT\" TEXT," + // 2: content
                "\"TEXT\" TEXT);"); // 3: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping an absent table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"material_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MaterialData entity) {
        // Clearing first makes every skipped null field bind as NULL rather than as a value left
        // over from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With no id bound, _id gets NULL on insert and SQLite assigns the next rowid.
            stmt.bindLong(1, id);
        }
 
        String tag = entity.getTag();
        if (tag != null) {
            // The parameter index is the property ordinal plus one: tag is 2, content is 3 and
            // text is 4.
            stmt.bindString(2, tag);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MaterialData entity) {
        // Performs the same steps for greenDAO's Database statement type; keep it in step with the
        // overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String tag = entity.getTag();
        if (tag != null) {
            stmt.bindString(2, tag);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
    }

    @Override
    public Long getKey(MaterialData entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MaterialData entity){
        return entity.getId() != null;
    }

    @Override
    public MaterialData readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, each tested with isNull first so that a NULL
        // stays null in the entity.
        MaterialData entity = new MaterialData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tag
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // text
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MaterialData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTag(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, and returns null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    @Override
    protected final Long updateKeyAfterInsert(MaterialData entity, long rowId) {
        // The returned rowid becomes the entity's id, which hasKey then reports as present.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity by key.
        return true;
    }
    
}
