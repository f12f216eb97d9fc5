/*
 * No-op OBSHandleCallback, so a caller can override just the events it needs and ignore the rest.
 */
package cn.com.jalranix.obslib.callback;

/**
 * OBSHandleCallback的空实现，使用者只重写需要的方法
 */
public class OBSResultHandleCallback implements OBSHandleCallback {

    @Override
    public void onProgress(String objectKey, long transferred, long total) {

    }

    @Override
    public void onSuccess(String objectKey, Object result) {

    }

    @Override
    public void onFailure(String objectKey, int code, String msg) {

    }
}
