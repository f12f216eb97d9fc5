// Stand-in for the QQ open SDK (com.tencent.tauth), which no reachable registry serves; only what this app calls.
package com.tencent.tauth;

/**
 * Answer of a QQ login or share request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
