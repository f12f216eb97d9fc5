/*
 * Bottom popup listing actions for a note, with its title, word and image counts, a favourite
 * switch and a reminder marker. setNoteInfo and setCollect may be called before or after the popup
 * content exists: values are kept in fields, and the private setNoteInfo copies them into
 * whichever views are already bound, so initPopupContent applies them again once assignViews has
 * run. Each row click is forwarded to an OnNoteMoreListener, then the row is disabled and
 * re-enabled 300 ms later through a message posted to the handler, which drops repeated taps.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.com.jalranix.list.R;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

/**
 * 描述：更多功能
 */
public class NoteMoreView extends BottomPopupView implements View.OnClickListener {
    private String title;
    /**
     * The counts fill the summary texts only when non-negative, and visibility goes straight to
     * setVisibility; its default 8 is the value of View.GONE, so the reminder marker stays hidden
     * until setNoteInfo passes another value.
     */
    private int wordsNumber, imageNumber, visibility = 8;
    //是否添加收藏
    private Boolean isCollect = false;

    /**
     * Reminder marker whose visibility follows the visibility field; it is separate from the
     * clickable rlNoteMsg row.
     */
    private View viewNoteMsg;
    //密码
    private RelativeLayout rlNotePwd;
    //分享
    private RelativeLayout rlNoteShare;
    //复制连接
    private RelativeLayout rlNoteLink;
    //收藏
    private RelativeLayout rlNoteCollect;
    //重命名
    private RelativeLayout rlNoteRename;
    //查看历史
    private RelativeLayout rlNoteHistory;
    //导出pdf
    private RelativeLayout rlExportPdf;
    //导出word
    private RelativeLayout rlExportDocx;
    //删除笔记
    private RelativeLayout rlNoteDelete;
    //导出
    private RelativeLayout rlNoteExport;

    //提醒消息
    private RelativeLayout rlNoteMsg;

    //标题
    private TextView tvNoteTitle;
    //全文字数
    private TextView tvWordCount;
    //图片数
    private TextView tvPicCount;
    //删除
    private TextView tvNoteDelete;
    //开关
    private Switch switchCollect;
    private ImageView ivIconPwd,ivIconShare,ivIconLink,ivIconCollect,
            ivIconRename,ivIconHistory,ivIconExport,ivIconMsg;
    /**
     * Last message posted by onClick; each click creates a new one, so every delayed message
     * carries its own clicked view.
     */
    private Message msg;

