package cn.com.jalranix.list.enums;

/**
 * Kind of content sent to moderation.
 */
public enum ModerationTypeEnum {
    /**
     * Text only; images go through ObsModerationEventMsg instead.
     */
    TXT
}
