/*
 * Receives the progress, success and failure of one Alibaba OSS operation, plus a separate restore
 * event. Each callback is keyed by object key.
 */
package cn.com.jalranix.obslib.callback;

/**
 * 阿里云OSS操作回调，在SDK的工作线程上回调
 */
public interface OSSHandleCallback {

    void onProgress(String objectKey, long currentSize, long totalSize);

    /**
     * result依操作而定：PutObjectResult、CopyObjectResult、AppendObjectResult、HeadObjectResult、
     * GetObjectResult、DeleteMultipleObjectResult（objectKey为逗号连接的多个key）或Boolean（是否存在）
     */
    void onSuccess(String objectKey, Object result);

    /**
     * code为AliOssUtils中的错误常量
     */
    void onFailure(String objectKey, int code, String message);

    /**
     * Separate from onSuccess: it reports only that the named object was restored.
     */
    void onRestoreSuccess(String objectKey);
}
