/*
 * The user record: id, unionid, nickname, a token with an expiry, creation time, int status and
 * type, a quit flag, and three nested parts for profile image, bound contacts and membership. The
 * nested classes are static, so each can be built and passed around alone, and OrderDetailsBean
 * also uses UserVipBean. Nested objects are null until their setters run, so chains such as
 * getUserVip().getEndTime() need null checks.
 */
package cn.com.jalranix.lib.bean;

/**
 * 用户信息
 */

public class UserBean {
    private long id;
    private String unionid;
    private String nickname;
    private String token;
    /**
     * expireTime is a long that reads 0 until set; nothing in this class compares it with the
     * clock.
     */
    private long expireTime;
    private String createTime;
    private int status;
    private int type;
    /**
     * The field is isQuit, but its accessors are isQuit() and setQuit(), following the boolean
     * getter form; it defaults to false.
     */
    private boolean isQuit;
    private UserInfoBean userInfo;
    private UserBindingBean userBinding;
    private UserVipBean userVip;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isQuit() {
        return isQuit;
    }

    public void setQuit(boolean isQuit) {
        this.isQuit = isQuit;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public UserBindingBean getUserBinding() {
        return userBinding;
    }

    public void setUserBinding(UserBindingBean userBinding) {
        this.userBinding = userBinding;
    }

    public UserVipBean getUserVip() {
        return userVip;
    }

    public void setUserVip(UserVipBean userVip) {
        this.userVip = userVip;
    }

    /**
     * 用户资料
     */
    public static class UserInfoBean {
        private String imgUrl;

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
    }

    /**
     * 绑定的手机和邮箱
     */
    public static class UserBindingBean {
        /**
         * Same shape as UserAuthBindingBean.DataBean; both fields are null until set.
         */
        private String mobile;
        private String email;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /**
     * 会员信息，endTime 单位为秒
     */
    public static class UserVipBean {
        /**
         * vipId and record are ints that read 0 when unset, so 0 cannot be told apart from a
         * missing value.
         */
        private int vipId;
        /**
         * To compare endTime with System.currentTimeMillis(), multiply by 1000L so the math stays
         * in long and does not overflow int.
         */
        private long endTime;
        private int record;

        public int getVipId() {
            return vipId;
        }

        public void setVipId(int vipId) {
            this.vipId = vipId;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public int getRecord() {
            return record;
        }

        public void setRecord(int record) {
            this.record = record;
        }
    }
}
