// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule), which no reachable registry serves; only what this app calls.
package com.android.dingtalk.share.ddsharemodule.message;

/**
 * A web page link to share.
 */
public class DDWebpageMessage implements DDMediaMessage.IMediaObject {
    public String mUrl;
}
