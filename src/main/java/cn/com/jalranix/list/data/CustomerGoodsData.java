/*
 * Holds the strings and the sendByUser int that make up a product card, with getters and setters
 * only. It can go through Gson and, because it is Serializable, through Java serialization too.
 */
package cn.com.jalranix.list.data;

import java.io.Serializable;

/**
 * Product card sent to customer service; serialized with Gson.
 */
public class CustomerGoodsData implements Serializable {
    /**
     * Fixed so that serialized forms stay readable as the class changes; changing the value makes
     * Java deserialization of older data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gson uses each field name as the JSON key, so renaming a field changes the card's JSON.
     */
    private int sendByUser;
    private String actionText;
    private String actionTextColor;
    private String title;
    private String desc;
    private String picture;
    private String note;
    private String url;

    public int getSendByUser() {
        return sendByUser;
    }

    public void setSendByUser(int sendByUser) {
        this.sendByUser = sendByUser;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getActionTextColor() {
        return actionTextColor;
    }

    public void setActionTextColor(String actionTextColor) {
        this.actionTextColor = actionTextColor;
    }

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

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
