/*
 * Editor settings nested in ProjectConfigBean as its editor field: three Strings and three Integer
 * counts, all null until set.
 */
package cn.com.jalranix.lib.bean;

/**
 * 编辑器配置
 */

public class EditorConfigBean {
    /**
     * noteMarkPubKey is kept as an opaque String; this class does no decoding or key parsing.
     */
    private String noteMarkPubKey;
    private String notemarkUrl;
    private String vfsFontsUr;
    /**
     * The counts are boxed Integers, so an absent value reads as null, and unboxing it to int
     * throws NullPointerException; check for null before comparing against a word or picture
     * total.
     */
    private Integer wordsNum;
    private Integer picsNum;
    private Integer comPicsNum;

    public String getNoteMarkPubKey() {
        return noteMarkPubKey;
    }

    public void setNoteMarkPubKey(String noteMarkPubKey) {
        this.noteMarkPubKey = noteMarkPubKey;
    }

    public String getNotemarkUrl() {
        return notemarkUrl;
    }

    public void setNotemarkUrl(String notemarkUrl) {
        this.notemarkUrl = notemarkUrl;
    }

    public String getVfsFontsUr() {
        return vfsFontsUr;
    }

    public void setVfsFontsUr(String vfsFontsUr) {
        this.vfsFontsUr = vfsFontsUr;
    }

    public Integer getWordsNum() {
        return wordsNum;
    }

    public void setWordsNum(Integer wordsNum) {
        this.wordsNum = wordsNum;
    }

    public Integer getPicsNum() {
        return picsNum;
    }

    public void setPicsNum(Integer picsNum) {
        this.picsNum = picsNum;
    }

    public Integer getComPicsNum() {
        return comPicsNum;
    }

    public void setComPicsNum(Integer comPicsNum) {
        this.comPicsNum = comPicsNum;
    }
}
