package cn.com.jalranix.list.enums;

/**
 * Restoring a note from its history: the request and its result.
 */
public enum MarkRestoreTypeEnum {
    /**
     * HISTORY asks for a restore; SUCCESS and FAIL report its result.
     */
    HISTORY,
    SUCCESS,
    FAIL
}
