/*
 * Fetches cloud credentials over Retrofit from the URL that StorageStandIn reports and saves them
 * as JSON through SharedObsUtils, where the tests later read them back through ObsUtils and
 * SharedObsUtils. It also turns obslib's asynchronous callbacks into a blocking wait. The token
 * methods run synchronously on the calling thread and must finish before a test asks for tokens.
 * Outcome records the values of one callback and releases a latch that await blocks on.
 */
package cn.com.jalranix.obslib;

import android.content.Context;

import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.com.jalranix.lib.gson.GsonConverterFactory;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssAuthStsTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudAuthIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenReslutBean;
import cn.com.jalranix.obslib.callback.OBSResultHandleCallback;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import retrofit2.Retrofit;
import standin.AppHost;
import standin.storage.StorageStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: gets credentials from the storage stand-in and caches them the way HomeActivity does
 * (getAliStsToken, getHuaweiIAMToken, getHuaweiSecuritytoken and their reply handlers), and waits
 * for obslib's asynchronous callbacks.
 */
public class CloudStandIn {

    /**
     * Builds a new Retrofit client with the Gson converter on every call, because the two Huawei
     * requests use different base URLs; AppHost.androidCallbacks() runs before each build.
     */
    static ObsAskService api(String baseUrl) {
        AppHost.androidCallbacks();
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(ObsAskService.class);
    }

    /** HomeActivity.getAliStsToken and its ALI_OSS_STS_TOKEN handler. */
    public static void aliStsToken(Context context, StorageStandIn standIn) throws Exception {
        // The URL is written to SharedUtils and read back for the request, so the call uses the
        // same stored value the app reads.
        SharedUtils.setServiceUrl(context, standIn.serviceUrl());
        // Each of the three kinds is passed to AliOssUtils.clearOss before new tokens are stored
        // for it.
        AliOssUtils.clearOss("img");
        AliOssUtils.clearOss("data");
        AliOssUtils.clearOss("base64");
        // execute() blocks until the reply arrives; this one request asks for all three kinds,
        // named in the comma-separated list.
        AliOssAuthStsTokenBean bean = api(SharedUtils.getServiceUrl(context))
                .aliStsToken(AliOssUtils.getStsHeaders(), "img,data,base64").execute().body();
        // A nonzero state code fails the test before anything is stored.
        assertEquals(0, bean.getStateCode());
        // Each kind's token is saved as JSON under its own kind name, which is the name the tests
        // later pass to ObsUtils.getAliOssStsToken.
        SharedObsUtils.setAliOssStsToken(context, new Gson().toJson(bean.getData().getImg()), "img");
        SharedObsUtils.setAliOssStsToken(context, new Gson().toJson(bean.getData().getData()), "data");
        SharedObsUtils.setAliOssStsToken(context, new Gson().toJson(bean.getData().getBase64()), "base64");
    }

    /** HomeActivity.getHuaweiIAMToken, then getHuaweiSecuritytoken, and their handlers. */
    public static void huaweiTokens(Context context, StorageStandIn standIn) throws Exception {
        SharedUtils.setServiceUrl(context, standIn.serviceUrl());
        // The first request goes to the service URL and asks for an IAM token for kind "data"; the
        // whole token object is then stored as JSON.
        HuaweiCloudAuthIAMTokenBean iam = api(SharedUtils.getServiceUrl(context))
                .huaweicloudIAMToken(HuaweiCloudUtils.getIAMHeaders(), "data", 0).execute().body();
        assertEquals(0, iam.getStateCode());
        SharedObsUtils.setHuaweiCloudIAMToken(context, new Gson().toJson(iam.getData()));

        HuaweiCloudIAMTokenBean iamToken = iam.getData();
        HuaweiCloudUtils.clearObs();
        // The second request goes to the IAM base URL taken from the first reply, with headers and
        // a body built from that token, including its expireIn.
        retrofit2.Response<HuaweiIAMSecurityTokenReslutBean> reply = api(iamToken.getIamBaseUrl())
                .huaweiSecuritytoken(HuaweiCloudUtils.getIAMTokenHeaders(iamToken),
                        HuaweiCloudUtils.getIAMSecuritytokenBody(iamToken.getExpireIn())).execute();
        // Only status 201 is accepted for the security token reply.
        assertEquals(201, reply.code());
        HuaweiIAMSecurityTokenReslutBean result = reply.body();
        // The credential's expires_at is converted with HuaweiCloudUtils.getExpiresAt and set as
        // its expiration before saving, so the stored JSON carries the converted value.
        result.getCredential().setExpiration(HuaweiCloudUtils.getExpiresAt(result.getCredential().getExpires_at()));
        SharedObsUtils.setHuaweiCloudIAMSecurityToken(context, new Gson().toJson(result.getCredential()));
    }

    /** The outcome of one obslib call: onSuccess's result, or onFailure's code and message. */
    public static class Outcome {
        /**
         * Count of one, so the first call to onSuccess or onFailure releases await; the latch also
         * makes fields written on the callback thread visible to the thread returning from await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays null after a failure, while code stays 0 and message stays null after a success.
         */
        public Object result;
        public int code;
        public String message;
        /**
         * Set only by onRestoreSuccess, which does not count the latch down, so await never waits
         * for it.
         */
        public String restored;

        public Outcome await() throws InterruptedException {
            // Fails the test if neither a success nor a failure arrives within 30 seconds;
            // returning this lets assertions chain on the fields.
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return this;
        }

        public OSSResultHandleCallback oss() {
            return new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String objectKey, Object result) {
                    Outcome.this.result = result;
                    done.countDown();
                }

                @Override
                public void onFailure(String objectKey, int code, String message) {
                    Outcome.this.code = code;
                    Outcome.this.message = message;
                    done.countDown();
                }

                @Override
                public void onRestoreSuccess(String objectKey) {
                    restored = objectKey;
                }
            };
        }

        /**
         * Records results the same way as oss(), but the OBS callback has no restore notice.
         */
        public OBSResultHandleCallback obs() {
            return new OBSResultHandleCallback() {
                @Override
                public void onSuccess(String objectKey, Object result) {
                    Outcome.this.result = result;
                    done.countDown();
                }

                @Override
                public void onFailure(String objectKey, int code, String msg) {
                    Outcome.this.code = code;
                    Outcome.this.message = msg;
                    done.countDown();
                }
            };
        }
    }
}
