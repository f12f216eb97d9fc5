/*
 * Builds the five entity DAOs for one session and holds their per-session caches. The constructor
 * copies each DaoConfig from the master's map, gives the copy an identity scope of the requested
 * type and builds the DAO on it. It then registers each DAO under its entity class, so that the
 * base class's generic entity methods can find the right one. The getters return those same DAO
 * instances.
 */
package cn.com.jalranix.list.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig todoDocsDaoConfig;
    private final DaoConfig todoImageDaoConfig;
    private final DaoConfig todoNoteDaoConfig;
    private final DaoConfig todoSearchDaoConfig;
    private final DaoConfig todoUserDaoConfig;

    private final TodoDocsDao todoDocsDao;
    private final TodoImageDao todoImageDao;
    private final TodoNoteDao todoNoteDao;
    private final TodoSearchDao todoSearchDao;
    private final TodoUserDao todoUserDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the master's shared configuration
        // and from other sessions; each of the five DAO classes must be in the map, or get returns
        // null.
        todoDocsDaoConfig = daoConfigMap.get(TodoDocsDao.class).clone();
        todoDocsDaoConfig.initIdentityScope(type);

        todoImageDaoConfig = daoConfigMap.get(TodoImageDao.class).clone();
        todoImageDaoConfig.initIdentityScope(type);

        todoNoteDaoConfig = daoConfigMap.get(TodoNoteDao.class).clone();
        todoNoteDaoConfig.initIdentityScope(type);

        todoSearchDaoConfig = daoConfigMap.get(TodoSearchDao.class).clone();
        todoSearchDaoConfig.initIdentityScope(type);

        todoUserDaoConfig = daoConfigMap.get(TodoUserDao.class).clone();
        todoUserDaoConfig.initIdentityScope(type);

        todoDocsDao = new TodoDocsDao(todoDocsDaoConfig, this);
        todoImageDao = new TodoImageDao(todoImageDaoConfig, this);
        todoNoteDao = new TodoNoteDao(todoNoteDaoConfig, this);
        todoSearchDao = new TodoSearchDao(todoSearchDaoConfig, this);
        todoUserDao = new TodoUserDao(todoUserDaoConfig, this);

        // Mapping each entity class to its DAO lets AbstractDaoSession methods such as
        // insert(entity) dispatch on the object's class.
        registerDao(TodoDocs.class, todoDocsDao);
        registerDao(TodoImage.class, todoImageDao);
        registerDao(TodoNote.class, todoNoteDao);
        registerDao(TodoSearch.class, todoSearchDao);
        registerDao(TodoUser.class, todoUserDao);
    }
    
    /**
     * Empties the entity caches of all five DAOs without touching database rows, so later loads
     * build fresh objects.
     */
    public void clear() {
        todoDocsDaoConfig.clearIdentityScope();
        todoImageDaoConfig.clearIdentityScope();
        todoNoteDaoConfig.clearIdentityScope();
        todoSearchDaoConfig.clearIdentityScope();
        todoUserDaoConfig.clearIdentityScope();
    }

    public TodoDocsDao getTodoDocsDao() {
        return todoDocsDao;
    }

    public TodoImageDao getTodoImageDao() {
        return todoImageDao;
    }

    public TodoNoteDao getTodoNoteDao() {
        return todoNoteDao;
    }

    public TodoSearchDao getTodoSearchDao() {
        return todoSearchDao;
    }

    public TodoUserDao getTodoUserDao() {
        return todoUserDao;
    }

}
