// Stand-in for the QQ open SDK (com.tencent.tauth), which no reachable registry serves; only what this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * QQ sign-in and share entry. This stand-in cannot reach QQ: it reports QQ as not installed, and a
 * login or share that is asked for anyway ends in IUiListener.onError. It never answers with a
 * session of its own; the access token and openid are only what the caller sets.
 */
public class Tencent {
    /** Error code given to onError: the QQ client cannot be reached. */
    private static final int ERROR_QQ_UNAVAILABLE = -6;
    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /**
     * The user's consent to the SDK's privacy terms. Nothing is collected here, so there is
     * nothing for it to allow.
     */
    public static void setIsPermissionGranted(boolean granted) {
    }

    /**
     * Hands the result of the QQ client's activity to the listener. No QQ activity is ever
     * started here, so there is never a result to hand on.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * Always false; the SDK looks for QQ on the phone.
     */
    public boolean isQQInstalled(Context context) {
        return false;
    }

    /**
     * @param expiresIn seconds from now, as QQ's login answer gives it
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (Exception ignored) {
        }
        this.expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && accessToken.length() > 0 && openId != null && openId.length() > 0
                && System.currentTimeMillis() < expiresAt;
    }

    /**
     * Answers through onError before returning; the SDK opens QQ and answers later, through
     * onActivityResultData.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_UNAVAILABLE, "QQ未安装", appId));
        return ERROR_QQ_UNAVAILABLE;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_UNAVAILABLE, "QQ未安装", appId));
    }
}
