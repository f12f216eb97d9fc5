/*
 * Callback interface with a single no-argument method, Refresh.
 */
package cn.com.jalranix.lib.listener;

public interface WifiListener {
    void Refresh();
}
