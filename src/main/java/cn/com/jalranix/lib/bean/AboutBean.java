/*
 * Plain holder for the about-page details: five independent text fields, each set and read through
 * its own accessor pair, with no validation or derived values.
 */
package cn.com.jalranix.lib.bean;

/**
 * 关于我们
 */

public class AboutBean {
    private String description;
    private String tip;
    private String siteUrl;
    private String copyright;
    /**
     * Both URL fields are stored exactly as given, and nothing here checks their format. Any field
     * left unset reads back as null.
     */
    private String aboutUrl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }
}
