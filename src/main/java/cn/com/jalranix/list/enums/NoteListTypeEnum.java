package cn.com.jalranix.list.enums;

/**
 * Change to apply to a note in the home list.
 */
public enum NoteListTypeEnum {
    /**
     * Paired with a note key in NoteListEventMsg.
     */
    UPDATE,
    DELETE,
    COLLECTED,
    UNCOLLECT,
    RECOVER,
    DESTROY,
    UPIMG
}
