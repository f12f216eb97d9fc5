/*
 * Write-only request body for a Huawei moderation V3 text check. initData() only creates a
 * DataBean; it must be filled with setText and attached with setData, or data stays null.
 */
package cn.com.jalranix.obslib.bean;

/**
 * 华为云内容审核（V3）文本审核请求体：{"event_type":"article","data":{"text":".."}}
 */
public class ModerationTextBean {
    private String event_type;
    private DataBean data;

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    /**
     * Not attached to this bean; pass the result to setData.
     */
    public DataBean initData() {
        return new DataBean();
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String text;

        public void setText(String text) {
            this.text = text;
        }
    }
}
