/*
 * Plain holder nested in ProjectConfigBean as its ali field; merchants stays null until set.
 */
package cn.com.jalranix.lib.bean;

/**
 * 支付宝配置
 */

public class AliConfigBean {
    private String merchants;

    public String getMerchants() {
        return merchants;
    }

    public void setMerchants(String merchants) {
        this.merchants = merchants;
    }
}
