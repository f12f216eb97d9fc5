/*
 * Wraps one greenDAO session over the local note database and provides the app's user, note,
 * image, document and search-history operations on it. getInstance builds the shared instance
 * once. Building it opens a writable connection through the helper and creates a single
 * DaoSession. Every method then reaches its table through a DAO that the private is* methods fetch
 * lazily from that session. Each lookup uses an equality where clause, limit(1) and unique(). The
 * update methods load an entity through those lookups, change fields and write it back, and
 * several note updates also give notes with user ID 0 to the user logged in through UserConfig.
 */
package cn.com.jalranix.list.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.com.jalranix.lib.bean.NoteBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.enums.NoteImageStatusEnum;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoManager {
	
	private Context context;
	/**
	 * File name passed to every helper this class creates, so all of them open the same database.
	 */
	private static final String DBNAME="todo_note.db";//数据库名称
    private SQLiteDatabase db;
    private DaoMaster mDaoMaster;

    /**
     * The single session built in the constructor; its identity scope caches the entities for
     * every DAO field below.
     */
    private DaoSession mDaoSession;
	/**
	 * Instance returned by getInstance, created on the first call and then kept in this static
	 * field.
	 */
	private static DaoManager daoManager;
    private DBOpenHelper mHelper;
    /**
     * DAO caches stay null until the matching is* method copies the DAO from mDaoSession, so a
     * method must run that initializer, directly or through a find method, before using the field.
     */
    private TodoUserDao todoUserDao;
    private TodoNoteDao todoNoteDao;
    private TodoDocsDao todoDocsDao;
    private TodoImageDao todoImageDao;
    private TodoSearchDao todoSearchDao;
    
    /**
     * A writable connection is opened first because DaoMaster wraps that connection, and every
     * session it creates works through it.
     */
    public DaoManager(Context context) {
        this.context = context;
        mHelper = new DBOpenHelper(context, DBNAME,null);
        this.mDaoMaster = new DaoMaster(getWritableDatabase());
        this.mDaoSession = mDaoMaster.newSession();
        // Query SQL and bound values are not logged, since they can include note keys and access
        // passwords passed to queries.
        QueryBuilder.LOG_SQL = false;
        QueryBuilder.LOG_VALUES = false;
    }
    
    /**
     * Rebuilds the helper only if the field has been cleared; after the constructor it is already
     * set, so this returns the helper's writable connection.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mHelper == null) {
            mHelper = new DBOpenHelper(context, DBNAME,
                    null);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        return db;
    }
    private SQLiteDatabase getReadableDatabase() {
        if (mHelper == null) {
            mHelper = new DBOpenHelper(context, DBNAME,
                    null);
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        return db;
    }
    /**
     * Double-checked lock: the outer null test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each building one. Only the first
     * caller's Context is used, and later arguments are ignored.
     */
    public static DaoManager getInstance(Context context) {
    	if (daoManager == null) {
    		synchronized (DaoManager.class) {
    			if (daoManager == null) {
    				daoManager = new DaoManager(context);
    			}
    		}
    	}
    	return daoManager;
    }

    /**
     * Lazy DAO initializers: each fills its field from the session on the first call and does
     * nothing afterwards.
     */
    private void isTodoUserDao() {
    	if (todoUserDao == null) {
    		todoUserDao = mDaoSession.getTodoUserDao();
    	}
	}
    
    private void isTodoNoteDao() {
    	if (todoNoteDao == null) {
    		todoNoteDao = mDaoSession.getTodoNoteDao();
    	}
    }
    private void isTodoDocsDao() {
    	if (todoDocsDao == null) {
    		todoDocsDao = mDaoSession.getTodoDocsDao();
    	}
    }
    private void isTodoImageDao() {
    	if (todoImageDao == null) {
    		todoImageDao = mDaoSession.getTodoImageDao();
    	}
    }
    private void isTodoSearchDao() {
    	if (todoSearchDao == null) {
    		todoSearchDao = mDaoSession.getTodoSearchDao();
    	}
    }
    
    /**
     * Returns the existing user with this unionid, or inserts a new one with image position 0 and
     * the image URL from the nested user info when present. The insert relies on findUnionid
     * having run isTodoUserDao, which it always does here because the unionid was checked
     * non-empty above. Returns null for a null bean or an empty unionid.
     */
    public TodoUser addUser(UserBean userBean) {
    	if (userBean == null || TextUtils.isEmpty(userBean.getUnionid())) {
			return null;
		}
    	TodoUser todoUser = findUnionid(userBean.getUnionid());
    	if (todoUser == null) {
    		todoUser = new TodoUser();
    		todoUser.setUserType(userBean.getType());
    		todoUser.setNickname(userBean.getNickname());
    		todoUser.setImgPosition(0l);
			if (userBean.getUserInfo() != null) {
				todoUser.setImgUrl(userBean.getUserInfo().getImgUrl());
			}
			todoUser.setUnionid(userBean.getUnionid());
			todoUserDao.insert(todoUser);
		}
    	return todoUser;
    }
    
    /**
     * 查找用户根据唯一标志
     * @param unionid
     * @return
     */
    public TodoUser findUnionid(String unionid) {
    	if (TextUtils.isEmpty(unionid)) {
			return null;
		}
    	isTodoUserDao();
    	QueryBuilder<TodoUser> qb = todoUserDao.queryBuilder();
    	// limit(1) keeps unique() from throwing when several rows share the value; with no match
    	// unique() returns null.
    	qb.where(TodoUserDao.Properties.Unionid.eq(unionid)).limit(1);
        return qb.unique();
    }
    /**
     * 查找用户根据ID
     * @param userId
     * @return
     */
    public TodoUser findUserId(long userId) {
    	// Non-positive IDs return null without a query.
    	if (userId <= 0) {
			return null;
		}
    	isTodoUserDao();
    	QueryBuilder<TodoUser> qb = todoUserDao.queryBuilder();
    	qb.where(TodoUserDao.Properties.Id.eq(userId)).limit(1);
        return qb.unique();
    }
    /**
     * 更新图片的位置
     * @param unionid
     * @param imgPosition
     */
    public void updateUserImgPosition(String unionid,long imgPosition) {
    	TodoUser todoUser = findUnionid(unionid);
    	if (todoUser != null) {
    		todoUser.setImgPosition(imgPosition);
    		todoUserDao.update(todoUser);
		}
    }
    
    /**
     * 创建笔记
     * @param key
     * @param folderId
     * @return
     */
    public long createNote(String key,long folderId) {
    	// Inserts a new local note with placeholder title and description and all flags false, and
    	// returns the generated row ID. The owner is the logged-in user's local ID when UserConfig
    	// holds a user found in the user table, otherwise 0. getNoNoteLists returns notes with
    	// owner 0 whether or not a user is logged in.
    	isTodoNoteDao();
    	TodoNote todoNote = new TodoNote();
		todoNote.setFolderId(folderId);
		todoNote.setTitle("[文本]");
		todoNote.setDescription("[文本]");
		// Cloud ID 0 means the note has no cloud ID yet; getNoCNoteLists selects on exactly this
		// value.
		todoNote.setNoteId(0L);
		todoNote.setKey(key);
		todoNote.setStatus(false);
		todoNote.setIsChange(false);
		todoNote.setIsCustomTitle(false);
		todoNote.setIsPublic(false);
		todoNote.setCreateTime(TimeUtils.getCurrentTime());
		todoNote.setUpdateTime(TimeUtils.getCurrentTime());
		todoNote.setPosition(0L);
		todoNote.setPrevPosition(0L);
		todoNote.setImagePosition(0L);
		todoNote.setVersion(0L);
		if (UserConfig.userBean != null) {
			TodoUser userBean = this.findUnionid(UserConfig.userBean.getUnionid());
			if (userBean != null) {
				todoNote.setUserId(userBean.getId());
			}else {
				todoNote.setUserId(0L);
			}
		}else {
			todoNote.setUserId(0L);
		}
		todoNoteDao.insert(todoNote);
		// greenDAO writes the generated key back into the entity on insert, so getId() returns the
		// new row ID.
		return todoNote.getId();
    }
    /**
     * 云端笔记存储本地
     * @param noteBean
     * @return
     */
    public long addNote(NoteBean noteBean) {
    	// Stores a note fetched from the cloud: its cloud ID goes into noteId, status is true and
    	// isChange is false. Both create and update times take the bean's update time converted by
    	// TimeUtils.dateToTime. Unlike createNote, the user ID is set only when a known user is
    	// logged in. Returns 0 for a null bean, otherwise the new row ID.
    	if(noteBean == null) {
    		return 0;
    	}
    	isTodoNoteDao();
    	TodoNote todoNote = new TodoNote();
		todoNote.setFolderId(noteBean.getFolderId());
		todoNote.setNoteId(noteBean.getId());
		todoNote.setKey(noteBean.getNkey());
		todoNote.setMkey(noteBean.getMkey());
		todoNote.setTitle(noteBean.getTitle());
		todoNote.setDescription(noteBean.getDescription());
		todoNote.setImgUrl(noteBean.getImgUrl());
		todoNote.setStatus(true);
		todoNote.setIsChange(false);
		// The bean marks a custom title with the integer 1, and any other value counts as not
		// custom.
		todoNote.setIsCustomTitle(noteBean.getIsTitle() == 1);
		todoNote.setIsPublic(false);
		long updateTime = TimeUtils.dateToTime(noteBean.getUpdateTime());
		todoNote.setCreateTime(updateTime);
		todoNote.setUpdateTime(updateTime);
		todoNote.setPosition(noteBean.getPosition());
		todoNote.setPrevPosition(noteBean.getPrev());
		todoNote.setImagePosition(0L);
		todoNote.setVersion(noteBean.getVersion());
		if (UserConfig.userBean != null) {
			TodoUser userBean = this.findUnionid(UserConfig.userBean.getUnionid());
			if (userBean != null) {
				todoNote.setUserId(userBean.getId());
			}
		}
		todoNoteDao.insert(todoNote);
		return todoNote.getId();
	}
    /**
     * 查找笔记1
     * @param id
     * @return
     */
    public TodoNote findTodoNote(long id) {
    	if (id <= 0) {
			return null;
		}
    	isTodoNoteDao();
    	QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
    	qb.where(TodoNoteDao.Properties.Id.eq(id)).limit(1);
        return qb.unique();
    }
    
    /**
     * 查找云端笔记
     * @param id
     * @return
     */
    public TodoNote findCloudTodoNote(long id) {
    	if (id <= 0) {
			return null;
		}
    	isTodoNoteDao();
    	QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
    	// Matches the cloud noteId column, not the local primary key.
    	qb.where(TodoNoteDao.Properties.NoteId.eq(id)).limit(1);
        return qb.unique();
    }
    
    /**
     * 查找笔记1
     * @param key
     * @return
     */
    public TodoNote findTodoNote(String key) {
    	if (TextUtils.isEmpty(key)) {
			return null;
		}
    	isTodoNoteDao();
    	QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
    	qb.where(TodoNoteDao.Properties.Key.eq(key)).limit(1);
        return qb.unique();
    }
    /**
     * 删除
     * @param id
     */
    public void delTodoNote(long id) {
    	// Deletes by primary key with a bulk SQL delete; entity objects already loaded stay in the
    	// session's identity scope.
    	if (id <= 0) {
			return;
		}
    	isTodoNoteDao();
    	QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
    	qb.where(TodoNoteDao.Properties.Id.eq(id)).buildDelete().executeDeleteWithoutDetachingEntities();
    }
    
    /**
     * 更新笔记内图片的位置1
     * @param key
     * @param imgPosition
     */
    public void updateTodoNoteImagePosition(String key,long imgPosition) {
    	if (TextUtils.isEmpty(key)) {
			return;
		}
		TodoNote todoNote = findTodoNote(key);
    	if (todoNote != null) {
			todoNote.setImagePosition(imgPosition);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
    }
    
    /**
     * 更新笔记列表中位置1
     * @param id
     * @param position
     * @param prevPosition
     */
    public void updateTodoNotePosition(long id,long position,long prevPosition) {
		// findTodoNote returns null for IDs of 0 or less and for unknown notes, and then nothing
		// is updated.
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setPosition(position);
			todoNote.setPrevPosition(prevPosition);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			// A note created while logged out has user ID 0; the first position change made while
			// a known user is logged in assigns the note to that user. The title, image URL,
			// status and cloud ID updates repeat this step.
			if (todoNote.getUserId() == 0 && UserConfig.userBean != null) {
				TodoUser todoUser = findUnionid(UserConfig.userBean.getUnionid());
				if (todoUser != null) {
					todoNote.setUserId(todoUser.getId());
				}
			}
	    	todoNoteDao.update(todoNote);
		}
    }
    /**
     * 更新标题		1
     * @param id
     * @param title
     */
	public void updateTodoNoteTitle(long id, String title,String imgUrl, Boolean isForce) {
		// An empty title stops the whole update, including the description change.
		if (TextUtils.isEmpty(title)) {
			return;
		}
		TodoNote todoNote = findTodoNote(id);
    	if (todoNote != null) {
    		if(!todoNote.getIsCustomTitle() || isForce) {
    			todoNote.setTitle(title);
    		}
    		// Forced updates keep the old description when imgUrl is empty, while normal updates
    		// clear it. For example, with imgUrl empty and isForce false the description becomes
    		// "", and with isForce true it stays as it was.
    		if (isForce) {
    			if (!TextUtils.isEmpty(imgUrl)) {
        			todoNote.setDescription(imgUrl);
				}
			}else {
				if (TextUtils.isEmpty(imgUrl)) {
        			todoNote.setDescription("");
				}else {
					todoNote.setDescription(imgUrl);
				}
			}
    		if (todoNote.getUserId() == 0 && UserConfig.userBean != null) {
				TodoUser todoUser = findUnionid(UserConfig.userBean.getUnionid());
				if (todoUser != null) {
					todoNote.setUserId(todoUser.getId());
				}
			}
    		todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}

	/**
	 * 笔记是否改动1
	 * @param id
	 * @param isChange
	 * @param isCloudId 云ID是否存在
	 */
	public void updateTodoNoteChange(long id, Boolean isChange,Boolean isCloudId) {
		// isCloudId picks the key: false looks up the local primary key, true the cloud noteId.
		// Only isChange is written, and the update time stays as it was.
		TodoNote todoNote = null;
		if (!isCloudId) {
			todoNote = findTodoNote(id);
		}else {
			todoNote = findCloudTodoNote(id);
		}
    	if (todoNote != null) {
    		todoNote.setIsChange(isChange);
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 笔记图片url
	 * @param id
	 * @param imgUrl
	 */
	public void updateTodoNoteImgUrl(long id, String imgUrl) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setImgUrl(imgUrl);
			if (todoNote.getUserId() == 0 && UserConfig.userBean != null) {
				TodoUser todoUser = findUnionid(UserConfig.userBean.getUnionid());
				if (todoUser != null) {
					todoNote.setUserId(todoUser.getId());
				}
			}
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 笔记状态1
	 * @param id
	 * @param isStatus 0:新建
	 */
	public void updateTodoNoteStatus(long id, Boolean isStatus) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setStatus(isStatus);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			if (todoNote.getUserId() == 0 && UserConfig.userBean != null) {
				TodoUser todoUser = findUnionid(UserConfig.userBean.getUnionid());
				if (todoUser != null) {
					todoNote.setUserId(todoUser.getId());
				}
			}
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 笔记云ID1
	 * @param id
	 * @param noteId
	 */
	public void updateTodoNoteColudId(long id, long noteId) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setNoteId(noteId);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			if (todoNote.getUserId() == 0 && UserConfig.userBean != null) {
				TodoUser todoUser = findUnionid(UserConfig.userBean.getUnionid());
				if (todoUser != null) {
					todoNote.setUserId(todoUser.getId());
				}
			}
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 笔记上传密钥1
	 * @param id
	 * @param mkey
	 * @param version
	 */
	public void updateTodoNoteMkey(long id, String mkey, long version) {
		// Stores the key and the version together; unlike the position or title updates, this does
		// not assign an ownerless note to the current user.
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setMkey(mkey);
			todoNote.setVersion(version);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 更新全屏访问密码1
	 * @param id
	 * @param accessPwd
	 */
	public void updateTodoNoteAccessPwd(long id, String accessPwd) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setAccessPwd(accessPwd);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}
	
	/**
	 * 重命名
	 * @param id
	 * @param title
	 */
	public void updateTodoNoteRename(long id,String title) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			// Marking the title custom makes later non-forced updateTodoNoteTitle calls keep it.
			todoNote.setIsCustomTitle(true);
			todoNote.setTitle(title);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 笔记移动到另一个文件夹1
	 * @param id
	 * @param folderId
	 */
	public void updateTodoNoteFolderId(long id,long folderId) {
		TodoNote todoNote = findTodoNote(id);
		if (todoNote != null) {
			todoNote.setFolderId(folderId);
			todoNote.setUpdateTime(TimeUtils.getCurrentTime());
			todoNoteDao.update(todoNote);
		}
	}
	/**
	 * 获取笔记列表1
	 * @param folderId
	 * @return
	 */
	public List<TodoNote> getNoNoteLists(Long folderId) {
		// Lists notes in the folder whose status is false, most recently updated first. If a
		// logged-in user is found in the user table, the list holds that user's notes and the
		// ownerless ones (user ID 0); otherwise only the ownerless ones. addNote stores status
		// true, so its notes are left out unless their status is later set to false.
		this.isTodoNoteDao();
    	UserBean userBean = UserConfig.userBean;
    	if (userBean != null) {
    		TodoUser userBean2 = this.findUnionid(UserConfig.userBean.getUnionid());
    		if (userBean2 != null) {
    			QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
                qb.where(TodoNoteDao.Properties.UserId.in(0l, userBean2.getId()),
                        TodoNoteDao.Properties.FolderId.eq(folderId),
                        TodoNoteDao.Properties.Status.eq(false)).orderDesc(TodoNoteDao.Properties.UpdateTime);
                return qb.list();
    		}
    	}
    	QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
        qb.where(TodoNoteDao.Properties.UserId.eq(0l),
                TodoNoteDao.Properties.FolderId.eq(folderId),
                TodoNoteDao.Properties.Status.eq(false)).orderDesc(TodoNoteDao.Properties.UpdateTime);
        return qb.list();
	}
	/**
	 * 获取尚无云ID的笔记列表1
	 * @return
	 */
	public List<TodoNote> getNoCNoteLists() {
		this.isTodoNoteDao();
		QueryBuilder<TodoNote> qb = todoNoteDao.queryBuilder();
        // Only noteId is filtered, so notes of every user are returned.
        qb.where(TodoNoteDao.Properties.NoteId.eq(0l)).orderDesc(TodoNoteDao.Properties.UpdateTime);
        return qb.list();
	}
	/**
	 * 添加图本地图片1
	 * @param noteId
	 * @param key
	 */
	public void addTodoImage(long noteId, String key,int type) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		TodoImage todoImage = findTodoImage(noteId,key);
		if (todoImage != null) {
			return;
		}
		todoImage = new TodoImage();
		todoImage.setKey(key);
		todoImage.setNoteId(noteId);
		todoImage.setCreateTime(TimeUtils.getCurrentTime());
		todoImage.setIsFetch(type >= 3);
		todoImage.setIsModeration(type >= 2);
		todoImage.setIsUpload(type >= 1);
		todoImageDao.insert(todoImage);
	}
	/**
	 * 查找图片
	 * @param noteId
	 * @param key
	 */
	public TodoImage findTodoImage(long noteId, String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		isTodoImageDao();
    	QueryBuilder<TodoImage> qb = todoImageDao.queryBuilder();
    	qb.where(TodoImageDao.Properties.Key.eq(key),TodoImageDao.Properties.NoteId.eq(noteId)).limit(1);
        return qb.unique();
	}

	/**
	 * 更新图片状态1
	 * @param noteId
	 * @param key
	 * @param imageStatus
	 */
	public void updateTodoImage(long noteId, String key ,NoteImageStatusEnum imageStatus) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		TodoImage todoImage = findTodoImage(noteId,key);
		if (todoImage != null) {
			// Sets only the flag named by imageStatus and never clears any; for any other value
			// the row is written back unchanged.
			if (imageStatus == NoteImageStatusEnum.UPLOAD) {
				todoImage.setIsUpload(true);
			}else if(imageStatus == NoteImageStatusEnum.MODERATION){
				todoImage.setIsModeration(true);
			}else if (imageStatus == NoteImageStatusEnum.FETCH) {
				todoImage.setIsFetch(true);
			}
			todoImageDao.update(todoImage);
		}
	}
	
	/**
	 * 添加文件1
	 * @param noteId
	 * @param title
	 * @param contentType
	 * @param folderId
	 */
	public void addTodoDocs(long noteId, String title,String contentType,long folderId) {
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(contentType)) {
			return;
		}
		TodoDocs todoDocs = findTodoDocs(noteId,title,contentType);
		if (todoDocs != null) {
			return;
		}
		todoDocs = new TodoDocs();
		todoDocs.setTitle(title);
		todoDocs.setContentType(contentType);
		todoDocs.setNoteId(noteId);
		todoDocs.setFolderId(folderId);
		todoDocs.setUpdateTime(TimeUtils.getCurrentTime());
		todoDocs.setCreateTime(TimeUtils.getCurrentTime());
		todoDocsDao.insert(todoDocs);
	}
	
	/**
	 * 查找文件
	 * @param noteId
	 * @param title
	 * @param contentType
	 * @return
	 */
	public TodoDocs findTodoDocs(long noteId, String title,String contentType) {
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(contentType)) {
			return null;
		}
		isTodoDocsDao();
    	QueryBuilder<TodoDocs> qb = todoDocsDao.queryBuilder();
    	qb.where(TodoDocsDao.Properties.Title.eq(title),
    			TodoDocsDao.Properties.NoteId.eq(noteId),
    			TodoDocsDao.Properties.ContentType.eq(contentType)).limit(1);
        return qb.unique();
	}
	/**
	 * 获取文件列表
	 * @param noteId
	 * @return
	 */
	public List<TodoDocs> getTodoDocsLists(long noteId) {
		// Returns null rather than an empty list for non-positive note IDs, so callers must handle
		// both.
		if (noteId <= 0) {
			return null;
		}
		this.isTodoDocsDao();
    	QueryBuilder<TodoDocs> qb = todoDocsDao.queryBuilder();
    	qb.where(TodoDocsDao.Properties.NoteId.eq(noteId)).orderDesc(TodoDocsDao.Properties.UpdateTime);
        return qb.list();
	}
	
	
	/**
     * 查找记录根据文本和类型
     * @param keyWord
     * @param type
     * @return
     */
    private TodoSearch findSearchRecord(String keyWord,int type) {
    	// Has no empty check of its own; addSearckKeyWord calls it only after rejecting empty
    	// keywords.
    	isTodoSearchDao();
    	QueryBuilder<TodoSearch> qb = todoSearchDao.queryBuilder();
    	qb.where(TodoSearchDao.Properties.KeyWord.eq(keyWord),TodoSearchDao.Properties.Type.eq(type)).limit(1);
        return qb.unique();
    }
	/**
     * 搜索添加关键字
     *
     * @param keyWord
     */
    public TodoSearch addSearckKeyWord(String keyWord,int type) {
    	// Keeps one row per keyword and type: a repeated search refreshes createTime instead of
    	// inserting. getSearchRecords sorts by createTime descending, so the refreshed keyword
    	// moves to the top. Returns the stored record, or null for an empty keyword.
    	isTodoSearchDao();
        if (!TextUtils.isEmpty(keyWord)) {
        	TodoSearch todoSearch = findSearchRecord(keyWord,type);
            if (todoSearch == null) {
            	todoSearch = new TodoSearch();
            	todoSearch.setCreateTime(TimeUtils.getCurrentTime());
            	todoSearch.setKeyWord(keyWord);
            	todoSearch.setType(type);
            	todoSearchDao.insert(todoSearch);
            }else {
            	todoSearch.setCreateTime(TimeUtils.getCurrentTime());
            	todoSearchDao.update(todoSearch);
            }
            return todoSearch;
        }
		return null;
    }

	/**
     * 获取搜索列表
     *
     * @return
     */
    public List<TodoSearch> getSearchRecords(int type,int limit) {
    	isTodoSearchDao();
    	QueryBuilder<TodoSearch> qb = todoSearchDao.queryBuilder();
        // limit keeps only the most recent entries of the given type.
        qb.where(TodoSearchDao.Properties.Type.eq(type)).orderDesc(TodoSearchDao.Properties.CreateTime).limit(limit);
        return qb.list();
    }
    
    /**
     * 删除所有记录
     */
    public void delAllSearchRecord(int type) {
    	isTodoSearchDao();
    	QueryBuilder<TodoSearch> qb = todoSearchDao.queryBuilder();
    	// Clears the history of one type only; rows of other types stay.
    	qb.where(TodoSearchDao.Properties.Type.eq(type)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

}
