/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native code is built for phones only.
 * greenDAO's encrypted database (EncryptedDatabase) hands rawQuery results on as this type.
 * See database/SQLiteOpenHelper.java: the whole stand-in runs on the platform's unencrypted SQLite.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
