package com.bradedex.zzplay.module.social.config;

import com.bradedex.player.tool.AppUtil;

/**
 * App ids and keys of the share and sign-in platforms, as Utils.UMAdapt.ShareConfig hands them over
 * at start-up, plus the FileProvider authority the platforms read shared files through. A platform
 * whose values stay empty is not set up by SocialManager.init.
 */
public final class AppConfig {

    private static final String WEIBO_SCOPE = "all";

    private static boolean providerEnabled;
    private static String wechatAppId;
    private static String wechatAppSecret;
    private static String qqAppId;
    private static String qqAppKey;
    private static String weiboAppKey;
    private static String weiboRedirectUrl;

    private AppConfig() {
    }

    /**
     * Turns on sharing files through the FileProvider. The path is where the caller keeps the
     * files; the provider's own path list in the manifest decides what it serves.
     */
    public static void enableProvider(String path) {
        providerEnabled = true;
    }

    /** WeChat's app id and secret. */
    public static void setProviderCredentials(String appKey, String appSecret) {
        wechatAppId = appKey;
        wechatAppSecret = appSecret;
    }

    /** Weibo's app key, secret and OAuth redirect URL; the secret is not needed on the device. */
    public static void setProviderCredentialsWithRedirect(String appKey, String appSecret, String redirectUrl) {
        weiboAppKey = appKey;
        weiboRedirectUrl = redirectUrl;
    }

    /** QQ's app id and app key. */
    public static void setSsoCredentials(String appKey, String appSecret) {
        qqAppId = appKey;
        qqAppKey = appSecret;
    }

    /** Null until a provider is enabled, which SocialManager.init requires. */
    public static String getFileProviderAuthority() {
        return providerEnabled ? AppUtil.getFileProviderAuthority() : null;
    }

    public static String getWechatAppId() {
        return wechatAppId;
    }

    public static String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static String getQqAppKey() {
        return qqAppKey;
    }

    public static String getWeiboAppKey() {
        return weiboAppKey;
    }

    public static String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public static String getWeiboScope() {
        return WEIBO_SCOPE;
    }
}
