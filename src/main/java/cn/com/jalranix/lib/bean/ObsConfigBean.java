/*
 * Image style strings and moderation settings, nested in ProjectConfigBean as its obs field, with
 * no defaults.
 */
package cn.com.jalranix.lib.bean;

/**
 * 审核配置
 */
public class ObsConfigBean {
    private String aliOssImgStyle;
    private String vioOssImgStyle;
    /**
     * moderationConfidence is a boxed Float that stays null when absent; unboxing it for a
     * threshold test without a null check throws NullPointerException.
     */
    private Float moderationConfidence;
    /**
     * moderationCategories is a single String, not a list, so any splitting into categories
     * happens outside this class.
     */
    private String moderationCategories;

    public String getAliOssImgStyle() {
        return aliOssImgStyle;
    }

    public void setAliOssImgStyle(String aliOssImgStyle) {
        this.aliOssImgStyle = aliOssImgStyle;
    }

    public String getVioOssImgStyle() {
        return vioOssImgStyle;
    }

    public void setVioOssImgStyle(String vioOssImgStyle) {
        this.vioOssImgStyle = vioOssImgStyle;
    }

    public Float getModerationConfidence() {
        return moderationConfidence;
    }

    public void setModerationConfidence(Float moderationConfidence) {
        this.moderationConfidence = moderationConfidence;
    }

    public String getModerationCategories() {
        return moderationCategories;
    }

    public void setModerationCategories(String moderationCategories) {
        this.moderationCategories = moderationCategories;
    }
}
