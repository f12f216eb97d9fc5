/*
 * Builds a title bar with a back area, a bold title and an optional right-side text action,
 * inflated into this RelativeLayout. Taps are reported through OnHeaderListener. The right text
 * starts hidden and appears only after setAppRight receives non-empty text. Taps on the back area
 * and on the right text both go through onClick, which does nothing until a listener is set.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalranix.list.R;

public class HeaderView extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout.LayoutParams layoutParams;
    private View view; //父布局
    private RelativeLayout rlAppBack;
    private TextView tvAppTitle;
    private TextView tvAppRight;

    private OnHeaderListener onHeaderListener;

    public void setOnHeaderListener(OnHeaderListener onHeaderListener) {
        this.onHeaderListener = onHeaderListener;
    }

    public void setAppTitle(String appTitle) {
        // Null or empty titles are ignored, so the current text stays.
        if (!TextUtils.isEmpty(appTitle)) {
            if (tvAppTitle != null) {
                tvAppTitle.setText(appTitle);
            }
        }
    }

    public void setAppRight(String appRight) {
        if (!TextUtils.isEmpty(appRight)) {
            if (tvAppRight != null) {
                // This is the only place the right action becomes visible, since the constructor
                // hides it.
                tvAppRight.setVisibility(VISIBLE);
                tvAppRight.setText(appRight);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (onHeaderListener == null) return;
        if (v.getId() == R.id.rlAppBack) onHeaderListener.onAppBack(); //返回事件
        else if (v.getId() == R.id.tvAppRight) onHeaderListener.onAppRight();
    }

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is inflated with no parent, so explicit MATCH_PARENT params are set before it
        // is added as the only child.
        view = LayoutInflater.from(context).inflate(R.layout.header_view, null);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        rlAppBack = view.findViewById(R.id.rlAppBack);
        tvAppTitle = view.findViewById(R.id.tvAppTitle);
        tvAppRight = view.findViewById(R.id.tvAppRight);

        // Bold is applied through the text paint rather than through a typeface.
        tvAppTitle.getPaint().setFakeBoldText(true);

        tvAppRight.setVisibility(GONE);
        rlAppBack.setOnClickListener(this);
        tvAppRight.setOnClickListener(this);

        this.addView(view);
    }

    public interface OnHeaderListener {
        void onAppBack(); // 返回事件
        void onAppRight();
    }
}
