/*
 * Declares the app's HTTP endpoints as a Retrofit service. Retrofit generates the implementation
 * from these annotations. Each method only builds an unsent Call, whose response body is converted
 * into the bean type it names. The endpoints cover notes, note messages, users and sessions,
 * coupons, VIP lists, orders, payment info, feedback, operation records, content examination and
 * app configuration. A caller sends a Call with execute or enqueue, and each Call can run only
 * once, so a retry needs clone.
 */
package cn.com.jalranix.lib.api;

import cn.com.jalranix.lib.bean.AppConfigBean;
import cn.com.jalranix.lib.bean.ComplaintListsBean;
import cn.com.jalranix.lib.bean.CouponListsBean;
import cn.com.jalranix.lib.bean.CouponReceiveBean;
import cn.com.jalranix.lib.bean.HandleRecordBean;
import cn.com.jalranix.lib.bean.NoteCancelCollectBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteCollectBean;
import cn.com.jalranix.lib.bean.NoteCreateBean;
import cn.com.jalranix.lib.bean.NoteDestroyBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.bean.NoteExamineBean;
import cn.com.jalranix.lib.bean.NoteListsBean;
import cn.com.jalranix.lib.bean.NoteMsgListsBean;
import cn.com.jalranix.lib.bean.NoteMsgReadBean;
import cn.com.jalranix.lib.bean.NotePassTextBean;
import cn.com.jalranix.lib.bean.NoteRecoverBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.bean.NoteUpdateBean;
import cn.com.jalranix.lib.bean.OrderCreateBean;
import cn.com.jalranix.lib.bean.OrderDetailsBean;
import cn.com.jalranix.lib.bean.PayInfoBean;
import cn.com.jalranix.lib.bean.QQUserInfoBean;
import cn.com.jalranix.lib.bean.QiyuCustomerOnlineBean;
import cn.com.jalranix.lib.bean.UserAuthBindingBean;
import cn.com.jalranix.lib.bean.UserExitLoginBean;
import cn.com.jalranix.lib.bean.UserFeedbackBean;
import cn.com.jalranix.lib.bean.UserLoginBean;
import cn.com.jalranix.lib.bean.UserWithdrawLoginBean;
import cn.com.jalranix.lib.bean.VipListsBean;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiAskService {
    /**
     * 获取投诉建议项
     */
    @GET("v1/complaint/lists")
    Call<ComplaintListsBean> complaintLists();

    /**
     * 获取优惠券列表
     */
    @GET("v1/{project}/coupon/lists")
    Call<CouponListsBean> couponLists(@Path("project") String type);

    /**
     * 授权用户领取优惠券
     */
    @GET("v1/coupon/auth/receive")
    Call<CouponReceiveBean> couponReceive(@Query("id") Long id);

    /**
     * 判断七鱼客服是否在线
     */
    @GET("v1/qiyu/online")
    Call<QiyuCustomerOnlineBean> customerOnline();

    /**
     * 内容审核
     */
    @FormUrlEncoded
    @POST("v1/note/auth/examine")
    Call<NoteExamineBean> examine(@FieldMap Map<String, String> map);

    /**
     * 授权用户退出登录
     */
    @GET("v1/user/auth/exit/login")
    Call<UserExitLoginBean> exitLogin();

    /**
     * 用户反馈
     */
    @FormUrlEncoded
    @POST("v1/user/auth/feedback")
    Call<UserFeedbackBean> feedback(@FieldMap Map<String, String> map);

    /**
     * 获取APP配置
     */
    @GET("v1/project/config")
    Call<AppConfigBean> getAppConfig(@Query("project") String key);

    /**
     * vip列表
     */
    @GET("v1/{project}/vip/lists")
    Call<VipListsBean> vipLists(@Path("project") String key);



    /**
     * 授权用户查看笔记口令
     */
    @GET("v1/note/auth/code")
    Call<NoteCodeBean> getNoteCode(@Query("id") Long id);

    /**
     * 获取笔记消息记录
     */
    @GET("v1/note/auth/msg/lists")
    Call<NoteMsgListsBean> getNoteMsgLists(@QueryMap Map<String, String> map);

    /**
     * 获取订单详情
     */
    @GET("v1/order/details")
    Call<OrderDetailsBean> getOrderDetails(@Query("id") long id);

    /**
     * 获取支付信息
     */
    @FormUrlEncoded
    @POST("v1/pay/{way}/{merchant}/info")
    Call<PayInfoBean> getPayInfo(@Path("way") String payType, @Path("merchant") String merchant, @FieldMap Map<String, String> map);

    /**
     * 获取QQ用户唯一标识
     */
    @GET("oauth2.0/me")
    Call<String> getQQUnionid(@QueryMap Map<String, String> map);

    /**
     * 获取QQ用户信息
     */
    @GET("user/get_user_info")
    Call<QQUserInfoBean> getQQUserInfo(@QueryMap Map<String, String> map);

    /**
     * 提交操作记录
     */
    @FormUrlEncoded
    @POST("v1/handle/record")
    Call<HandleRecordBean> handleRecord(@Field("types") String types);

    /**
     * 取消笔记收藏
     */
    @GET("v1/note/auth/cancel/collect")
    Call<NoteCancelCollectBean> noteCancelCollect(@Query("id") long id);

    /**
     * 笔记收藏
     */
    @GET("v1/note/auth/collect")
    Call<NoteCollectBean> noteCollect(@Query("id") long id);

    /**
     * 获取笔记收藏列表
     */
    @GET("v1/note/auth/collect/lists")
    Call<NoteListsBean> noteCollectLists(@QueryMap Map<String, String> map);

    /**
     * 创建笔记
     */
    @GET("v1/note/auth/create")
    Call<NoteCreateBean> noteCreate(@Query("key") String configKey);

    /**
     * 永久删除笔记
     */
    @GET("v1/note/auth/destroy")
    Call<NoteDestroyBean> noteDestroy(@Query("id") long id);

    /**
     * 获取笔记详情
     */
    @GET("v1/note/auth/details")
    Call<NoteDetailsBean> noteDetails(@Query("id") long id);

    /**
     * 获取笔记列表
     */
    @GET("v1/note/auth/lists")
    Call<NoteListsBean> noteLists(@QueryMap Map<String, String> map);

    /**
     * 恢复笔记
     */
    @GET("v1/note/auth/recover")
    Call<NoteRecoverBean> noteRecover(@Query("id") long id);

    /**
     * 移入笔记回收站
     */
    @GET("v1/note/auth/recycling")
    Call<NoteRecyclingBean> noteRecycling(@Query("id") long id);

    /**
     * 笔记更名
     */
    @GET("v1/note/auth/rename")
    Call<NoteRenameBean> noteRename(@Query("id") long id, @Query("title") String title);

    /**
     * 设置笔记访问密码
     */
    @GET("v1/note/auth/set/pwd")
    Call<NoteSetPwdBean> noteSetPwd(@Query("id") long id, @Query("pwd") String pwd);

    /**
     * 保存笔记
     */
    @FormUrlEncoded
    @POST("v1/note/auth/update")
    Call<NoteUpdateBean> noteUpdate(@FieldMap Map<String, String> map);

    /**
     * 创建订单
     */
    @GET("v1/order/auth/create")
    Call<OrderCreateBean> orderCreate(@QueryMap Map<String, String> map);

    /**
     * 获取笔记通过文本
     */
    @GET("v1/note/auth/pass/text")
    Call<NotePassTextBean> passText(@Query("id") Long id);

    /**
     * 笔记消息已读
     */
    @GET("v1/note/auth/msg/read")
    Call<NoteMsgReadBean> readMsg(@QueryMap Map<String, String> map);

    /**
     * 用户绑定手机
     */
    @FormUrlEncoded
    @POST("v1/user/auth/binding")
    Call<UserAuthBindingBean> userBinding(@Field("mobile") String mobile);

    /**
     * 授权登录
     */
    @FormUrlEncoded
    @POST("v1/user/{project}/login")
    Call<UserLoginBean> userLogin(@Path("project") String type, @FieldMap Map<String, String> map);

    /**
     * 授权用户同步设备的授权登录
     */
    @FormUrlEncoded
    @POST("v1/user/{project}/session")
    Call<UserLoginBean> userSession(@Path("project") String type, @FieldMap Map<String, String> map, @HeaderMap Map<String, String> headers);

    /**
     * 授权用户启动APP
     */
    @FormUrlEncoded
    @POST("v1/user/{project}/start")
    Call<UserLoginBean> userStart(@Path("project") String type, @FieldMap Map<String, String> map, @HeaderMap Map<String, String> headers);

    /**
     * 授权用户注销登录
     */
    @GET("v1/user/auth/withdraw")
    Call<UserWithdrawLoginBean> withdraw();
}
