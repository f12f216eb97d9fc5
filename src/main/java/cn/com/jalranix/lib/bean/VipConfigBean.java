/*
 * Holds the membership configuration's authoritys list; SharedUtils.getVipConfig returns this
 * object, or null when nothing parsable is stored.
 */
package cn.com.jalranix.lib.bean;

import java.util.List;

/**
 * 会员配置
 */

public class VipConfigBean {
    private List<String> authoritys;

    public List<String> getAuthoritys() {
        return authoritys;
    }

    public void setAuthoritys(List<String> authoritys) {
        this.authoritys = authoritys;
    }
}
