/*
 * One temporary grant for one OSS space. It has getters only, so its values come from parsing or
 * from the cached JSON.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 阿里云OSS的STS临时授权（img、data、base64空间各一份），以Gson JSON缓存在TODO-OBS中
 */
public class AliOssStsTokenBean {
    private String accessKeyId;
    private String accessKeySecret;
    /**
     * Used together with accessKeyId and accessKeySecret; the three together form the temporary
     * credential.
     */
    private String securityToken;
    /**
     * 如 http://oss-cn-xxx.aliyuncs.com
     */
    private String endpoint;
    private String bucket;
    /**
     * 公开读取的基础地址，以 / 结尾
     */
    private String baseUrl;
    /**
     * 临时签名URL的有效时长（秒）
     */
    private Long tempExpireIn;
    /**
     * 过期时间（秒级时间戳）
     */
    private long expiration;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the boxed value, which is null when the reply omits the field. Unboxing that null
     * throws a NullPointerException.
     */
    public Long getTempExpireIn() {
        return tempExpireIn;
    }

    /**
     * A primitive long, so it reads 0 when the field is absent rather than null.
     */
    public long getExpiration() {
        return expiration;
    }
}
