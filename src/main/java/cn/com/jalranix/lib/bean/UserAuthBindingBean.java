/*
 * Response for binding a phone number or email, whose nested DataBean returns mobile and email
 * strings.
 */
package cn.com.jalranix.lib.bean;

/**
 * 绑定手机或邮箱接口返回
 */

public class UserAuthBindingBean {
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
     * It has the same two fields as UserBean.UserBindingBean but is a separate class, so a result
     * here must be copied field by field to update the user record.
     */
    public static class DataBean {
        private String mobile;
        private String email;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
