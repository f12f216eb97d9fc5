package cn.com.jalranix.obslib.api;

import cn.com.jalranix.obslib.bean.AliOssAuthStsTokenBean;
import cn.com.jalranix.obslib.bean.BaiduBosAuthBean;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudAuthIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenReslutBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationTextReslutBean;
import cn.com.jalranix.obslib.bean.IAMSecurityTokenBean;
import cn.com.jalranix.obslib.bean.ModerationImageBean;
import cn.com.jalranix.obslib.bean.ModerationTextBean;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 对象存储与内容审核的接口。每个调用都由initObsApi以各自的基础地址创建：令牌接口走项目服务器，
 * huaweiSecuritytoken走华为云IAM，moderation*走华为云内容审核，baidu*走BOS的bucket域名，getFile走公开读的OBS桶。
 */
public interface ObsAskService {
    /**
     * 获取阿里云OSS STS授权，types如"img,data,base64"
     */
    @GET("v1/obs/ali/sts")
    Call<AliOssAuthStsTokenBean> aliStsToken(@HeaderMap Map<String, String> headers, @Query("types") String types);

    /**
     * 获取百度云BOS授权，types如"img,transfer"
     */
    @GET("v1/obs/baidu/authorization")
    Call<BaiduBosAuthBean> baiduAuthorization(@HeaderMap Map<String, String> headers, @Query("types") String types);

    /**
     * 获取华为云IAM Token，refresh为1时强制刷新
     */
    @GET("v1/obs/huawei/iam/token")
    Call<HuaweiCloudAuthIAMTokenBean> huaweicloudIAMToken(@HeaderMap Map<String, String> headers, @Query("type") String type, @Query("refresh") int refresh);

    /**
     * 华为云IAM：通过token获取临时AK/SK和securitytoken，成功返回201
     */
    @POST("v3.0/OS-CREDENTIAL/securitytokens")
    Call<HuaweiIAMSecurityTokenReslutBean> huaweiSecuritytoken(@HeaderMap Map<String, String> headers, @Body IAMSecurityTokenBean body);

    /**
     * 华为云内容审核V3：文本审核
     */
    @POST("v3/{project_id}/moderation/text")
    Call<HuaweiModerationTextReslutBean> moderationText(@HeaderMap Map<String, String> headers, @Path("project_id") String projectId, @Body ModerationTextBean body);

    /**
     * 华为云内容审核V3：图片审核
     */
    @POST("v3/{project_id}/moderation/image")
    Call<HuaweiModerationImageReslutBean> moderationImage(@HeaderMap Map<String, String> headers, @Path("project_id") String projectId, @Body ModerationImageBean body);

    /**
     * 百度云BOS：抓取第三方资源并存储（FetchObject），objectKey含"/"，不编码
     */
    @POST("{objectKey}")
    Call<BaiduFetchResultBean> baiduFetch(@HeaderMap Map<String, String> headers, @Path(value = "objectKey", encoded = true) String objectKey, @QueryMap Map<String, String> params);

    /**
     * 百度云BOS：批量删除（DeleteMultipleObjects），成功时返回200且无内容
     */
    @POST("/")
    Call<Void> baiduDelete(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params, @Body Map<String, List> body);

    /**
     * 读取公开的文件内容（以字符串返回）
     */
    @GET("{path}")
    Call<String> getFile(@Path(value = "path", encoded = true) String path);
}
