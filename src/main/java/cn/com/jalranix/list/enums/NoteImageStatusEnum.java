package cn.com.jalranix.list.enums;

/**
 * Step done for an image of a note (TodoImage flags).
 */
public enum NoteImageStatusEnum {
    /**
     * The three steps are tracked as separate flags, not as one state.
     */
    UPLOAD,
    MODERATION,
    FETCH
}
