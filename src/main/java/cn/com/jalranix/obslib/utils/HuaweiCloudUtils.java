/*
 * Runs object operations (upload, append from a file or a string, delete, copy, metadata lookup
 * and ranged download) against one of two buckets held in a token bean, and builds the headers and
 * request bodies used for token, temporary-credential and moderation requests. Each operation
 * checks its arguments, gets the shared client from getObs, picks the bucket from a type string,
 * then makes the SDK call on a new thread and reports through the callback's onProgress, onSuccess
 * or onFailure. Failures are mapped to the class's own error codes. A 403 whose error code is in
 * the expired list drops the shared client, so the next call builds one from fresh credentials.
 * Invalid input returns silently, without any callback.
 */
package cn.com.jalranix.obslib.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.jalranix.obslib.bean.HuaweiCloudBucketBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.bean.IAMSecurityTokenBean;
import cn.com.jalranix.obslib.bean.ModerationImageBean;
import cn.com.jalranix.obslib.bean.ModerationTextBean;
import cn.com.jalranix.obslib.callback.OBSHandleCallback;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.AppendObjectResult;
import com.obs.services.model.CopyObjectResult;
import com.obs.services.model.DeleteObjectResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class HuaweiCloudUtils {
    /**
     * Codes passed to onFailure. They reuse HTTP numbers but carry the class's own meaning:
     * TOKEN_EXPIRED_ERR is 500, though a server 403 triggers it.
     */
    public final static int COMMON_ERR = 400;//一般异常
    public final static int NOT_EXIT_FILE_ERR = 404;//找不到文件
    public final static int TOKEN_EXPIRED_ERR = 500;//IAM token过期
    /**
     * Reported for unknown-host failures, not for a server 403 response.
     */
    public final static int NOT_NETWORK_ERR = 403;//网络异常
    /**
     * Client shared by every operation. It is created once in getObs and kept until clearObs nulls
     * it, so credentials passed to later calls are ignored while it is set.
     */
    private static ObsClient obs;
    /**
     * Lowercase error codes that, together with a 403 response, are treated as expired or unusable
     * credentials. Lookups use contains on the lowercased message, so a code must match an entry
     * exactly, not as a substring.
     */
    private static List<String> expireds = new ArrayList<>();
    /**
     * Parser shared by getExpiresAt, set to UTC in the static block.
     */
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Makes the next getObs call build a new client from the security token it is given. The
     * failure handlers call it when they detect expired credentials.
     */
    public static void clearObs() {
        obs = null;
    }

    static {
        // The pattern matches the ISO text that getExpiresAt leaves after swapping T for a space
        // and removing Z. UTC is set because the Z suffix marks UTC.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone2 = TimeZone.getTimeZone("UTC");   // 获取UTC时区
        simpleDateFormat.setTimeZone(timeZone2);
        // Entries must stay lowercase, because every lookup lowercases the message first.
        expireds.add("accessdenied");
        expireds.add("accessforbidden");
        expireds.add("accountproblem");
        expireds.add("allaccessdisabled");
        expireds.add("deregisteruserid");
        expireds.add("frozenuserid");
        expireds.add("inarrearorinsufficientbalance");
        expireds.add("invalidaccesskeyid");
        expireds.add("invalidsecurity");
        expireds.add("signaturedoesnotmatch");
    }

    /**
     * With a null bean this returns the cached client, which can be null, and callers then return
     * without any callback. The endpoint is only read when a new client is built.
     */
    private static ObsClient getObs(final HuaweiIAMSecurityTokenBean securityTokenBean, String endpoint) {
        if (securityTokenBean == null) return obs;
        if (obs != null) return obs;
        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endpoint);
        // 30000 ms for both connect and socket timeouts, and the SDK retries a failed request at
        // most twice.
        config.setConnectionTimeout(30000);
        config.setSocketTimeout(30000);
        config.setMaxErrorRetry(2);
        // Built from temporary credentials: access key, secret and security token.
        obs = new ObsClient(securityTokenBean.getAccess(), securityTokenBean.getSecret(), securityTokenBean.getSecuritytoken(), config);
        return obs;
    }

    /**
     * 获取请求Headers
     */
    public static Map<String, String> getIAMHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Unix time in whole seconds, as a decimal string. The same string is sent as a header and
        // signed below, so the receiver can recompute the state value.
        String timestamp = "" + (System.currentTimeMillis() / 1000);
        headers.put("timestamp", timestamp);
        headers.put("sys", "android");
        // The state value is the native signature of the timestamp.
        headers.put("state", NativeUtils.getHuaWeiCloudToken(timestamp));
        return headers;
    }

    /**
     * 获取IAM Token Headers
     */
    public static Map<String, String> getIAMTokenHeaders(HuaweiCloudIAMTokenBean iamTokenBean) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf8");
        // With a null bean, only the Content-Type header is returned.
        if (iamTokenBean != null) {
            headers.put("X-Auth-Token", iamTokenBean.getToken());
        }
        return headers;
    }

    /**
     * 获取IAM获取临时授权的Body
     */
    public static IAMSecurityTokenBean getIAMSecuritytokenBody(long durationSeconds) {
        // Zero or negative durations default to 86400 seconds, one day.
        if (durationSeconds <= 0) {
            durationSeconds = 24 * 60 * 60;
        }
        IAMSecurityTokenBean iamSecurityTokenBean = new IAMSecurityTokenBean();
        // Builds the nested structure auth → identity → token. Each inner object comes from an
        // init call on its parent and is then set back on that parent, with methods holding the
        // single entry "token".
        IAMSecurityTokenBean.Auth auth = iamSecurityTokenBean.initAuth();
        IAMSecurityTokenBean.Auth.Identity identity = auth.initIdentity();
        IAMSecurityTokenBean.Auth.Identity.Token token = identity.initToken();
        token.setDuration_seconds(durationSeconds);
        identity.setToken(token);
        List<String> methods = new ArrayList<>();
        methods.add("token");
        identity.setMethods(methods);
        auth.setIdentity(identity);
        iamSecurityTokenBean.setAuth(auth);
        return iamSecurityTokenBean;
    }

    /**
     * 获取内容审核的Image Body
     */
    public static ModerationImageBean getModerationImageBody(Context context, String imageUrl) {
        // Returns null when the context is null or the URL is empty, so callers must handle null.
        if (context == null || TextUtils.isEmpty(imageUrl)) return null;
        ModerationImageBean bean = new ModerationImageBean();
        bean.setEvent_type("album");
        bean.setUrl(imageUrl);
        // The categories come from stored settings read through SharedObsUtils.
        bean.setCategories(SharedObsUtils.getModerationCategories(context));
        return bean;
    }

    /**
     * 获取内容审核的Text Body
     */
    public static ModerationTextBean getModerationTextBody(String text) {
        // Returns null for empty or null text.
        if (TextUtils.isEmpty(text)) return null;
        ModerationTextBean bean = new ModerationTextBean();
        bean.setEvent_type("article");
        ModerationTextBean.DataBean dataBean = bean.initData();
        dataBean.setText(text);
        bean.setData(dataBean);
        return bean;
    }

    /**
     * 将字符串时间转为秒
     */
    public static long getExpiresAt(String time) {
        // Returns seconds since the epoch, or 0 for empty input, so 0 means "unknown" to callers.
        if (TextUtils.isEmpty(time)) return 0;
        long timestamp = 0;
        try {
            // A value such as date + "T" + time + "Z" becomes date + " " + time.
            // DateFormat.parse(String) reads from the start and ignores text after the pattern,
            // such as fractional seconds.
            time = time.replace("T", " ").replace("Z", "");
            Date date = simpleDateFormat.parse(time);
            // Milliseconds are divided by 1000 with truncation. For example, 1500 ms becomes 1
            // second.
            timestamp = date.getTime() / 1000;
        } catch (Exception e) {
            // A parse failure is only logged, and timestamp stays 0.
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * 上传文件
     */
    public static void uploadFile(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final String filePath, final OBSHandleCallback obsHandleCallback) {
        // Any missing argument returns immediately, without calling the callback.
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(filePath))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        // Only the exact string "backups" selects the backups bucket. Every other value, including
        // typos, falls back to the history bucket.
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        // A missing bucket in the token bean also returns silently.
        if (bucketBean == null) return;
        final PutObjectRequest request = new PutObjectRequest(bucketBean.getBucket(), objectKey);
        // The file is not checked here. A missing file shows up later through the exception
        // messages matched below.
        request.setFile(new File(filePath));
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus progressStatus) {
                // Progress is reported on the SDK's worker thread, not the caller's thread.
                if (obsHandleCallback != null) {
                    obsHandleCallback.onProgress(request.getObjectKey(), progressStatus.getTransferredBytes(), progressStatus.getTotalBytes());
                }
            }
        });
        // Per the OBS SDK, the interval is in bytes, so a progress notification follows roughly
        // every 512 bytes transferred.
        request.setProgressInterval(512);
        // The upload runs on a new thread, so this method returns before the transfer starts and
        // every callback fires off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PutObjectResult result = obsClient.putObject(request);
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onSuccess(result.getObjectKey(), result);
                    }
                } catch (ObsException e) {
                    // The server's error code is preferred, and the exception message is the
                    // fallback, so msg holds whichever was available.
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        // Matched on the lowercased text, so any casing of this phrase maps to
                        // NOT_EXIT_FILE_ERR.
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        } else if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            // The client is only reset for a 403 whose code is in the list. For
                            // example, code "InvalidAccessKeyId" with 403 lowercases to a listed
                            // entry, giving 500 and clearObs; the same code with 400 stays
                            // COMMON_ERR.
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                } catch (Exception e) {
                    // Exceptions from outside the SDK only get the missing-file check, and every
                    // other message stays COMMON_ERR.
                    String msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 删除文件
     */
    public static void deleteFile(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final OBSHandleCallback obsHandleCallback) {
        // The same validation as uploadFile, without a file path; failing it returns without a
        // callback.
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        if (bucketBean == null) return;
        // Copied into a final variable so the anonymous Runnable can capture it.
        final HuaweiCloudBucketBean bucket = bucketBean;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeleteObjectResult result = obsClient.deleteObject(bucket.getBucket(), objectKey);
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onSuccess(result.getObjectKey(), result);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        // Unlike upload, there is no missing-file branch here. Only network and
                        // expired-credential cases change the code.
                        if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (obsHandleCallback != null) {
                        // Exceptions from outside the SDK always report COMMON_ERR.
                        obsHandleCallback.onFailure(objectKey, COMMON_ERR, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 复制文件
     */
    public static void copyFile(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String sourceBucketType, String destBucketType, final String objectKey, final OBSHandleCallback obsHandleCallback) {
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(sourceBucketType) || TextUtils.isEmpty(destBucketType) || TextUtils.isEmpty(objectKey))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean sourceBucketBean, destBucketBean;
        // The source falls back to history unless the type is "backups", while the destination
        // falls back to backups unless it is "history". An unrecognised source type therefore
        // reads from history, and an unrecognised destination type writes to backups.
        if (sourceBucketType.equals("backups")) {
            sourceBucketBean = iamTokenBean.getBackups();
        } else {
            sourceBucketBean = iamTokenBean.getHistory();
        }
        if (destBucketType.equals("history")) {
            destBucketBean = iamTokenBean.getHistory();
        } else {
            destBucketBean = iamTokenBean.getBackups();
        }
        if (sourceBucketBean == null || destBucketBean == null) return;
        final HuaweiCloudBucketBean sourceBucket = sourceBucketBean;
        final HuaweiCloudBucketBean destBucket = destBucketBean;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same object key is used on both sides, so the copy keeps its key and
                    // only the bucket changes.
                    CopyObjectResult result = obsClient.copyObject(sourceBucket.getBucket(), objectKey, destBucket.getBucket(), objectKey);
                    if (obsHandleCallback != null) {
                        // Reports the requested key rather than one read from the result.
                        obsHandleCallback.onSuccess(objectKey, result);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, COMMON_ERR, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 追加文件
     */
    public static void appendUploadFile(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final String filePath, long offset, final OBSHandleCallback obsHandleCallback) {
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(filePath))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        if (bucketBean == null) return;

        // A negative offset is clamped to 0. The position is the byte offset in the existing
        // object where this data is appended.
        if (offset < 0) offset = 0;
        final long postion = offset;
        final AppendObjectRequest request = new AppendObjectRequest();
        request.setBucketName(bucketBean.getBucket());
        request.setObjectKey(objectKey);
        request.setPosition(postion);
        // Sends the whole file, starting at position, with the same progress reporting as
        // uploadFile.
        request.setFile(new File(filePath));
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus progressStatus) {
                if (obsHandleCallback != null) {
                    obsHandleCallback.onProgress(request.getObjectKey(), progressStatus.getTransferredBytes(), progressStatus.getTotalBytes());
                }
            }
        });
        request.setProgressInterval(512);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppendObjectResult result = obsClient.appendObject(request);
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onSuccess(result.getObjectKey(), result);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        // Error mapping is identical to uploadFile, including resetting the client
                        // on expired credentials.
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        } else if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 追加上传数据
     */
    public static void appendUploadByte(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final String content, long offset, final OBSHandleCallback obsHandleCallback) {
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(content))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        if (bucketBean == null) return;

        // A negative offset is clamped to 0, as in appendUploadFile.
        if (offset < 0) offset = 0;
        final long postion = offset;
        final AppendObjectRequest request = new AppendObjectRequest();
        request.setBucketName(bucketBean.getBucket());
        request.setObjectKey(objectKey);
        request.setPosition(postion);
        // The content is sent as UTF-8 bytes, so offsets must be counted in bytes, not characters.
        // For example, "é" advances the position by 2.
        request.setInput(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        request.setProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressStatus progressStatus) {
                if (obsHandleCallback != null) {
                    obsHandleCallback.onProgress(request.getObjectKey(), progressStatus.getTransferredBytes(), progressStatus.getTotalBytes());
                }
            }
        });
        request.setProgressInterval(512);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppendObjectResult result = obsClient.appendObject(request);
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onSuccess(result.getObjectKey(), result);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        // The same mapping as appendUploadFile, so any message containing the
                        // missing-file phrase still maps to NOT_EXIT_FILE_ERR.
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        } else if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("file doesnot exist") > -1) {
                            errCode = NOT_EXIT_FILE_ERR;
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(request.getObjectKey(), errCode, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取文件信息
     */
    public static void getFileInfo(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final OBSHandleCallback obsHandleCallback) {
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        if (bucketBean == null) return;
        final HuaweiCloudBucketBean bucket = bucketBean;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches only the object's metadata, not its content.
                    ObjectMetadata objectMetadata = obsClient.getObjectMetadata(bucket.getBucket(), objectKey);
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onSuccess(objectKey, objectMetadata);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            } else {
                                // Reached only when the error is neither a network error nor a
                                // listed 403. For a 404, the string form of the response header
                                // map is searched for "error-code=nosuchkey".
                                if (e.getResponseCode() == 404) {
                                    String headers = e.getResponseHeaders().toString();
                                    if (!TextUtils.isEmpty(headers) && headers.toLowerCase().indexOf("error-code=nosuchkey") > -1) {
                                        // On a match, the header text replaces msg, so the
                                        // callback receives the headers instead of the error code.
                                        msg = headers;
                                        errCode = NOT_EXIT_FILE_ERR;
                                    }
                                }
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, COMMON_ERR, msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 下载文件
     */
    public static void downRangeFile(final HuaweiIAMSecurityTokenBean securityTokenBean, final HuaweiCloudIAMTokenBean iamTokenBean, String bucketType, final String objectKey, final long begin, final long end, final OBSHandleCallback obsHandleCallback) {
        if (securityTokenBean == null || iamTokenBean == null || TextUtils.isEmpty(bucketType) || TextUtils.isEmpty(objectKey))
            return;
        final ObsClient obsClient = getObs(securityTokenBean, iamTokenBean.getEndpoint());
        if (obsClient == null) return;
        HuaweiCloudBucketBean bucketBean;
        if (bucketType.equals("backups")) {
            bucketBean = iamTokenBean.getBackups();
        } else {
            bucketBean = iamTokenBean.getHistory();
        }
        if (bucketBean == null) return;
        final HuaweiCloudBucketBean bucket = bucketBean;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetObjectRequest request = new GetObjectRequest(bucket.getBucket(), objectKey);
                    // Per HTTP Range semantics, both ends are inclusive: begin 0 and end 99
                    // request the first 100 bytes.
                    request.setRangeStart(begin);
                    request.setRangeEnd(end);
                    ObsObject obsObject = obsClient.getObject(request);
                    if (obsHandleCallback != null) {
                        // The ObsObject holds the content stream, which the callback reads.
                        obsHandleCallback.onSuccess(objectKey, obsObject);
                    }
                } catch (ObsException e) {
                    String msg = e.getErrorCode();
                    if (TextUtils.isEmpty(msg)) msg = e.getMessage();
                    int errCode = COMMON_ERR;
                    if (!TextUtils.isEmpty(msg)) {
                        if (msg.toLowerCase().indexOf("java.net.unknownhostexception") > -1) {
                            errCode = NOT_NETWORK_ERR;
                        } else {
                            if (e.getResponseCode() == 403 && expireds.contains(msg.toLowerCase())) {
                                errCode = TOKEN_EXPIRED_ERR;
                                clearObs();
                            } else {
                                if (e.getResponseCode() == 404) {
                                    // The same 404 check as getFileInfo: a missing key maps to
                                    // NOT_EXIT_FILE_ERR, with the headers as the message.
                                    String headers = e.getResponseHeaders().toString();
                                    if (!TextUtils.isEmpty(headers) && headers.toLowerCase().indexOf("error-code=nosuchkey") > -1) {
                                        msg = headers;
                                        errCode = NOT_EXIT_FILE_ERR;
                                    }
                                }
                            }
                        }
                    }
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, errCode, msg);
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (obsHandleCallback != null) {
                        obsHandleCallback.onFailure(objectKey, COMMON_ERR, msg);
                    }
                }
            }
        }).start();
    }

}
