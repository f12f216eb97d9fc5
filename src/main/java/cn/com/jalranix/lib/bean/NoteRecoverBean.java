/*
 * Response for recovering a note; it holds only a state code and a message, both at default values
 * until set.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记恢复接口返回
 */

public class NoteRecoverBean {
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
