/*
 * Mutable statics shared process-wide: code fields, a Boolean flag starting false, the current
 * UserBean and an activity, plus two fixed strings.
 */
package cn.com.jalranix.lib.config;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.bean.UserBean;

// 用户配置
public class UserConfig {
    public static int wxErrCode;
    public static Boolean wxPay = false;
    public static String wxCode;
    public static final String QQ = "qq";
    public static final String WX = "wx";
    // 用户数据
    public static UserBean userBean;
    // 顶部消息所在activity
    public static BaseActivity topMsgActivity;
}
