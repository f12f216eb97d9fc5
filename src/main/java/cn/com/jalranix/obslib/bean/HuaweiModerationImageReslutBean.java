/*
 * Image moderation reply, read through getters only. A failure can arrive as error_code at the top
 * level or as code inside error. A success fills result.
 */
package cn.com.jalranix.obslib.bean;

import java.util.List;

/**
 * 华为云内容审核（V3）图片审核返回。suggestion为pass、review或block
 */
public class HuaweiModerationImageReslutBean {
    private String error_code;
    private ErrorBean error;
    private ResultBean result;

    public String getError_code() {
        return error_code;
    }

    public ErrorBean getError() {
        return error;
    }

    public ResultBean getResult() {
        return result;
    }

    /**
     * A separate nested type from the one in the IAM reply, even though both hold only a code.
     */
    public static class ErrorBean {
        private String code;

        public String getCode() {
            return code;
        }
    }

    public static class ResultBean {
        private String suggestion;
        private String category;
        /**
         * Null when the reply omits it, so it must be checked before being looped over.
         */
        private List<ModerationImageDetailBean> details;

        public String getSuggestion() {
            return suggestion;
        }

        public String getCategory() {
            return category;
        }

        public List<ModerationImageDetailBean> getDetails() {
            return details;
        }
    }
}
