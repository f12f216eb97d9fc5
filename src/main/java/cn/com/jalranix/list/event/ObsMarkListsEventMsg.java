/*
 * Event holder for one note change bound for the cloud note list. type names which field changed;
 * noteId and timeStamp default to 0, and the text fields default to null.
 */
package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.ObsMarkListsEnum;

/**
 * A change of a note to append to the cloud note list.
 */
public class ObsMarkListsEventMsg {
    /**
     * Null until set. Payload fields that do not match the type stay at their defaults.
     */
    private ObsMarkListsEnum type;
    /** Local row id of the note. */
    private long noteId;
    private String title;
    private String desc;
    private String img;
    /**
     * Null unless set, like title, desc and img.
     */
    private String mkey;
    /** 1: to the recycle bin, 0: recovered, -1: destroyed; below -1 when not set. */
    private int del = -2;
    /**
     * A long that reads 0 until setTimeStamp is called.
     */
    private long timeStamp;

    public ObsMarkListsEnum getType() {
        return type;
    }

    public void setType(ObsMarkListsEnum type) {
        this.type = type;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
