package cn.com.jalranix.list.event;

/**
 * An order was created; its state is to be checked.
 */
public class OrderEventMsg {
    /** Order id. */
    private long id;

    /**
     * 0 when never set, so a receiver cannot tell an unset id from order 0.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
