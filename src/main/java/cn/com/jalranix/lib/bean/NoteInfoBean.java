/*
 * Per-note counters and strings keyed by a long id; the primitive fields default to 0 and the two
 * Strings to null.
 */
package cn.com.jalranix.lib.bean;

public class NoteInfoBean {
    private long id;
    /**
     * broNum, colNum, shareNum and see are primitive ints, so a value that was never set cannot be
     * told apart from 0.
     */
    private int broNum;
    private int colNum;
    private int shareNum;
    private int see;
    /**
     * accessPwd and updateTime are raw Strings; updateTime is not parsed into a date here, so a
     * caller must parse it before ordering notes by it.
     */
    private String accessPwd;
    private String updateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBroNum() {
        return broNum;
    }

    public void setBroNum(int broNum) {
        this.broNum = broNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public int getShareNum() {
        return shareNum;
    }

    public void setShareNum(int shareNum) {
        this.shareNum = shareNum;
    }

    public int getSee() {
        return see;
    }

    public void setSee(int see) {
        this.see = see;
    }

    public String getAccessPwd() {
        return accessPwd;
    }

    public void setAccessPwd(String accessPwd) {
        this.accessPwd = accessPwd;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
