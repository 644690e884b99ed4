/*
 * Provides QQ sign-in and web page sharing on top of the Tencent SDK. login starts tencent.login
 * with loginUiListener, and share builds a Bundle and calls shareToQQ or shareToQzone with
 * shareUiListener. Results come back through onActivityResult, which picks the listener by request
 * code. The listeners report through fields set by the latest call, so a new login or share
 * replaces the earlier caller's callbacks. Sign-in has two stages: authorization saves the token
 * and reports ACTION_AUTHORIZE, then a profile fetch reports ACTION_USER_INFO through a Handler.
 */
package com.bradedex.zzplay.module.social.platform.qq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bradedex.zzplay.module.social.SocialManager;
import com.bradedex.zzplay.module.social.Utils;
import com.bradedex.zzplay.module.social.config.AppConfig;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.config.ShareScene;
import com.bradedex.zzplay.module.social.model.auth.AuthListener;
import com.bradedex.zzplay.module.social.model.auth.UserInfo2;
import com.bradedex.zzplay.module.social.model.share.ShareListener;
import com.bradedex.zzplay.module.social.model.share.ShareMessage;
import com.bradedex.zzplay.module.social.model.share.media.WebpageMediaObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * QQ平台实现类
 */
public class QqPlatform extends SocialManager.PlatformHandler implements SocialManager.AuthHandler, SocialManager.ShareHandler {

    /**
     * Checked one by one by isInstalled when the SDK's own check finds no QQ.
     */
    private static final String[] QQ_PACKAGES = new String[]{
            "com.tencent.mobileqq",
            "com.tencent.tim",
            "com.tencent.minihd.qq",
            "com.tencent.qqlite",
    };

    /**
     * Created once in the constructor; it holds the access token and open id that saveToken
     * stores, which later stages read back.
     */
    private final Tencent tencent;

    /**
     * Replaced by each login; every auth callback, including the profile fetch, reports here.
     */
    private AuthListener authListener;

    private ShareListener shareListener;

    /**
     * Set by each share; every share callback reports this scene.
     */
    private ShareScene shareScene;

    /**
     * Stage attached to auth errors and cancels: login sets ACTION_AUTHORIZE, and a completed
     * authorization switches it to ACTION_USER_INFO.
     */
    private int authAction;

    private boolean isLoginFlow;

    /**
     * Receives share results routed by onActivityResult and passes each outcome to the current
     * shareListener with shareScene.
     */
    private final IUiListener shareUiListener = new IUiListener() {

        @Override
        public void onCancel() {
            if (shareListener != null) {
                shareListener.onShareCancel(shareScene);
            }
            Utils.logVerbose("分享取消");
        }

        @Override
        public void onComplete(Object response) {
            if (shareListener != null) {
                shareListener.onShareSuccess(shareScene);
            }
            Utils.logVerbose("分享完成");
        }

        @Override
        public void onError(UiError e) {
            if (shareListener != null) {
                shareListener.onShareError(shareScene, new Exception(e.errorMessage));
            }
            Utils.logVerbose("分享失败：" + e.toString());
        }

        @Override
        public void onWarning(int what) {
            // Warning -19 becomes the read-permission error shown; every other warning code is
            // dropped.
            if (what == -19 && shareListener != null) {
                shareListener.onShareError(shareScene, new Exception("请授权手Q访问分享的文件的读取权限!"));
            }
        }

    };

