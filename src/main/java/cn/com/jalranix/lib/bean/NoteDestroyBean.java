/*
 * Response for permanently deleting a note; only the state code and message are kept, with no
 * payload.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记彻底删除接口返回
 */

public class NoteDestroyBean {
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
