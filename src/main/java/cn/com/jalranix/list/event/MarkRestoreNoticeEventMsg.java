package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.MarkRestoreTypeEnum;

/**
 * Result of a restore from the history.
 */
public class MarkRestoreNoticeEventMsg {
    /**
     * Expected to be SUCCESS or FAIL; nothing here rejects HISTORY or null.
     */
    private MarkRestoreTypeEnum type;

    public MarkRestoreTypeEnum getType() {
        return type;
    }

    public void setType(MarkRestoreTypeEnum type) {
        this.type = type;
    }
}
