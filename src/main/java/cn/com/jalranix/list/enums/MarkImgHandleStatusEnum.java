package cn.com.jalranix.list.enums;

/**
 * Handling state of an image inserted into a note.
 */
public enum MarkImgHandleStatusEnum {
    SUCCESS,
    FAIL,
    HANDLING
}
