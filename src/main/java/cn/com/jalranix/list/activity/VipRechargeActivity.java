/*
 * Runs a membership purchase page: a bundled HTML page in a WebView shows the plans, the
 * member-versus-free comparison, the user and a coupon, and this activity feeds that data to the
 * page through JavaScript and takes clicks back through a bridge object. Buying goes through a
 * chain in which each server response arrives in onSuccess, is turned into a Message, and moves
 * the flow forward in the Handler: optional coupon claim, then order creation, then pay info, then
 * an H5 payment page or the IWXAPI app payment. When the user comes back, the order status is
 * checked and a paid membership is written into UserConfig.userBean and shared storage. The shared
 * map mapVip holds everything last sent to the page.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.CouponBean;
import cn.com.jalranix.lib.bean.CouponListsBean;
import cn.com.jalranix.lib.bean.CouponReceiveBean;
import cn.com.jalranix.lib.bean.OrderCreateBean;
import cn.com.jalranix.lib.bean.OrderDetailsBean;
import cn.com.jalranix.lib.bean.PayInfoBean;
import cn.com.jalranix.lib.bean.VipBean;
import cn.com.jalranix.lib.bean.VipConfigBean;
import cn.com.jalranix.lib.bean.VipListsBean;
import cn.com.jalranix.lib.config.ProjectConfig;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.EncodingUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.config.OrderConfig;
import cn.com.jalranix.list.data.AuthorityData;
import cn.com.jalranix.list.data.CouponData;
import cn.com.jalranix.list.data.CustomerGoodsData;
import cn.com.jalranix.list.data.UserInfoData;
import cn.com.jalranix.list.data.VipData;
import cn.com.jalranix.list.event.OrderEventMsg;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Response;

public class VipRechargeActivity extends BaseHeaderActivity {
    /**
     * Shows the bundled page at SETUP_HTML; it is the only target of exec and execJavaScript.
     */
    private WebView webVip;

    private IWXAPI iwxapi;
    private String source;

    /**
     * Used both to register with IWXAPI in initDatas and as the appId of every PayReq in goWxPay,
     * so both places always use the same value.
     */
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String SETUP_HTML = "file:///android_asset/vip/index.html";
    /**
     * Name under which this activity is exposed to the page's JavaScript, so the page calls
     * executeCallback on this object.
     */
    private static final String JS_CALLBACK = "VIP";
    /**
     * Tag passed to sendParams for each step of the purchase chain; onFailure compares it to show
     * the order failure toast.
     */
    private static final String ORDERHANDLE = "ORDERHANDLE";
    /**
     * Tag for order status queries; when one of them fails, onFailure only hides the loading title
     * and shows no toast.
     */
    private static final String ORDERDETAILS = "ORDERDETAILS";

    private OrderCreateBean orderCreateBean;
    private PayInfoBean payInfoBean;

    /**
     * Payload sent to the page as JSON, with the keys userInfo, vipPowerLists, coupon and
     * vipLists. It is created in setVipData, and setUserInfo, setCouponLists and the VIP_LISTS
     * case write into it, so they rely on setVipData having run first.
     */
    private Map<String, Object> mapVip;
    private List<AuthorityData> vipPowerLists;
    /**
     * Plan to buy. getVipDatas sets it to the first plan shown, and openVip replaces it with the
     * id the page sends; createOrder does nothing while it is 0 or below.
     */
    private int vipId;
    /**
     * Either "wx" or another value from the page, compared without regard to case. "wx" selects
     * the IWXAPI or wrapped H5 path and the merchant from SharedUtils; any other value picks one
     * of aliMerchants.
     */
    private String payWay;
    /**
     * Set when an H5 payment page was opened. ResumeDatas reads and clears it to ask whether
     * payment finished.
     */
    private Boolean isJumpPay;
    /**
     * Set after a PayReq was sent to IWXAPI. ResumeDatas reads and clears it together with
     * UserConfig.wxPay.
     */
    private Boolean isWxPay;
    /**
     * True only while the last page to finish loading was SETUP_HTML. exec keeps re-posting its
     * script until this is true.
     */
    private boolean isReady = false;
    /**
     * Id of the coupon claimed for the current order. openVip resets it to 0, the COUPON_RECEIVE
     * case sets it, and getPayInfo sends it only when it is above 0.
     */
    private Long couponId = 0l;
    /**
     * Comma-separated merchant list read from shared storage in initDatas. It stays null if the
     * stored string is empty.
     */
    private String[] aliMerchants;
    private CouponListsBean couponListsBean;
    private CouponBean couponBean;
    private CouponReceiveBean couponReceiveBean;
    private VipListsBean vipListsBean;
    private OrderDetailsBean orderDetailsBean;
    /**
     * Counts order status responses since the last reset to 0. The first unpaid response schedules
     * one retry, and the response after that ends the polling, so each check makes at most two
     * queries.
     */
    private int orderPayCount = 0;

    /**
     * Moves every network result and every delayed step onto the thread that owns this Handler.
     * Message codes 1001 (show the toast in msg.obj) and 1002 (hide the loading title) are used
     * alongside the constants below.
     */
    private Handler handler;
    private Message msg;

    /**
     * The values in onSuccess are chosen from the response body's class, not from the request, so
     * every bean type must map to exactly one of these codes.
     */
    private static final int COUPON_LISTS = 20001;
    private static final int VIP_LISTS = 20002;
    private static final int COUPON_RECEIVE = 20003;
    private static final int ORDER_CREATE = 20004;
    private static final int PAY_INFO = 20005;
    private static final int ORDER_DETAILS = 20006;
    private static final int USERLOGIN = 20007;

    public VipRechargeActivity() {
        payWay = "alipay";
        vipId = 0;
        isJumpPay = isWxPay = false;
        couponId = 0l;
        // Android creates activities on the main thread, so Looper.myLooper() here is the main
        // looper and every case below may touch the WebView and the UI.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        String value = msg.obj.toString();
                        ToastUtils.show(VipRechargeActivity.this, value);
                        break;
                    case 1002:
                        disMissTitleLoading();
                        break;
                    case COUPON_LISTS:
                        couponListsBean = (CouponListsBean) msg.obj;
                        // A coupon is shown only for a successful response whose list is not
                        // empty. Otherwise the page keeps whatever setVipData already sent, which
                        // may be no coupon.
                        if (couponListsBean != null && couponListsBean.getStateCode() == 0
                                && couponListsBean.getData() != null && couponListsBean.getData().size() > 0) {
                            setCouponLists();
                        }
                        break;
                    case VIP_LISTS:
                        vipListsBean = (VipListsBean) msg.obj;
                        if (vipListsBean != null && vipListsBean.getStateCode() == 0
                                && vipListsBean.getData() != null) {
                            // The list is cached first because getVipDatas and getVip read plans
                            // only from shared storage, never from this response.
                            SharedUtils.setVipLists(VipRechargeActivity.this, new Gson().toJson(vipListsBean.getData()));
                            List<VipData> vipDatas = getVipDatas();
                            if (vipDatas != null) {
                                mapVip.put("vipLists", vipDatas);
                                exec("VIPHandle.setVipLists('" + new Gson().toJson(vipDatas) + "')");
                            }

                        }
                        break;
                    case COUPON_RECEIVE:
                        couponReceiveBean = (CouponReceiveBean) msg.obj;
                        if (couponReceiveBean != null) {
                            if (couponReceiveBean.getStateCode() == 0 && couponReceiveBean.getData() != null) {
                                // The server-side claim succeeded, so its coupon id is kept for
                                // getPayInfo and the chain continues with createOrder. A failed
                                // claim stops the chain.
                                couponId = couponReceiveBean.getData().getId();
                                createOrder();
                            } else {
                                createFail();
                            }
                        } else {
                            createFail();
                        }
                        break;
                    case ORDER_CREATE:
                        // Kept in a field because getPayInfo, getOrderDetails and the
                        // ORDER_DETAILS case all read the current order from it.
                        orderCreateBean = (OrderCreateBean) msg.obj;
                        if (orderCreateBean != null) {
                            if (orderCreateBean.getStateCode() == 0 && orderCreateBean.getData() != null) {
                                getPayInfo();
                            } else {
                                createFail();
                            }
                        } else {
                            createFail();
                        }
                        break;
                    case PAY_INFO:
                        payInfoBean = (PayInfoBean) msg.obj;
                        if (payInfoBean != null) {
                            if (payInfoBean.getStateCode() == 0 && payInfoBean.getData() != null) {
                                // The H5 URL takes priority. The IWXAPI app payment is used only
                                // when there is no H5 URL, payWay is "wx" and a prepay id came
                                // back. If neither applies, nothing is launched, but the loading
                                // title is still hidden below.
                                if (!TextUtils.isEmpty(payInfoBean.getData().getH5_url())) {
                                    goPay();
                                } else if (payWay.toLowerCase().equals("wx")
                                        && !TextUtils.isEmpty(payInfoBean.getData().getPrepayid())) {
                                    goWxPay();
                                }

                            } else {
                                createFail();
                            }
                        } else {
                            createFail();
                        }
                        // Sent for success and failure alike, so the "订单创建中..." loading title from
                        // openVip always disappears once pay info returns.
                        handler.sendEmptyMessageDelayed(1002, 50);
                        break;
                    case ORDER_DETAILS:
                        orderDetailsBean = (OrderDetailsBean) msg.obj;
                        Boolean isPayed = false;
                        // Counts as paid only with stateCode 0, data present and status equal to
                        // OrderConfig.PAYED. The user record is updated only for OrderConfig.VIP
                        // orders that carry a userVip.
                        if (orderDetailsBean != null && orderDetailsBean.getStateCode() == 0
                                && orderDetailsBean.getData() != null && orderDetailsBean.getData().getStatus() == OrderConfig.PAYED) {
                            isPayed = true;
                            if (orderDetailsBean.getData().getType() == OrderConfig.VIP
                                    && orderDetailsBean.getData().getUserVip() != null) {
                                // setLoginUser comes from the base class. The null check is
                                // repeated afterwards because the user may still be missing.
                                if (UserConfig.userBean == null) {
                                    setLoginUser();
                                }
                                if (UserConfig.userBean != null) {
                                    UserConfig.userBean.setUserVip(orderDetailsBean.getData().getUserVip());
                                    // Saves the updated user so later reads of shared storage
                                    // match the in-memory UserConfig.userBean, then setUserInfo
                                    // pushes the new member state and end date to the page.
                                    SharedUtils.setUserInfo(VipRechargeActivity.this, new Gson().toJson(UserConfig.userBean));

                                    setUserInfo();
                                }
                            }
                        }

                        // Example: orderPayCount is 0, the first reply says unpaid, so a second
                        // query runs after 800 ms. That reply arrives with the count at 1, so the
                        // retry is not repeated.
                        if (!isPayed && orderPayCount == 0) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getOrderDetails();
                                }
                            }, 800);
                        }

                        // Polling ends here: either the order is paid, or this was the retry.
                        // Loading is hidden, and a VIP order that is still unpaid is posted on
                        // EventBus as an OrderEventMsg carrying the order id.
                        if (isPayed || orderPayCount > 0) {
                            sendEmptyMessage(1002);
                            if (!isPayed && orderCreateBean != null && orderCreateBean.getData() != null
                                    && orderCreateBean.getData().getType() == OrderConfig.VIP) {
                                OrderEventMsg orderEventMsg = new OrderEventMsg();
                                orderEventMsg.setId(orderCreateBean.getData().getId());
                                EventBus.getDefault().post(orderEventMsg);
                            }
                        }

                        // Incremented after the checks above so that they see the count for this
                        // response.
                        orderPayCount++;
                        break;
                }
            }
        };
    }

    private void goWxPay() {
        // Without the app installed only a toast is shown; isWxPay stays false, so ResumeDatas
        // will not poll.
        if (iwxapi.isWXAppInstalled()) {
            PayReq payReq = new PayReq();
            payReq.appId = WX_APP_ID;
            payReq.partnerId = payInfoBean.getData().getPartnerid();
            payReq.prepayId = payInfoBean.getData().getPrepayid();
            payReq.packageValue = payInfoBean.getData().getPackageValue();
            payReq.nonceStr = payInfoBean.getData().getNoncestr();
            payReq.timeStamp = payInfoBean.getData().getTimestamp();
            // Every PayReq field except appId is copied unchanged from the server's pay info.
            payReq.sign = payInfoBean.getData().getSign();

            iwxapi.sendReq(payReq);
            // Set only after sendReq, so ResumeDatas checks the order only when a request actually
            // went out.
            isWxPay = true;
        } else {
            ToastUtils.show(this, "未安装微信");
        }
    }

    /**
     * Also used by the "重新支付" button of payDialog, which reopens the same H5 URL without creating
     * a new order.
     */
    private void goPay() {
        if (payInfoBean != null && payInfoBean.getData() != null
                && !TextUtils.isEmpty(payInfoBean.getData().getH5_url())) {
            intent = new Intent(this, WebPayActivity.class);
            intent.putExtra("title", "订单支付");
            // For "wx", the H5 URL plus a redirect_url back to the shared base URL is URI-encoded
            // and wrapped as the payUrl query of that same base URL. For example, base B and h5 H
            // give B?payUrl=encode(H&redirect_url=B).
            if (payWay.toLowerCase().equals("wx")) {
                intent.putExtra("url", SharedUtils.getBaseWxPayUrl(VipRechargeActivity.this) + "?payUrl="
                        + EncodingUtils.encodeURIComponent(payInfoBean.getData().getH5_url() + "&redirect_url="
                        + SharedUtils.getBaseWxPayUrl(VipRechargeActivity.this)));
            } else {
                intent.putExtra("url", payInfoBean.getData().getH5_url());
            }
            Jump(intent);
            // Makes the next ResumeDatas show payDialog so the user can confirm or retry.
            isJumpPay = true;
        }
    }

    /**
     * Does nothing when no user is logged in, so the page keeps its previous user data.
     */
    private void setUserInfo() {
        UserInfoData userInfoData = getUserInfoDate();
        if (userInfoData != null) {
            mapVip.put("userInfo", userInfoData);
            exec("VIPHandle.setUserInfo('" + new Gson().toJson(userInfoData) + "')");
        }
    }

    /**
     * Every coupon in the response is stored under its own type, and then only the type 1 coupon
     * is read back and shown.
     */
    private void setCouponLists() {
        int length = couponListsBean.getData().size();
        for (int i = 0; i < length; i++) {
            SharedUtils.setCoupon(VipRechargeActivity.this, new Gson().toJson(couponListsBean.getData().get(i))
                    , couponListsBean.getData().get(i).getType());
        }

        //根据type获取优惠券
        couponBean = SharedUtils.getCoupon(VipRechargeActivity.this, 1);
        if (couponBean != null) {
            CouponData couponData = getCouponData(couponBean);
            if (couponData != null) {
                mapVip.put("coupon", couponData);
                exec("VIPHandle.setCoupon('" + new Gson().toJson(couponData) + "')");
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_vip_recharge);
    }

    @Override
    public void initViews() {
        // The header must be set up before initDatas calls setAppTitle.
        initHeader();
        webVip = findViewById(R.id.webVip);
    }

    @Override
    public void initDatas() {
        source = getIntent().getStringExtra("source");

        setAppTitle(getString(R.string.my_vip));
        // The IWXAPI instance is created and registered here, before any purchase can reach
        // goWxPay.
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        iwxapi.registerApp(WX_APP_ID);
        setAliMerchants();
        // setWebViewParams uses webVip, so initViews must run before this.
        setWebViewParams();
    }

    @Override
    public void setListener() {

    }

    @Override
    public void setDatas() {
        // The scripts queued by setVipData wait in exec until this page finishes loading.
        webVip.loadUrl(SETUP_HTML);
        setVipData();

    }

    @Override
    public void ResumeDatas() {
        // Runs on every resume so a login or membership change made elsewhere shows up on the
        // page.
        setUserInfo();

        // Both checks are delayed slightly. Each flag is cleared below, so a single return from
        // payment triggers at most one dialog or one status check.
        if (isJumpPay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    payDialog();
                }
            }, 100);

        }

        if (isWxPay) {
            // The IWXAPI path polls the order only when the shared UserConfig.wxPay flag is set.
            // That flag is reset here whether or not polling starts.
            if (UserConfig.wxPay) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingTitle("");
                        orderPayCount = 0;
                        getOrderDetails();
                    }
                }, 150);

            }

            UserConfig.wxPay = false;
            isWxPay = false;
        }

        isJumpPay = false;

    }

    @Override
    public void onClick(View v) {

    }

    private void setAliMerchants() {
        String merchants = SharedUtils.getAliMerchants(VipRechargeActivity.this);
        if (!TextUtils.isEmpty(merchants)) {
            // Example: "m1,m2,m3" gives three merchants, and getPayInfo picks one of them at
            // random for each payment.
            aliMerchants = merchants.split(",");
        }
    }

    /**
     * Builds the first full payload for the page. A section with nothing cached starts a network
     * fetch, and its reply later updates that section with its own script call.
     */
    private void setVipData() {
        mapVip = new HashMap<>();
        UserInfoData userInfoData = getUserInfoDate();
        if (userInfoData != null) {
            mapVip.put("userInfo", userInfoData);
        }

        vipPowerLists = new ArrayList<>();
        VipConfigBean vipConfigBean = SharedUtils.getVipConfig(VipRechargeActivity.this);
        if (vipConfigBean != null) {
            List<String> authoritys = vipConfigBean.getAuthoritys();
            if (authoritys != null && authoritys.size() > 0) {
                int length = authoritys.size();

                for (int i = 0; i < length; i++) {
                    if (!TextUtils.isEmpty(authoritys.get(i))) {
                        // Each entry has the form "name,compower,vippower", and missing fields
                        // become empty. For example "A,B" gives name A, compower B and vippower
                        // "".
                        String[] temps = authoritys.get(i).split(",");
                        if (temps != null && temps.length > 0) {
                            AuthorityData authorityData = new AuthorityData();
                            authorityData.setName(temps[0]);
                            authorityData.setCompower(temps.length > 1 ? temps[1] : "");
                            authorityData.setVippower(temps.length > 2 ? temps[2] : "");

                            vipPowerLists.add(authorityData);
                        }
                    }
                }
            } else {
                // The built-in comparison table is used when the config is missing or has no
                // entries. An entry list whose entries are all empty strings leaves the table
                // empty instead.
                initVipPowerLists();
            }
        } else {
            initVipPowerLists();
        }

        mapVip.put("vipPowerLists", vipPowerLists);

        //根据type获取优惠券
        couponBean = SharedUtils.getCoupon(VipRechargeActivity.this, 1);
        if (couponBean != null) {
            CouponData couponData = getCouponData(couponBean);
            if (couponData != null) {
                mapVip.put("coupon", couponData);
            }
        } else {
            // Fetched only when no type 1 coupon is stored; the COUPON_LISTS case then sends it.
            getCouponLists();
        }

        List<VipBean> vipBeans = SharedUtils.getVipLists(VipRechargeActivity.this);
        // Only checks whether plans are cached. getVipDatas reads them again to build the page
        // rows and sets the default vipId.
        if (vipBeans != null && vipBeans.size() > 0) {
            List<VipData> vipDatas = getVipDatas();
            if (vipDatas != null) {
                mapVip.put("vipLists", vipDatas);
            }
        } else {
            getVipLists();
        }

        // Queued through exec, so it waits until the page has loaded.
        exec("VIPHandle.setData('" + new Gson().toJson(mapVip) + "')");

    }

    private void getCouponLists() {
        // Both list requests pass no tag; their results still reach the Handler through onSuccess,
        // which picks the case from the body type.
        sendParams(apiAskService.couponLists(getPackageName()), 0);
    }

    private void getVipLists() {
        sendParams(apiAskService.vipLists(getPackageName()), 1);
    }

    //region 默认的会员和非会员权限对比
    private void initVipPowerLists() {
        // Ten rows in a fixed order are added to vipPowerLists, which the caller must already have
        // created.
        AuthorityData authorityData = new AuthorityData();
        authorityData.setName("创建编辑");
        authorityData.setCompower("有限制");
        authorityData.setVippower("无限制");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("云端存储");
        authorityData.setCompower("标准模式");
        authorityData.setVippower("加强模式");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("存储空间");
        authorityData.setCompower("500MB");
        authorityData.setVippower("5GB");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("插入图片");
        authorityData.setCompower("20张");
        authorityData.setVippower("50张");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("分享");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("Word导出");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("PDF导出");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("历史找回");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("数据存档");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);

        authorityData = new AuthorityData();
        authorityData.setName("删除找回");
        authorityData.setCompower("");
        authorityData.setVippower("");
        vipPowerLists.add(authorityData);
    }
    //endregion

    private CouponData getCouponData(CouponBean couponBean) {
        if (couponBean == null) {
            return null;
        }
        CouponData couponData = new CouponData();
        couponData.setId(couponBean.getId());
        couponData.setFaceVal(couponBean.getFaceVal());
        couponData.setFullVal(couponBean.getFullVal());
        // The received flag comes from local storage for type 1, not from the coupon itself.
        couponData.setIsReceive(SharedUtils.getCouponReceive(VipRechargeActivity.this, 1) ? 1 : 0);
        // The expiry is recomputed from the current time on each call, so it is "now plus
        // vaildTime"; 0 means no expiry was given.
        couponData.setVaildTime(couponBean.getVaildTime() > 0 ? TimeUtils.getCurrentTime() + couponBean.getVaildTime() : 0l);
        return couponData;
    }

    private UserInfoData getUserInfoDate() {
        if (UserConfig.userBean != null) {
            UserInfoData userInfoData = new UserInfoData();
            userInfoData.setId(UserConfig.userBean.getId());
            userInfoData.setIsUserVip(0);
            // A user counts as a member only while the current time is before the membership end
            // time.
            if (UserConfig.userBean.getUserVip() != null && TimeUtils.getCurrentTime() < UserConfig.userBean.getUserVip().getEndTime()) {
                userInfoData.setIsUserVip(1);
                String vipEndTime = TimeUtils.timeToData(UserConfig.userBean.getUserVip().getEndTime());
                if (!TextUtils.isEmpty(vipEndTime)) {
                    // Only the first 10 characters of the formatted end time are kept.
                    userInfoData.setVipEndTime(vipEndTime.length() > 10 ? vipEndTime.substring(0, 10) : vipEndTime);
                }
            }
            userInfoData.setNickname(UserConfig.userBean.getNickname());
            if (UserConfig.userBean.getUserInfo() != null) {
                userInfoData.setAvatarUrl(UserConfig.userBean.getUserInfo().getImgUrl());
            }
            // Maps the account type: 1 becomes 1, 2 or 3 become 2, and every other type becomes 3.
            userInfoData.setUserType(UserConfig.userBean.getType() == 1 ? 1
                    : (UserConfig.userBean.getType() == 2 || UserConfig.userBean.getType() == 3
                    ? 2 : 3));
            return userInfoData;
        }

        return null;
    }

    private List<VipData> getVipDatas() {
        List<VipBean> vipBeans = SharedUtils.getVipLists(VipRechargeActivity.this);
        if (vipBeans == null || vipBeans.size() == 0) {
            return null;
        }

        // The cached list is reversed before it is used, so its last stored plan becomes the first
        // row, which gets the "超值推荐" tag and becomes the default vipId.
        Collections.reverse(vipBeans);
        int length = vipBeans.size();

        List<VipData> vipDatas = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            if (vipBeans.get(i) == null) {
                continue;
            }
            VipData vipData = new VipData();
            vipData.setId(vipBeans.get(i).getId());
            vipData.setAuto(vipBeans.get(i).getAuto());
            // vaildTime is in seconds, matching the /3600/24/30 below: under 3024000 (35 days) it
            // is monthly, under 8640000 (100 days) quarterly, under 17280000 (200 days) half-year,
            // and otherwise yearly.
            vipData.setUnit(vipBeans.get(i).getVaildTime() < 3024000 ? "月度" : (vipBeans.get(i).getVaildTime() < 8640000 ? "季度" : (vipBeans.get(i).getVaildTime() < 17280000 ? "半年" : "年度")));
            int temp = Math.round(vipBeans.get(i).getPrice() * 10);
            // The price is kept to one decimal place in tenths. Example: 19.9 gives 199, shown as
            // "19.9"; 30.0 gives 300, shown as "30".
            vipData.setPrice((temp / 10) + (temp % 10 == 0 ? "" : ("." + (temp % 10))));
            temp = Math.round(vipBeans.get(i).getoPrice() * 10);
            vipData.setaPrice((temp / 10) + (temp % 10 == 0 ? "" : ("." + (temp % 10))));
            if (i == 0) {
                vipId = vipBeans.get(i).getId();
                vipData.setTips("超值推荐");
                vipData.setAverage("即时特惠");
            } else {
                temp = Math.round(vipBeans.get(i).getPrice() * 10);
                // Price in tenths divided by the whole number of 30-day months. Example: 68 over
                // 7776000 s gives 680 / 3 = 226, shown as "22.6元/月".
                temp = temp / (int) ((vipBeans.get(i).getVaildTime() / 3600 / 24 / 30));
                vipData.setAverage((temp / 10) + (temp % 10 == 0 ? "" : "." + (temp % 10)) + "元/月");
            }

            vipDatas.add(vipData);
        }

        return vipDatas;
    }

    private void setWebViewParams() {
        webVip.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity's @JavascriptInterface methods to the page as the JS_CALLBACK
        // object.
        webVip.addJavascriptInterface(this, JS_CALLBACK);
        webVip.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webVip.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webVip.getSettings().setDatabaseEnabled(true);
        webVip.getSettings().setDomStorageEnabled(true);
        webVip.getSettings().setUseWideViewPort(true);
        webVip.getSettings().setLoadWithOverviewMode(true);
        webVip.getSettings().setPluginState(WebSettings.PluginState.ON);
        webVip.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // isReady is set on every page load and is true only when the finished URL equals
                // SETUP_HTML, ignoring case; leaving that page stops queued scripts from running.
                isReady = s.equalsIgnoreCase(SETUP_HTML);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }
        });
        webVip.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);

                if (!TextUtils.isEmpty(s)) {
                    // The page's own title replaces the header title whenever it is not empty.
                    setAppTitle(s);
                }
            }
        });
    }

    /**
     * 执行JavaScript语句，页面未加载完成时每100ms重试.
     *
     * @param fuc JavaScript语句
     */
    protected void exec(final String fuc) {
        // The retry has no limit: it re-posts itself every 100 ms through handler until isReady
        // becomes true.
        if (isReady) {
            execJavaScript(fuc);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(fuc);
                }
            }, 100);
        }
    }

    private void execJavaScript(String fuc) {
        String execUrl = "javascript:" + fuc;
        // Older platforms have no evaluateJavascript, so the script is loaded as a javascript: URL
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webVip.evaluateJavascript(execUrl, null);
        } else {
            webVip.loadUrl(execUrl);
        }
    }

    @JavascriptInterface
    public void executeCallback(String actionKey, String value) {
        // Calls with an empty key or value are ignored.
        if (!TextUtils.isEmpty(actionKey) && !TextUtils.isEmpty(value)) {
            if (actionKey.toLowerCase().equals("onclick")) {
                if (value.toLowerCase().equals("vip-agreement")) {
                    intent = new Intent(this, WebH5Activity.class);
                    intent.putExtra("title", "会员使用协议");
                    intent.putExtra("url", "http://m.todo-help.example/m/vip-protocol.html?name=" + getString(R.string.app_name));
                    Jump(intent);
                } else if (value.toLowerCase().equals("user-agreement")) {
                    intent = new Intent(this, WebH5Activity.class);
                    intent.putExtra("title", "服务协议");
                    intent.putExtra("url", "http://m.todo-help.example/m/todo/protocol.html?name=" + getString(R.string.app_name));
                    Jump(intent);
                } else if (value.toLowerCase().equals("user-privacy")) {
                    intent = new Intent(this, WebH5Activity.class);
                    intent.putExtra("title", "隐私政策");
                    intent.putExtra("url", "http://m.todo-help.example/m/todo/v1/privacy.html?name=" + getString(R.string.app_name) + "&a=a1");
                    Jump(intent);
                } else if (value.toLowerCase().equals("user-customer")) {
                    // Packs the current page state, mapVip as JSON, into the link of the support
                    // chat card.
                    CustomerGoodsData customerGoodsData = new CustomerGoodsData();
                    customerGoodsData.setSendByUser(0);
                    customerGoodsData.setActionText("发送咨询");
                    customerGoodsData.setActionTextColor("#fd3456");

                    customerGoodsData.setTitle("会员充值-" + getString(R.string.app_name));
                    customerGoodsData.setDesc("v " + ProjectConfig.appVer);
                    customerGoodsData.setPicture("https://img.zcool.cn/community/01d93f62231d7111013f01cda7ba4d.png");
                    customerGoodsData.setNote("查看");

                    customerGoodsData.setUrl("http://m.todo-help.example/m/vip/v1/todo.html?data=" + new Gson().toJson(mapVip));
                    intent = new Intent(this, CustomerOnlineActivity.class);
                    intent.putExtra("goodsData", customerGoodsData);
                    Jump(intent);
                }

            } else if (actionKey.toLowerCase().equals("receive-coupon")) {
                // Claiming is allowed once per stored type 1 flag. The flag is set before the page
                // is updated, so repeated clicks do nothing. The server-side claim happens only
                // later, in couponReceive during openVip.
                if (couponBean == null || SharedUtils.getCouponReceive(this, 1)) {
                    return;
                }

                SharedUtils.setCouponReceive(this, true, 1);
                CouponData couponData = getCouponData(couponBean);
                if (couponData != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exec("VIPHandle.setCoupon('" + new Gson().toJson(couponData) + "')");
                        }
                    });
                }

            } else if (actionKey.toLowerCase().equals("open-vip")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openVip(value);
                    }
                });
            }
        }
    }

    /**
     * value is JSON like {"payWay":"wx","vip":{"id":3}}; each field is optional and keeps its
     * previous value when missing.
     */
    private void openVip(String value) {
        if (UserConfig.userBean == null) {
            // Records which dialog is open so onDialogConfirm knows to open the login screen.
            dialogType = USERLOGIN;
            showDialog("登录提醒", "您未登录，请先进行登录", "取消", "去登录",
                    ContextCompat.getColor(VipRechargeActivity.this, R.color.themeBlack));
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject.has("payWay")) {
                payWay = jsonObject.getString("payWay");
            }

            if (jsonObject.has("vip")) {
                JSONObject vipJson = jsonObject.getJSONObject("vip");
                if (vipJson != null && vipJson.has("id")) {
                    vipId = vipJson.getInt("id");
                }
            }

            VipBean vipBean = getVip();
            // If the chosen id is not among the cached plans, nothing happens and no loading title
            // is shown.
            if (vipBean == null) {
                return;
            }

            showLoadingTitle("订单创建中...");
            // Reset so that a coupon id from an earlier order is not sent with this one.
            couponId = 0l;
            //region 判断创建订单是否使用优惠券
            if (SharedUtils.getCouponReceive(VipRechargeActivity.this, 1)
                    && couponBean != null) {
                // The coupon is used if it has no threshold and its face value is below the price
                // (face 5, price 30), or if its threshold is at most the price (full 30, price
                // 30). With full 50 and price 30 the order is created without it.
                if ((couponBean.getFullVal() <= 0 && couponBean.getFaceVal() < vipBean.getPrice())
                        || (couponBean.getFullVal() > 0 && couponBean.getFullVal() <= vipBean.getPrice())) {
                    couponReceive();
                } else {
                    createOrder();
                }
            } else {
                createOrder();
            }
            //endregion

        } catch (Exception e) {

        }
    }

    //region 创建订单
    private void createOrder() {
        if (vipId <= 0) {
            return;
        }

        params = new HashMap<>();
        params.put("type", OrderConfig.VIP + "");
        params.put("keyId", vipId + "");
        // The source from the starting intent is appended after a dash when present.
        params.put("source", "清单MI" + (!TextUtils.isEmpty(source) ? ("-" + source) : ""));
        sendParams(apiAskService.orderCreate(params), 0, ORDERHANDLE);
    }

    private void getPayInfo() {
        if (orderCreateBean == null || orderCreateBean.getData() == null) {
            return;
        }

        params = new HashMap<>();
        params.put("no", orderCreateBean.getData().getNo());
        // MWEB asks for an H5 payment URL and APP for app payment fields, based on a stored
        // preference.
        params.put("tradeType", SharedUtils.getPayWap(VipRechargeActivity.this) ? "MWEB" : "APP");
        params.put("project", getPackageName());
        if (couponId > 0) {
            params.put("couponId", couponId + "");
        }
        // A random merchant index is drawn on every call, even when payWay is "wx" and the stored
        // merchant is used instead.
        int index = (new Random()).nextInt(aliMerchants.length);
        String merchant = payWay.toLowerCase().equals("wx")
                ? SharedUtils.getMerchant(VipRechargeActivity.this) : aliMerchants[index];
        sendParams(apiAskService.getPayInfo(payWay, merchant, params), 0, ORDERHANDLE);
    }

    private void getOrderDetails() {
        if (orderCreateBean == null || orderCreateBean.getData() == null) {
            return;
        }

        sendParams(apiAskService.getOrderDetails(orderCreateBean.getData().getId()), 0, ORDERDETAILS);
    }

    private void couponReceive() {
        if (couponBean == null) {
            return;
        }

        // Tagged ORDERHANDLE so a failed claim ends the chain with the failure toast.
        sendParams(apiAskService.couponReceive(couponBean.getId()), 0, ORDERHANDLE);
    }

    private void createFail() {
        msg = new Message();
        msg.what = 1001;
        msg.obj = "订单创建失败，请重试！";
        // The toast is delayed 150 ms, while loading is hidden at once.
        handler.sendMessageDelayed(msg, 150);

        handler.sendEmptyMessage(1002);
    }
    //endregion

    //region 根据vipId获取会员套餐
    private VipBean getVip() {
        // Looks only in the cached list, by vipId, and returns the first match.
        List<VipBean> vipBeans = SharedUtils.getVipLists(VipRechargeActivity.this);
        if (vipBeans == null || vipBeans.size() == 0) {
            return null;
        }

        int length = vipBeans.size();
        for (int i = 0; i < length; i++) {
            if (vipId == vipBeans.get(i).getId()) {
                return vipBeans.get(i);
            }
        }

        return null;
    }
    //endregion

    //region 支付确认
    private void payDialog() {
        // The popup colour is changed only for this dialog and set back to #282828 when it closes.
        XPopup.setPrimaryColor(ContextCompat.getColor(VipRechargeActivity.this, R.color.themeDarkYellow));
        new XPopup.Builder(VipRechargeActivity.this)
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        super.onDismiss(popupView);
                        XPopup.setPrimaryColor(Color.parseColor("#282828"));
                    }
                })
                .asConfirm("支付提醒", "确认支付是否已完成？", "重新支付", "支付已完成",
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                //支付已完成
                                showLoadingTitle("");
                                // Resetting the counter gives this check its own single retry in
                                // the ORDER_DETAILS case.
                                orderPayCount = 0;

                                getOrderDetails();
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                goPay();
                            }
                        }, false).show();
    }
    //endregion

    @Override
    public void onSuccess(Response response, int what, Object o) {
        super.onSuccess(response, what, o);
        if (response.body() != null) {
            msg = new Message();
            // A body of any other type leaves what at 0, which no case handles, so it is dropped.
            if (response.body() instanceof CouponListsBean) {
                msg.what = COUPON_LISTS;
            } else if (response.body() instanceof VipListsBean) {
                msg.what = VIP_LISTS;
            } else if (response.body() instanceof CouponReceiveBean) {
                msg.what = COUPON_RECEIVE;
            } else if (response.body() instanceof OrderCreateBean) {
                msg.what = ORDER_CREATE;
            } else if (response.body() instanceof PayInfoBean) {
                msg.what = PAY_INFO;
            } else if (response.body() instanceof OrderDetailsBean) {
                msg.what = ORDER_DETAILS;
            }

            msg.obj = response.body();
            handler.sendMessage(msg);
        } else {
            // A response with no body is treated as a failure, so the tag logic in onFailure still
            // runs.
            onFailure(null, what, o);
        }
    }

    @Override
    public void onFailure(Throwable t, int what, Object o) {
        super.onFailure(t, what, o);
        try {
            if (o != null) {
                // Only tagged requests react to a failure. Untagged list fetches leave the page as
                // it was.
                if (o.toString().equals(ORDERHANDLE)) {
                    createFail();
                } else if (o.toString().equals(ORDERDETAILS)) {
                    handler.sendEmptyMessage(1002);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDialogConfirm() {
        // Only the login prompt from openVip uses this dialog type.
        if (dialogType == USERLOGIN) {
            Jump(QuickLoginActivity.class);
        }
    }
}
