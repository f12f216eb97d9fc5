// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.util.XPopupUtils;

/**
 * Title, message and cancel/confirm buttons, built in code. The listener runs first; confirm then
 * dismisses only with autoDismiss, cancel always dismisses.
 */
public class ConfirmPopupView extends CenterPopupView {
    private final String title, content, cancelText;
    private String confirmText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;
    // the column that holds title, message and (in subclasses) extra views
    protected LinearLayout contentLayout;
    private TextView tvConfirm;

    /**
     * XPopup's own class is built from a context and a layout id, and gets its title, texts,
     * listeners and hidden cancel through setters. This stub takes them all here and builds its
     * views in code instead of inflating a layout.
     */
    public ConfirmPopupView(Context context, String title, String content, String cancelText, String confirmText,
                            OnConfirmListener confirmListener, OnCancelListener cancelListener, boolean isHideCancel) {
        super(context);
        this.title = title;
        this.content = content;
        this.cancelText = TextUtils.isEmpty(cancelText) ? "取消" : cancelText;
        this.confirmText = TextUtils.isEmpty(confirmText) ? "确定" : confirmText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    public ConfirmPopupView setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        if (tvConfirm != null) tvConfirm.setText(confirmText);
        return this;
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        int dp20 = XPopupUtils.dp2px(getContext(), 20);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(XPopupUtils.dp2px(getContext(), 10));
        root.setBackground(background);
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp20, dp20, dp20, 0);
        root.addView(contentLayout);
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = addText(contentLayout, title, 17, Color.parseColor("#333333"));
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setGravity(Gravity.CENTER);
        }
        if (!TextUtils.isEmpty(content)) {
            TextView tvContent = addText(contentLayout, content, 15, Color.parseColor("#666666"));
            tvContent.setPadding(0, XPopupUtils.dp2px(getContext(), 12), 0, 0);
        }

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setPadding(0, XPopupUtils.dp2px(getContext(), 12), 0, 0);
        root.addView(buttons);
        TextView tvCancel = addText(buttons, cancelText, 16, Color.parseColor("#666666"));
        tvCancel.setVisibility(isHideCancel ? GONE : VISIBLE);
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) cancelListener.onCancel();
                dismiss();
            }
        });
        tvConfirm = addText(buttons, confirmText, 16, XPopup.getPrimaryColor());
        tvConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClick();
                if (popupInfo.autoDismiss) dismiss();
            }
        });
        for (TextView button : new TextView[]{tvCancel, tvConfirm}) {
            button.setGravity(Gravity.CENTER);
            button.setLayoutParams(new LinearLayout.LayoutParams(0, XPopupUtils.dp2px(getContext(), 50), 1));
        }
    }

    protected void onConfirmClick() {
        if (confirmListener != null) confirmListener.onConfirm();
    }

    private TextView addText(LinearLayout parent, String text, int sp, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        parent.addView(textView);
        return textView;
    }
}
