package cn.com.jalranix.list.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A PDF/Word file exported from a note.
 */
@Entity
public class TodoDocs {
    /**
     * Null until the row is inserted; a null id lets SQLite pick the next key.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * A primitive long, so it maps to a NOT NULL column and is 0 when never set.
     */
    private long noteId;
    private long folderId;
    /**
     * Title and contentType may be null and are then stored as SQL NULL.
     */
    private String title;
    private String contentType;
    private long createTime;
    private long updateTime;

    /**
     * Argument order follows the column order 0 to 6 that readEntity reads.
     */
    public TodoDocs(Long id, long noteId, long folderId, String title, String contentType, long createTime, long updateTime) {
        this.id = id;
        this.noteId = noteId;
        this.folderId = folderId;
        this.title = title;
        this.contentType = contentType;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    /**
     * Used for new rows; fields start as null or 0.
     */
    public TodoDocs() {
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

    public long getFolderId() {
        return this.folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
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

}
