package cn.com.jalranix.list.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.config.WxConfig;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调页面：WeChat opens this activity with the answer to a SendAuth request (and to shares).
 * A login answer is left in UserConfig.wxCode, or its error in UserConfig.wxErrCode, for
 * UserLoginActivity to read when it resumes. The page shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, WxConfig.APP_ID, false);
        // An intent that is not WeChat's answer is dropped.
        if (!iwxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    /**
     * Reached when the page is already open and WeChat sends another answer; it is handled the
     * same way as the first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this answer instead of the one that opened the page.
        setIntent(intent);
        if (!iwxapi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not handled; the page only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only the login answer is kept; share answers are not read by the app.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast holds only for COMMAND_SENDAUTH answers, which the check above ensures.
                UserConfig.wxCode = ((SendAuth.Resp) baseResp).code;
            } else {
                UserConfig.wxErrCode = baseResp.errCode;
            }
        }
        finish();
    }
}
