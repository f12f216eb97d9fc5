/*
 * Note-list response envelope carrying NoteBean items in data; the list reference is stored as
 * given and is null until setData is called.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 笔记列表接口返回
 */

public class NoteListsBean {
    private int stateCode;
    private String msg;
    private List<NoteBean> data;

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

    public List<NoteBean> getData() {
        return data;
    }

    public void setData(List<NoteBean> data) {
        this.data = data;
    }
}
