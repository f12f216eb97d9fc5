/*
 * Version values nested in ProjectConfigBean as its version field: a logoUrl String and eight
 * boxed Integers, namely ecode, bd, hr, hw, mi, vo, qq and op.
 */
package cn.com.jalranix.lib.bean;

/**
 * 版本配置
 */
public class VersionConfigBean {
    private String logoUrl;
    /**
     * ecode has the same shape as the other Integers, with no default and no range check in this
     * class.
     */
    private Integer ecode;
    /**
     * The seven short-named Integers all have the same shape; one that was never set reads as
     * null, and unboxing it to int throws NullPointerException.
     */
    private Integer bd;
    private Integer hr;
    private Integer hw;
    private Integer mi;
    private Integer vo;
    private Integer qq;
    private Integer op;

    public Integer getOp() {
        return op;
    }

    public void setOp(Integer op) {
        this.op = op;
    }

    public Integer getQq() {
        return qq;
    }

    public void setQq(Integer qq) {
        this.qq = qq;
    }

    public Integer getVo() {
        return vo;
    }

    public void setVo(Integer vo) {
        this.vo = vo;
    }

    public Integer getMi() {
        return mi;
    }

    public void setMi(Integer mi) {
        this.mi = mi;
    }

    public Integer getHw() {
        return hw;
    }

    public void setHw(Integer hw) {
        this.hw = hw;
    }

    public Integer getHr() {
        return hr;
    }

    public void setHr(Integer hr) {
        this.hr = hr;
    }

    public Integer getBd() {
        return bd;
    }

    public void setBd(Integer bd) {
        this.bd = bd;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public Integer getEcode() {
        return ecode;
    }

    public void setEcode(Integer ecode) {
        this.ecode = ecode;
    }
}
