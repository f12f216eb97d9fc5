/*
 * Wraps the project-configuration response: a numeric state code, a message, and a
 * ProjectConfigBean payload in data, which stays null until setData is called.
 */
package cn.com.jalranix.lib.bean;

/**
 * 项目配置接口返回
 */

public class AppConfigBean {
    private int stateCode;
    private String msg;
    private ProjectConfigBean data;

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

    public ProjectConfigBean getData() {
        return data;
    }

    public void setData(ProjectConfigBean data) {
        this.data = data;
    }
}
