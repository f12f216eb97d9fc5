package cn.com.norsavio.editorlib.web.mark.bean;

/**
 * LOADJSED 回调：tag 为加载的脚本（loadScript 的路径或 loadJs 的 callback），loaded 为是否加载成功
 */
public class JsUrlBean {
    private String tag;
    /**
     * Primitive boolean, so an unset value reads false.
     */
    private boolean loaded;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