    /**
     * Handles the login result, then drives the profile fetch and its reply.
     */
    private final IUiListener loginUiListener = new IUiListener() {

        @SuppressLint("HandlerLeak")
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Assumes the profile response is a JSONObject.
                    JSONObject response = (JSONObject) msg.obj;
                    // A missing "ret" defaults to -1 and so counts as a failure.
                    int ret = response.optInt("ret", -1);
                    if (ret == 0) {
                        String nickName = response.optString("nickname");
                        // Only "女" becomes "0"; every other value becomes "1", which getGenderCode
                        // then keeps as "1".
                        String gender = "女".equals(response.optString("gender")) ? "0" : "1";
                        // The uid is the open id saved during authorization, not a field of the
                        // profile response.
                        String openId = tencent.getOpenId();

                        UserInfo2 info = new UserInfo2();
                        info.setUid(openId);
                        info.setNickname(nickName);
                        info.setGender(gender);
                        if (authListener != null) {
                            authListener.onAuthSuccess(getPlatform(), AuthListener.ACTION_USER_INFO, info);
                        }
                    } else {
                        String msgStr = response.optString("msg");
                        // Goes through notifyError, which still reports success with the open id
                        // alone if one is stored.
                        notifyError(AuthListener.ACTION_USER_INFO,"获取用户信息失败，原因：" + msgStr);
                    }
                }
            }
        };

        // Writes to tencent only when token, expiry and open id are all non-empty; expiry defaults
        // to "3600" when absent. It returns true even when nothing was written and false only if
        // an SDK call throws, so a response without "openid" still leads on to fetchUserInfo.
        private boolean saveToken(JSONObject values) {
            try {
                String token = values.optString("access_token");
                String expires = values.optString("expires_in", "3600");
                String openId = values.optString("openid");
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                    tencent.setAccessToken(token, expires);
                    tencent.setOpenId(openId);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // Requests the profile with the stored QQ token. A reply is posted to handler as message
        // 0; cancel and error are reported under ACTION_USER_INFO.
        private void fetchUserInfo() {
            // With no valid session this takes the error path, which notifyError still turns into
            // success when an open id is held.
            if (tencent == null || !tencent.isSessionValid()) {
                notifyError(AuthListener.ACTION_USER_INFO,"获取用户信息失败");
                return;
            }
            IUiListener listener = new DefaultUiListener() {
                @Override
                public void onCancel() {
                    if (authListener != null) {
                        authListener.onAuthCancel(getPlatform(), AuthListener.ACTION_USER_INFO);
                    }
                }

                @Override
                public void onComplete(final Object obj) {
                    Message msg = new Message();
                    msg.obj = obj;
                    msg.what = 0;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(UiError e) {
                    String msg = e != null ?
                            "授权出现错误，code:" + e.errorCode + "\nmsg: " + e.errorMessage : "授权出现错误";
                    notifyError(AuthListener.ACTION_USER_INFO, msg);
                }
            };
            UserInfo info = new UserInfo(appContext, tencent.getQQToken());
            info.getUserInfo(listener);
        }

        // Reported with the current stage, which is ACTION_AUTHORIZE while the QQ login screen is
        // open.
        @Override
        public void onCancel() {
            if (authListener != null) {
                authListener.onAuthCancel(getPlatform(), authAction);
            }
        }

        // On a full success the listener gets onAuthSuccess twice: ACTION_AUTHORIZE with only the
        // open id, then ACTION_USER_INFO with the profile.
        @Override
        public void onComplete(Object object) {
            if (!(object instanceof JSONObject)) {
                notifyError(authAction,"授权返回为空或不是JSONObject类型");
                return;
            }
            JSONObject jsonResponse = (JSONObject) object;
            if (jsonResponse.length() == 0) {
                notifyError(authAction,"授权返回内容为空");
                return;
            }

            // Saved before reporting so that getOpenId below returns the open id from this
            // response.
            boolean saved = saveToken(jsonResponse);
            if (authListener != null) {
                UserInfo2 info = new UserInfo2();
                info.setUid(tencent.getOpenId());
                authListener.onAuthSuccess(getPlatform(), AuthListener.ACTION_AUTHORIZE, info);
            }

            // Switched before the fetch so that the parse failure below takes notifyError's
            // user-info branch.
            authAction = AuthListener.ACTION_USER_INFO;
            if (saved) {
                fetchUserInfo();
            } else {
                notifyError(authAction,"解析授权信息失败");
            }
        }

        @Override
        public void onError(UiError e) {
            String msg = "授权出现错误";
            if (e != null) {
                msg = "授权出现错误，code：" + e.errorCode + "\nmsg: " + e.errorMessage;
            }
            // Uses the current stage; e may be null, which gives the shorter message.
            notifyError(authAction,msg);
        }

        @Override
        public void onWarning(int what) {}
    };

    public QqPlatform(Context context) {
        super(context);
        // The SDK instance is bound to the configured QQ app id and FileProvider authority.
        tencent = Tencent.createInstance(AppConfig.getQqAppId(), context, AppConfig.getFileProviderAuthority());
    }

    /**
     * Errors in the authorization stage always reach onAuthError; when no auth listener is set,
     * nothing is reported.
     */
    private void notifyError(int action, String msg) {
        if (authListener == null) {
            return;
        }
        // 授权已完成、仅获取用户信息失败且已拿到openId时仍按成功回调
        boolean notifySuccess = action == AuthListener.ACTION_USER_INFO
                && tencent != null && !TextUtils.isEmpty(tencent.getOpenId());
        if (notifySuccess) {
            UserInfo2 info = new UserInfo2();
            info.setUid(tencent.getOpenId());
            authListener.onAuthSuccess(getPlatform(), AuthListener.ACTION_USER_INFO, info);
        } else {
            Exception e = new Exception(msg);
            authListener.onAuthError(getPlatform(), action, e);
        }
    }

    @Override
    public void share(Activity activity, ShareScene scene, ShareMessage messageObject, ShareListener listener) {
        // Stored before any check so that shareUiListener reports to this caller.
        shareListener = listener;
        isLoginFlow = false;
        shareScene = scene;
        if (listener != null) {
            listener.onShareStart(scene);
        }

        if (!isInstalled(activity)) {
            if (shareListener != null) {
                shareListener.onShareError(scene, new Exception("未安装QQ"));
            }
            Utils.logIfDebug("分享失败，未安装QQ");
            return;
        }

        // A null message or null media gives type 0, so both fail here, as does a media type of
        // TYPE_NONE.
        int type = messageObject == null || messageObject.getMediaObject() == null ? 0 : messageObject.getMediaObject().type();
        if (type <= 0) {
            if (shareListener != null) {
                shareListener.onShareError(scene, new Exception("消息格式不正确"));
            }
            Utils.logIfDebug("分享失败，消息为空或者格式不正确");
            return;
        }
        // Text and image payloads pass the type check above but are rejected here.
        if (!(messageObject.getMediaObject() instanceof WebpageMediaObject)) {
            if (shareListener != null) {
                shareListener.onShareError(scene, new Exception("暂不支持网页消息以外的消息类型"));
            }
            return;
        }

        WebpageMediaObject webpageMediaObject = (WebpageMediaObject) messageObject.getMediaObject();
        Bundle params = new Bundle();
        params.putString("title", messageObject.getTitle());
        params.putString("summary", messageObject.getDescription());
        params.putString("targetUrl", webpageMediaObject.getUrl());
        params.putInt("cflag", 2);
        params.putInt("req_type", 1);

        // QQ chat takes imageUrl as a single string and QZone takes it as a string list; both
        // leave it out when thumbUrl is empty.
        if (ShareScene.QQ_MESSAGE == scene) {
            if (!TextUtils.isEmpty(messageObject.getThumbUrl())) {
                params.putString("imageUrl", messageObject.getThumbUrl());
            }
            tencent.shareToQQ(activity, params, shareUiListener);
        } else if (ShareScene.QQ_ZONE == scene) {
            if (!TextUtils.isEmpty(messageObject.getThumbUrl())) {
                ArrayList<String> arr = new ArrayList<>();
                arr.add(messageObject.getThumbUrl());
                params.putStringArrayList("imageUrl", arr);
            }
            tencent.shareToQzone(activity, params, shareUiListener);
        } else if (shareListener != null) {
            shareListener.onShareError(scene, new Exception("分享场景异常"));
        }
    }

    @Override
    public void login(Activity activity, AuthListener listener) {
        authListener = listener;
        isLoginFlow = true;
        // Reset on each login, because an earlier flow may have left the stage at
        // ACTION_USER_INFO.
        authAction = AuthListener.ACTION_AUTHORIZE;
        if (listener != null) {
            listener.onAuthStart(getPlatform());
        }
        if (!isInstalled(activity)) {
            if (authListener != null) {
                Exception e = new Exception("未安装QQ");
                authListener.onAuthError(getPlatform(), authAction, e);
            }
            Utils.logIfDebug("授权失败，未安装QQ");
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        // Only SENSOR_LANDSCAPE sets the restore flag; other landscape orientation values do not.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            map.put(Constants.KEY_RESTORE_LANDSCAPE, Boolean.TRUE);
        }
        map.put(Constants.KEY_SCOPE, "get_simple_userinfo");
        map.put(Constants.KEY_QRCODE, false);
        // A negative return is reported at once; otherwise the result arrives later through
        // onActivityResult and loginUiListener.
        int ret = tencent.login(activity, loginUiListener, map);
        if (ret < 0 && authListener != null) {
            String msg = "login 失败，错误码：" + ret;
            authListener.onAuthError(getPlatform(), authAction, new Exception(msg));
        }
    }

    @Override
    @NonNull
    public Platform getPlatform() {
        return Platform.QQ;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 11101：登录；10103/10104：分享到QQ/QQ空间
        if (11101 == requestCode) {
            return Tencent.onActivityResultData(requestCode, resultCode, data, loginUiListener);
        } else if (10103 == requestCode || 10104 == requestCode) {
            return Tencent.onActivityResultData(requestCode, resultCode, data, shareUiListener);
        }
        // Any other request code returns false so that the caller can handle it.
        return false;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // The SDK check runs first; if it fails, the first package in QQ_PACKAGES that
        // PackageManager finds counts as installed, and a failed lookup moves on to the next
        // package.
        boolean installed = tencent != null && tencent.isQQInstalled(activity);
        if (!installed) {
            for (String pkg : QQ_PACKAGES) {
                try {
                    activity.getPackageManager().getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
                    installed = true;
                    break;
                } catch (Exception ignored) {
                }
            }
        }
        return installed;
    }
}
