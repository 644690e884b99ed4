/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper, whose native code is
 * built for phones only. greenDAO 3.3.0's getEncryptedWritableDb/getEncryptedReadableDb go through
 * its SqlCipherEncryptedHelper, which extends this class. Here the database is opened with the
 * platform's android.database.sqlite.SQLiteOpenHelper: the password is accepted and NOT used, so the
 * file is a plain, unencrypted SQLite database.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper platformHelper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        platformHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(platformHelper.getWritableDatabase());
    }

    public SQLiteDatabase getWritableDatabase(char[] password) {
        return new SQLiteDatabase(platformHelper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(platformHelper.getReadableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(char[] password) {
        return new SQLiteDatabase(platformHelper.getReadableDatabase());
    }
}
