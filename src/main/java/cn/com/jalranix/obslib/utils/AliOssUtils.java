/*
 * Wraps the Alibaba Cloud OSS Android SDK in static helpers for three storage spaces: images, data
 * and base64. The helpers upload, append, download, delete, archive, restore, probe and presign
 * objects in those spaces. Each space keeps its own lazily built client, made from the first STS
 * token bean passed in and reused until clearOss drops it, and all three clients are given one
 * shared ClientConfiguration. Async operations return the SDK task and turn every result into
 * OSSHandleCallback calls carrying this class's own error codes. When the service rejects the
 * token, the failure path clears that space's client so the next call rebuilds it from the bean it
 * receives.
 */
package cn.com.jalranix.obslib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.callback.OSSHandleCallback;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.RestoreObjectRequest;
import com.alibaba.sdk.android.oss.model.RestoreObjectResult;
import com.alibaba.sdk.android.oss.model.StorageClass;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so the cached clients, the configuration and the delayed-notification
 * handler are shared by every caller.
 */
public class AliOssUtils {
    //tokne过期
    public static final int TOKEN_EXPIRED_ERR = 500;
    //通用错误
    public static final int COMMON_ERR = 400;
    //没有网络
    public static final int NOT_NETWORK_ERR = 403;
    //文件不存在
    public static final int NOT_EXIT_FILE_ERR =404;

    /**
     * Built once by getClientConfiguration and passed to each of the three clients when they are
     * created.
     */
    private static ClientConfiguration conf;
    /**
     * One cached client per space. Null means the next call for that space builds a client from
     * the bean it receives; non-null means later beans are ignored for that space until clearOss
     * resets it.
     */
    private static OSS imgOss, dataOss, base64Oss;

    /**
     * Lowercase service error codes that, together with HTTP status 403, mark the STS credentials
     * as no longer accepted. Lookups lowercase the service code first, so the match ignores case.
     */
    private static List<String> expireds = new ArrayList<>();
    /**
     * Created when the class initialises, so it binds to the Looper of that thread, and the
     * delayed restore notification runs there; building a Handler this way needs that thread to
     * have a Looper.
     */
    private static Handler handler = new Handler();


    static{
        // Order does not matter, because the list is only searched with contains.
        expireds.add("accessdenied");
        expireds.add("invalidaccesskeyid");
        expireds.add("signaturedoesnotmatch");
        expireds.add("invalidsecuritytoken");
        expireds.add("securitytokenexpired");
        expireds.add("accesskeyidandsecuritytokennotmatch");
    }

    /**
     * 清除过期的oss缓存对象
     * @param type img:图片空间 data:数据空间 base64:base64空间
     * **/
    public static void clearOss(String type) {
        // Empty or unknown type names do nothing; only the exact lowercase strings img, data and
        // base64 are recognised. Clearing only drops the cached reference, and the old client
        // object is not shut down here.
        if(TextUtils.isEmpty(type)) return;
        if(type.equals("img")) {
            imgOss = null;
        } else if(type.equals("data")) {
            dataOss = null;
        } else if(type.equals("base64")) {
            base64Oss = null;
        }
    }

    /**
     * 获取客户端对象
     * @param context        Context
     * @return  OSS
     */
    private static OSS getImgOss(Context context, AliOssStsTokenBean ossStsTokenBean) {
        // Without a bean no client can be built, so this only returns the cache, which may be
        // null. The public methods reject a null bean before they reach here.
        if(ossStsTokenBean == null) return imgOss;
        // Once built, the client keeps the credentials and endpoint of the bean that created it; a
        // newer bean takes effect only after clearOss("img").
        if(imgOss != null) return imgOss;
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(ossStsTokenBean.getAccessKeyId(), ossStsTokenBean.getAccessKeySecret(), ossStsTokenBean.getSecurityToken());
        ClientConfiguration configuration = getClientConfiguration();
        // The bucket is not bound to the client; each request names the bucket from the bean it
        // was called with, which may differ from the bean that built the client.
        imgOss = new OSSClient(context, ossStsTokenBean.getEndpoint(),provider, configuration);
        return imgOss;
    }

