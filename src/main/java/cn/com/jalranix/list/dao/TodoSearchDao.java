package cn.com.jalranix.list.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "TODO_SEARCH".
*/
public class TodoSearchDao extends AbstractDao<TodoSearch, Long> {

    public static final String TABLENAME = "TODO_SEARCH";

    /**
     * Properties of entity TodoSearch.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 equal the cursor offsets in readEntity; bind positions are one higher,
         * so KeyWord is parameter 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property KeyWord = new Property(1, String.class, "keyWord", false, "KEY_WORD");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property CreateTime = new Property(3, long.class, "createTime", false, "CREATE_TIME");
    }


    public TodoSearchDao(DaoConfig config) {
        super(config);
    }
    
    public TodoSearchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY_WORD is the one TEXT column and may hold NULL; TYPE and CREATE_TIME are NOT NULL to
        // match their primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"TODO_SEARCH\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY_WORD\" TEXT," + // 1: keyWord
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 3: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TODO_SEARCH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TodoSearch entity) {
        // Cleared first because a null keyword is skipped below and would otherwise keep a value
        // from an earlier binding of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With no id bound, SQLite's AUTOINCREMENT assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String keyWord = entity.getKeyWord();
        if (keyWord != null) {
            stmt.bindString(2, keyWord);
        }
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getCreateTime());
    }

    /**
     * Identical to the DatabaseStatement overload, for Android's SQLiteStatement; keep the two in
     * step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TodoSearch entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String keyWord = entity.getKeyWord();
        if (keyWord != null) {
            stmt.bindString(2, keyWord);
        }
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * The offset shifts every read; for example, with offset 2 the type comes from cursor column
     * 4.
     */
    @Override
    public TodoSearch readEntity(Cursor cursor, int offset) {
        TodoSearch entity = new TodoSearch( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // keyWord
            cursor.getInt(offset + 2), // type
            cursor.getLong(offset + 3) // createTime
        );
        return entity;
    }
     
    /**
     * Overwrites all four fields of an existing instance, id included.
     */
    @Override
    public void readEntity(Cursor cursor, TodoSearch entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKeyWord(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setCreateTime(cursor.getLong(offset + 3));
     }
    
    /**
     * Copies the row id of a fresh insert into the entity and returns it as its key.
     */
    @Override
    protected final Long updateKeyAfterInsert(TodoSearch entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TodoSearch entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once inserted; expects a non-null entity, unlike getKey.
     */
    @Override
    public boolean hasKey(TodoSearch entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
