package cn.com.jalranix.list.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Processing flags of one image of a note.
 */
@Entity
public class TodoImage {
    @Id(autoincrement = true)
    private Long id;
    private long noteId;
    /**
     * May be null and is then stored as SQL NULL.
     */
    private String key;
    private long createTime;
    /**
     * The flags start false and map to NOT NULL columns.
     */
    private boolean isUpload;
    private boolean isModeration;
    private boolean isFetch;

    public TodoImage(Long id, long noteId, String key, long createTime, boolean isUpload, boolean isModeration, boolean isFetch) {
        this.id = id;
        this.noteId = noteId;
        this.key = key;
        this.createTime = createTime;
        this.isUpload = isUpload;
        this.isModeration = isModeration;
        this.isFetch = isFetch;
    }

    public TodoImage() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean getIsUpload() {
        return this.isUpload;
    }

    public void setIsUpload(boolean isUpload) {
        this.isUpload = isUpload;
    }

    public boolean getIsModeration() {
        return this.isModeration;
    }

    public void setIsModeration(boolean isModeration) {
        this.isModeration = isModeration;
    }

    public boolean getIsFetch() {
        return this.isFetch;
    }

    public void setIsFetch(boolean isFetch) {
        this.isFetch = isFetch;
    }

}
