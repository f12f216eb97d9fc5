/*
 * Builds and runs a bottom popup that shares one link through WeChat chat, WeChat Moments, QQ,
 * Qzone, DingTalk or the system share chooser. The caller hands over a ShareData through
 * setShareData, which fills in missing thumbnails. When the popup content is set up, initDatas
 * builds the six menu entries and assignViews lays them out in rows of four, tagging each cell
 * with its entry index. A tap on a cell reaches onClick, which picks the target by that index,
 * records the action through HandleUtils and closes the popup.
 */
package cn.com.jalranix.list.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.ShareIconBean;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.utils.ValidateUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.utils.HandleUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lxj.xpopup.core.BottomPopupView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every menu cell and as the QQ SDK callback, whose four
 * methods do nothing.
 */
public class ShareLinkView extends BottomPopupView implements View.OnClickListener, IUiListener {
    /**
     * Stays null until setShareData gets a non-null value, and onClick does nothing while it is
     * null.
     */
    private ShareData shareData;
    /**
     * A null argument is ignored and any earlier data is kept. Empty image URLs are replaced in
     * place on the caller's object with the shared default, so both WeChat thumbnail paths always
     * get a URL to load.
     */
    public void setShareData(ShareData shareData) {
        if (shareData != null) {
            if (TextUtils.isEmpty(shareData.getImgUrl())) {
                shareData.setImgUrl(SharedUtils.getShareDefaultImgUrl(getContext()));
            }
            if (TextUtils.isEmpty(shareData.getMpImgUrl())) {
                shareData.setMpImgUrl(SharedUtils.getShareDefaultImgUrl(getContext()));
            }
            this.shareData = shareData;
        }
    }

    /**
     * All three SDK clients are created once per popup in the constructor; only the QQ client is
     * re-created if it is found null at click time.
     */
    private IWXAPI iwxapi;
    private Tencent tencent;
    private IDDShareApi iddShareApi;
    public ShareLinkView(@NonNull Context context) {
        super(context);
        iwxapi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        iddShareApi = DDShareApiFactory.createDDShareApi(getContext(), "YOUR_DINGDING_APP_ID", false);
    }

    /**
     * Supplies the layout that must contain tvShareTitle, llShareMenu and viewSeize for
     * assignViews to find.
     */
    @Override
    protected int getImplLayoutId() {
        return R.layout.share_link_view;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        // initDatas must run before assignViews, because initMenuViews reads listShares and would
        // fail on a null list.
        initDatas();
        assignViews();
    }

    private List<ShareIconBean> listShares;
    /**
     * Builds the menu in display order. Indexes 0 to 4 map to the onClick branches, and 999 marks
     * the system chooser entry, so adding an entry needs a matching branch in onClick.
     */
    private void initDatas() {
        listShares = new ArrayList<>();
        ShareIconBean wxBean = new ShareIconBean();
        wxBean.setRes(R.mipmap.icon_share_wx);
        wxBean.setName("微信");
        wxBean.setIdx(0);
        listShares.add(wxBean);
        ShareIconBean wxCircleBean = new ShareIconBean();
        wxCircleBean.setRes(R.mipmap.icon_share_wxcircle);
        wxCircleBean.setName("朋友圈");
        wxCircleBean.setIdx(1);
        listShares.add(wxCircleBean);
        ShareIconBean qqBean = new ShareIconBean();
        qqBean.setRes(R.mipmap.icon_share_qq);
        qqBean.setName("QQ");
        qqBean.setIdx(2);
        listShares.add(qqBean);
        ShareIconBean qzoneBean = new ShareIconBean();
        qzoneBean.setRes(R.mipmap.icon_share_zone);
        qzoneBean.setName("空间");
        qzoneBean.setIdx(3);
        listShares.add(qzoneBean);
        ShareIconBean ddBean = new ShareIconBean();
        ddBean.setRes(R.mipmap.icon_share_dingding);
        ddBean.setName("钉钉");
        ddBean.setIdx(4);
        listShares.add(ddBean);
        ShareIconBean moreBean = new ShareIconBean();
        moreBean.setRes(R.mipmap.icon_share_more);
        moreBean.setName("更多");
        moreBean.setIdx(999);
        listShares.add(moreBean);
    }

