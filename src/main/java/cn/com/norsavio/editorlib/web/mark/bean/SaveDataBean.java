package cn.com.norsavio.editorlib.web.mark.bean;

/**
 * SAVEDATA 回调：contentType 为导出类型（pdf、msword），value 为文件的Base64，失败时为 err
 */
public class SaveDataBean {
    /**
     * The export type, for example pdf or msword.
     */
    private String contentType;
    /**
     * The exported file as Base64, or err when the export failed.
     */
    private String value;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
