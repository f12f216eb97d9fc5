/*
 * Binds one result listener to a new RetrofitModel and forwards each call, with its loading code
 * and tag, to be enqueued and reported back to that listener.
 */
package cn.com.jalranix.lib.http;

import retrofit2.Call;

public class RequestPresenter<T> {
    private ReceiveListener receiveListener;
    private SendListener sendListener;

    public RequestPresenter(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
        this.sendListener = new RetrofitModel<>();
    }

    public void sendParams(Call<T> call, int loading, Object tag){
        sendListener.sendParams(call, receiveListener, loading, tag);
    }
}