    private TextView tvShareTitle;
    private LinearLayout llShareMenu;
    private View viewSeize;
    /**
     * Finds the views from the inflated layout and then builds the menu into llShareMenu.
     */
    private void assignViews() {
        tvShareTitle = findViewById(R.id.tvShareTitle);
        llShareMenu = findViewById(R.id.llShareMenu);
        viewSeize = findViewById(R.id.viewSeize);
        tvShareTitle.getPaint().setFakeBoldText(true);
        initMenuViews();
    }

    /**
     * Lays the entries out in horizontal rows of four inside llShareMenu, each cell weighted 1 so
     * cells share a row evenly. Any exception while building is swallowed, leaving whatever part
     * of the menu was already added.
     */
    private void initMenuViews() {
        if (llShareMenu == null) {
            return;
        }//if end
        // Clears earlier cells so that a second run does not add the menu twice.
        llShareMenu.removeAllViews();
        try {
            int singleWidth = 49;
            // Icons are 49dp squares converted to pixels, and every icon shares the same params
            // object.
            int singleWidthPx = (int) DisplayUtils.dp2px(getContext(), singleWidth);
            int itemSize = listShares.size();
            LinearLayout.LayoutParams paramsRoot = new LinearLayout.LayoutParams(-1, -2);
            LinearLayout llLayout = null;
            // Zero width with weight 1 lets the LinearLayout split each row into equal shares
            // instead of using the content width.
            LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsRow.weight = 1;
            LinearLayout.LayoutParams paramsCol = new LinearLayout.LayoutParams(singleWidthPx, singleWidthPx);
            paramsCol.setMargins(0, 0, 0, (int) DisplayUtils.dp2px(getContext(), 8));
            for (int i = 0; i < itemSize; i++) {
                // four menu items per row
                if (i % 4 == 0) {
                    llLayout = new LinearLayout(getContext());
                    llLayout.setLayoutParams(paramsRoot);
                    llLayout.setOrientation(LinearLayout.HORIZONTAL);
                    llShareMenu.addView(llLayout);
                }
                LinearLayout llMenu = new LinearLayout(getContext());
                llMenu.setLayoutParams(paramsRow);
                llMenu.setOrientation(LinearLayout.VERTICAL);
                llMenu.setGravity(Gravity.CENTER_HORIZONTAL);
                llMenu.setBackgroundResource(R.drawable.btn_touch_selector);
                // llLayout is never null here, because at i = 0 the modulo test always creates the
                // first row.
                llLayout.addView(llMenu);
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(paramsCol);
                imageView.setImageResource(listShares.get(i).getRes());
                imageView.setBackgroundResource(R.drawable.gray_circle_border);
                llMenu.addView(imageView);
                TextView textView = new TextView(getContext());
                textView.setText(listShares.get(i).getName());
                textView.setTextSize(12.5f);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.color666));
                textView.setGravity(Gravity.CENTER);
                textView.setLetterSpacing(0.05f);
                llMenu.addView(textView);
                llMenu.setPadding(0, (int) DisplayUtils.dp2px(getContext(), 6), 0, (int) DisplayUtils.dp2px(getContext(), 8));
                // The boxed index is read back in onClick to choose the share target.
                llMenu.setTag(listShares.get(i).getIdx());
                llMenu.setOnClickListener(this);
            }//for end

            // fill the rest of the last row
            int itemAdd = 4 - itemSize % 4;
            // With six entries, 4 - 6 % 4 = 2, so a weight-2 empty filler follows DingTalk and
            // More, keeping those two cells at a quarter of the row width like the ones above.
            if (itemAdd > 0) {
                LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsFill.weight = itemAdd;
                LinearLayout llFill = new LinearLayout(getContext());
                llFill.setLayoutParams(paramsFill);
                llLayout.addView(llFill);
            }//if end

