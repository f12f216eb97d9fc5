package cn.com.jalranix.list.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.config.WxConfig;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页面：WeChat opens this activity with the answer to a PayReq. A finished payment sets
 * UserConfig.wxPay, so VipRechargeActivity asks the server for the order state when it resumes;
 * the server's order state, not this answer, decides whether the order is paid. The page shows
 * nothing and closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, WxConfig.APP_ID, false);
        if (!iwxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest answer.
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
        // Answers of other types leave wxPay as it was.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Written on every pay answer, so a cancel or error after an earlier success sets it
            // back to false.
            UserConfig.wxPay = baseResp.errCode == BaseResp.ErrCode.ERR_OK;
        }
        finish();
    }
}
