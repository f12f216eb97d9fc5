/*
 * Receives a call's outcome along with the caller's loading code and tag.
 */
package cn.com.jalranix.lib.http;

import retrofit2.Response;

public interface ReceiveListener<T> {
    void onSuccess(Response<T> response, int loading, Object tag);
    void onFailure(Throwable t, int loading, Object tag);
}
