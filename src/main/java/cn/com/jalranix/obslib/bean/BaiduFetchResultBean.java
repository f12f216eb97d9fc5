/*
 * Holds only the code of a BOS fetch reply. A missing code stays null.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 百度云BOS抓取（FetchObject）返回，code为"success"表示抓取成功，否则为错误码，如AccessDenied
 */
public class BaiduFetchResultBean {
    private String code;

    public String getCode() {
        return code;
    }
}
