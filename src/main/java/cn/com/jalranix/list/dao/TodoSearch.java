package cn.com.jalranix.list.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A search keyword kept for the search history.
 */
@Entity
public class TodoSearch {
    /**
     * Null until inserted; SQLite assigns the value through AUTOINCREMENT.
     */
    @Id(autoincrement = true)
    private Long id;
    private String keyWord;
    /**
     * Stored as INTEGER NOT NULL, so an unset type is saved as 0.
     */
    private int type;
    private long createTime;

    public TodoSearch(Long id, String keyWord, int type, long createTime) {
        this.id = id;
        this.keyWord = keyWord;
        this.type = type;
        this.createTime = createTime;
    }

    public TodoSearch() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyWord() {
        return this.keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

}
