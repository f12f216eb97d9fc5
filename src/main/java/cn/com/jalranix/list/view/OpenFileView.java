/*
 * Bottom popup with two source rows and a cancel button, labelled by the type from setType:
 * CUSTOMER_PIC reads as taking a photo, CUSTOMER_VIDEO as recording, any other value as choosing a
 * note, and only CUSTOMER_DOC makes the second row pick from local storage. Either row passes the
 * current type to the OnOpenFileListener and then closes the popup.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.com.jalranix.list.R;

import com.lxj.xpopup.core.BottomPopupView;

public class OpenFileView extends BottomPopupView implements View.OnClickListener {

    public static final int CUSTOMER_PIC = 1000;
    public static final int CUSTOMER_VIDEO = 1001;
    public static final int CUSTOMER_DOC = 1002;

    //拍照，录像
    private RelativeLayout rlTakePhoto;
    //相册，文件
    private RelativeLayout rlSelectPhoto;
    private TextView tvCancel;
    private TextView tvTakePhoto,tvSelectPhoto;
    //标识类型传递进来
    private int type = 1;

    private Handler handler;

    public OpenFileView(@NonNull Context context) {
        super(context);
        handler = new Handler();
    }

    public void setType(int type){
        // Stored first; the labels change only once assignViews has bound the text views, and
        // assignViews applies the stored type itself.
        this.type = type;
        setPhoto();
    }

    public void setOnOPenFileListener(OnOpenFileListener onOPenFileListener) {
        this.onOPenFileListener = onOPenFileListener;
    }

    private OnOpenFileListener onOPenFileListener;

    @Override
    protected int getImplLayoutId() {
        return R.layout.openfileview;
    }

    private void assignViews(){
        rlTakePhoto = findViewById(R.id.rlTakePhoto);
        rlSelectPhoto = findViewById(R.id.rlSelectPhoto);
        tvCancel = findViewById(R.id.tvCancel);
        tvTakePhoto = findViewById(R.id.tvTakePhoto);
        tvSelectPhoto = findViewById(R.id.tvSelectPhoto);
        setPhoto();
    }

    private void setPhoto() {
        if(tvTakePhoto != null){
            tvTakePhoto.setText(type == CUSTOMER_PIC ? "拍照" : (type == CUSTOMER_VIDEO ? "录像" : "选择笔记"));
        }
        if(tvSelectPhoto != null){
            tvSelectPhoto.setText(type != CUSTOMER_DOC? "从相册选择" : "从本地选择");
        }
    }

    private void setListener() {
        rlTakePhoto.setOnClickListener(this);
        rlSelectPhoto.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        assignViews();
        setListener();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tvCancel){
            this.dismiss();
        }
        // Without a listener the two rows do nothing and only cancel closes the popup.
        if(onOPenFileListener == null){
            return;
        }
        // Both callbacks receive the current type, so the caller can tell photo, video and
        // document requests apart.
        if(view.getId() == R.id.rlTakePhoto){
            onOPenFileListener.onTakePhoto(type);
        } else if (view.getId() == R.id.rlSelectPhoto) {
            onOPenFileListener.onSelectPhoto(type);
        }
        this.dismiss();
    }

    public interface OnOpenFileListener{
        void onTakePhoto(int type);
        void onSelectPhoto(int type);
    }
}
