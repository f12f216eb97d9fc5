/*
 * Root of the project configuration tree. Besides two base URL strings and a few scalar settings,
 * it owns one sub-bean each for customer, editor, obs, wx, ali, about, vip, share and version,
 * each reached through its getter. The class is a plain mutable container with no validation or
 * defaults, so every reference and boxed number may be null until populated. A caller must
 * null-check a sub-bean before reading through it: for example, getEditor().getWordsNum() throws
 * NullPointerException when editor is null.
 */
package cn.com.jalranix.lib.bean;

/**
 * 项目配置
 */

public class ProjectConfigBean {
    /**
     * baseUrl and baseWxPayUrl are kept as two separate Strings; nothing here derives one from the
     * other.
     */
    private String baseUrl;
    private String baseWxPayUrl;
    private CustomerConfigBean customer;
    private EditorConfigBean editor;
    private ObsConfigBean obs;
    private WxConfigBean wx;
    private AliConfigBean ali;
    private AboutBean about;
    private VipConfigBean vip;
    private ShareConfigBean share;
    private VersionConfigBean version;
    /**
     * experienceTime is a boxed Long that is null when absent; this class does not fix its unit.
     */
    private Long experienceTime;
    /**
     * repair and mustUp are boxed Integers stored next to the text fields repairDesc, repairTime
     * and upDesc; null means unset, and callers decide what each number means.
     */
    private Integer repair;
    private String repairDesc;
    /**
     * repairTime is held as a String, not as a parsed time value.
     */
    private String repairTime;
    private Integer mustUp;
    private String upDesc;



    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseWxPayUrl() {
        return baseWxPayUrl;
    }

    public void setBaseWxPayUrl(String baseWxPayUrl) {
        this.baseWxPayUrl = baseWxPayUrl;
    }

    public CustomerConfigBean getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerConfigBean customer) {
        this.customer = customer;
    }

    public EditorConfigBean getEditor() {
        return editor;
    }

    public void setEditor(EditorConfigBean editor) {
        this.editor = editor;
    }

    public ObsConfigBean getObs() {
        return obs;
    }

    public void setObs(ObsConfigBean obs) {
        this.obs = obs;
    }

    public WxConfigBean getWx() {
        return wx;
    }

    public void setWx(WxConfigBean wx) {
        this.wx = wx;
    }

    public AliConfigBean getAli() {
        return ali;
    }

    public void setAli(AliConfigBean ali) {
        this.ali = ali;
    }

    public AboutBean getAbout() {
        return about;
    }

    public void setAbout(AboutBean about) {
        this.about = about;
    }

    public VipConfigBean getVip() {
        return vip;
    }

    public void setVip(VipConfigBean vip) {
        this.vip = vip;
    }

    public ShareConfigBean getShare() {
        return share;
    }

    public void setShare(ShareConfigBean share) {
        this.share = share;
    }

    public VersionConfigBean getVersion() {
        return version;
    }

    public void setVersion(VersionConfigBean version) {
        this.version = version;
    }

    public Long getExperienceTime() {
        return experienceTime;
    }

    public void setExperienceTime(Long experienceTime) {
        this.experienceTime = experienceTime;
    }

    public Integer getRepair() {
        return repair;
    }

    public void setRepair(Integer repair) {
        this.repair = repair;
    }

    public String getRepairDesc() {
        return repairDesc;
    }

    public void setRepairDesc(String repairDesc) {
        this.repairDesc = repairDesc;
    }

    public String getRepairTime() {
        return repairTime;
    }

    public void setRepairTime(String repairTime) {
        this.repairTime = repairTime;
    }

    public Integer getMustUp() {
        return mustUp;
    }

    public void setMustUp(Integer mustUp) {
        this.mustUp = mustUp;
    }

    public String getUpDesc() {
        return upDesc;
    }

    public void setUpDesc(String upDesc) {
        this.upDesc = upDesc;
    }
}
