// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;

/**
 * A popup is this view placed in a full-screen, transparent Dialog over a shadow layer. The content
 * (getImplLayoutId) is inflated into this view on the first show, followed by initPopupContent(),
 * onCreate() and the onCreated callback; later shows reuse it. Tapping the shadow or pressing back
 * dismisses the popup when the options allow it.
 */
public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private Dialog dialog;
    private boolean isCreated;

    public BasePopupView(Context context) {
        super(context);
        // taps on the popup itself must not reach the shadow behind it
        setClickable(true);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void initPopupContent() {
    }

    protected void onCreate() {
    }

    // 0 means no limit
    protected int getMaxWidth() {
        return 0;
    }

    // 0 means no limit
    protected int getMaxHeight() {
        return 0;
    }

    // exact width, 0 means use getMaxWidth
    protected int getPopupWidth() {
        return 0;
    }

    // where the popup sits on the shadow layer
    protected FrameLayout.LayoutParams getPopupLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Called once the shadow layer is laid out, before it is drawn. Returns false to skip that
     * frame (after changing the layout).
     */
    protected boolean onPopupLaidOut(View shadow) {
        boolean fromTop = popupInfo.popupAnimation == PopupAnimation.TranslateFromTop;
        if (fromTop || this instanceof BottomPopupView) {
            setTranslationY(fromTop ? -getBottom() : shadow.getHeight() - getTop());
            animate().translationY(0).setDuration(XPopup.getAnimationDuration()).start();
        }
        return true;
    }

    public Window getHostWindow() {
        if (getContext() instanceof Activity) {
            return ((Activity) getContext()).getWindow();
        }
        return dialog == null ? null : dialog.getWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPopupWidth() > 0 ? getPopupWidth() : getMaxWidth();
        if (width > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(limit(width, widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        if (getMaxHeight() > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit(getMaxHeight(), heightMeasureSpec), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int limit(int size, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? size : Math.min(size, MeasureSpec.getSize(measureSpec));
    }

    public BasePopupView show() {
        if (dialog != null) return this;
        if (!isCreated) {
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, true);
            }
            initPopupContent();
            onCreate();
            isCreated = true;
            if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onCreated(this);
        }
        // still attached to the layer of a dismissed dialog whose listener has not run yet
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        setTranslationY(0);

        final FrameLayout shadow = new FrameLayout(getContext());
        shadow.setBackgroundColor(popupInfo.hasShadowBg ? 0x7F000000 : Color.TRANSPARENT);
        shadow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupInfo.dismissOnTouchOutside) dismiss();
            }
        });
        shadow.addView(this, getPopupLayoutParams());
        shadow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                shadow.getViewTreeObserver().removeOnPreDrawListener(this);
                return onPopupLaidOut(shadow);
            }
        });

        final Dialog popupDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        popupDialog.setContentView(shadow);
        popupDialog.setCancelable(popupInfo.dismissOnBackPressed);
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                shadow.removeView(BasePopupView.this);
                if (dialog == popupDialog) dialog = null;
                if (popupInfo.isDestroyOnDismiss && dialog == null) {
                    removeAllViews();
                    isCreated = false;
                }
                if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onDismiss(BasePopupView.this);
            }
        });
        Window window = popupDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // the shadow also covers the status bar; position popups place themselves below it
        if (popupInfo.hasStatusBarShadow || this instanceof PositionPopupView) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        window.setSoftInputMode((popupInfo.autoOpenSoftInput ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                | (popupInfo.isCoverSoftInput ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
        int uiFlags = 0;
        if (popupInfo.isLightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (XPopup.isLightNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(uiFlags);
        if (popupInfo.autoOpenSoftInput) {
            // the first focusable child, e.g. the input of an input dialog
            requestFocus();
        }
        dialog = popupDialog;
        popupDialog.show();
        if (popupInfo.xPopupCallback != null) popupInfo.xPopupCallback.onShow(this);
        return this;
    }

    public void dismiss() {
        if (dialog == null) return;
        Dialog popupDialog = dialog;
        dialog = null;
        popupDialog.dismiss();
    }

    public boolean isShow() {
        return dialog != null;
    }

    public boolean isDismiss() {
        return dialog == null;
    }
}
