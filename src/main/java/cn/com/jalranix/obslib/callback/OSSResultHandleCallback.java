/*
 * No-op OSSHandleCallback, so a caller can override only the events it needs, including
 * onRestoreSuccess.
 */
package cn.com.jalranix.obslib.callback;

/**
 * OSSHandleCallback的空实现，使用者只重写需要的方法
 */
public class OSSResultHandleCallback implements OSSHandleCallback {

    @Override
    public void onProgress(String objectKey, long currentSize, long totalSize) {

    }

    @Override
    public void onSuccess(String objectKey, Object result) {

    }

    @Override
    public void onFailure(String objectKey, int code, String message) {

    }

    @Override
    public void onRestoreSuccess(String objectKey) {

    }
}
