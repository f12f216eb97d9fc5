/*
 * Response for the operation-record call, holding only a state code and message; stateCode reads 0
 * until set.
 */
package cn.com.jalranix.lib.bean;

/**
 * 操作记录接口返回
 */

public class HandleRecordBean {
    private int stateCode;
    private String msg;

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
}
