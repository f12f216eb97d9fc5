/*
 * Defines schema version 1 of the greenDAO database and its five tables. The static helpers create
 * or drop all of the tables, and the open helpers call them when the database is created or
 * upgraded. Each instance registers every DAO class so that newSession can pass the resulting
 * configuration map to a DaoSession. SCHEMA_VERSION is passed both to the helpers and to the
 * master.
 */
package cn.com.jalranix.list.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        TodoDocsDao.createTable(db, ifNotExists);
        TodoImageDao.createTable(db, ifNotExists);
        TodoNoteDao.createTable(db, ifNotExists);
        TodoSearchDao.createTable(db, ifNotExists);
        TodoUserDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        TodoDocsDao.dropTable(db, ifExists);
        TodoImageDao.dropTable(db, ifExists);
        TodoNoteDao.dropTable(db, ifExists);
        TodoSearchDao.dropTable(db, ifExists);
        TodoUserDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @SuppressWarnings("deprecation")
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only for a database that has just been created, so no tables exist yet
            // and false is passed.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @SuppressWarnings("deprecation")
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every upgrade discards all stored data: tables are dropped with ifExists true, so
            // missing ones are skipped, and then recreated empty.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    /**
     * Gives a session backed by a DevOpenHelper, so a schema upgrade on that database also wipes
     * it.
     */
    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
    
    /**
     * Wraps the Android database in greenDAO's StandardDatabase adapter; DaoManager uses this
     * constructor.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for its DAO class to daoConfigMap; DaoSession's
        // constructor reads all five entries, so a DAO left out here would have no config to
        // clone.
        registerDaoClass(TodoDocsDao.class);
        registerDaoClass(TodoImageDao.class);
        registerDaoClass(TodoNoteDao.class);
        registerDaoClass(TodoSearchDao.class);
        registerDaoClass(TodoUserDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session identity scope caches loaded entities per session, so loading the same row
        // twice gives the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
