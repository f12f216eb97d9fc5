package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.MarkImgHandleEnum;

/**
 * Asks for the images of the notes to be handled.
 */
public class MarkImgHandleEventMsg {
    /**
     * Null until setType is called; receivers get whatever was set.
     */
    private MarkImgHandleEnum type;

    public MarkImgHandleEnum getType() {
        return type;
    }

    public void setType(MarkImgHandleEnum type) {
        this.type = type;
    }
}
