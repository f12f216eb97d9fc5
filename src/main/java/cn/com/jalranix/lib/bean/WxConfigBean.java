/*
 * Holds the merchant and mpId Strings plus a boxed Integer payWap, nested in ProjectConfigBean as
 * its wx field.
 */
package cn.com.jalranix.lib.bean;

public class WxConfigBean {
    private String merchant;
    private String mpId;
    /**
     * payWap is null until set, so check it for null before using it as a number.
     */
    private Integer payWap;

    public String getMpId() {
        return mpId;
    }

    public void setMpId(String mpId) {
        this.mpId = mpId;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public Integer getPayWap() {
        return payWap;
    }

    public void setPayWap(Integer payWap) {
        this.payWap = payWap;
    }
}
