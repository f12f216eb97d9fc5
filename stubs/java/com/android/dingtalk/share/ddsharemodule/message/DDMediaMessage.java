// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule), which no reachable registry serves; only what this app calls.
package com.android.dingtalk.share.ddsharemodule.message;

/**
 * A message to share: title, text, thumbnail URL and the shared object.
 */
public class DDMediaMessage {
    public IMediaObject mMediaObject;
    public String mTitle;
    public String mContent;
    public String mThumbUrl;

    /** What a message carries, e.g. a web page. */
    public interface IMediaObject {
    }
}
