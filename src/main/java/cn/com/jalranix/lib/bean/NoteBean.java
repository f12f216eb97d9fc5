/*
 * One note in a list, with identity, keys, text, image, folder, timing, ordering and version
 * values plus two flags. Most fields are primitives that read 0 when unset, while sync and save
 * are Boolean objects and so have a third state, null. The class only stores values; it computes
 * nothing and checks nothing.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记列表项
 */

public class NoteBean {
    private long id;
    private String nkey;
    private String mkey;
    private String title;
    private String description;
    private String imgUrl;
    /**
     * Stored as an int rather than a boolean; nothing here restricts it to 0 or 1.
     */
    private int isTitle;
    private long folderId;
    /**
     * Both times are kept as the strings supplied, so sorting by them only works if their format
     * sorts as text.
     */
    private String updateTime;
    private String createTime;
    private long position;
    private long prev;
    private long version;
    private int pw;
    private int ph;
    /**
     * Boxed, so null is possible; unboxing directly, as in if (getSync()), throws
     * NullPointerException when the value is null.
     */
    private Boolean sync;
    private Boolean save;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNkey() {
        return nkey;
    }

    public void setNkey(String nkey) {
        this.nkey = nkey;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getIsTitle() {
        return isTitle;
    }

    public void setIsTitle(int isTitle) {
        this.isTitle = isTitle;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPrev() {
        return prev;
    }

    public void setPrev(long prev) {
        this.prev = prev;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getPw() {
        return pw;
    }

    public void setPw(int pw) {
        this.pw = pw;
    }

    public int getPh() {
        return ph;
    }

    public void setPh(int ph) {
        this.ph = ph;
    }

    public Boolean getSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    /**
     * Same null rule as getSync: Boolean.TRUE.equals(getSave()) treats null as false without
     * throwing.
     */
    public Boolean getSave() {
        return save;
    }

    public void setSave(Boolean save) {
        this.save = save;
    }
}
