/*
 * Response envelope for the note-message list, holding NoteMsgBean items in data; data can be
 * null, which differs from an empty list.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 笔记消息列表接口返回
 */

public class NoteMsgListsBean {
    private int stateCode;
    private String msg;
    private List<NoteMsgBean> data;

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

    public List<NoteMsgBean> getData() {
        return data;
    }

    public void setData(List<NoteMsgBean> data) {
        this.data = data;
    }
}
