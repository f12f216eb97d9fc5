// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule), which no reachable registry serves; only what this app calls.
package com.android.dingtalk.share.ddsharemodule.message;

/**
 * Share request sent through IDDShareApi.sendReq.
 */
public class SendMessageToDD {
    public static class Req {
        public DDMediaMessage mMediaMessage;
    }
}
