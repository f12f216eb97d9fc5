// Stand-in for the XPopup library (com.lxj.xpopup), which no reachable registry serves; only what this app calls.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public class SimpleCallback implements XPopupCallback {
    @Override
    public void onCreated(BasePopupView popupView) {}

    @Override
    public void onShow(BasePopupView popupView) {}

    @Override
    public void onDismiss(BasePopupView popupView) {}
}
