package cn.com.jalranix.list.enums;

/**
 * How the note history screen is opened.
 */
public enum MarkHistoryTypeEnum {
    COMMON,
    EDIT
}
