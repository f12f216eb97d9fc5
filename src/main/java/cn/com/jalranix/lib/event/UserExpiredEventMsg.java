/*
 * Empty marker posted on the default EventBus when a response carries the expired-login state
 * code.
 */
package cn.com.jalranix.lib.event;

public class UserExpiredEventMsg {
}
