/*
 * Temporary AK/SK grant. Every field comes from parsing except expiration, which setExpiration
 * fills in afterwards.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 华为云IAM的临时AK/SK（credential），以Gson JSON缓存在TODO-OBS中
 */
public class HuaweiIAMSecurityTokenBean {
    private String access;
    private String secret;
    /**
     * Used together with access and secret; all three are needed to sign a request.
     */
    private String securitytoken;
    /**
     * 如 2099-01-01T00:00:00.000000Z
     */
    private String expires_at;
    /**
     * 过期时间（秒级时间戳），由expires_at换算后保存
     */
    private long expiration;

    public String getAccess() {
        return access;
    }

    public String getSecret() {
        return secret;
    }

    public String getSecuritytoken() {
        return securitytoken;
    }

    public String getExpires_at() {
        return expires_at;
    }

    public long getExpiration() {
        return expiration;
    }

    /**
     * The only setter in the class. Until it is called, expiration reads 0.
     */
    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
}
