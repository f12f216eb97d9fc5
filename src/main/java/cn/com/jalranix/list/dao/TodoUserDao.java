package cn.com.jalranix.list.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "TODO_USER".
*/
public class TodoUserDao extends AbstractDao<TodoUser, Long> {

    public static final String TABLENAME = "TODO_USER";

    /**
     * Properties of entity TodoUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is cursor offset n in readEntity and bind position n+1; for example, UserType
         * has ordinal 4 and parameter 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Unionid = new Property(1, String.class, "unionid", false, "UNIONID");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property ImgUrl = new Property(3, String.class, "imgUrl", false, "IMG_URL");
        public final static Property UserType = new Property(4, int.class, "userType", false, "USER_TYPE");
        public final static Property ImgPosition = new Property(5, long.class, "imgPosition", false, "IMG_POSITION");
    }


    public TodoUserDao(DaoConfig config) {
        super(config);
    }
    
    public TodoUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating the table a second time fails in execSQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The three TEXT columns accept NULL; USER_TYPE and IMG_POSITION are NOT NULL to match the
        // int and long fields.
        db.execSQL("CREATE TABLE " + constraint + "\"TODO_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UNIONID\" TEXT," + // 1: unionid
                "\"NICKNAME\" TEXT," + // 2: nickname
                "\"IMG_URL\" TEXT," + // 3: imgUrl
                "\"USER_TYPE\" INTEGER NOT NULL ," + // 4: userType
                "\"IMG_POSITION\" INTEGER NOT NULL );"); // 5: imgPosition
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TODO_USER\"";
        db.execSQL(sql);
    }

    /**
     * Binds a user for insert or update; each of the three strings is bound only when non-null, so
     * its column gets NULL otherwise.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TodoUser entity) {
        // Needed because skipped null strings would otherwise keep values from the previous entity
        // bound to this statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id lets SQLite's AUTOINCREMENT choose the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String unionid = entity.getUnionid();
        if (unionid != null) {
            stmt.bindString(2, unionid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
 
        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(4, imgUrl);
        }
        // userType widens from int to long for binding and comes back through getInt in
        // readEntity.
        stmt.bindLong(5, entity.getUserType());
        stmt.bindLong(6, entity.getImgPosition());
    }

    /**
     * Same binding for Android's SQLiteStatement; it has to match the DatabaseStatement overload
     * field for field.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TodoUser entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String unionid = entity.getUnionid();
        if (unionid != null) {
            stmt.bindString(2, unionid);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }
 
        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(4, imgUrl);
        }
        stmt.bindLong(5, entity.getUserType());
        stmt.bindLong(6, entity.getImgPosition());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TodoUser readEntity(Cursor cursor, int offset) {
        TodoUser entity = new TodoUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // unionid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgUrl
            cursor.getInt(offset + 4), // userType
            cursor.getLong(offset + 5) // imgPosition
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TodoUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUnionid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImgUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserType(cursor.getInt(offset + 4));
        entity.setImgPosition(cursor.getLong(offset + 5));
     }
    
    /**
     * Stores the insert's row id in the user and returns it as the key.
     */
    @Override
    protected final Long updateKeyAfterInsert(TodoUser entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TodoUser entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the user has an id; needs a non-null entity, unlike getKey.
     */
    @Override
    public boolean hasKey(TodoUser entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true matches this DAO writing into existing users in updateKeyAfterInsert and the
     * three-argument readEntity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
