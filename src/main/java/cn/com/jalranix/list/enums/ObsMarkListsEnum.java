package cn.com.jalranix.list.enums;

/**
 * Field of the cloud note list that changed.
 */
public enum ObsMarkListsEnum {
    /**
     * TITLE through DEL each name the ObsMarkListsEventMsg field that changed.
     */
    DEFALUT,
    TITLE,
    DESC,
    IMG,
    MKEY,
    DEL
}
