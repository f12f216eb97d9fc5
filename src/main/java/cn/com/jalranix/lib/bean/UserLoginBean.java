/*
 * Holds the response shared by login, session and startup calls: a state code, a message and a
 * UserBean payload, which stays null when the response carries none.
 */
package cn.com.jalranix.lib.bean;

/**
 * 登录、会话、启动接口返回
 */

public class UserLoginBean {
    private int stateCode;
    private String msg;
    private UserBean data;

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

    public UserBean getData() {
        return data;
    }

    public void setData(UserBean data) {
        this.data = data;
    }
}
