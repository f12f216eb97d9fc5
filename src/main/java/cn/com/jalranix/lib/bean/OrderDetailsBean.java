/*
 * Order-detail response whose nested DataBean holds an int status, an int type, and membership
 * data. The membership data reuses UserBean.UserVipBean, so one type serves both the user record
 * and this order result.
 */
package cn.com.jalranix.lib.bean;

/**
 * 订单详情接口返回
 */

public class OrderDetailsBean {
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
        private int status;
        private int type;
        /**
         * Shared with UserBean, so any field added to UserVipBean appears in both places; userVip
         * is null until set.
         */
        private UserBean.UserVipBean userVip;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public UserBean.UserVipBean getUserVip() {
            return userVip;
        }

        public void setUserVip(UserBean.UserVipBean userVip) {
            this.userVip = userVip;
        }
    }
}
