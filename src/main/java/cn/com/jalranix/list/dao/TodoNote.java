package cn.com.jalranix.list.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Local row of a note. noteId is the cloud id (0 until the note is uploaded), key the note's file key.
 */
@Entity
public class TodoNote {
    @Id(autoincrement = true)
    private Long id;
    private long userId;
    private long folderId;
    private long noteId;
    private String key;
    private String mkey;
    private String title;
    private String description;
    private String imgUrl;
    /**
     * The four flags are stored as INTEGER 0 or 1 and read back as true for any nonzero value.
     */
    private boolean status;
    private boolean isChange;
    private boolean isCustomTitle;
    private boolean isPublic;
    /**
     * The time, position and version fields stay 0 when a note is built with the empty constructor
     * and filled in piece by piece.
     */
    private long createTime;
    private long updateTime;
    private long position;
    private long prevPosition;
    private long imagePosition;
    private long version;
    private String accessPwd;

    public TodoNote(Long id, long userId, long folderId, long noteId, String key, String mkey, String title, String description, String imgUrl, boolean status, boolean isChange, boolean isCustomTitle, boolean isPublic, long createTime, long updateTime, long position, long prevPosition, long imagePosition, long version, String accessPwd) {
        this.id = id;
        this.userId = userId;
        this.folderId = folderId;
        this.noteId = noteId;
        this.key = key;
        this.mkey = mkey;
        this.title = title;
        this.description = description;
        this.imgUrl = imgUrl;
        this.status = status;
        this.isChange = isChange;
        this.isCustomTitle = isCustomTitle;
        this.isPublic = isPublic;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.position = position;
        this.prevPosition = prevPosition;
        this.imagePosition = imagePosition;
        this.version = version;
        this.accessPwd = accessPwd;
    }

    /**
     * Leaves id and every String null, numbers 0 and flags false; fill the fields with setters
     * before inserting.
     */
    public TodoNote() {
    }

    public Long getId() {
        return this.id;
    }

    /**
     * A non-null id set before insert is bound explicitly to _id instead of letting SQLite assign
     * one.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getFolderId() {
        return this.folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getNoteId() {
        return this.noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMkey() {
        return this.mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean getStatus() {
        return this.status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getIsChange() {
        return this.isChange;
    }

    public void setIsChange(boolean isChange) {
        this.isChange = isChange;
    }

    public boolean getIsCustomTitle() {
        return this.isCustomTitle;
    }

    public void setIsCustomTitle(boolean isCustomTitle) {
        this.isCustomTitle = isCustomTitle;
    }

    public boolean getIsPublic() {
        return this.isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPrevPosition() {
        return this.prevPosition;
    }

    public void setPrevPosition(long prevPosition) {
        this.prevPosition = prevPosition;
    }

    public long getImagePosition() {
        return this.imagePosition;
    }

    public void setImagePosition(long imagePosition) {
        this.imagePosition = imagePosition;
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getAccessPwd() {
        return this.accessPwd;
    }

    public void setAccessPwd(String accessPwd) {
        this.accessPwd = accessPwd;
    }

}
