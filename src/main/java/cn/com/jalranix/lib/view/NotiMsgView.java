/*
 * Shows a full-width pop-up message card at the top of the screen, plays the default notification
 * sound, and closes itself on a timer. onCreate finds the views, moves the card below the status
 * bar, loads the stored customer logo with Glide when a URL exists, and sets the message text. It
 * then attaches the listeners and starts the sound. One handler carries the DISMISS message.
 * playRingTone queues it after the sound stops, and the touch listener cancels it while the card
 * is pressed and queues it again when the finger lifts.
 */
package cn.com.jalranix.lib.view;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.com.jalranix.lib.R;
import cn.com.jalranix.lib.utils.SharedUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lxj.xpopup.core.PositionPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class NotiMsgView extends PositionPopupView {
    private CardView cardCustomer;
    private ImageView ivCustomer;
    private TextView tvCustomerName;
    private TextView tvMsgContent;
    private TextView tvSee;
    /**
     * This is false only while a finger is down on the card, so a DISMISS message that arrives
     * then does nothing.
     */
    private boolean isDismiss = true;

    private Ringtone ringtone;

    private static final int DISMISS = 30001;
    /**
     * The DISMISS messages and the ringtone runnable share this handler. Because of that,
     * removeMessages(DISMISS) cancels a pending auto-close but leaves the sound-stop runnable
     * queued.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==DISMISS && isDismiss){
                dismiss();
            }
        }
    };

    private String msgContent;

    public NotiMsgView(Context context,String content) {
        super(context);
        this.msgContent = content;
    }

    @Override
    protected int getPopupWidth() {
        // The pop-up spans the whole app width, and the 16dp side margins set in onCreate inset
        // the card inside it.
        return XPopupUtils.getAppWidth(getContext());
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.noti_msg_view;
    }

    private void setListener(){
        cardCustomer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The customer-service screen is looked up by name at run time and replaces the card.
                    Class cls = Class.forName("cn.com.jalranix.list.activity.CustomerOnlineActivity");
                    if (cls != null) {
                        Intent intent = new Intent(getContext(), cls);
                        getContext().startActivity(intent);
                        dismiss();
                    }
                } catch (ClassNotFoundException e) {
                    // A missing activity class is rethrown as an unchecked exception from the
                    // click, so the pop-up is not dismissed in that case.
                    throw new RuntimeException(e);
                }
            }
        });
        cardCustomer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each press removes a pending close. Each release schedules a new one.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isDismiss = false;
                        handler.removeMessages(DISMISS);
                        break;
                    case MotionEvent.ACTION_UP:
                        isDismiss = true;
                        // For example, a release at t schedules the close for t+6s, unless another
                        // press comes before then.
                        handler.sendEmptyMessageDelayed(DISMISS, 6000);
                        break;
                }
                // Returning false leaves the event unconsumed, so the card's click listener still
                // receives the tap.
                return false;
            }
        });
    }

    private void playRingTone(){
        //查询系统音频
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getContext(), defaultUri);
        ringtone.play();
        // 定义一个时间，在时间过后关闭响铃
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeRingTone();
                // Stopping the sound after 1s and then waiting 5s means an untouched pop-up closes
                // about 6s after it was created.
                handler.sendEmptyMessageDelayed(DISMISS, 5000);
            }
        }, 1000);
    }

    private void closeRingTone() {
        // This depends on playRingTone having set ringtone first.
        ringtone.stop();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // 初始化界面
        cardCustomer = findViewById(R.id.cardCustomer);
        ivCustomer = findViewById(R.id.ivCustomer);
        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvMsgContent = findViewById(R.id.tvMsgContent);
        tvSee = findViewById(R.id.tvSee);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = XPopupUtils.dp2px(getContext(),16);
        int top = XPopupUtils.dp2px(getContext(),13);
        // The top margin is the status bar height plus 13dp, so the card never sits under the
        // status bar.
        top = XPopupUtils.getStatusBarHeight(getHostWindow())+top;
        params.setMargins(margin,top,margin,margin);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardCustomer.setLayoutParams(params);

        String url = SharedUtils.getCustomerLogoUrl(getContext());
        if (!TextUtils.isEmpty(url)){
            RoundedCorners corners = new RoundedCorners(XPopupUtils.dp2px(getContext(),10));
            RequestOptions options = new RequestOptions();
            // This replaces the empty options made on the line above with options that carry only
            // the rounded-corner transform.
            options = RequestOptions.bitmapTransform(corners);
            Glide.with(getContext()).load(url).apply(options).into(ivCustomer);
        }
        if (!TextUtils.isEmpty(msgContent)){
            tvMsgContent.setText(msgContent);
        }
        // The listeners and the sound start only after findViewById, because both use cardCustomer
        // and the handler.
        setListener();
        playRingTone();
    }
}
