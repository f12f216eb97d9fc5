/*
 * Online customer-service response with two layers of status: the outer stateCode and msg, and,
 * inside data, a code, a message and a list of QiyuCustomerBean entries.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 七鱼在线客服接口返回
 */

public class QiyuCustomerOnlineBean {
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
         * The outer stateCode and the inner code are separate fields, and neither is derived from
         * the other, so reading one says nothing about the other.
         */
        private int code;
        private String message;
        private List<QiyuCustomerBean> list;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public List<QiyuCustomerBean> getList() {
            return list;
        }

        public void setList(List<QiyuCustomerBean> list) {
            this.list = list;
        }
    }
}
