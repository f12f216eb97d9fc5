/*
 * Holds the membership plan list response. data is filled element by element as VipBean objects
 * and stays null when the response omits it.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 会员套餐列表接口返回
 */

public class VipListsBean {
    private int stateCode;
    private String msg;
    private List<VipBean> data;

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

    public List<VipBean> getData() {
        return data;
    }

    public void setData(List<VipBean> data) {
        this.data = data;
    }
}
