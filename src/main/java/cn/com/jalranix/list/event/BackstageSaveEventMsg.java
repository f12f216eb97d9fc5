package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.BackstageSaveTypeEnum;

/**
 * Sent when the note editor goes to the background.
 */
public class BackstageSaveEventMsg {
    /** Null until set; the sender checks it. */
    private BackstageSaveTypeEnum type;

    /**
     * Null if setType was never called; a switch on a null enum throws NullPointerException.
     */
    public BackstageSaveTypeEnum getType() {
        return type;
    }

    public void setType(BackstageSaveTypeEnum type) {
        this.type = type;
    }
}
