/*
 * Receives the progress, success and failure of one Huawei OBS operation, keyed by object key. The
 * callback arrives on a thread that HuaweiCloudUtils starts.
 */
package cn.com.jalranix.obslib.callback;

/**
 * 华为云OBS操作回调，在HuaweiCloudUtils开启的线程上回调
 */
public interface OBSHandleCallback {

    void onProgress(String objectKey, long transferred, long total);

    /**
     * result依操作而定：PutObjectResult、DeleteObjectResult、CopyObjectResult、AppendObjectResult、
     * ObjectMetadata或ObsObject
     */
    void onSuccess(String objectKey, Object result);

    /**
     * code为HuaweiCloudUtils中的错误常量
     */
    void onFailure(String objectKey, int code, String msg);
}
