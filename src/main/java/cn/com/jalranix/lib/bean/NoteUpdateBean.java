/*
 * Update-note response envelope; its nested DataBean carries one long id, the same shape
 * NoteCreateBean uses.
 */
package cn.com.jalranix.lib.bean;

/**
 * 更新笔记接口返回
 */

public class NoteUpdateBean {
    private int stateCode;
    private String msg;
    private DataBean data;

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

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * A separate static class from NoteCreateBean.DataBean despite the identical field, so an
     * instance of one cannot be assigned to the other.
     */
    public static class DataBean {
        private long id;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }
}
