/*
 * Bridges share and login requests to the Weibo SDK through one IWBAPI. share builds a
 * WeiboMultiMessage from a text, image or webpage media object and stores a WbShareCallback for
 * the result. login starts OAuth; on success it reports the token's uid and screen name, then
 * UserInfoTask fetches users/show on a background thread and reports a second success or error.
 * The authorizing flag is set by login and cleared by share, and it decides whether
 * onActivityResult routes the returned intent to the auth callback or the share callback, so each
 * result must arrive after its matching call.
 */
package com.bradedex.zzplay.module.social.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.bradedex.zzplay.module.social.SocialManager;
import com.bradedex.zzplay.module.social.Utils;
import com.bradedex.zzplay.module.social.model.auth.AuthListener;
import com.bradedex.zzplay.module.social.model.auth.UserInfo2;
import com.bradedex.zzplay.module.social.model.share.ShareListener;
import com.bradedex.zzplay.module.social.model.share.ShareMessage;
import com.bradedex.zzplay.module.social.model.share.media.ImageMediaObject;
import com.bradedex.zzplay.module.social.model.share.media.TextMediaObject;
import com.bradedex.zzplay.module.social.model.share.media.WebpageMediaObject;
import com.bradedex.zzplay.module.social.config.AppConfig;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.config.ShareScene;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

