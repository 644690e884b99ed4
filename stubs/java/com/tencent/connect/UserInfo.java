/*
 * Stand-in for com.tencent.connect.UserInfo of the QQ open SDK, which no Maven registry serves. The
 * profile comes from QQ's servers once a QQ login succeeded; no QQ is reachable here, so the request
 * fails through the listener.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(-1, "QQ session is not valid", null));
        } else {
            listener.onError(new UiError(-2, "QQ server is not reachable", null));
        }
    }
}
