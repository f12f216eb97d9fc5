/*
 * Holds one membership plan. SharedUtils.getVipLists rebuilds lists of these from cached JSON with
 * Gson, which fills fields by their Java names, so renaming a field such as vaildTime or oPrice
 * stops it from being read out of stored or fetched JSON. Numeric fields absent from the JSON stay
 * 0.
 */
package cn.com.jalranix.lib.bean;

/**
 * 会员套餐，vaildTime 单位为秒
 */

public class VipBean {
    private int id;
    private int auto;
    private long vaildTime;
    private float price;
    private float oPrice;
    private String unit;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAuto() {
        return auto;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public long getVaildTime() {
        return vaildTime;
    }

    public void setVaildTime(long vaildTime) {
        this.vaildTime = vaildTime;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getoPrice() {
        return oPrice;
    }

    public void setoPrice(float oPrice) {
        this.oPrice = oPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
