/*
 * Mark-read response envelope whose nested DataBean carries a type string and a long id.
 */
package cn.com.jalranix.lib.bean;

/**
 * 消息已读接口返回
 */

public class NoteMsgReadBean {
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

    public static class DataBean {
        /**
         * type is a String here while NoteMsgBean stores its type as an int, so the two cannot be
         * compared directly without converting one of them.
         */
        private String type;
        private long id;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }
}
