/*
 * Fixed endpoint, page and scheme strings for building requests and links. Many end in a query key
 * with an empty value, such as a trailing equals sign, so callers append the value directly; the
 * rest are complete addresses, base folders ending in a slash, or URI scheme prefixes. All fields
 * are compile-time final constants.
 */
package cn.com.jalranix.lib.config;

public class UrlConfig {
    // 服务连接地址
    public static final String BASE_URL = "https://api.note.apphost.example/";
    // 配置地址
    public static final String CONFIG_URL = "https://api.config.todo.datahost.example/";
    /**
     * A separate host from CONFIG_URL; each request must pick the matching base.
     */
    public static final String CONFIG_CUSTOMER_URL = "https://api.comm.config.confighost.example/";
    // 分享地址
    public static final String SHARE_URL = "http://m.sharehost.example/m/note/pre.html?code=";
    // 客服地址
    public static final String CUSTOMER_URL = "http://m.comm.webhost.example/m/customer.html";
    /**
     * These two take their value through a trailing query key, while CUSTOMER_MSG_URL has none and
     * is used as is.
     */
    public static final String WX_H5_CUSTOMER_URL = "http://m.comm.webhost.example/m/customer-wx.html?curl=";
    public static final String QQ_H5_CUSTOMER_URL = "http://m.comm.webhost.example/m/customer-qq.html?qq=";
    public static final String CUSTOMER_MSG_URL = "http://m.comm.webhost.example/m/cmsg.html";
    // 用户信息地址
    public static final String USER_INFO_URL = "http://m.comm.webhost.example/m/userinfo.html?userInfo=";
    // 用户协议地址
    public static final String USER_PROTOCOL_URL = "http://m.comm.webhost.example/m/todo/protocol.html?name=";
    // 隐私地址
    public static final String USER_PRIVACY_URL = "http://m.comm.webhost.example/m/todo/v1/privacy.html?name=";
    // 儿童隐私地址
    public static final String CHILDREN_PRIVACY_URL = "http://m.comm.webhost.example/m/children-privacy.html?name=";
    // 关于清单
    public static final String ABOUT_URL = "http://m.comm.webhost.example/m/about.html";
    // 应用评估
    public static final String APP_H5_ASSESS_URL = "http://m.comm.webhost.example/m/appassess.html?name=";
    // VIP协议地址
    public static final String VIP_PROTOCOL_URL = "http://m.comm.webhost.example/m/vip-protocol.html?name=";
    // VIP地址
    public static final String VIP_URL = "http://m.comm.webhost.example/m/vip/v1/todo.html?data=";
    // 微信支付地址
    public static final String BASE_WXPAY_URL = "http://m.comm.webhost.example/m/wxpay.html";
    // 企业微信客服
    public static final String WX_CORP_ID = "YOUR_WX_CORP_ID";
    /**
     * Unlike most pages here, this one is HTTPS and ends in a path segment, not a query key.
     */
    public static final String WX_CUSTOMER_URL = "https://work.weixin.qq.com/kfid/YOUR_WX_KF_ID";

    // 图片及数据存储地址
    public static final String IMG_FETCH_BASE_URL = "http://img.todo.datahost.example/";
    /**
     * Bases end with a slash, so relative paths such as NOTEMARK_URL, which has no leading slash,
     * are appended directly.
     */
    public static final String MARK_BACKUPS_BASE_URL = "http://data.todo.backups.datahost.example/";
    public static final String MARK_HISTORY_BASE_URL = "http://data.todo.history.datahost.example/";
    public static final String IMG_DEFAULT_BASE_URL = "http://img.todo.transfer.datahost.example/";
    public static final String BASE64URL = "http://base64.todo.backups.datahost.example/";
    /**
     * Absolute image addresses, used as given with no base prefix.
     */
    public static final String SHARE_DEFAULT_IMG_URL = "https://img.zcool.cn/community/01pq1z9egls3d4osoudsbj3135.jpg";
    public static final String VIP_LOGO_URL = "https://img.zcool.cn/community/01d93f62231d7111013f01cda7ba4d.png";
    public static final String APP_LOGO_URL = "https://img.alicdn.com/imgextra/i2/1753348658/O1CN01Xzp9An2DpQ0RGFlT8_!!1753348658.png";
    public static final String CUSTOMER_LOGO_URL = "https://img.zcool.cn/community/01eb8261d7b46311013f01cd628716.jpg";
    public static final String NOTEMARK_URL = "static/js/v1.0.0/notemark.min.js";
    public static final String PUBLIC_KEY = "e10adc3949ba59abbe56e057f20f883e";
    public static final String VFS_FONTS_URL = "https://unpkg.com/js-fonts@1.0.2/js-fonts/vfs_fonts.js";
    /**
     * WXBIZ starts with WEIXIN, so a startsWith check on WEIXIN also catches it; test WXBIZ first.
     */
    public static final String WXBIZ = "weixin://biz/ww/kefu/";
    public static final String ALIPAYS_SCHEME = "alipays://";
    public static final String WEIXIN = "weixin://";
    public static final String MQQWPA = "mqqwpa://";
    public static final String MARKET = "market://";
    public static final String WXCUSTOMER = "wxcustomer://";
    /**
     * TEL has no double slash, unlike the other schemes, so a check for :// misses it.
     */
    public static final String TEL = "tel:";
    public static final String CUSTOMER = "customer://";
}
