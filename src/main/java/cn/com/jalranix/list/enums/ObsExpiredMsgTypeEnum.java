package cn.com.jalranix.list.enums;

/**
 * Cloud storage credential kinds, and the result codes of refreshing one.
 */
public enum ObsExpiredMsgTypeEnum {
    /**
     * ALIOOS through HUAWEISECURITY name credentials; SUCCESS, ERROR and NONET are reply codes.
     */
    ALIOOS,
    BAIDUBOS,
    BAIDUBOSUN,
    HEIWEIIAMTOKEN,
    HUAWEISECURITY,
    SUCCESS,
    ERROR,
    NONET
}
