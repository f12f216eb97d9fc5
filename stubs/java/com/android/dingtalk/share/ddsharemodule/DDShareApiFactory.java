// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule), which no reachable registry serves; only what this app calls.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

/**
 * Makes the DingTalk share client. This stand-in cannot reach DingTalk: it reports DingTalk as not
 * installed, and a request sent anyway is not delivered (sendReq answers false).
 */
public class DDShareApiFactory {
    /**
     * appId and checkSignature are ignored in this stub, while the DingTalk SDK uses them to
     * register the app.
     */
    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToDD.Req req) {
                return false;
            }
        };
    }
}
