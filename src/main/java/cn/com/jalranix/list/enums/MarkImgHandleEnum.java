package cn.com.jalranix.list.enums;

/**
 * Which image key list of the notes is handled.
 */
public enum MarkImgHandleEnum {
    /**
     * Carried in MarkImgHandleEventMsg.type, which is null until set.
     */
    ALL,
    DELIMGKEYS,
    DELFETCHIMGKEYS,
    FETCHIMGKEYS,
    TRANSFORMIMGKEYS,
    USERIMGKEYS
}
