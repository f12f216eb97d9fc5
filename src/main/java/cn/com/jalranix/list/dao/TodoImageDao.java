package cn.com.jalranix.list.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "TODO_IMAGE".
*/
public class TodoImageDao extends AbstractDao<TodoImage, Long> {

    public static final String TABLENAME = "TODO_IMAGE";

    /**
     * Properties of entity TodoImage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, key flag and column name. The
         * three flags are declared boolean but stored in INTEGER columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteId = new Property(1, long.class, "noteId", false, "NOTE_ID");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property CreateTime = new Property(3, long.class, "createTime", false, "CREATE_TIME");
        public final static Property IsUpload = new Property(4, boolean.class, "isUpload", false, "IS_UPLOAD");
        public final static Property IsModeration = new Property(5, boolean.class, "isModeration", false, "IS_MODERATION");
        public final static Property IsFetch = new Property(6, boolean.class, "isFetch", false, "IS_FETCH");
    }


    public TodoImageDao(DaoConfig config) {
        super(config);
    }
    
    public TodoImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists an existing table and its rows are left untouched instead of causing an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no boolean column type, so the flags use INTEGER NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TODO_IMAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_ID\" INTEGER NOT NULL ," + // 1: noteId
                "\"KEY\" TEXT," + // 2: key
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 3: createTime
                "\"IS_UPLOAD\" INTEGER NOT NULL ," + // 4: isUpload
                "\"IS_MODERATION\" INTEGER NOT NULL ," + // 5: isModeration
                "\"IS_FETCH\" INTEGER NOT NULL );"); // 6: isFetch
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TODO_IMAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TodoImage entity) {
        // Clearing first stops a value bound for a previous entity, such as its key at position 3,
        // from staying bound when this entity's key is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNoteId());
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }
        stmt.bindLong(4, entity.getCreateTime());
        // true is written as 1 and false as 0.
        stmt.bindLong(5, entity.getIsUpload() ? 1L: 0L);
        stmt.bindLong(6, entity.getIsModeration() ? 1L: 0L);
        stmt.bindLong(7, entity.getIsFetch() ? 1L: 0L);
    }

    /**
     * Same bindings as the DatabaseStatement version; keep the two identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TodoImage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNoteId());
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }
        stmt.bindLong(4, entity.getCreateTime());
        stmt.bindLong(5, entity.getIsUpload() ? 1L: 0L);
        stmt.bindLong(6, entity.getIsModeration() ? 1L: 0L);
        stmt.bindLong(7, entity.getIsFetch() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TodoImage readEntity(Cursor cursor, int offset) {
        // Reads the flags with getShort and treats any nonzero value as true, so a stored 2 also
        // reads as true.
        TodoImage entity = new TodoImage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // noteId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
            cursor.getLong(offset + 3), // createTime
            cursor.getShort(offset + 4) != 0, // isUpload
            cursor.getShort(offset + 5) != 0, // isModeration
            cursor.getShort(offset + 6) != 0 // isFetch
        );
        return entity;
    }
     
    /**
     * Refreshes an existing object field by field, in the same column order as the constructor
     * path.
     */
    @Override
    public void readEntity(Cursor cursor, TodoImage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteId(cursor.getLong(offset + 1));
        entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateTime(cursor.getLong(offset + 3));
        entity.setIsUpload(cursor.getShort(offset + 4) != 0);
        entity.setIsModeration(cursor.getShort(offset + 5) != 0);
        entity.setIsFetch(cursor.getShort(offset + 6) != 0);
     }
    
    /**
     * Copies the new row id into the entity so that later updates and deletes by key reach this
     * row.
     */
    @Override
    protected final Long updateKeyAfterInsert(TodoImage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TodoImage entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TodoImage entity) {
        // True once the entity has been inserted or given an id.
        return entity.getId() != null;
    }

    /**
     * True lets greenDAO update and refresh rows of this table.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
