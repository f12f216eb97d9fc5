/*
 * Payment-info response whose nested DataBean carries seven strings: h5_url plus prepayid,
 * partnerid, packageValue, noncestr, timestamp and sign, all stored as given with no checks.
 */
package cn.com.jalranix.lib.bean;

/**
 * 支付信息接口返回
 */

public class PayInfoBean {
    private int stateCode;
    private String msg;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String h5_url;
        private String prepayid;
        private String partnerid;
        /**
         * Named packageValue because package is a reserved word in Java and cannot be used as a
         * field name.
         */
        private String packageValue;
        private String noncestr;
        /**
         * timestamp is kept as a String rather than a long; Long.parseLong on it throws
         * NumberFormatException if it holds anything non-numeric.
         */
        private String timestamp;
        private String sign;

        /**
         * The accessors keep the underscore of h5_url in their names, giving getH5_url rather than
         * getH5Url.
         */
        public String getH5_url() {
            return h5_url;
        }

        public void setH5_url(String h5_url) {
            this.h5_url = h5_url;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public void setPrepayid(String prepayid) {
            this.prepayid = prepayid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public void setPartnerid(String partnerid) {
            this.partnerid = partnerid;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public void setPackageValue(String packageValue) {
            this.packageValue = packageValue;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public void setNoncestr(String noncestr) {
            this.noncestr = noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }
    }
}
