/*
 * Read-only model of a Huawei Cloud content moderation V3 text reply. It has no setters, so its
 * values come from deserialising the JSON reply. The top level holds error_code, an error object
 * and a result. The result holds the suggestion, a label and details. Each detail carries a label,
 * a confidence and the matched text segments.
 */
package cn.com.jalranix.obslib.bean;

import java.util.List;

/**
 * 华为云内容审核（V3）文本审核返回。suggestion为pass、review或block
 */
public class HuaweiModerationTextReslutBean {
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

    public static class ErrorBean {
        private String code;

        public String getCode() {
            return code;
        }
    }

    public static class ResultBean {
        private String suggestion;
        private String label;
        private List<DetailBean> details;

        public String getSuggestion() {
            return suggestion;
        }

        public String getLabel() {
            return label;
        }

        public List<DetailBean> getDetails() {
            return details;
        }
    }

    public static class DetailBean {
        private String label;
        /**
         * A primitive float, so it stays 0 when a detail has no confidence key.
         */
        private float confidence;
        private List<SegmentBean> segments;

        public String getLabel() {
            return label;
        }

        public float getConfidence() {
            return confidence;
        }

        public List<SegmentBean> getSegments() {
            return segments;
        }
    }

    public static class SegmentBean {
        private String segment;

        public String getSegment() {
            return segment;
        }
    }
}
