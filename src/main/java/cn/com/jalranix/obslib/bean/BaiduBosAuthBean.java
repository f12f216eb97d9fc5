/*
 * Reply wrapper filled by Gson. Its data carries the BOS grants for two spaces.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 获取百度云BOS授权接口返回，stateCode为0表示成功
 */
public class BaiduBosAuthBean {
    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * img and transfer are parsed independently, so either one can be null.
     */
    public static class DataBean {
        private BaiduBosBean img;
        private BaiduBosBean transfer;

        public BaiduBosBean getImg() {
            return img;
        }

        public BaiduBosBean getTransfer() {
            return transfer;
        }
    }
}
