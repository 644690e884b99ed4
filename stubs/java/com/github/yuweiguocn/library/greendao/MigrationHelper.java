/*
 * Stand-in for the greenDAO upgrade helper com.github.yuweiguocn.library.greendao.MigrationHelper
 * (GreenDaoUpgradeHelper), which no registry serves. Only what DatabaseManager.MigrationOpenHelper
 * calls: migrate(db, listener, daoClasses...) keeps the rows of each DAO's table across a schema
 * change. Each existing table is copied to a temporary table, the listener drops and recreates all
 * tables, and the columns that the old and new table share are copied back.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private static final String TEMP_SUFFIX = "_MIGRATION_TEMP";

    private MigrationHelper() {
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            tables.add(new DaoConfig(db, daoClass).tablename);
        }

        List<String> saved = new ArrayList<>();
        for (String table : tables) {
            if (tableExists(db, table)) {
                String temp = table + TEMP_SUFFIX;
                db.execSQL("DROP TABLE IF EXISTS " + quote(temp));
                db.execSQL("CREATE TEMPORARY TABLE " + quote(temp) + " AS SELECT * FROM " + quote(table));
                saved.add(table);
            }
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, true);

        for (String table : saved) {
            restore(db, table, table + TEMP_SUFFIX);
        }
    }

    /**
     * Copies the shared columns back. A NOT NULL column without a default that the old table lacked
     * gets 0 (or "" for text), as greenDAO's primitive properties cannot hold NULL.
     */
    private static void restore(Database db, String table, String temp) {
        List<String> oldColumns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(temp) + ")", null);
        try {
            while (cursor.moveToNext()) {
                oldColumns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }

        StringBuilder into = new StringBuilder();
        StringBuilder select = new StringBuilder();
        List<Object> fillers = new ArrayList<>();
        cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                boolean notNull = cursor.getInt(cursor.getColumnIndex("notnull")) != 0;
                boolean hasDefault = !cursor.isNull(cursor.getColumnIndex("dflt_value"));
                String value;
                if (oldColumns.contains(name)) {
                    value = quote(name);
                } else if (notNull && !hasDefault) {
                    value = "?";
                    fillers.add(type != null && type.toUpperCase().contains("TEXT") ? "" : (Object) 0);
                } else {
                    continue;
                }
                if (into.length() > 0) {
                    into.append(',');
                    select.append(',');
                }
                into.append(quote(name));
                select.append(value);
            }
        } finally {
            cursor.close();
        }

        if (into.length() > 0) {
            db.execSQL("INSERT INTO " + quote(table) + " (" + into + ") SELECT " + select + " FROM " + quote(temp),
                    fillers.toArray());
        }
        db.execSQL("DROP TABLE " + quote(temp));
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
