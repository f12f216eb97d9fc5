/*
 * Password-setting response whose data is a whole NoteInfoBean rather than a nested DataBean; it
 * is the same type that NoteDetailsBean nests under info.
 */
package cn.com.jalranix.lib.bean;

/**
 * 设置笔记访问密码接口返回
 */

public class NoteSetPwdBean {
    private int stateCode;
    private String msg;
    private NoteInfoBean data;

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

    public NoteInfoBean getData() {
        return data;
    }

    public void setData(NoteInfoBean data) {
        this.data = data;
    }
}
