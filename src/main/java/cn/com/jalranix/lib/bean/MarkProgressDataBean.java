/*
 * An edit record made of two strings, mark and line, plus four longs, prev, timeStamp, v and
 * position, each set and read on its own; nothing here links one record to another.
 */
package cn.com.jalranix.lib.bean;

/**
 * 编辑记录，position 在本地计算，不在JSON中
 */

public class MarkProgressDataBean {
    private String mark;
    private String line;
    private long prev;
    private long timeStamp;
    private long v;
    private long position;

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public long getPrev() {
        return prev;
    }

    public void setPrev(long prev) {
        this.prev = prev;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getV() {
        return v;
    }

    public void setV(long v) {
        this.v = v;
    }

    public long getPosition() {
        return position;
    }

    /**
     * Filled by local code after the record is built; until then it reads 0, which cannot be told
     * apart from a real position of 0.
     */
    public void setPosition(long position) {
        this.position = position;
    }
}
