package cn.com.jalranix.list.event;

/**
 * Asks for the images of a note to be moderated.
 */
public class ObsModerationEventMsg {
    /** Note key. */
    private String key;
    private String imgKey;
    /**
     * Untyped payload; a receiver must check its type before casting, or a wrong type throws
     * ClassCastException.
     */
    private Object obj;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
