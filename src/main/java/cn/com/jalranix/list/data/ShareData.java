/*
 * Holder for what one share shows: a title, a description, two image addresses, a link and a path.
 * Each field is set and read through its own setter and getter, with no checks. Any field that is
 * never set stays null.
 */
package cn.com.jalranix.list.data;

/**
 * What a share shows.
 */
public class ShareData {
    private String title;
    private String desc;
    private String imgUrl;
    /**
     * Set apart from imgUrl. Neither image field falls back to the other.
     */
    private String mpImgUrl;
    private String url;
    private String path;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMpImgUrl() {
        return mpImgUrl;
    }

    public void setMpImgUrl(String mpImgUrl) {
        this.mpImgUrl = mpImgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
