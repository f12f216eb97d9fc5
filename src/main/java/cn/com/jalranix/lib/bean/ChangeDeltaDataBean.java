/*
 * Carries one difference entry as four values, each set on its own: an int position and size, the
 * type string, and the list of lines; nothing here ties size to lines.size().
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 差异数据，type 为 delete、change、insert
 */

public class ChangeDeltaDataBean {
    private int position;
    private int size;
    private String type;
    private List<String> lines;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getLines() {
        return lines;
    }

    /**
     * The list reference is stored as passed, so later changes to the caller's list show through
     * getLines.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }
}
