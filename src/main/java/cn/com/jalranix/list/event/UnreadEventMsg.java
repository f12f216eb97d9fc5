package cn.com.jalranix.list.event;

/**
 * Unread customer service message; built by Gson, so the field names are the JSON keys.
 */
public class UnreadEventMsg {
    private String type;
    private int total;
    /**
     * Declared as Object, so Gson fills it with maps, lists, strings, doubles or booleans,
     * depending on the JSON.
     */
    private Object message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
