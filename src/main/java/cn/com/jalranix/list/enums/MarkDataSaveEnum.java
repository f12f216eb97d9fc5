package cn.com.jalranix.list.enums;

/**
 * CHANGE: the note data changed and is written; CHANGEEQUAL: nothing changed.
 */
public enum MarkDataSaveEnum {
    /**
     * Carried in MarkDataSaveEventMsg.type, which stays null until a sender sets it.
     */
    CHANGE,
    CHANGEEQUAL
}
