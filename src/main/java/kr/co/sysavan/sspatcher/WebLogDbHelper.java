package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The web log queue: table weblog, one row a log (its status and JSON text), read by rowid.
 */
public final class WebLogDbHelper extends SQLiteOpenHelper {
    public WebLogDbHelper(final Context c) {
        super(c, "ssweblog.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE weblog ( _status TEXT, _data TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
