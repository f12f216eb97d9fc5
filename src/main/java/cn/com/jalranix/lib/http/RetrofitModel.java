/*
 * Enqueues a Retrofit call asynchronously and relays its outcome, together with the caller's
 * loading code and tag, to a ReceiveListener.
 */
package cn.com.jalranix.lib.http;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitModel<T> implements SendListener{
    @Override
    public void sendParams(Call call, ReceiveListener listener, int loading, Object tag) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A null listener means the result is dropped; any HTTP response, even an error
                // status, arrives through onSuccess.
                if(listener != null){
                    listener.onSuccess(response, loading, tag);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if(listener != null){
                    listener.onFailure(t, loading, tag);
                }
            }
        });
    }
}