    private static OSS getDataOss(Context context, AliOssStsTokenBean ossStsTokenBean) {
        // Same lazy build as getImgOss, but cached in dataOss, which the append, head, existence,
        // download and file-URL methods use and which clearOss("data") resets.
        if(ossStsTokenBean == null) return dataOss;
        if(dataOss != null) return dataOss;
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(ossStsTokenBean.getAccessKeyId(), ossStsTokenBean.getAccessKeySecret(), ossStsTokenBean.getSecurityToken());
        ClientConfiguration configuration = getClientConfiguration();
        dataOss = new OSSClient(context, ossStsTokenBean.getEndpoint(),provider, configuration);
        return dataOss;
    }

    private static OSS getBase64Oss(Context context, AliOssStsTokenBean ossStsTokenBean) {
        // Same pattern for base64Oss, which only the base64 upload, download, delete and existence
        // methods use.
        if(ossStsTokenBean == null) return base64Oss;
        if(base64Oss != null) return base64Oss;
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(ossStsTokenBean.getAccessKeyId(), ossStsTokenBean.getAccessKeySecret(), ossStsTokenBean.getSecurityToken());
        ClientConfiguration configuration = getClientConfiguration();
        base64Oss = new OSSClient(context, ossStsTokenBean.getEndpoint(), provider, configuration);
        return base64Oss;
    }

    /**
     * 获取客户端配置
     * @return ClientConfiguration
     */
    private static ClientConfiguration getClientConfiguration() {
        // The first call fixes the settings; later calls return the same instance to every client.
        if (conf != null) {
            return conf;
        } else {
            conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
            conf.setSocketTimeout(15 * 1000); // socket超时，15秒
            // Caps how many requests one client runs at once, and each of the three clients is
            // given this limit.
            conf.setMaxConcurrentRequest(10); // 最大并发请求数
            // With two retries, a failing request can be attempted up to three times before
            // onFailure is reached.
            conf.setMaxErrorRetry(2); // 失败后最大重试次数
        }
        return conf;
    }

