package cn.com.jalranix.list.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the local note database. Unlike DevOpenHelper it keeps the tables and their rows when the
 * schema version changes.
 */
public class DBOpenHelper extends DaoMaster.OpenHelper {

    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Column changes are not applied: a table that already exists keeps its old columns, so a
        // new entity field needs its own ALTER here.
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
        // Creates only tables added since oldVersion; existing tables and rows stay.
        DaoMaster.createAllTables(db, true);
    }
}
