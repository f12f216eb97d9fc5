/*
 * Response for moving a note to the recycle bin, reduced to a state code and a message with no
 * data payload.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记放入回收站接口返回
 */

public class NoteRecyclingBean {
    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
