/*
 * Registers one handler per configured social platform (QQ, WeChat, Weibo) in a singleton map,
 * then routes sign-in, sharing, install checks and activity results to those handlers. init must
 * run before any other call. It fills the map only for platforms whose config values are all
 * non-empty, and it registers nothing when the FileProvider authority is empty. login and share
 * look up the handler and fail the listener if there is none. Otherwise they record the platform
 * as pending and delegate through a cast to AuthHandler or ShareHandler. onActivityResult forwards
 * the next result to the pending platform once, then clears it.
 */
package com.bradedex.zzplay.module.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bradedex.zzplay.module.social.config.AppConfig;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.config.ShareScene;
import com.bradedex.zzplay.module.social.model.auth.AuthListener;
import com.bradedex.zzplay.module.social.model.share.ShareListener;
import com.bradedex.zzplay.module.social.model.share.ShareMessage;
import com.bradedex.zzplay.module.social.platform.qq.QqPlatform;
import com.bradedex.zzplay.module.social.wechat.WechatShare;
import com.bradedex.zzplay.module.social.weibo.WeiboShare;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享管理类
 */

public class SocialManager {

    /**
     * Holds at most one handler per Platform; calling init again puts new handler instances in
     * place of the old ones.
     */
    private final Map<Platform, PlatformHandler> platforms = new HashMap<>();

    /**
     * Becomes true only after init passes the FileProvider check, so an early return leaves it
     * false.
     */
    private static boolean initialized;

    /**
     * Platform whose UI flow was started last by login or share; volatile so a write on one thread
     * is seen when onActivityResult reads it on another.
     */
    private volatile Platform pendingPlatform;

    public static <P extends PlatformHandler & AuthHandler> void login(Activity activity, Platform platform, AuthListener listener) {
        // init leaves out a platform whose keys are not set: its sign-in fails at authorization.
        if (getHandler(platform) == null) {
            listener.onAuthError(platform, AuthListener.ACTION_AUTHORIZE, new Exception("未初始化该平台"));
            return;
        }
        // Recorded before delegating because the handler may start an activity whose result
        // arrives later through onActivityResult.
        getInstance().pendingPlatform = platform;
        ((AuthHandler) getHandler(platform)).login(activity, listener);
    }

    /**
     * The JVM initializes InstanceHolder on first access only, so the single instance is created
     * on first use.
     */
    private static SocialManager getInstance() {
        return SocialManager.InstanceHolder.instance;
    }

    /**
     * Returns null for a null platform or for one that init did not register.
     */
    public static PlatformHandler getHandler(Platform platform) {
        return platform == null ? null : getInstance().platforms.get(platform);
    }

    /**
     * Only the pending platform is asked; after share(QQ_ZONE…) the first call goes to the QQ
     * handler, and a second call returns false because pendingPlatform is already null.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Platform platform = getInstance().pendingPlatform;
        if (platform != null) {
            // Cleared before delegating, so a result the handler does not recognize still uses up
            // the pending slot.
            getInstance().pendingPlatform = null;
            return getHandler(platform).onActivityResult(activity, requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    /**
     * Registers handlers from AppConfig; a platform with any empty key is left out and later fails
     * with an error from login or share.
     */
    public static void init(Context context) {
        if (TextUtils.isEmpty(AppConfig.getFileProviderAuthority())) {
            Utils.logIfDebug("初始化失败，FileProvider为必填项");
            return;
        }
        // QQ平台
        if (!TextUtils.isEmpty(AppConfig.getQqAppId()) && !TextUtils.isEmpty(AppConfig.getQqAppKey())) {
            QqPlatform qq = new QqPlatform(context);
            getInstance().platforms.put(Platform.QQ, qq);
        }
        // 微信平台
        if (!TextUtils.isEmpty(AppConfig.getWechatAppId()) && !TextUtils.isEmpty(AppConfig.getWechatAppSecret())) {
            WechatShare shareWx = new WechatShare(context);
            getInstance().platforms.put(Platform.WECHAT, shareWx);
        }
        // 新浪微博
        if (!TextUtils.isEmpty(AppConfig.getWeiboAppKey()) && !TextUtils.isEmpty(AppConfig.getWeiboRedirectUrl()) && !TextUtils.isEmpty(AppConfig.getWeiboScope())) {
            WeiboShare shareWeibo = new WeiboShare(context);
            getInstance().platforms.put(Platform.WEIBO, shareWeibo);
        }
        initialized = true;
    }

    /**
     * False when the platform was not registered by init.
     */
    public static <P extends PlatformHandler> boolean isPlatformInstalled(Activity activity, Platform platform) {
        PlatformHandler handler = getHandler(platform);
        return handler != null && handler.isInstalled(activity);
    }

    public static <P extends PlatformHandler & ShareHandler> void share(Activity activity, ShareScene scene, ShareMessage message, ShareListener listener) {
        // The platform comes from the scene, so for example QQ_MESSAGE and QQ_ZONE both go to the
        // QQ handler.
        Platform platform = scene.getPlatform();
        // As with login, a platform that init left out fails its share.
        if (getHandler(platform) == null) {
            listener.onShareError(scene, new Exception("未初始化该平台"));
            return;
        }
        getInstance().pendingPlatform = platform;
        ((ShareHandler) getHandler(platform)).share(activity, scene, message, listener);
    }

    private SocialManager() {
    }

    private static class InstanceHolder {
        static final SocialManager instance = new SocialManager();
    }

    /**
     * Base for platform handlers; each keeps the application context rather than the Activity it
     * is given.
     */
    public abstract static class PlatformHandler {

        protected Context appContext;

        protected PlatformHandler(Context context) {
            // Stores the application context so that a handler held by the singleton does not keep
            // an Activity alive.
            appContext = context.getApplicationContext();
        }

        /**
         * 平台对应的{@link Platform}
         */
        @NonNull
        public abstract Platform getPlatform();

        /**
         * 处理该平台的页面返回结果
         *
         * @param data
         * @return 是否已处理该请求码
         */
        public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        /**
         * 是否安装应用
         *
         * @param activity 当前页面
         */
        public abstract boolean isInstalled(Activity activity);

    }

    /**
     * share casts the registered handler to this type.
     */
    public interface ShareHandler {
        void share(Activity activity, ShareScene scene, ShareMessage message, ShareListener listener);
    }

    /**
     * login casts the registered handler to this type.
     */
    public interface AuthHandler {
        void login(Activity activity, AuthListener listener);
    }
}
