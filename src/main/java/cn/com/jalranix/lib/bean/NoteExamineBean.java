/*
 * Examine response whose data is a plain list of strings; an empty list and a null list are
 * different states, and the list is stored by reference without copying.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 笔记审核接口返回，data 为违规图片的key
 */

public class NoteExamineBean {
    private int stateCode;
    private String msg;
    private List<String> data;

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

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
