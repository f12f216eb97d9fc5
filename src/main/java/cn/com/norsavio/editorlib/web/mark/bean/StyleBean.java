/*
 * Holds one style that the editor page reports at the cursor: its name, such as strong or heading,
 * and its value.
 */
package cn.com.norsavio.editorlib.web.mark.bean;

/**
 * MARKSTYLES 回调中的一项：光标所在位置的样式名（strong、heading、align...）及其值
 */
public class StyleBean {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