    /**
     * Bound to the looper of the thread that builds the popup; what == 1 is the re-enable message
     * sent by onClick, with the clicked row as obj.
     */
    Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what == 1){
                View view = (View) msg.obj;
                if(view != null){
                    view.setEnabled(true);
                }
            }
        }
    };

    public void setOnNoteMoreListener(OnNoteMoreListener onNoteMoreListener) {
        this.onNoteMoreListener = onNoteMoreListener;
    }

    /**
     * While null, onClick returns at once, so rows are neither reported nor disabled.
     */
    private OnNoteMoreListener onNoteMoreListener;

    //设置笔记信息
    public void setNoteInfo(String title, int wordsNumber, int imageNumber, int msgVisibility) {
        // Stored first so both the refresh below and a later initPopupContent see the values;
        // before the layout is bound the refresh changes nothing.
        this.title = title;
        this.wordsNumber = wordsNumber;
        this.imageNumber = imageNumber;
        this.visibility = msgVisibility;
        setNoteInfo();
    }

    public void setCollect(Boolean collect){
        // The switch shows the new value only through this refresh; onClick reports the negated
        // switch state but does not change the switch.
        this.isCollect = collect;
        setNoteInfo();
    }

    private void setNoteInfo(){
        if(tvNoteTitle != null){
            // A null or empty title falls back to a placeholder chosen by image count: title ""
            // with imageNumber 2 shows "[图片]", with 0 shows "[文本]".
            tvNoteTitle.setText(!TextUtils.isEmpty(title) ? title : (imageNumber > 0? "[图片]":"[文本]"));
        }
        // A negative count such as -1 leaves the previous text untouched; 120 words gives
        // "全文:120字".
        if(wordsNumber >= 0 && tvWordCount != null){
            tvWordCount.setText("全文:" + wordsNumber + "字");
        }
        if(imageNumber >= 0 && tvPicCount != null){
            tvPicCount.setText("图片:" + imageNumber + "张");
        }
        if(switchCollect != null){
            switchCollect.setChecked(this.isCollect);
        }
        if(viewNoteMsg != null){
            viewNoteMsg.setVisibility(visibility);
        }
    }

    public NoteMoreView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initPopupContent() {
        // assignViews must run first: setNoteInfo needs the bound views to show anything, and
        // setListener uses the rows without null checks.
        super.initPopupContent();
        assignViews();
        setNoteInfo();
        setListener();
    }

    private void assignViews() {
        // The icons tinted below and the rows used by setListener are dereferenced without null
        // checks, so those ids must exist in note_more_view.
        ivIconPwd = findViewById(R.id.ivIconPwd);
        ivIconShare = findViewById(R.id.ivIconShare);
        ivIconLink = findViewById(R.id.ivIconLink);
        ivIconCollect = findViewById(R.id.ivIconCollect);
        ivIconRename = findViewById(R.id.ivIconRename);
        ivIconHistory = findViewById(R.id.ivIconHistory);
        ivIconExport = findViewById(R.id.ivIconExport);
        ivIconMsg = findViewById(R.id.ivIconMsg);

        tvNoteTitle = findViewById(R.id.tvNoteTitle);
        tvWordCount = findViewById(R.id.tvWordCount);
        tvPicCount = findViewById(R.id.tvPicCount);
        tvNoteDelete = findViewById(R.id.tvNoteDelete);

        rlNotePwd = findViewById(R.id.rlNotePwd);
        rlNoteShare = findViewById(R.id.rlNoteShare);
        rlNoteLink = findViewById(R.id.rlNoteLink);
        rlNoteCollect = findViewById(R.id.rlNoteCollect);
        switchCollect = findViewById(R.id.switchCollect);
        rlNoteRename = findViewById(R.id.rlNoteRename);
        rlNoteHistory = findViewById(R.id.rlNoteHistory);
        rlExportPdf = findViewById(R.id.rlExportPdf);
        rlExportDocx = findViewById(R.id.rlExportDocx);
        rlNoteDelete = findViewById(R.id.rlNoteDelete);
        rlNoteExport = findViewById(R.id.rlNoteExport);
        rlNoteMsg = findViewById(R.id.rlNoteMsg);
        viewNoteMsg = findViewById(R.id.viewNoteMsg);

        //设置默认的颜色
        ivIconPwd.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconShare.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconCollect.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconRename.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconHistory.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconExport.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
        ivIconMsg.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.color444)));
    }

    private void setListener() {
        rlNotePwd.setOnClickListener(this);
        rlNoteShare.setOnClickListener(this);
        rlNoteLink.setOnClickListener(this);
        rlNoteRename.setOnClickListener(this);
        rlNoteHistory.setOnClickListener(this);

        rlExportPdf.setOnClickListener(this);
        rlExportDocx.setOnClickListener(this);

        rlNoteDelete.setOnClickListener(this);

        rlNoteCollect.setOnClickListener(this);

        rlNoteExport.setOnClickListener(this);
        rlNoteMsg.setOnClickListener(this);
    }

    @Override
    protected int getMaxHeight() {
        // For an app height of 2000 px the cap is 1400 px; the int cast drops any fraction.
        return (int) (XPopupUtils.getAppHeight(getContext()) * 0.7);
    }

    @Override
    public void onClick(View view) {
        if (onNoteMoreListener == null){
            return;
        }
        // Each of the eleven rows registered in setListener matches exactly one branch and one
        // callback.
        if(view.getId() == R.id.rlNotePwd){
            onNoteMoreListener.onNotePwd();
        }else if(view.getId() == R.id.rlNoteShare){
            onNoteMoreListener.onNoteShare();
        }else if(view.getId() == R.id.rlNoteLink){
            onNoteMoreListener.onNoteCopyLink();
        }else if(view.getId() == R.id.rlNoteRename){
            onNoteMoreListener.onNoteRename();
        }else if(view.getId() == R.id.rlNoteHistory){
            onNoteMoreListener.onNoteSeeHistory();
        }else if(view.getId() ==  R.id.rlExportPdf){
            onNoteMoreListener.onExportPDF();
        }else if(view.getId() ==  R.id.rlExportDocx){
            onNoteMoreListener.onExportWord();
        }else if(view.getId() ==  R.id.rlNoteDelete){
            onNoteMoreListener.onNoteDelete();
        }else if(view.getId() == R.id.rlNoteCollect){
            //直接取反开关的状态
            onNoteMoreListener.onNoteCollect(!switchCollect.isChecked());
        } else if (view.getId() == R.id.rlNoteExport) {
            onNoteMoreListener.onNoteExport();
        }else if(view.getId() == R.id.rlNoteMsg){
            onNoteMoreListener.onNoteMsg();
        }
        // The tapped row is disabled now and re-enabled when the what-1 message reaches the
        // handler 300 ms later, so taps in that window are ignored.
        view.setEnabled(false);
        msg = new Message();
        msg.what = 1;
        msg.obj = view;
        handler.sendMessageDelayed(msg,300);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.note_more_view;
    }

    /**
     * onNoteCollect receives the requested new state, the inverse of the switch at click time:
     * true when the switch was off.
     */
    public interface OnNoteMoreListener{
        void onNotePwd();

        void onNoteShare();

        void onNoteCopyLink();

        void onNoteSeeHistory();

        void onNoteRename();

        void onExportWord();

        void onExportPDF();

        void onNoteDelete();

        void onNoteCollect(Boolean checked);

        void onNoteExport();

        void onNoteMsg();
    }
}
