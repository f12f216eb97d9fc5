/*
 * Shows a placeholder icon and message from an inflated layout, with setters to change either.
 * Only the attribute-set constructor inflates the layout. After the one-argument constructor both
 * views are null, and the setters do nothing.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalranix.list.R;

public class EmptyView extends RelativeLayout {

    private ImageView ivEmptyIcon;
    private TextView tvEmptyTxt;

    public EmptyView(Context context) {
        super(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.emptyview, this);
        ivEmptyIcon = findViewById(R.id.ivEmptyIcon);
        tvEmptyTxt = findViewById(R.id.tvEmptyTxt);
    }

    public void setEmptyIcon(int resId) {
        if (ivEmptyIcon != null) {
            ivEmptyIcon.setImageResource(resId);
        }
    }

    public void setEmptyTxt(String txt) {
        // Null or empty text is ignored, so the layout's own message stays.
        if (tvEmptyTxt != null && !TextUtils.isEmpty(txt)) {
            tvEmptyTxt.setText(txt);
        }
    }
}
