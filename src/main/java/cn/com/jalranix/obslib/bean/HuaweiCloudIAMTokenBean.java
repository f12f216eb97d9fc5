/*
 * IAM token together with the OBS and moderation settings, read through getters only. It shows
 * that the grant, the storage addresses and the moderation project arrive together in one reply.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 华为云IAM Token及OBS、内容审核的配置，以Gson JSON缓存在TODO-OBS中
 */
public class HuaweiCloudIAMTokenBean {
    /**
     * 作为X-Auth-Token发送
     */
    private String token;
    /**
     * OBS的endpoint
     */
    private String endpoint;
    /**
     * Either bucket may be null when the reply leaves it out.
     */
    private HuaweiCloudBucketBean backups;
    private HuaweiCloudBucketBean history;
    /**
     * 过期时间（秒级时间戳）
     */
    private long expiration;
    /**
     * 临时AK/SK的有效时长（秒），小于等于0时为86400
     */
    private long expireIn;
    /**
     * 以下地址均以 / 结尾
     */
    private String iamBaseUrl;
    private String moderationBaseUrl;
    /**
     * Matches the project_id path segment that ObsAskService's moderation calls take.
     */
    private String projectId;

    public String getToken() {
        return token;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public HuaweiCloudBucketBean getBackups() {
        return backups;
    }

    public HuaweiCloudBucketBean getHistory() {
        return history;
    }

    public long getExpiration() {
        return expiration;
    }

    /**
     * Returns the raw value. The 86400 fallback for values at or below 0 is not applied here, so
     * callers must apply it themselves.
     */
    public long getExpireIn() {
        return expireIn;
    }

    public String getIamBaseUrl() {
        return iamBaseUrl;
    }

    public String getModerationBaseUrl() {
        return moderationBaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }
}
