/*
 * Coupon-list response envelope: state code, message, and data holding CouponBean items; data is
 * null until setData runs, which is not the same as an empty list.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 优惠券列表接口返回
 */

public class CouponListsBean {
    private int stateCode;
    private String msg;
    private List<CouponBean> data;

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

    public List<CouponBean> getData() {
        return data;
    }

    public void setData(List<CouponBean> data) {
        this.data = data;
    }
}
