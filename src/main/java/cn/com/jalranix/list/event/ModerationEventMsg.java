package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.ModerationTypeEnum;

/**
 * Asks for the content of a note to be moderated.
 */
public class ModerationEventMsg {
    /**
     * Only TXT exists; nothing here prevents a null type.
     */
    private ModerationTypeEnum type;
    /** Note key. */
    private String key;

    public ModerationTypeEnum getType() {
        return type;
    }

    public void setType(ModerationTypeEnum type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
