/*
 * Callbacks for a sign-in flow; the action constants mark which stage a success, error or cancel
 * belongs to: authorization, fetching user info, or other.
 */
package com.bradedex.zzplay.module.social.model.auth;

import com.bradedex.zzplay.module.social.config.Platform;

/**
 * 授权结果监听
 */

public interface AuthListener {

    //授权
    int ACTION_AUTHORIZE = 1;
    //获取用户信息
    int ACTION_USER_INFO = 2;
    //其他
    int ACTION_OTHER = 3;

    void onAuthStart(Platform platform);

    void onAuthSuccess(Platform platform, int action, UserInfo2 info);

    void onAuthError(Platform platform, int action, Throwable throwable);

    void onAuthCancel(Platform platform, int action);

}
