/*
 * One coupon's values: a long id, an int type, face and full amounts held as float, and a long
 * validity time.
 */
package cn.com.jalranix.lib.bean;

/**
 * 优惠券，vaildTime 单位为秒
 */

public class CouponBean {
    private long id;
    private int type;
    /**
     * Amounts are float, so a value such as 0.1 is not stored exactly, and sums over many coupons
     * can drift by small fractions.
     */
    private float faceVal;
    private float fullVal;
    /**
     * Because vaildTime is in seconds, multiply by 1000L before comparing it with
     * System.currentTimeMillis().
     */
    private long vaildTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getFaceVal() {
        return faceVal;
    }

    public void setFaceVal(float faceVal) {
        this.faceVal = faceVal;
    }

    public float getFullVal() {
        return fullVal;
    }

    public void setFullVal(float fullVal) {
        this.fullVal = fullVal;
    }

    public long getVaildTime() {
        return vaildTime;
    }

    public void setVaildTime(long vaildTime) {
        this.vaildTime = vaildTime;
    }
}
