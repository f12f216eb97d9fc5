/*
 * Centered popup asking the user about one permission. It shows a title, icon, permission name and
 * description from setData, with yes and no buttons that report to an OnPermissionListener and
 * then close the popup. setData may be called before or after the content is inflated: setView
 * skips views not yet found, and initPopupContent calls it again once they exist.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalranix.list.R;

import com.lxj.xpopup.core.CenterPopupView;

public class PermissionView extends CenterPopupView implements View.OnClickListener{
    private OnPermissionListener onPermissionListener;
    public void setOnPermissionListener(OnPermissionListener onPermissionListener) {
        this.onPermissionListener = onPermissionListener;
    }

    public PermissionView(Context context) {
        super(context);
    }

    /**
     * With no listener set, a tap returns early, so the popup neither reports nor dismisses.
     */
    @Override
    public void onClick(View v) {
        if (onPermissionListener==null){
            return;
        }
        if (v.getId()==R.id.tvYes){
            onPermissionListener.onAgreeYes();
        }else if (v.getId()==R.id.tvNo){
            onPermissionListener.onAgressNo();
        }
        dismiss();
    }


    private String title;
    private int iconRes;
    private String permissionName;
    private String permissionDesc;

    /**
     * Stores the values first so that initPopupContent can apply them later if the views do not
     * exist yet.
     */
    public void setData(String title,int iconRes,String permissionName,String permissionDesc){
        this.title = title;
        this.iconRes = iconRes;
        this.permissionDesc = permissionDesc;
        this.permissionName = permissionName;
        setView();
    }

    /**
     * Empty strings and an icon resource of zero or less leave whatever the layout already shows.
     */
    private void setView(){
        if (!TextUtils.isEmpty(title)&&tvTitle!=null){
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(permissionName)&&tvPermissionName!=null){
            tvPermissionName.setText(permissionName);
        }
        if (!TextUtils.isEmpty(permissionDesc)&&tvPermissioDesc!=null){
            tvPermissioDesc.setText(permissionDesc);
        }
        if (iconRes>0&&ivIcon!=null){
            ivIcon.setImageResource(iconRes);
        }
    }

    private TextView tvTitle,tvPermissionName,tvPermissioDesc,tvYes,tvNo;
    private ImageView ivIcon;
    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        // Views are found first because setView and setListener both use them.
        assignViews();
        setView();
        setListener();
    }

    private void assignViews(){
        tvTitle = findViewById(R.id.tvTitle);
        ivIcon = findViewById(R.id.ivIcon);
        tvPermissionName = findViewById(R.id.tvPermissionName);
        tvPermissioDesc = findViewById(R.id.tvPermissioDesc);
        tvYes = findViewById(R.id.tvYes);
        tvNo = findViewById(R.id.tvNo);
    }

    private void setListener(){
        tvYes.setOnClickListener(this);
        tvNo.setOnClickListener(this);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.permission_view;
    }

    /**
     * Yes and no callbacks, each followed by the popup dismissing itself.
     */
    public interface OnPermissionListener{
        void onAgreeYes();
        void onAgressNo();
    }

}
