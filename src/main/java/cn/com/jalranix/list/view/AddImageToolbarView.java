/*
 * Builds a bottom toolbar with album and camera buttons by inflating a layout into this
 * LinearLayout and passing taps to an OnPictureSelectorListener. The constructor inflates the
 * layout, looks up the two containers and their icons, and tints the icons. It then attaches click
 * handling and adds the inflated view as the only child. Clicks reach onClick, which maps the
 * tapped container's id to onSelectorAlbum or onCamera. Until a listener is set, taps do nothing.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.list.R;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;

public class AddImageToolbarView extends LinearLayout implements View.OnClickListener {

    private View view; //父布局
    private RelativeLayout rlToolCamera, rlToolAlbum; //相机
    private ImageView ivToolCamera, ivToolAlbum;
    private OnPictureSelectorListener onPictureSelectorListener; //底部工具栏点击事件

    public void setOnPictureSelectorListener(OnPictureSelectorListener onPictureSelectorListener) {
        this.onPictureSelectorListener = onPictureSelectorListener;
    }

    public AddImageToolbarView(Context context) {
        this(context, null);
    }

    public AddImageToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated without a parent, so its root params are dropped; they are
        // replaced below with MATCH_PARENT on both axes before the view is added.
        view = LayoutInflater.from(context).inflate(R.layout.addimage_view, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The views must be looked up first, because setListener calls methods on the two
        // container fields.
        initViews();
        setListener();
        this.addView(view);
    }

    private void initViews() {
        rlToolAlbum = view.findViewById(R.id.rlToolAlbum);
        ivToolAlbum = view.findViewById(R.id.ivToolAlbum);
        rlToolCamera = view.findViewById(R.id.rlToolCamera);
        ivToolCamera = view.findViewById(R.id.ivToolCamera);
        initToolbarView(); //图片颜色变换
    }

    //监听事件
    private void setListener() {
        rlToolCamera.setOnClickListener(this);
        rlToolAlbum.setOnClickListener(this);
    }

    //图片颜色变换
    private void initToolbarView() {
        // Both icons get the same single-color tint, which replaces the colors of their own
        // drawables.
        ivToolAlbum.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
        ivToolCamera.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.themeBlack)));
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap on either button is ignored.
        if (onPictureSelectorListener == null) return;
        if (v.getId() == R.id.rlToolAlbum) {
            onPictureSelectorListener.onSelectorAlbum(); //选择照片事件
        } else if (v.getId() == R.id.rlToolCamera) {
            onPictureSelectorListener.onCamera(); //拍摄照片事件
        }
    }
}
