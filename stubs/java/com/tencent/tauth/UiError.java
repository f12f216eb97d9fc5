// Stand-in for the QQ open SDK (com.tencent.tauth), which no reachable registry serves; only what this app calls.
package com.tencent.tauth;

/**
 * Error handed to IUiListener.onError.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
