/*
 * Holds one int status per customer-service entry; it reads 0 when unset.
 */
package cn.com.jalranix.lib.bean;

/**
 * 七鱼客服
 */

public class QiyuCustomerBean {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
