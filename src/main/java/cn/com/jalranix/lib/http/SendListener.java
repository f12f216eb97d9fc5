/*
 * Sends a Retrofit call, reporting its outcome to a ReceiveListener.
 */
package cn.com.jalranix.lib.http;

import retrofit2.Call;

public interface SendListener<T> {
    void sendParams(Call<T> call, ReceiveListener listener, int loading, Object tag);
}
