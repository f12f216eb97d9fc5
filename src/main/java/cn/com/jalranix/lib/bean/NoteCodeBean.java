/*
 * Share-code response envelope whose nested DataBean holds a code string and an Integer vio.
 */
package cn.com.jalranix.lib.bean;

/**
 * 笔记分享码接口返回
 */

public class NoteCodeBean {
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
        private String code;
        /**
         * Integer rather than int, so vio stays null when absent instead of defaulting to 0;
         * unboxing it without a null check throws NullPointerException.
         */
        private Integer vio;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Integer getVio() {
            return vio;
        }

        public void setVio(Integer vio) {
            this.vio = vio;
        }
    }
}