    /**
     * Builds a fresh map of three headers: the current Unix time in whole seconds, a fixed
     * platform tag, and a state value from NativeUtils computed over that same timestamp string.
     */
    public static Map<String, String> getStsHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Integer division of the millisecond clock drops the fraction, so 5999 ms gives the
        // string "5".
        String timestamp = "" + System.currentTimeMillis() / 1000;
        headers.put("timestamp", timestamp);
        headers.put("sys", "android");
        // The state value is derived from this exact timestamp string, so both headers have to
        // come from this one call to stay paired.
        headers.put("state", NativeUtils.getAliOssStsToken(timestamp));
        return  headers;
    }

    /**
     * Uploads the local file at uploadFilePath to objectKey in the bean's bucket through the image
     * client. It returns null, with no callback at all, when the context, bean, key or path is
     * missing or no client is available. Otherwise it returns the SDK task, and results arrive
     * later through ossHandleCallback, which may be null.
     */
    public static OSSAsyncTask uploadImg(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, String uploadFilePath, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(uploadFilePath)) return null;
        OSS oss = getImgOss(context, ossStsTokenBean);
        if(oss == null) return null;
        // The third argument is the local path of the file to send.
        PutObjectRequest put = new PutObjectRequest(ossStsTokenBean.getBucket(), objectKey, uploadFilePath);
        // Progress is forwarded with the request's key; currentSize and totalSize count bytes sent
        // so far and in total.
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        // asyncPutObject returns at once, and the completion callbacks below run later, not inside
        // this call.
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failure mapping used by all async methods here: the default is COMMON_ERR with a
                // fixed message, a client exception replaces both, and a service exception then
                // replaces the message with its error code.
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    // A message containing "No such file or directory" matches once lowercased and
                    // yields NOT_EXIT_FILE_ERR (404). Any other message, or an empty one, yields
                    // NOT_NETWORK_ERR (403).
                    code = (!TextUtils.isEmpty(message) && message.toLowerCase().indexOf("no such file or directory") > -1) ? NOT_EXIT_FILE_ERR : NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                // If both exceptions are present, the service error code becomes the message, but
                // the code keeps the client-side value unless the token check below matches.
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    // Worked case: status 403 with error code "SecurityTokenExpired" lowercases to
                    // an entry in expireds, so code becomes 500 and the image client is dropped.
                    // The same code with another status, or an unlisted code with 403, leaves code
                    // unchanged.
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("img");
                    }
                }
                // No retry happens here; after TOKEN_EXPIRED_ERR, the next call rebuilds the image
                // client from whatever bean it is given.
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        // The task lets the caller cancel the upload or wait for it; a null return means nothing
        // was started.
        return task;
    }

    /**
     * Returns a presigned GET link for an image, optionally with an image-processing parameter,
     * and swaps the bucket host for the bean's base URL. It returns an empty string when an
     * argument is missing or no client exists.
     */
    public static String getTempImgUrl(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, String imgParams) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return "";
        OSS oss = getImgOss(context, ossStsTokenBean);
        if(oss == null) return "";
        String url = "";
        try {
            GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(ossStsTokenBean.getBucket(), objectKey);
            // 设置URL过期时间
            generatePresignedUrlRequest.setExpiration(ossStsTokenBean.getTempExpireIn().intValue());
            // 设置HTTP方法
            generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            // An empty imgParams leaves the process parameter unset, so no processing is requested
            // in the link.
            if(!TextUtils.isEmpty(imgParams)) generatePresignedUrlRequest.setProcess(imgParams);
            url = oss.presignConstrainedObjectURL(generatePresignedUrlRequest);
            // 将bucket域名部分替换为baseUrl
            String endpoint = ossStsTokenBean.getBucket() + "." + ossStsTokenBean.getEndpoint().replace("https://", "").replace("http://", "");
            if(url.indexOf(endpoint) > -1) {
                // String.replace swaps every literal occurrence of that prefix, not only the
                // first.
                url = url.replace(url.substring(0, url.indexOf(endpoint) + endpoint.length() + 1), ossStsTokenBean.getBaseUrl());
            }
        } catch (ClientException e) {
            // If signing throws, url is still the empty string it started as, so callers get ""
            // rather than an exception.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Moves an image to the Archive storage class by copying the object onto its own bucket and
     * key with new metadata that carries the storage-class header. Success and failure are both
     * reported with the destination key, which equals objectKey.
     */
    public static OSSAsyncTask transformImgArchive(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getImgOss(context, ossStsTokenBean);
        if(oss == null) return null;
        // Source and destination are the same bucket and key, so the copy rewrites the object in
        // place.
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(ossStsTokenBean.getBucket(), objectKey, ossStsTokenBean.getBucket(), objectKey);
        ObjectMetadata metaData = new ObjectMetadata();
        metaData.setHeader("x-oss-storage-class", StorageClass.Archive);
        copyObjectRequest.setNewObjectMetadata(metaData);
        OSSAsyncTask task = oss.asyncCopyObject(copyObjectRequest, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getDestinationKey(), result);
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    // Unlike the upload paths, every client exception here maps to
                    // NOT_NETWORK_ERR, with no check for a missing file.
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("img");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getDestinationKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Asks the service to restore an archived image. On success it notifies twice: onSuccess right
     * away, then onRestoreSuccess after a fixed delay. objectKey is final because the delayed
     * runnable captures it.
     */
    public static OSSAsyncTask restoreImgArchive(Context context, AliOssStsTokenBean ossStsTokenBean, final String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getImgOss(context, ossStsTokenBean);
        if(oss == null) return null;
        RestoreObjectRequest restoreObjectRequest = new RestoreObjectRequest();
        restoreObjectRequest.setBucketName(ossStsTokenBean.getBucket());
        restoreObjectRequest.setObjectKey(objectKey);
        // The returned task tracks only the restore request, so cancelling it does not remove a
        // notification that has already been posted to the handler.
        OSSAsyncTask task = oss.asyncRestoreObject(restoreObjectRequest, new OSSCompletedCallback<RestoreObjectRequest, RestoreObjectResult>() {
            @Override
            public void onSuccess(RestoreObjectRequest request, RestoreObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
                // onRestoreSuccess is posted 60 seconds after a restore request succeeds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This fires on elapsed time alone, without querying the object, and the
                        // handler holds the callback until then.
                        if(ossHandleCallback != null) ossHandleCallback.onRestoreSuccess(objectKey);
                    }
                }, 60 * 1000);
            }

            @Override
            public void onFailure(RestoreObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("img");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Deletes several images from the bean's bucket in a single request through the image client.
     * A null or empty key list returns null without a callback, so the service never receives an
     * empty batch.
     */
    public static OSSAsyncTask deleteImg(Context context, AliOssStsTokenBean ossStsTokenBean, List<String> objectKeys, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || objectKeys == null || objectKeys.size() == 0) return null;
        OSS oss = getImgOss(context, ossStsTokenBean);
        if(oss == null) return null;
        DeleteMultipleObjectRequest deletreq = new DeleteMultipleObjectRequest(ossStsTokenBean.getBucket(), objectKeys, true);
        OSSAsyncTask task = oss.asyncDeleteMultipleObject(deletreq, new OSSCompletedCallback<DeleteMultipleObjectRequest, DeleteMultipleObjectResult>() {
            @Override
            public void onSuccess(DeleteMultipleObjectRequest request, DeleteMultipleObjectResult result) {
                if(ossHandleCallback != null) {
                    // Joins the request's keys in order with commas and trims the trailing one:
                    // ["a", "b"] builds "a,b," and then becomes "a,b". A key that itself contains
                    // a comma cannot be told apart in this string.
                    int len = request.getObjectKeys().size();
                    String objectKeyStr = "";
                    for(int i = 0; i < len; i++) {
                        objectKeyStr += request.getObjectKeys().get(i) + ",";
                    }
                    if(!TextUtils.isEmpty(objectKeyStr)) objectKeyStr = objectKeyStr.substring(0, objectKeyStr.length() - 1);
                    ossHandleCallback.onSuccess(objectKeyStr, result);
                }
            }

            @Override
            public void onFailure(DeleteMultipleObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("img");
                    }
                }
                // A batch failure has no single key, so the key argument is the empty string.
                if(ossHandleCallback != null) ossHandleCallback.onFailure("", code, message);
            }
        });
        return task;
    }

    /**
     * Appends the contents of a local file to objectKey through the data client, starting at the
     * given byte position. A negative position is raised to 0, and other values pass through
     * unchanged. Failure mapping matches uploadImg, including the missing-file check, but a token
     * failure clears only the data client.
     */
    public static OSSAsyncTask appendUploadFile(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, String uploadFilePath, long position, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(uploadFilePath)) return null;
        if(position < 0) position = 0;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return null;
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(ossStsTokenBean.getBucket(), objectKey, uploadFilePath);
        ObjectMetadata metaData = new ObjectMetadata();
        // This path tags the appended content as application/json, while the string variant uses
        // text/plain.
        metaData.setContentType("application/json");
        appendObjectRequest.setMetadata(metaData);
        // Position is the byte offset at which this append begins.
        appendObjectRequest.setPosition(position);
        appendObjectRequest.setProgressCallback(new OSSProgressCallback<AppendObjectRequest>() {
            @Override
            public void onProgress(AppendObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        OSSAsyncTask task = oss.asyncAppendObject(appendObjectRequest, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            @Override
            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = (!TextUtils.isEmpty(message) && message.toLowerCase().indexOf("no such file or directory") > -1) ? NOT_EXIT_FILE_ERR : NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("data");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Appends a string to objectKey through the data client after encoding it as UTF-8, with the
     * same position clamping and failure mapping as appendUploadFile.
     */
    public static OSSAsyncTask appendUploadByte(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, String uploadByteData, long position, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(uploadByteData)) return null;
        if(position < 0) position = 0;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return null;
        // The object grows by the encoded byte count, not the character count: "héllo" is 5
        // characters but 6 bytes, so a follow-up append would start 6 bytes further on.
        byte[] byteData = uploadByteData.getBytes(Charset.forName("UTF-8"));
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(ossStsTokenBean.getBucket(), objectKey, byteData);
        ObjectMetadata metaData = new ObjectMetadata();
        metaData.setContentType("text/plain");
        appendObjectRequest.setMetadata(metaData);
        appendObjectRequest.setPosition(position);
        appendObjectRequest.setProgressCallback(new OSSProgressCallback<AppendObjectRequest>() {
            @Override
            public void onProgress(AppendObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        OSSAsyncTask task = oss.asyncAppendObject(appendObjectRequest, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            @Override
            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = (!TextUtils.isEmpty(message) && message.toLowerCase().indexOf("no such file or directory") > -1) ? NOT_EXIT_FILE_ERR : NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("data");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Fetches an object's metadata with a HEAD request through the data client and passes the
     * HeadObjectResult to onSuccess. A HEAD request carries no body, so no object content is
     * downloaded.
     */
    public static OSSAsyncTask getFileInfo(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return null;
        // The request is built inline with the bean's bucket and the given key.
        OSSAsyncTask task = oss.asyncHeadObject(new HeadObjectRequest(ossStsTokenBean.getBucket(), objectKey), new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
            @Override
            public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("data");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Checks whether objectKey exists through the data client, on the calling thread, so the
     * callback runs before this method returns and receives a Boolean in onSuccess. Nothing is
     * returned, and when ossHandleCallback is null the check is not made at all.
     */
    public static void isFileExist(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return;
        if(ossHandleCallback != null) {
            try {
                // doesObjectExist reports failure by throwing ClientException or ServiceException
                // rather than through a callback, so the mapping here happens in catch blocks.
                ossHandleCallback.onSuccess(objectKey, oss.doesObjectExist(ossStsTokenBean.getBucket(), objectKey));
            } catch (ClientException e) {
                // Every client exception is reported as NOT_NETWORK_ERR together with the
                // exception's message.
                if(ossHandleCallback != null) ossHandleCallback.onFailure(objectKey, NOT_NETWORK_ERR, e.getMessage());
            } catch (ServiceException e) {
                int code = COMMON_ERR;
                String message = e.getErrorCode();
                // Same token-expiry rule as the async paths: status 403 plus a listed code yields
                // TOKEN_EXPIRED_ERR and drops the data client.
                if(e.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                    code = TOKEN_EXPIRED_ERR;
                    //token过期，清除缓存实例，重新生成
                    clearOss("data");
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(objectKey, code, message);
            }
        }
    }

    /**
     * Reads only part of an object through the data client. No progress listener is attached, so
     * only onSuccess or onFailure fire.
     */
    public static OSSAsyncTask downRangeFile(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, long start, long end, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return null;
        GetObjectRequest getObjectRequest = new GetObjectRequest(ossStsTokenBean.getBucket(), objectKey);
        // HTTP byte ranges include both ends, so start 0 and end 99 ask for 100 bytes.
        getObjectRequest.setRange(new Range(start, end));
        OSSAsyncTask task = oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // The GetObjectResult carries the response content, and reading it is left to the
                // callback.
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("data");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Downloads a whole object through the data client, forwarding byte progress and then the
     * GetObjectResult to the callback.
     */
    public static OSSAsyncTask downFile(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return null;
        GetObjectRequest getObjectRequest = new GetObjectRequest(ossStsTokenBean.getBucket(), objectKey);
        // GetObjectRequest takes its progress hook through setProgressListener, unlike the put and
        // append requests, which use setProgressCallback.
        getObjectRequest.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        OSSAsyncTask task = oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("data");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Same presign and host rewrite as getTempImgUrl, but signed through the data client and with
     * no image-process parameter. It returns "" when an argument is missing or signing throws
     * ClientException.
     */
    public static String getTempFileUrl(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return "";
        OSS oss = getDataOss(context, ossStsTokenBean);
        if(oss == null) return "";
        String url = "";
        try {
            GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(ossStsTokenBean.getBucket(), objectKey);
            // 设置URL过期时间
            generatePresignedUrlRequest.setExpiration(ossStsTokenBean.getTempExpireIn().intValue());
            // 设置HTTP方法
            generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            url = oss.presignConstrainedObjectURL(generatePresignedUrlRequest);
            // 将bucket域名部分替换为baseUrl
            String endpoint = ossStsTokenBean.getBucket() + "." + ossStsTokenBean.getEndpoint().replace("https://", "").replace("http://", "");
            // The rewrite only happens when the signed URL contains the bucket-plus-endpoint host
            // built above.
            if(url.indexOf(endpoint) > -1) {
                url = url.replace(url.substring(0, url.indexOf(endpoint) + endpoint.length() + 1), ossStsTokenBean.getBaseUrl());
            }
        } catch (ClientException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Puts an object through the base64 client, with progress forwarding and failure mapping
     * matching uploadImg, including the missing-file check. A token failure clears only the base64
     * client.
     */
    public static OSSAsyncTask uploadBase64File(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, String base64DataStr, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(base64DataStr)) return null;
        OSS oss = getBase64Oss(context, ossStsTokenBean);
        if(oss == null) return null;
        PutObjectRequest put = new PutObjectRequest(ossStsTokenBean.getBucket(), objectKey, base64DataStr);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = (!TextUtils.isEmpty(message) && message.toLowerCase().indexOf("no such file or directory") > -1) ? NOT_EXIT_FILE_ERR : NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("base64");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Downloads an object through the base64 client with progress forwarding. Client failures
     * always map to NOT_NETWORK_ERR, and a token failure resets base64Oss.
     */
    public static OSSAsyncTask downBase64File(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return null;
        OSS oss = getBase64Oss(context, ossStsTokenBean);
        if(oss == null) return null;
        GetObjectRequest getObjectRequest = new GetObjectRequest(ossStsTokenBean.getBucket(), objectKey);
        getObjectRequest.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                if(ossHandleCallback != null) ossHandleCallback.onProgress(request.getObjectKey(), currentSize, totalSize);
            }
        });
        OSSAsyncTask task = oss.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                if(ossHandleCallback != null) ossHandleCallback.onSuccess(request.getObjectKey(), result);
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("base64");
                    }
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(request.getObjectKey(), code, message);
            }
        });
        return task;
    }

    /**
     * Batch delete through the base64 client. Success joins the request's keys with commas as
     * deleteImg does, and failure reports an empty key.
     */
    public static OSSAsyncTask deleteBase64File(Context context, AliOssStsTokenBean ossStsTokenBean, List<String> objectKeys, final OSSHandleCallback ossHandleCallback) {
        if(context == null || ossStsTokenBean == null || objectKeys == null || objectKeys.size() == 0) return null;
        OSS oss = getBase64Oss(context, ossStsTokenBean);
        if(oss == null) return null;
        DeleteMultipleObjectRequest deletreq = new DeleteMultipleObjectRequest(ossStsTokenBean.getBucket(), objectKeys, true);
        OSSAsyncTask task = oss.asyncDeleteMultipleObject(deletreq, new OSSCompletedCallback<DeleteMultipleObjectRequest, DeleteMultipleObjectResult>() {
            @Override
            public void onSuccess(DeleteMultipleObjectRequest request, DeleteMultipleObjectResult result) {
                if(ossHandleCallback != null) {
                    int len = request.getObjectKeys().size();
                    String objectKeyStr = "";
                    for(int i = 0; i < len; i++) {
                        objectKeyStr += request.getObjectKeys().get(i) + ",";
                    }
                    if(!TextUtils.isEmpty(objectKeyStr)) objectKeyStr = objectKeyStr.substring(0, objectKeyStr.length() - 1);
                    ossHandleCallback.onSuccess(objectKeyStr, result);
                }
            }

            @Override
            public void onFailure(DeleteMultipleObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String message = "upload fail";
                int code = COMMON_ERR;
                if (clientException != null) {
                    message = clientException.getMessage();
                    code = NOT_NETWORK_ERR;
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    message = serviceException.getErrorCode();
                    if(serviceException.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                        code = TOKEN_EXPIRED_ERR;
                        //token过期，清除缓存实例，重新生成
                        clearOss("base64");
                    }
                }
                // As in deleteImg, a failed batch has no single key to report.
                if(ossHandleCallback != null) ossHandleCallback.onFailure("", code, message);
            }
        });
        return task;
    }

    /**
     * Synchronous existence check like isFileExist, but using the base64 client, so a token
     * failure resets only base64Oss.
     */
    public static void isBase64FileExist(Context context, AliOssStsTokenBean ossStsTokenBean, String objectKey, final OSSHandleCallback ossHandleCallback) {
        // Missing arguments, or no available base64 client, end the call silently without any
        // callback.
        if(context == null || ossStsTokenBean == null || TextUtils.isEmpty(objectKey)) return;
        OSS oss = getBase64Oss(context, ossStsTokenBean);
        if(oss == null) return;
        if(ossHandleCallback != null) {
            try {
                // The Boolean from doesObjectExist is passed as the result object, so callers cast
                // it from the generic result parameter.
                ossHandleCallback.onSuccess(objectKey, oss.doesObjectExist(ossStsTokenBean.getBucket(), objectKey));
            } catch (ClientException e) {
                if(ossHandleCallback != null) ossHandleCallback.onFailure(objectKey, NOT_NETWORK_ERR, e.getMessage());
            } catch (ServiceException e) {
                int code = COMMON_ERR;
                String message = e.getErrorCode();
                if(e.getStatusCode() == 403 && !TextUtils.isEmpty(message) && expireds.contains(message.toLowerCase())) {
                    code = TOKEN_EXPIRED_ERR;
                    //token过期，清除缓存实例，重新生成
                    clearOss("base64");
                }
                if(ossHandleCallback != null) ossHandleCallback.onFailure(objectKey, code, message);
            }
        }
    }
}
