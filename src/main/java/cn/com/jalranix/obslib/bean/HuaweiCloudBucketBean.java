/*
 * One bucket name with its public read base. The IAM token bean holds two of these.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 华为云OBS的桶（backups、history）
 */
public class HuaweiCloudBucketBean {
    private String bucket;
    /**
     * 公开读取的基础地址，以 / 结尾
     */
    private String baseUrl;

    public String getBucket() {
        return bucket;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
