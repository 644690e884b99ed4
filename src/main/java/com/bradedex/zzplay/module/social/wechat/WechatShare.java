/*
 * Bridges the app's share and login requests to the WeChat OpenSDK through one IWXAPI. share
 * checks that WeChat is installed and that the message type is valid, then maps a text, image or
 * webpage media object onto a WeChat media object and picks the session or timeline scene. It
 * passes the request to ThumbnailTask, which builds a thumbnail on a background thread and sends
 * the request from onPostExecute. login sends an authorization request carrying a random state.
 * The listener, scene, transaction and auth fields are public and stay set after each call, but
 * nothing in this class reads them again after sending.
 */
package com.bradedex.zzplay.module.social.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.module.social.SocialManager;
import com.bradedex.zzplay.module.social.Utils;
import com.bradedex.zzplay.module.social.model.auth.AuthListener;
import com.bradedex.zzplay.module.social.model.share.ShareListener;
import com.bradedex.zzplay.module.social.model.share.ShareMessage;
import com.bradedex.zzplay.module.social.model.share.media.ImageMediaObject;
import com.bradedex.zzplay.module.social.model.share.media.TextMediaObject;
import com.bradedex.zzplay.module.social.model.share.media.WebpageMediaObject;
import com.bradedex.zzplay.module.social.config.AppConfig;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.config.ShareScene;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class WechatShare extends SocialManager.PlatformHandler
    implements SocialManager.AuthHandler, SocialManager.ShareHandler {

  /**
   * Created and registered once per instance with the configured app id, and every send goes
   * through it.
   */
  private final IWXAPI api;
  /**
   * Edge length in pixels of the square thumbnail built by ThumbnailTask; the byte limit is
   * checked separately in onPostExecute.
   */
  private static final int thumbSize = 120; // 微信要求缩略图小于32K
  public ShareScene shareScene;
  public ShareListener shareListener;
  /**
   * Millisecond timestamp copied into the request, overwritten by each share so only the latest is
   * kept.
   */
  public String transaction;

  /**
   * Random UUID sent as the state of the most recent login.
   */
  public String authState;
  /**
   * Set to 1 by login and never changed elsewhere in this class.
   */
  public int authMode;
  public AuthListener authListener;

  public WechatShare(Context context) {
    super(context);
    // The third argument is the SDK's signature-check flag, passed as false.
    api = WXAPIFactory.createWXAPI(context, AppConfig.getWechatAppId(), false);
    api.registerApp(AppConfig.getWechatAppId());
  }

  /**
   * True on Android 11 (API 30) and above, where the image is handed over as a content URI instead
   * of raw bitmap data.
   */
  private boolean needsFileProvider() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  // 已安装的微信版本是否支持通过 FileProvider 分享图片
  private boolean supportsImageShare() {
    // Compares the API level reported by the installed app against a fixed threshold; a null api
    // counts as unsupported.
    return this.api != null && this.api.getWXAppSupportAPI() >= 0x27000D00;
  }

  /**
   * Returns a shareData folder under the app's external files dir and creates it if absent; the
   * mkdirs result is not checked, so a problem only shows when the file is written.
   */
  private File getShareDataDir(Context context) {
    String strDirPath = context.getExternalFilesDir(null) + File.separator + "shareData";
    File filePath = new File(strDirPath);
    if (!filePath.exists()) {
      filePath.mkdirs();
    }

    return filePath;
  }

  @Override
  public void share(Activity activity, ShareScene scene, ShareMessage message,
      ShareListener listener) {
    // Listener and scene are stored before any check so every early exit below can report through
    // them after onShareStart has fired.
    shareListener = listener;
    shareScene = scene;
    if (shareListener != null) {
      shareListener.onShareStart(scene);
    }

    if (!isInstalled(activity)) {
      if (shareListener != null) {
        Exception e = new Exception("未安装微信");
        shareListener.onShareError(scene, e);
      }
      Utils.logIfDebug("分享失败，未安装微信");
      return;
    }

    // Type stays 0 when the message or its media object is null, and the check below rejects it; 1
    // is text, 2 image, 3 webpage.
    int type = 0;
    if (message != null && message.getMediaObject() != null) {
      type = message.getMediaObject().type();
    }

    if (type <= 0) {
      if (shareListener != null) {
        shareListener.onShareError(scene, new Exception("消息格式不正确，类型：" + type));
      }
      Utils.logIfDebug("分享失败，消息为空或者格式不正确");
      return;
    }

    WXMediaMessage.IMediaObject mediaObject = null;
    WXMediaMessage wxMediaMessage = null;
    // 构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();

    switch (type) {
      case 1:
        TextMediaObject textMediaObject = (TextMediaObject) message.getMediaObject();
        WXTextObject textObject = new WXTextObject();
        textObject.text = textMediaObject.getText();
        mediaObject = textObject;
        break;
      case 2:
        ImageMediaObject imageMediaObject = (ImageMediaObject) message.getMediaObject();
        Bitmap bitmap = imageMediaObject.getBitmap();
        if (bitmap == null) {
          if (shareListener != null) {
            shareListener.onShareError(scene, new Exception("找不到图片"));
          }
          Utils.logIfDebug("分享失败，找不到图片");
          return;
        }

        // Both conditions must hold for the file route; for example, Android 11 with a WeChat
        // below the threshold sends raw bitmap data instead.
        if (supportsImageShare() && needsFileProvider()) {
          try {
            File filePath = getShareDataDir(activity);
            // The fixed name img.jpg is reused, so each image share replaces the previous file.
            File shareImageFile = new File(filePath + File.separator + "img.jpg");
            if (shareImageFile.exists()) {
              shareImageFile.delete();
            }

            FileOutputStream out = new FileOutputStream(shareImageFile);
            // The boolean from compress is not inspected, which is why the file is checked for a
            // non-zero length afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            if (!shareImageFile.exists() || shareImageFile.length() == 0) {
              throw new Exception("复制图片到FileProvider目录失败");
            }

            // Builds a content URI for the file with the WeChat package name; an empty result is
            // thrown as an error and triggers the fallback.
            String contentUri = Utils.getFileUri(activity, "com.tencent.mm", shareImageFile);
            if (TextUtils.isEmpty(contentUri)) {
              throw new Exception("生成FileContentUri失败");
            }
            WXImageObject wxImageObject = new WXImageObject();
            wxImageObject.imagePath = contentUri;
            mediaObject = wxImageObject;
            Utils.logVerbose("FileProvider Share");
          }
          catch (Exception e) {
            Utils.logVerbose(e.getMessage());
            mediaObject = new WXImageObject(bitmap);
            Utils.logVerbose("Data Share");
          }
        } else {
          mediaObject = new WXImageObject(bitmap);
          Utils.logVerbose("Data Share");
        }

        // The caller's bitmap is recycled on both paths unless it is also the thumbnail, so
        // callers must not draw or reuse it after sharing.
        if (bitmap != message.getThumbBitmap()) {
          bitmap.recycle();
        }

        break;
      case 3:
        WebpageMediaObject webpageMediaObject = (WebpageMediaObject) message.getMediaObject();
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = webpageMediaObject.getUrl();
        mediaObject = webpageObject;
        break;
      default:
        // Uses the listener parameter, which is the same object as shareListener here.
        if (listener != null) {
          listener.onShareError(scene, new Exception("不支持该类型分享 " + type));
        }
        Utils.logIfDebug("分享失败，不支持该类型：" + type);
        return;
    }


    // Only the two WeChat scenes are accepted; any other scene reports an error and returns after
    // the media object has been built.
    if (ShareScene.WECHAT_MESSAGE == scene) {
      req.scene = SendMessageToWX.Req.WXSceneSession;
    } else if (ShareScene.WECHAT_MOMENTS == scene) {
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
    } else {
      if (listener != null) {
        listener.onShareError(scene, new Exception("分享场景异常 " + scene));
      }
      return;
    }
    wxMediaMessage = new WXMediaMessage();
    wxMediaMessage.mediaObject = mediaObject;
    // Title and description are copied for every media type, text included.
    wxMediaMessage.title = message.getTitle();
    wxMediaMessage.description = message.getDescription();

    req.message = wxMediaMessage;
    transaction = String.valueOf(System.currentTimeMillis());
    req.transaction = transaction;

    // The SDK call is deferred to the task and happens only after the thumbnail work finishes.
    new ThumbnailTask(req, message).execute();
  }

  @Override
  public void login(Activity activity, AuthListener listener) {
    authListener = listener;
    authMode = 1; // 授权阶段

    if (authListener != null) {
      authListener.onAuthStart(getPlatform());
    }

    if (!isInstalled(activity)) {
      if (authListener != null) {
        Exception e = new Exception("未安装微信");
        authListener.onAuthError(getPlatform(), authMode, e);
      }
      Utils.logIfDebug("授权失败，未安装微信");
      return;
    }

    // A new random state is made on each call; the scope asks for user-info permission.
    authState = String.valueOf(UUID.randomUUID());
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = authState;
    // The return value is ignored, and nothing in this class reports the auth result after
    // sending.
    api.sendReq(req);
  }

  @Override
  @NonNull
  public Platform getPlatform() {
    return Platform.WECHAT;
  }

  @Override
  public boolean isInstalled(Activity activity) {
    return api != null && api.isWXAppInstalled();
  }

  @Override
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Always returns false, so activity results are left for other handlers.
    return false;
  }

  /**
   * Non-static inner class so onPostExecute can use the outer api; it holds the request and
   * message until it sends.
   */
  private class ThumbnailTask extends AsyncTask<String, Void, byte[]> {

    private final SendMessageToWX.Req request;
    private final ShareMessage mediaMessage;

    ThumbnailTask(SendMessageToWX.Req request, ShareMessage message) {
      this.request = request;
      this.mediaMessage = message;
    }

    @Override
    protected byte[] doInBackground(String... strings) {
      if (mediaMessage == null) {
        return null;
      }

      Bitmap thumb = null;
      // A supplied thumbnail bitmap wins over a thumb URL, and the URL is downloaded on this
      // background thread.
      if (mediaMessage.getThumbBitmap() != null) {
        thumb = mediaMessage.getThumbBitmap();
      } else if (!TextUtils.isEmpty(mediaMessage.getThumbUrl())) {
        thumb = Utils.downloadBitmap(mediaMessage.getThumbUrl());
      }

      byte[] thumbData = null;
      if (thumb != null) {
        // Cropping to a centered square first keeps the aspect ratio when scaling, e.g. 400x300
        // becomes 300x300 and then 120x120.
        thumb = Utils.centerCropSquare(thumb);
        // 压缩缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, thumbSize, thumbSize, true);
        thumbData = Utils.compressToJpeg(thumbBmp, 80, false);
      }

      return thumbData;
    }

    @Override
    protected void onPostExecute(byte[] thumbData) {
      super.onPostExecute(thumbData);

      // The thumbnail is attached only if it is non-empty and under 32768 bytes; otherwise the
      // request is sent without one rather than failing.
      if (thumbData != null && thumbData.length > 0 && thumbData.length < 32 * 1024) {
        request.message.thumbData = thumbData;
      }

      // Sent whatever happened to the thumbnail; the boolean result is ignored and this class
      // reports nothing further to the listener.
      api.sendReq(request);
    }
  }

}