public class WeiboShare extends SocialManager.PlatformHandler
    implements SocialManager.AuthHandler, SocialManager.ShareHandler {

  /**
   * Registered in the constructor with the app key, the redirect URL and an empty scope string.
   */
  private final IWBAPI api;

  /**
   * True from login until the next share; it selects the route in onActivityResult.
   */
  private boolean authorizing;

  /**
   * Also read by UserInfoTask through its weak reference to this handler.
   */
  private AuthListener authListener;
  // 1：授权阶段，2：获取用户信息阶段
  private int authMode;

  private ShareListener shareListener;
  /**
   * Replaced on each share and passed to doResultIntent by onActivityResult.
   */
  private WbShareCallback shareCallback;

  public WeiboShare(Context context) {
    super(context);
    AuthInfo authInfo = new AuthInfo(context, AppConfig.getWeiboAppKey(), AppConfig.getWeiboRedirectUrl(), "");
    api = WBAPIFactory.createWBAPI(context);
    api.registerApp(context, authInfo);
  }

  private void startAuthorize(Activity activity) {
    // Phase 1 is what cancel and error report during authorization.
    authMode = 1;
    api.authorize(activity, new WbAuthListener() {
      @Override
      public void onCancel() {
        if (authListener != null) {
          authListener.onAuthCancel(getPlatform(), authMode);
        }
      }

      @Override
      public void onComplete(Oauth2AccessToken oauth2AccessToken) {
        // With a token, onAuthSuccess fires in phase 1 with the uid and nickname from the token,
        // then the mode becomes 2 before the profile lookup, so the listener sees two successes
        // for one login.
        UserInfo2 result = new UserInfo2();
        if (oauth2AccessToken != null) {
          result.setUid(oauth2AccessToken.getUid());
          result.setNickname(oauth2AccessToken.getScreenName());
          if (authListener != null) {
            authListener.onAuthSuccess(getPlatform(), authMode, result);
          }
          authMode = 2;
          // WeiboShare.this is needed because plain this inside the anonymous listener is the
          // listener itself.
          new UserInfoTask(WeiboShare.this).execute(oauth2AccessToken);
        } else {
          if (authListener != null) {
            Exception e = new Exception("获取用户信息失败, AccessToken为空");
            authListener.onAuthError(getPlatform(), authMode, e);
          }
        }
      }

      @Override
      public void onError(UiError uiError) {
        if (authListener != null) {
          // Joins the SDK's error code and message on two lines into the exception text.
          String errorMsg = "code: " + uiError.errorCode + "\nmsg: " + uiError.errorMessage;
          Exception e = new Exception(errorMsg);
          authListener.onAuthError(getPlatform(), authMode, e);
        }
      }
    });
  }

  @Override
  public void share(Activity activity, ShareScene scene, ShareMessage message,
      ShareListener listener) {
    // Clearing the flag sends the next onActivityResult to the share callback.
    authorizing = false;
    shareListener = listener;

    if (shareListener != null) {
      shareListener.onShareStart(scene);
    }

    // Captures this call's scene; it is built before validation, so it exists even when the share
    // is rejected below.
    shareCallback = new WbShareCallback() {
      @Override
      public void onCancel() {
        if (shareListener != null) {
          shareListener.onShareCancel(scene);
        }
      }

      @Override
      public void onComplete() {
        if (shareListener != null) {
          shareListener.onShareSuccess(scene);
        }
      }

      @Override
      public void onError(UiError uiError) {
        if (shareListener != null) {
          shareListener.onShareError(scene, new Exception(uiError.errorMessage));
        }
      }
    };

    // Type stays 0 when the message or its media object is missing, which the check below rejects.
    int type = 0;
    if (message != null && message.getMediaObject() != null) {
      type = message.getMediaObject().type();
    }

    if (type <= 0) {
      if (shareListener != null) {
        shareListener.onShareError(scene, new Exception("消息格式不正确"));
      }
      Utils.logIfDebug("分享失败，消息为空或者格式不正确");
      return;
    }

    WeiboMultiMessage sendMultiMessage = new WeiboMultiMessage();

    switch (type) {
      case 1:
        TextMediaObject textMediaObject = (TextMediaObject) message.getMediaObject();
        // 这里使用的是新浪分享的对象哦
        TextObject textObject = new TextObject();
        textObject.text = textMediaObject.getText();
        // 用 uuid 标识
        textObject.identify = UUID.randomUUID().toString();

        sendMultiMessage.textObject = textObject;
        break;
      case 2:
        ImageMediaObject imageMediaObject = (ImageMediaObject) message.getMediaObject();
        ImageObject imageObject = new ImageObject();
        // The bitmap is passed to the SDK as it is and is not recycled here.
        imageObject.setImageData(imageMediaObject.getBitmap());
        imageObject.identify = UUID.randomUUID().toString();

        sendMultiMessage.imageObject = imageObject;
        break;
      case 3:
        WebpageMediaObject webpageMediaObject = (WebpageMediaObject) message.getMediaObject();
        WebpageObject webpageObject = new WebpageObject();
        webpageObject.actionUrl = webpageMediaObject.getUrl();
        webpageObject.identify = UUID.randomUUID().toString();
        // Title and description are used only for webpage shares.
        webpageObject.title = message.getTitle();
        webpageObject.description = message.getDescription();

        sendMultiMessage.mediaObject = webpageObject;
        break;
      default:
        if (listener != null) {
          listener.onShareError(scene, new Exception("不支持该类型分享"));
        }
        Utils.logIfDebug("分享失败，不支持该类型：" + type);
        return;
    }

    // Only WEIBO_MESSAGE is sent, with false as the third shareMessage argument; any other scene
    // reports an error.
    if (ShareScene.WEIBO_MESSAGE == scene) {
      api.shareMessage(activity, sendMultiMessage, false);
    } else {
      if (listener != null) {
        listener.onShareError(scene, new Exception("分享场景异常"));
      }
    }
  }

  @Override
  public void login(Activity activity, AuthListener listener) {
    // Set before startAuthorize so the activity result from authorization reaches
    // authorizeCallback.
    authorizing = true;
    authListener = listener;
    if (listener != null) {
      listener.onAuthStart(getPlatform());
    }
    startAuthorize(activity);
  }

  @Override
  @NonNull
  public Platform getPlatform() {
    return Platform.WEIBO;
  }

  @Override
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Returns true whenever api exists, claiming every activity result whatever its requestCode.
    if (api != null) {
      if (authorizing) {
        api.authorizeCallback(activity, requestCode, resultCode, data);
      } else {
        api.doResultIntent(data, shareCallback);
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean isInstalled(Activity activity) {
    return api != null && api.isWBAppInstalled();
  }

  /**
   * Static with a WeakReference so a pending request does not keep the handler alive; if the
   * handler is gone by onPostExecute, the result is dropped.
   */
  private static class UserInfoTask extends AsyncTask<Oauth2AccessToken, Void, UserInfo2> {

    private final WeakReference<WeiboShare> proxy;
    /**
     * Set by doInBackground on failure and appended to the error text in onPostExecute; it stays
     * empty when there is no cause.
     */
    private String errorMessage = "";

    UserInfoTask(WeiboShare proxy) {
      this.proxy = new WeakReference<>(proxy);
    }

    @Override
    protected UserInfo2 doInBackground(Oauth2AccessToken... oauth2AccessTokens) {
      if (oauth2AccessTokens == null
          || oauth2AccessTokens.length == 0
          || oauth2AccessTokens[0] == null) {
        errorMessage = "oauth2AccessTokens为空";
        return null;
      }

      Oauth2AccessToken token = oauth2AccessTokens[0];
      String url = "https://api.weibo.com/2/users/show.json?access_token="
          + token.getAccessToken() + "&uid=" + token.getUid();

      // Blocking network read on the background thread; a null or empty response counts as
      // failure.
      String response = Utils.readUrlText(url);
      if (TextUtils.isEmpty(response)) {
        errorMessage = "users/show返回为空";
        return null;
      }

      UserInfo2 userInfo = new UserInfo2();
      try {
        JSONObject jsonObject = new JSONObject(response);
        // optString returns an empty string for a missing key, so a response without idstr gives
        // an empty uid, which onPostExecute reports as an error.
        userInfo.setUid(jsonObject.optString("idstr"));
        userInfo.setNickname(jsonObject.optString("screen_name"));
        userInfo.setGender(jsonObject.optString("gender"));
      } catch (Exception e) {
        errorMessage = e.getMessage();
        if (TextUtils.isEmpty(userInfo.getUid())) {
          return null;
        }
      }

      return userInfo;
    }

    @Override
    protected void onPostExecute(UserInfo2 authResult) {
      super.onPostExecute(authResult);
      WeiboShare instance = proxy.get();
      if (instance == null || instance.authListener == null) {
        return;
      }

      AuthListener listener = instance.authListener;
      // Reported in phase 2 whenever there is no result or no uid.
      if (authResult == null || TextUtils.isEmpty(authResult.getUid())) {
        Exception e = new Exception("获取用户信息失败 " + errorMessage);
        listener.onAuthError(instance.getPlatform(), instance.authMode, e);
      } else {
        listener.onAuthSuccess(instance.getPlatform(), instance.authMode, authResult);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the main thread before the background work, fires onAuthStart a second time and
      // sets mode 2 again; if the handler or listener is gone, nothing changes.
      if (proxy.get() == null || proxy.get().authListener == null) {
        return;
      }
      proxy.get().authListener.onAuthStart(proxy.get().getPlatform());
      proxy.get().authMode = 2;
    }
  }
}
