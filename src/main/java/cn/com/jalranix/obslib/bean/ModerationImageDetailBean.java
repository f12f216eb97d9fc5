/*
 * One image moderation detail, read only: a category name and its confidence.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 图片审核结果明细
 */
public class ModerationImageDetailBean {
    private String category;
    private float confidence;

    public String getCategory() {
        return category;
    }

    public float getConfidence() {
        return confidence;
    }
}
