/*
 * Records a note's title and mkey with a timeStamp and position; the two long fields default to 0
 * when never set, while the String fields default to null.
 */
package cn.com.jalranix.lib.bean;

public class HistoryNoteBean {
    private long timeStamp;
    private  long position;
    private String mkey;
    private String title;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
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
}
