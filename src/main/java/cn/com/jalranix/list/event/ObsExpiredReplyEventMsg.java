package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;

/**
 * Answer to an ObsExpiredEventMsg.
 */
public class ObsExpiredReplyEventMsg {
    /** Credential kind of the request. */
    private ObsExpiredMsgTypeEnum type;
    /** SUCCESS, ERROR or NONET. */
    private ObsExpiredMsgTypeEnum code;

    /**
     * Echoes the request's kind, so a listener can ignore replies about other credentials.
     */
    public ObsExpiredMsgTypeEnum getType() {
        return type;
    }

    public void setType(ObsExpiredMsgTypeEnum type) {
        this.type = type;
    }

    public ObsExpiredMsgTypeEnum getCode() {
        return code;
    }

    public void setCode(ObsExpiredMsgTypeEnum code) {
        this.code = code;
    }
}
