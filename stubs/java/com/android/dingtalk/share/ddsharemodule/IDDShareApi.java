// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule), which no reachable registry serves; only what this app calls.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

/**
 * Share to DingTalk.
 */
public interface IDDShareApi {
    boolean isDDAppInstalled();

    boolean sendReq(SendMessageToDD.Req req);
}
