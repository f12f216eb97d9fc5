/*
 * One temporary BOS grant. The snake_case field names are also the JSON keys, because Gson matches
 * fields by name by default.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 百度云BOS的临时授权（img、transfer空间各一份），以Gson JSON缓存在TODO-OBS中
 */
public class BaiduBosBean {
    /**
     * bucket自己的域名，如 bucket.bj.bcebos.com（不带协议）
     */
    private String end_point;
    /**
     * 公开读取的基础地址
     */
    private String img_base_url;
    private String access_key_id;
    private String secret_access_key;
    private String session_token;
    /**
     * 签发时间（秒级时间戳），加上expire_in即过期时间
     */
    private long timestamp;
    /**
     * Added to timestamp to get the expiry. For example, a grant issued at 1000 with expire_in
     * 3600 expires at 4600.
     */
    private long expire_in;

    /**
     * Returns a host without a scheme, so a scheme must be added before it is used as a URL.
     */
    public String getEnd_point() {
        return end_point;
    }

    public String getImg_base_url() {
        return img_base_url;
    }

    public String getAccess_key_id() {
        return access_key_id;
    }

    public String getSecret_access_key() {
        return secret_access_key;
    }

    public String getSession_token() {
        return session_token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpire_in() {
        return expire_in;
    }
}
