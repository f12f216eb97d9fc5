package cn.com.jalranix.list.enums;

/**
 * What to do when the editor goes to the background.
 */
public enum BackstageSaveTypeEnum {
    /**
     * The only constant, so an event's type is either this or null.
     */
    NOTESAVE
}
