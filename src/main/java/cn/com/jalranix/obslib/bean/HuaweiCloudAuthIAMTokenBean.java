/*
 * Reply wrapper filled by Gson. Its data holds the IAM token settings and is null when absent.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 获取华为云IAM Token接口返回，stateCode为0表示成功
 */
public class HuaweiCloudAuthIAMTokenBean {
    private int stateCode;
    private HuaweiCloudIAMTokenBean data;

    public int getStateCode() {
        return stateCode;
    }

    public HuaweiCloudIAMTokenBean getData() {
        return data;
    }
}
