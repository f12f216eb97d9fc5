/*
 * Sharing settings nested in ProjectConfigBean as its share field: five Strings and the Integer
 * openMp, all null until set.
 */
package cn.com.jalranix.lib.bean;

/**
 * 分享配置
 */

public class ShareConfigBean {
    private String shareUrl;
    /**
     * suffix and mpSuffix are stored separately, and this class does not join them with shareUrl,
     * so combining them is up to the caller.
     */
    private String suffix;
    private String mpSuffix;
    private String defaultImgUrl;

    private String mpNotePath;
    /**
     * openMp is a boxed Integer, so null must be handled before it is used as a number.
     */
    private Integer openMp;

    public Integer getOpenMp() {
        return openMp;
    }

    public void setOpenMp(Integer openMp) {
        this.openMp = openMp;
    }

    public String getMpNotePath() {
        return mpNotePath;
    }

    public void setMpNotePath(String mpNotePath) {
        this.mpNotePath = mpNotePath;
    }

    public String getDefaultImgUrl() {
        return defaultImgUrl;
    }

    public void setDefaultImgUrl(String defaultImgUrl) {
        this.defaultImgUrl = defaultImgUrl;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getMpSuffix() {
        return mpSuffix;
    }

    public void setMpSuffix(String mpSuffix) {
        this.mpSuffix = mpSuffix;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
