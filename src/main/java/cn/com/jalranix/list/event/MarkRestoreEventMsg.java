package cn.com.jalranix.list.event;

import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.list.enums.MarkRestoreTypeEnum;

/**
 * Asks the history screen to restore the note to the given data.
 */
public class MarkRestoreEventMsg {
    private MarkRestoreTypeEnum type;
    private MarkDataBean data;

    public MarkRestoreTypeEnum getType() {
        return type;
    }

    public void setType(MarkRestoreTypeEnum type) {
        this.type = type;
    }

    public MarkDataBean getData() {
        return data;
    }

    /**
     * Stores the reference as given, so later changes to the bean show through this event.
     */
    public void setData(MarkDataBean data) {
        this.data = data;
    }
}
