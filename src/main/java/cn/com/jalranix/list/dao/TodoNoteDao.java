package cn.com.jalranix.list.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "TODO_NOTE".
*/
public class TodoNoteDao extends AbstractDao<TodoNote, Long> {

    /**
     * The SQL strings in createTable and dropTable spell the name out again rather than using this
     * constant, so a rename has to touch them too.
     */
    public static final String TABLENAME = "TODO_NOTE";

    /**
     * Properties of entity TodoNote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal equals the cursor offset read in readEntity and is one less than the bind
         * position in bindValues; for example, Title is ordinal 6, cursor column offset+6,
         * parameter 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, long.class, "userId", false, "USER_ID");
        public final static Property FolderId = new Property(2, long.class, "folderId", false, "FOLDER_ID");
        public final static Property NoteId = new Property(3, long.class, "noteId", false, "NOTE_ID");
        public final static Property Key = new Property(4, String.class, "key", false, "KEY");
        public final static Property Mkey = new Property(5, String.class, "mkey", false, "MKEY");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property ImgUrl = new Property(8, String.class, "imgUrl", false, "IMG_URL");
        public final static Property Status = new Property(9, boolean.class, "status", false, "STATUS");
        public final static Property IsChange = new Property(10, boolean.class, "isChange", false, "IS_CHANGE");
        public final static Property IsCustomTitle = new Property(11, boolean.class, "isCustomTitle", false, "IS_CUSTOM_TITLE");
        public final static Property IsPublic = new Property(12, boolean.class, "isPublic", false, "IS_PUBLIC");
        public final static Property CreateTime = new Property(13, long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(14, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property Position = new Property(15, long.class, "position", false, "POSITION");
        public final static Property PrevPosition = new Property(16, long.class, "prevPosition", false, "PREV_POSITION");
        public final static Property ImagePosition = new Property(17, long.class, "imagePosition", false, "IMAGE_POSITION");
        public final static Property Version = new Property(18, long.class, "version", false, "VERSION");
        public final static Property AccessPwd = new Property(19, String.class, "accessPwd", false, "ACCESS_PWD");
    }


    public TodoNoteDao(DaoConfig config) {
        super(config);
    }
    
    public TodoNoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing; with false it fails if the table
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns and booleans are stored as INTEGER, matching the 0
        // or 1 values bindValues writes.
        db.execSQL("CREATE TABLE " + constraint + "\"TODO_NOTE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: userId
                "\"FOLDER_ID\" INTEGER NOT NULL ," + // 2: folderId
                "\"NOTE_ID\" INTEGER NOT NULL ," + // 3: noteId
                "\"KEY\" TEXT," + // 4: key
                "\"MKEY\" TEXT," + // 5: mkey
                "\"TITLE\" TEXT," + // 6: title
                "\"DESCRIPTION\" TEXT," + // 7: description
                "\"IMG_URL\" TEXT," + // 8: imgUrl
                "\"STATUS\" INTEGER NOT NULL ," + // 9: status
                "\"IS_CHANGE\" INTEGER NOT NULL ," + // 10: isChange
                "\"IS_CUSTOM_TITLE\" INTEGER NOT NULL ," + // 11: isCustomTitle
                "\"IS_PUBLIC\" INTEGER NOT NULL ," + // 12: isPublic
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 13: createTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 14: updateTime
                "\"POSITION\" INTEGER NOT NULL ," + // 15: position
                "\"PREV_POSITION\" INTEGER NOT NULL ," + // 16: prevPosition
                "\"IMAGE_POSITION\" INTEGER NOT NULL ," + // 17: imagePosition
                "\"VERSION\" INTEGER NOT NULL ," + // 18: version
                "\"ACCESS_PWD\" TEXT);"); // 19: accessPwd
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail with an
        // SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TODO_NOTE\"";
        db.execSQL(sql);
    }

    /**
     * Copies one entity into the numbered parameters of an insert or update statement; position
     * n+1 takes the column with ordinal n.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TodoNote entity) {
        // Null fields are skipped rather than bound. Without this reset, a statement bound again
        // would keep the previous entity's value for them and write it instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite's AUTOINCREMENT picks the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive fields are bound unconditionally, so this method never leaves a NOT NULL
        // column without a value.
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getFolderId());
        stmt.bindLong(4, entity.getNoteId());
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(5, key);
        }
 
        String mkey = entity.getMkey();
        if (mkey != null) {
            stmt.bindString(6, mkey);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
 
        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(9, imgUrl);
        }
        // Flags become 1L or 0L; readEntity turns any nonzero stored value back into true.
        stmt.bindLong(10, entity.getStatus() ? 1L: 0L);
        stmt.bindLong(11, entity.getIsChange() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsCustomTitle() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsPublic() ? 1L: 0L);
        stmt.bindLong(14, entity.getCreateTime());
        stmt.bindLong(15, entity.getUpdateTime());
        stmt.bindLong(16, entity.getPosition());
        stmt.bindLong(17, entity.getPrevPosition());
        stmt.bindLong(18, entity.getImagePosition());
        stmt.bindLong(19, entity.getVersion());
 
        // Parameter 20 is the last one, matching the 20 columns created by createTable.
        String accessPwd = entity.getAccessPwd();
        if (accessPwd != null) {
            stmt.bindString(20, accessPwd);
        }
    }

    /**
     * Same binding for Android's own SQLiteStatement. The two overloads must stay identical, or
     * rows written through one path would differ from rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TodoNote entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getFolderId());
        stmt.bindLong(4, entity.getNoteId());
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(5, key);
        }
 
        String mkey = entity.getMkey();
        if (mkey != null) {
            stmt.bindString(6, mkey);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
 
        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(9, imgUrl);
        }
        stmt.bindLong(10, entity.getStatus() ? 1L: 0L);
        stmt.bindLong(11, entity.getIsChange() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsCustomTitle() ? 1L: 0L);
        stmt.bindLong(13, entity.getIsPublic() ? 1L: 0L);
        stmt.bindLong(14, entity.getCreateTime());
        stmt.bindLong(15, entity.getUpdateTime());
        stmt.bindLong(16, entity.getPosition());
        stmt.bindLong(17, entity.getPrevPosition());
        stmt.bindLong(18, entity.getImagePosition());
        stmt.bindLong(19, entity.getVersion());
 
        String accessPwd = entity.getAccessPwd();
        if (accessPwd != null) {
            stmt.bindString(20, accessPwd);
        }
    }

    /**
     * Reads only the primary key, at ordinal 0 past offset, giving null for a NULL _id.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TodoNote readEntity(Cursor cursor, int offset) {
        TodoNote entity = new TodoNote( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.getLong(offset + 2), // folderId
            cursor.getLong(offset + 3), // noteId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // key
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mkey
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgUrl
            cursor.getShort(offset + 9) != 0, // status
            cursor.getShort(offset + 10) != 0, // isChange
            cursor.getShort(offset + 11) != 0, // isCustomTitle
            cursor.getShort(offset + 12) != 0, // isPublic
            cursor.getLong(offset + 13), // createTime
            cursor.getLong(offset + 14), // updateTime
            cursor.getLong(offset + 15), // position
            cursor.getLong(offset + 16), // prevPosition
            cursor.getLong(offset + 17), // imagePosition
            cursor.getLong(offset + 18), // version
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // accessPwd
        );
        return entity;
    }
     
    /**
     * Refills an existing instance in place from the same columns as the two-argument readEntity,
     * overwriting every field including id.
     */
    @Override
    public void readEntity(Cursor cursor, TodoNote entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setFolderId(cursor.getLong(offset + 2));
        entity.setNoteId(cursor.getLong(offset + 3));
        entity.setKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMkey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImgUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.getShort(offset + 9) != 0);
        entity.setIsChange(cursor.getShort(offset + 10) != 0);
        entity.setIsCustomTitle(cursor.getShort(offset + 11) != 0);
        entity.setIsPublic(cursor.getShort(offset + 12) != 0);
        entity.setCreateTime(cursor.getLong(offset + 13));
        entity.setUpdateTime(cursor.getLong(offset + 14));
        entity.setPosition(cursor.getLong(offset + 15));
        entity.setPrevPosition(cursor.getLong(offset + 16));
        entity.setImagePosition(cursor.getLong(offset + 17));
        entity.setVersion(cursor.getLong(offset + 18));
        entity.setAccessPwd(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    /**
     * After an insert, stores the SQLite row id in the entity and returns it as the key. For
     * example, the first insert into a table that has never held rows gives rowId 1, so getId()
     * then returns 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(TodoNote entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns the id, which is null for a note not yet inserted, and also returns null when the
     * entity itself is null.
     */
    @Override
    public Long getKey(TodoNote entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the note has an id; unlike getKey it expects a non-null entity.
     */
    @Override
    public boolean hasKey(TodoNote entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
