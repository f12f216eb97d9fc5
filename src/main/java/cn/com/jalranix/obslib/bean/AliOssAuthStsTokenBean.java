/*
 * Reply wrapper filled by Gson. It has only getters, so its values come only from parsing.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 获取阿里云OSS STS授权接口返回，stateCode为0表示成功
 */
public class AliOssAuthStsTokenBean {
    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Holds one STS grant per space: img, data and base64. A space missing from the reply stays
     * null, so each getter's result must be checked.
     */
    public static class DataBean {
        private AliOssStsTokenBean img;
        private AliOssStsTokenBean data;
        private AliOssStsTokenBean base64;

        public AliOssStsTokenBean getImg() {
            return img;
        }

        public AliOssStsTokenBean getData() {
            return data;
        }

        public AliOssStsTokenBean getBase64() {
            return base64;
        }
    }
}
