package cn.com.jalranix.list.config;

/**
 * Order codes shared with the server's order api.
 */
public class OrderConfig {
    /** Order type: VIP membership (sent as "type" when creating an order). */
    public static final int VIP = 1;
    /** Order status: paid. */
    public static final int PAYED = 1;
}
