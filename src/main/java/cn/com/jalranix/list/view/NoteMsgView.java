/*
 * Centered popup that tells the user about a flagged note: type 2 is shown as a content reminder
 * asking for edits, and any other type as an image reminder saying the image was removed.
 * setMsgBean may run before or after onCreate; setMsg reads the stored bean, skips views not yet
 * bound, and onCreate calls it again after binding. For type 1 with an image key, a local WEBP
 * thumbnail is loaded with Glide and, once ready, sized to the popup width minus margins, with the
 * scroll area capped at 60% of the app height.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.jalranix.lib.bean.NoteMsgBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.list.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class NoteMsgView extends CenterPopupView implements View.OnClickListener {
    private TextView tvMsgTitle,tvOk,tvMsgDesc;
    private ScrollView scPic;
    private ImageView ivPic;

    private String imgThumbBasePath;
    /**
     * 24 dp in pixels, set in onCreate and zero before then; used for the picture width and
     * margins.
     */
    private int dp24;
    private NoteMsgBean msgBean;

    //设置值
    public void setMsgBean(NoteMsgBean msgBean){
        this.msgBean = msgBean;
        setMsg();
    }

    private void setMsg() {
        if(ivPic != null){
            // Hidden first so the picture only appears when the type-1 branch below finds a
            // thumbnail file.
            ivPic.setVisibility(View.GONE);
        }
        if(msgBean == null){
            return;
        }

        if(tvMsgTitle != null){
            // Only type 2 gets the content title; every other type, 1 included, is titled as an
            // image reminder.
            tvMsgTitle.setText(msgBean.getType() == 2 ? "内容提醒" : "图片提醒");
        }

        if(!TextUtils.isEmpty(msgBean.getDescription()) && tvMsgDesc != null){
            // The suffix follows the same split; an empty description leaves the earlier text in
            // place.
            tvMsgDesc.setText(msgBean.getDescription() + "，依据相关法律法规，"
            + (msgBean.getType() == 2 ? "请自行修改内容！" : "已被系统自动删除！"));
        }
        //图片提醒时展示本地缩略图
        if(msgBean.getType() == 1 && ivPic != null && !TextUtils.isEmpty(msgBean.getImgKey())){
            // Thumbnail path is the base path from the constructor plus the key and a fixed .WEBP
            // extension; if no such file exists nothing loads and the picture stays hidden.
            String imgPath = imgThumbBasePath + msgBean.getImgKey() + ".WEBP";
            if(FileUtils.isFileExist(imgPath)){
                RoundedCorners roundedCorners = new RoundedCorners(XPopupUtils.dp2px(getContext(),1));
                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(roundedCorners)
                        .error(R.mipmap.defalut_note_bg)
                        .placeholder(R.mipmap.defalut_note_bg);
                ivPic.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(imgPath)
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide show the error drawable from the
                                // options.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable
                                                                   resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Width is the popup max width minus 24 dp on each side, and
                                // height keeps the aspect ratio: a 600x1200 drawable, max width
                                // 900 and dp24 72 give maxW 756 and maxH 1512.
                                if(resource != null){
                                    //按弹窗宽度计算图片的显示宽度
                                    int maxW = getMaxWidth() - dp24 * 2;
                                    //计算出图片的高度
                                    int maxH = resource.getIntrinsicHeight() * maxW / resource.getIntrinsicWidth();
                                    // Only a tall image caps the scroll container; the image keeps
                                    // its full height and scrolls inside it. With app height 2000,
                                    // 1512 > 1200, so the container becomes 1200 px.
                                    if(maxH > (XPopupUtils.getAppHeight(getContext()) * 0.6)){
                                        //图片高度大于窗口高度的60%时，滚动布局的高度限制为窗口高度的60%
                                        LinearLayout.LayoutParams scLayoutParam = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,(int) (XPopupUtils.getAppHeight(getContext()) * 0.6));
                                        scPic.setLayoutParams(scLayoutParam);
                                    }
                                    // With dp24 72 the left, top, right and bottom margins are 72,
                                    // -18, 72 and 63.
                                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxW,maxH);
                                    //左上右下
                                    layoutParams.setMargins(dp24,-(dp24/4),dp24,dp24 * 21 / 24);
                                    ivPic.setLayoutParams(layoutParams);
                                    ivPic.setVisibility(View.VISIBLE);
                                }
                                // false lets Glide still put the drawable into ivPic.
                                return false;
                            }
                        }).into(ivPic);
            }
        }

    }

    public NoteMsgView(@NonNull Context context) {
        super(context);
        // Set here so setMsgBean can build thumbnail paths even before onCreate.
        imgThumbBasePath = FileUtils.getThumbBasePath(context);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tvOk){
            this.dismiss();
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        dp24 = XPopupUtils.dp2px(getContext(),24);
        tvMsgTitle = findViewById(R.id.tvMsgTitle);
        tvMsgDesc = findViewById(R.id.tvMsgDesc);
        scPic = findViewById(R.id.scPic);
        ivPic = findViewById(R.id.ivPic);
        tvOk = findViewById(R.id.tvOk);
        tvOk.getPaint().setFakeBoldText(true);
        tvOk.setOnClickListener(this);
        // Applies any bean set before the views existed.
        setMsg();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.note_msg_view;
    }
}
