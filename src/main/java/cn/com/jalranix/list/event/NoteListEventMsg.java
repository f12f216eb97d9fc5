package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.NoteListTypeEnum;

/**
 * A change to show in the home note list.
 */
public class NoteListEventMsg {
    /**
     * Both fields start null; an event sent without a key names no note.
     */
    private NoteListTypeEnum type;
    /** Note key. */
    private String key;

    public NoteListTypeEnum getType() {
        return type;
    }

    public void setType(NoteListTypeEnum type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
