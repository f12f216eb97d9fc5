// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.XPopupCallback;

/**
 * Options set through XPopup.Builder.
 */
public class PopupInfo {
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    // confirm/select popups close themselves after their listener ran
    public boolean autoDismiss = true;
    public boolean hasShadowBg = true;
    public boolean hasStatusBarShadow = false;
    public boolean autoOpenSoftInput = false;
    public boolean isLightStatusBar = false;
    public boolean isDestroyOnDismiss = false;
    public boolean isCoverSoftInput = false;
    public XPopupCallback xPopupCallback;
    public PopupAnimation popupAnimation;
    public View atView;
    public int offsetX;
    // checked row of an attach list, -1 for none
    public int pos = -1;
}
