/*
 * Carries markdown text with per-line style maps and numeric bookkeeping values; no method here
 * validates or links them.
 */
package cn.com.jalranix.lib.bean;

import java.util.Map;

public class MarkDataBean {
    /**
     * lineStyles uses a raw Map as its value type, so the nested entries are untyped and callers
     * must cast what they read.
     */
    private Map<String,Map> lineStyles;
    private String markdown;
    /**
     * timeStamp, position and version start at 0L, while prev starts null, so on a fresh instance
     * only prev reads as absent; a setter can still put null into the others.
     */
    private Long timeStamp=0L;
    private Long position=0L;
    private Long prev;
    private Long version=0L;


    public Map<String, Map> getLineStyles() {
        return lineStyles;
    }

    public void setLineStyles(Map<String, Map> lineStyles) {
        this.lineStyles = lineStyles;
    }

    public String getMarkdown() {
        return markdown;
    }

    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Long getPrev() {
        return prev;
    }

    public void setPrev(Long prev) {
        this.prev = prev;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
