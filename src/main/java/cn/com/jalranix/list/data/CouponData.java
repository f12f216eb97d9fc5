/*
 * Holds a coupon's id, two float amounts, a receive flag as int and a time value, with getters and
 * setters only; the numbers default to 0.
 */
package cn.com.jalranix.list.data;

/**
 * Coupon shown on the member page; serialized with Gson for the page.
 */
public class CouponData {
    /**
     * Field names become the JSON keys when Gson serializes this class, spelling included, so a
     * rename here changes what the page reads.
     */
    private long id;
    private float faceVal;
    private float fullVal;
    private int isReceive;
    private long vaildTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getIsReceive() {
        return isReceive;
    }

    public void setIsReceive(int isReceive) {
        this.isReceive = isReceive;
    }

    public long getVaildTime() {
        return vaildTime;
    }

    public void setVaildTime(long vaildTime) {
        this.vaildTime = vaildTime;
    }
}
