/*
 * One note message: a long id, description text, an update time and image key kept as strings, and
 * two int codes for type and read state.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记消息
 */

public class NoteMsgBean {
    private long id;
    private String description;
    private String updateTime;
    private String imgKey;
    private int type;
    /**
     * isRead is an int, not a boolean, so callers compare it against specific values; nothing here
     * limits it to 0 or 1, and it reads 0 until set.
     */
    private int isRead;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
