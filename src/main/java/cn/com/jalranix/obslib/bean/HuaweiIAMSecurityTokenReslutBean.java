/*
 * Reply of the temporary AK/SK call. A success fills credential; a failure can fill error_code at
 * the top level or code inside error.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 华为云IAM获取临时AK/SK接口返回：成功时为credential，失败时为error_code/error_msg或error
 */
public class HuaweiIAMSecurityTokenReslutBean {
    private HuaweiIAMSecurityTokenBean credential;
    /**
     * Has no matching message field, so only the code of a failure is kept after parsing.
     */
    private String error_code;
    private ErrorBean error;

    public HuaweiIAMSecurityTokenBean getCredential() {
        return credential;
    }

    public String getError_code() {
        return error_code;
    }

    public ErrorBean getError() {
        return error;
    }

    public static class ErrorBean {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
