/*
 * Holder for one member plan on the member page. The prices, unit, tips and average are kept as
 * strings, so no rounding or number formatting happens here. Each field is set and read back
 * unchanged.
 */
package cn.com.jalranix.list.data;

/**
 * Member plan shown on the member page; serialized with Gson for the page.
 */
public class VipData {
    private int id;
    /**
     * An int flag stored as given. Nothing here limits it to 0 or 1.
     */
    private int auto;
    private String unit;
    private String price;
    /**
     * Its getter and setter are getaPrice and setaPrice, keeping the field's lowercase first
     * letter. Gson works from the field, so the key stays aPrice.
     */
    private String aPrice;
    private String tips;
    /**
     * A string like the prices. Nothing here computes it from price and unit.
     */
    private String average;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getaPrice() {
        return aPrice;
    }

    public void setaPrice(String aPrice) {
        this.aPrice = aPrice;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getAverage() {
        return average;
    }

    public void setAverage(String average) {
        this.average = average;
    }
}
