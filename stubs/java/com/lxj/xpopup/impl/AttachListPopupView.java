// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.util.XPopupUtils;

/**
 * List of rows (icon and text) that opens below popupInfo.atView, moved right by offsetX. The row
 * at popupInfo.pos is shown bold. A tap calls the listener, then dismisses only with autoDismiss.
 */
public class AttachListPopupView extends BasePopupView {
    private final String[] data;
    private final int[] iconIds;
    private final OnSelectListener selectListener;

    public AttachListPopupView(Context context, String[] data, int[] iconIds, OnSelectListener selectListener) {
        super(context);
        this.data = data;
        this.iconIds = iconIds;
        this.selectListener = selectListener;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(XPopupUtils.dp2px(getContext(), 6));
        list.setBackground(background);
        list.setElevation(XPopupUtils.dp2px(getContext(), 6));
        addView(list);
        int dp12 = XPopupUtils.dp2px(getContext(), 12);
        int dp20 = XPopupUtils.dp2px(getContext(), 20);
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp20, dp12, dp20 * 2, dp12);
            if (iconIds != null && i < iconIds.length) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(iconIds[i]);
                row.addView(icon, new LinearLayout.LayoutParams(dp20, dp20));
            }
            TextView text = new TextView(getContext());
            text.setText(data[i]);
            text.setTextSize(15);
            text.setTextColor(Color.parseColor("#333333"));
            text.setPadding(dp12, 0, 0, 0);
            if (i == popupInfo.pos) text.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(text);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectListener != null) selectListener.onSelect(position, data[position]);
                    if (popupInfo.autoDismiss) dismiss();
                }
            });
            list.addView(row);
        }
    }

    @Override
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
    }

    // places the list under the anchor, then skips this frame so it is drawn there
    @Override
    protected boolean onPopupLaidOut(View shadow) {
        View atView = popupInfo.atView;
        if (atView == null) return true;
        int[] anchor = new int[2];
        int[] origin = new int[2];
        atView.getLocationOnScreen(anchor);
        shadow.getLocationOnScreen(origin);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = Math.max(0, Math.min(anchor[0] - origin[0] + popupInfo.offsetX, shadow.getWidth() - getWidth()));
        // The list always goes below the anchor here, even when it would run past the bottom of
        // the screen; XPopup's attach popups open above the anchor when there is more room there.
        params.topMargin = anchor[1] - origin[1] + atView.getHeight();
        setLayoutParams(params);
        return false;
    }
}

