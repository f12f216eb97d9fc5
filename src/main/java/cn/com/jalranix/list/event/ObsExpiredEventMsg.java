/*
 * Event holder for a credential refresh request. type names the credential, reply says whether an
 * answer is wanted, and refresh carries an int as set.
 */
package cn.com.jalranix.list.event;

import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;

/**
 * Asks for a cloud storage credential to be refreshed.
 */
public class ObsExpiredEventMsg {
    /**
     * Null until set.
     */
    private ObsExpiredMsgTypeEnum type;
    /** Answer with an ObsExpiredReplyEventMsg. */
    private boolean reply;
    /**
     * Stored as given, and 0 when never set.
     */
    private int refresh;

    public ObsExpiredMsgTypeEnum getType() {
        return type;
    }

    public void setType(ObsExpiredMsgTypeEnum type) {
        this.type = type;
    }

    public boolean isReply() {
        return reply;
    }

    public void setReply(boolean reply) {
        this.reply = reply;
    }

    public int getRefresh() {
        return refresh;
    }

    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }
}
