/*
 * Write-only request body for a Huawei moderation V3 image check. The caller sets the event type,
 * the image URL and the category list, then serialises the bean.
 */
package cn.com.jalranix.obslib.bean;

import java.util.List;

/**
 * 华为云内容审核（V3）图片审核请求体：{"event_type":"album","url":"..","categories":[..]}
 */
public class ModerationImageBean {
    private String event_type;
    private String url;
    private List<String> categories;

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }
}
