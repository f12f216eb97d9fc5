/*
 * Holds three strings with plain getters and setters and no logic; each starts null until set.
 */
package cn.com.jalranix.list.data;

/**
 * One row of the member/non-member comparison; serialized with Gson for the page.
 */
public class AuthorityData {
    /**
     * Gson takes JSON keys from these field names, so renaming a field changes the JSON the page
     * receives.
     */
    private String name;
    private String compower;
    private String vippower;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompower() {
        return compower;
    }

    public void setCompower(String compower) {
        this.compower = compower;
    }

    public String getVippower() {
        return vippower;
    }

    public void setVippower(String vippower) {
        this.vippower = vippower;
    }
}
