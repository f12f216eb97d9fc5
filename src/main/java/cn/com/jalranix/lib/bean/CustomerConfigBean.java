/*
 * Mutable holder of seven String settings, nested in ProjectConfigBean as its customer field;
 * every field starts null and changes only through its setter, so readers must handle absent
 * values.
 */
package cn.com.jalranix.lib.bean;

public class CustomerConfigBean {
    /**
     * qq is stored as a String, so its text is kept exactly as given.
     */
    private String qq;
    /**
     * The URL values are plain Strings with no parsing or checking here, so a malformed value only
     * shows up where a caller uses it.
     */
    private String customerUrl;
    private String cmsgUrl;
    private String customerlogoUrl;
    private String wxCorpId;
    private String wxCustomerUrl;
    private String qiyuPrefix;

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getCustomerUrl() {
        return customerUrl;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public String getCmsgUrl() {
        return cmsgUrl;
    }

    public void setCmsgUrl(String cmsgUrl) {
        this.cmsgUrl = cmsgUrl;
    }

    public String getCustomerlogoUrl() {
        return customerlogoUrl;
    }

    public void setCustomerlogoUrl(String customerlogoUrl) {
        this.customerlogoUrl = customerlogoUrl;
    }

    public String getWxCorpId() {
        return wxCorpId;
    }

    public void setWxCorpId(String wxCorpId) {
        this.wxCorpId = wxCorpId;
    }

    public String getWxCustomerUrl() {
        return wxCustomerUrl;
    }

    public void setWxCustomerUrl(String wxCustomerUrl) {
        this.wxCustomerUrl = wxCustomerUrl;
    }

    public String getQiyuPrefix() {
        return qiyuPrefix;
    }

    public void setQiyuPrefix(String qiyuPrefix) {
        this.qiyuPrefix = qiyuPrefix;
    }
}
