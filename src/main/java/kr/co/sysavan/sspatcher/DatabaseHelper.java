/*
 * Opens the local SQLite file sspatcher.db, which keeps one table, event, with text columns for an
 * event id, its data and a time. The schema is built when the file is first created and rebuilt on
 * any upgrade.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite Databse 핼퍼
 */
public final class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes onUpgrade run on the next open, and that discards every stored
     * event.
     */
    private static final int VERSION = 2;

    public DatabaseHelper(final Context c)
    {
        super(c, "sspatcher.db", null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        final String sql = String.format("CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );", "event");

        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS event");

        this.onCreate(db);
    }

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();
}
