package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.MarkDataSaveEnum;

/**
 * Note data saved by the editor or the history screen, to be written and uploaded.
 */
public class MarkDataSaveEventMsg {
    /**
     * type, key and mkey start null; a sender that leaves one unset passes null to every receiver.
     */
    private MarkDataSaveEnum type;
    /** Note key. */
    private String key;
    /** Key of the uploaded mark file. */
    private String mkey;
    /**
     * prev, position and version default to 0, so a 0 cannot be told apart from a value that was
     * never set.
     */
    private long prev;
    private long position;
    private long version;
    /** The data is already written to disk. */
    private boolean diskWrite;
    /** Sent when leaving the screen. */
    private boolean back;

    public MarkDataSaveEnum getType() {
        return type;
    }

    public void setType(MarkDataSaveEnum type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMkey() {
        return mkey;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public long getPrev() {
        return prev;
    }

    public void setPrev(long prev) {
        this.prev = prev;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean getDiskWrite() {
        return diskWrite;
    }

    public void setDiskWrite(boolean diskWrite) {
        this.diskWrite = diskWrite;
    }

    /**
     * Both flags default to false, so an event built without them counts as not written and not
     * leaving.
     */
    public boolean getBack() {
        return back;
    }

    public void setBack(boolean back) {
        this.back = back;
    }
}