            // The bottom spacer is 33dp when the menu fits in a single row and 30dp otherwise.
            LinearLayout.LayoutParams paramsFoot = new LinearLayout.LayoutParams(-1, (int) DisplayUtils.dp2px(getContext(), itemSize < 4 ? 33 : 30));
            viewSeize.setLayoutParams(paramsFoot);
        } catch (Exception e) {
        }//try end
    }

    @Override
    public void onClick(View v) {
        // Without data the popup is not dismissed, because the return comes before dismiss at the
        // end.
        if (shareData == null) {
            return;
        }
        if (v.getTag() != null) {
            // The tag was set as an Integer in initMenuViews and is unboxed here, so only cells
            // built there carry a usable index.
            int idx = (int) v.getTag();
            if (idx == 999) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    String title = shareData.getTitle();
                    // Titles longer than 50 characters are cut to their first 50; a 60-character
                    // title keeps characters 0 to 49.
                    if (title.length() > 50) {
                        title = title.substring(0, 50);
                    }
                    // The text starts with the URL, then a welcome phrase built from the app_name
                    // string, then the title, and the chooser lets the user pick any app that
                    // handles ACTION_SEND.
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getUrl() + "《欢迎使用" + getContext().getString(R.string.app_name) + "》，点击链接浏览☞ " + title);
                    getContext().startActivity(Intent.createChooser(intent, "分享到"));
                    HandleUtils.addHandleRecord(getContext(), "share_link");
                } catch (Exception e) {
                }//try end
            } else if (idx == 0) {
                if (ValidateUtils.isWeixinAvilible(getContext())) {
                    WXMediaMessage msg = null;
                    String imgUrl = shareData.getImgUrl();
                    // The stored setting picks between a mini-program card and a plain webpage
                    // card for WeChat chat shares.
                    Boolean isMp = SharedUtils.getShareOpenMp(getContext());
                    if (isMp) {
                        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                        miniProgramObj.webpageUrl = shareData.getUrl();
                        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                        miniProgramObj.userName = SharedUtils.getMpId(getContext());//小程序原始 ID
                        miniProgramObj.path = shareData.getPath();//小程序页面路径；
                        msg = new WXMediaMessage(miniProgramObj);
                        // Mini-program shares use the separate mini-program image, which
                        // setShareData also defaults when it is empty.
                        imgUrl = shareData.getMpImgUrl();
                        HandleUtils.addHandleRecord(getContext(), "share_mp");
                    } else {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = shareData.getUrl();
                        msg = new WXMediaMessage(webpage);
                        HandleUtils.addHandleRecord(getContext(), "share_link_wx");
                    }
                    msg.title = shareData.getTitle();
                    msg.description = shareData.getDesc();
                    // A local copy is needed because msg is assigned in two branches and so cannot
                    // be captured by the anonymous Glide target.
                    WXMediaMessage finalMsg = msg;
                    Glide.with(getContext()).asBitmap().load(imgUrl).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                // The request is sent only after the thumbnail has loaded, so a
                                // failed image load means no share is sent and only a toast is
                                // shown.
                                finalMsg.thumbData = bmpToByteArray(resource, false);
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                // The transaction prefix follows the message type, so mini-program
                                // and webpage requests get different ids.
                                req.transaction = buildTransaction(isMp ? "miniProgram" : "webpage");
                                req.message = finalMsg;
                                req.scene = SendMessageToWX.Req.WXSceneSession;//微信好友
                                iwxapi.sendReq(req);
                            } else {
                                ToastUtils.show(getContext(), "分享失败");
                            }//if end
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // Glide reports load errors here, giving the user the same failure
                            // toast as a null bitmap.
                            super.onLoadFailed(errorDrawable);
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), "未安装微信");
                }
            } else if (idx == 1) {//微信圈
                if (ValidateUtils.isWeixinAvilible(getContext())) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareData.getUrl();

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareData.getTitle();
                    msg.description = shareData.getDesc();
                    // The Moments path always sends a webpage card, even when mini-program sharing
                    // is on, and it uses the main image only.
                    Glide.with(getContext()).asBitmap().load(shareData.getImgUrl()).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                msg.thumbData = bmpToByteArray(resource, false);
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = buildTransaction("webpage");
                                req.message = msg;
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;//微信圈
                                iwxapi.sendReq(req);
                            } else {
                                ToastUtils.show(getContext(), "分享失败");
                            }//if end
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
                    // Unlike the chat branch, this record is written right after the image load
                    // starts, before the share request is sent.
                    HandleUtils.addHandleRecord(getContext(), "share_link_wx");
                } else {
                    ToastUtils.show(getContext(), "未安装微信");
                }
            } else if (idx == 2) {//QQ
                if (ValidateUtils.isQQClientAvailable(getContext())) {
                    Bundle params = new Bundle();
                    params.putString("title", shareData.getTitle());//标题
                    params.putString("targetUrl", shareData.getUrl());//跳转URL
                    params.putString("summary", shareData.getDesc());//摘要
                    params.putString("imageUrl", shareData.getImgUrl());//封面图片地址
                    params.putString("appName", "清单");
                    // Both QQ branches send a Bundle with the same title, link, summary, image and
                    // app name, and req_type 1.
                    params.putInt("req_type", 1);
                    if (tencent != null) {
                        // getContext() must be an Activity for this cast to work, and the results
                        // come back to the empty IUiListener methods below.
                        tencent.shareToQQ((Activity) getContext(), params, this);
                    } else {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext());
                        tencent.shareToQQ((Activity) getContext(), params, this);
                    }
                    HandleUtils.addHandleRecord(getContext(), "share_link_qq");
                } else {
                    ToastUtils.show(getContext(), "未安装QQ");
                }
            } else if (idx == 3) {//qq空间
                if (ValidateUtils.isQQClientAvailable(getContext())) {
                    Bundle params = new Bundle();
                    params.putString("title", shareData.getTitle());//标题
                    params.putString("targetUrl", shareData.getUrl());//跳转URL
                    params.putString("summary", shareData.getDesc());//摘要
                    params.putString("imageUrl", shareData.getImgUrl());//封面图片地址
                    params.putString("appName", "清单");
                    params.putInt("req_type", 1);
                    // This extra flag is the only difference from the QQ branch, and it sends the
                    // same shareToQQ call to Qzone; both branches log the same "share_link_qq"
                    // record.
                    params.putInt("cflag", 1);
                    if (tencent != null) {
                        tencent.shareToQQ((Activity) getContext(), params, this);
                    } else {
                        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext());
                        tencent.shareToQQ((Activity) getContext(), params, this);
                    }
                    HandleUtils.addHandleRecord(getContext(), "share_link_qq");
                } else {
                    ToastUtils.show(getContext(), "未安装QQ");
                }
            } else if (idx == 4) {
                // DingTalk takes the thumbnail as a URL, so no bitmap is loaded first and the
                // request is sent at once.
                if (iddShareApi.isDDAppInstalled()) {
                    DDWebpageMessage webpageMessage = new DDWebpageMessage();
                    webpageMessage.mUrl = shareData.getUrl();
                    DDMediaMessage mediaMessage = new DDMediaMessage();
                    mediaMessage.mMediaObject = webpageMessage;
                    mediaMessage.mTitle = shareData.getTitle();
                    mediaMessage.mContent = shareData.getDesc();
                    mediaMessage.mThumbUrl = shareData.getImgUrl();
                    // 构造一个Req
                    SendMessageToDD.Req req = new SendMessageToDD.Req();
                    req.mMediaMessage = mediaMessage;
                    iddShareApi.sendReq(req);
                    HandleUtils.addHandleRecord(getContext(), "share_link_dd");
                } else {
                    ToastUtils.show(getContext(), "未安装钉钉");
                }
            }//if end
        }//if end
        // Any tapped cell, including one with no tag or an unknown index, closes the popup; the
        // WeChat image loads carry on after the popup closes.
        dismiss();
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into memory for WeChat's thumbData; both WeChat
     * callers pass false, so this method leaves the bitmap unrecycled.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // The bytes are copied out before close, so a failure while closing only prints a stack
        // trace and the result is still returned.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds the current time in milliseconds to the prefix, so "webpage" gives "webpage" followed
     * by those digits, and a null prefix gives the digits alone.
     */
    private static String buildTransaction(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * The QQ SDK reports share results here, and completion, errors, cancels and warnings are all
     * ignored.
     */
    @Override
    public void onComplete(Object o) {
    }

    @Override
    public void onError(UiError uiError) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int i) {
    }
}
