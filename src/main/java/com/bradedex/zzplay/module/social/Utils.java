/*
 * Static helpers that fetch text and images over HTTP, decode, scale, crop and JPEG-compress
 * bitmaps, read raw bytes from streams and files, and expose a file to another package through a
 * content URI. They sit alongside the nested UMAdapt layer, which keeps an
 * enum-and-abstract-callback API and forwards each call to SocialManager and AppConfig.
 * SHARE_MEDIA converts to and from Platform and ShareScene. ShareAction and AuthAction forward to
 * share and login, and ShareCallback and AuthCallback turn listener events back into
 * SHARE_MEDIA-based calls. The SdkInit debug flag is the one shared mutable state, and it gates
 * logIfDebug, which the file and decode helpers use.
 */
package com.bradedex.zzplay.module.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bradedex.zzplay.module.social.config.AppConfig;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.config.ShareScene;
import com.bradedex.zzplay.module.social.model.auth.AuthListener;
import com.bradedex.zzplay.module.social.model.auth.UserInfo2;
import com.bradedex.zzplay.module.social.model.share.ShareListener;
import com.bradedex.zzplay.module.social.model.share.ShareMessage;
import com.bradedex.zzplay.module.social.model.share.media.ImageMediaObject;
import com.bradedex.zzplay.module.social.model.share.media.WebpageMediaObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * Log tag used by logIfDebug for every message it writes.
     */
    private static final String TAG = "SocialKit";
    /**
     * Upper bound that decodeScaledBitmap holds the sampled pixel estimate to.
     */
    private static final int MAX_PIXELS = 2764800;

    /**
     * Performs a blocking GET with a 15 s connect timeout and a 60 s read timeout, and decodes the
     * body as UTF-8 line by line. Any failure yields an empty string rather than null, so callers
     * cannot tell an error from an empty body.
     */
    public static String readUrlText(String url) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        InputStream ins = null;
        String result = null;
        try {
            URL remoteURL = new URL(url);
            conn = (HttpURLConnection) remoteURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any other status, redirects included, leaves result null, so the method returns "".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ins = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
                String string;
                StringBuilder builder = new StringBuilder();
                while ((string = reader.readLine()) != null) {
                    builder.append(string);
                    // Every line gets CRLF, the last one too, so a body "a\nb" comes back as
                    // "a\r\nb\r\n".
                    builder.append("\r\n");
                }
                result = builder.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close is guarded separately, so a failing reader close still lets the stream
            // close and the connection disconnect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result == null ? "" : result;
    }

    @SuppressWarnings("AliControlFlowStatementWithoutBraces")
    public static void logVerbose(String msg) {
        if (UMAdapt.SdkInit.debugEnabled) { }
    }

    public static void logIfDebug(String msg) {
        // Writes at error level, and only while SdkInit.debugEnabled is true, which is its
        // default.
        if (UMAdapt.SdkInit.debugEnabled) Log.e(TAG, msg);
    }

    /**
     * Encodes the bitmap as JPEG at the given quality (0–100) into a fresh byte array. With
     * needRecycle true, the caller's bitmap is recycled and must not be drawn or reused
     * afterwards.
     */
    public static byte[] compressToJpeg(final Bitmap bmp, @IntRange(from = 0L, to = 100L) int quality, final boolean needRecycle) {
        byte[] result;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        //noinspection ResultOfMethodCallIgnored
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // The recycle comes after compress has already written every byte, so the output is
        // complete.
        if (needRecycle) {
            bmp.recycle();
        }
        result = bytes.toByteArray();
        try {
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Cuts the largest centred square. For 1080x1920, edg is 1080, x is 0 and y is (1920-1080)/2 =
     * 420, so rows 420–1499 are kept.
     */
    public static Bitmap centerCropSquare(Bitmap bitmap) {
        int edg = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - edg) / 2;
        int y = (bitmap.getHeight() - edg) / 2;
        return Bitmap.createBitmap(bitmap, x, y, edg, edg);
    }

    /**
     * Loads an image file in two passes. The first pass reads only its bounds, and the second
     * decodes it subsampled. The result is then scaled to fit inside (crop false) or cover (crop
     * true) height x width, with the cover case centre-cropped to exactly that size. Returns null
     * when decoding fails or memory runs out.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static Bitmap decodeScaledBitmap(final String imageUrl,
                                            final int height, final int width, final boolean crop) {
        try {
            //先测量宽高，然后判断是否足够进行裁剪
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only mode fills outWidth/outHeight without allocating pixels, so even very
            // large files can be measured.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(imageUrl, options);
            if (bitmap != null) {
                bitmap.recycle();
            }
            double heightRatio = options.outHeight * 1.0 / height;
            double widthRatio = options.outWidth * 1.0 / width;

            //根据裁剪状态和宽高最小或最大的比率对图片进行先进性抽样
            options.inSampleSize = (int) (crop ? Math.min(heightRatio, widthRatio) : Math.max(heightRatio, widthRatio));
            // Ratios below 2 truncate to 0 or 1, so this clamps to at least 1 and never upsamples.
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }

            //如果所得比例还是过高 则继续调整抽样比例
            while ((options.outHeight * options.outWidth / options.inSampleSize) > MAX_PIXELS) {
                options.inSampleSize++;
            }

            //第一次测量结束
            //对得到的实际高宽进行复制
            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            //当裁剪时 根据实际情况调整裁剪参数
            int desiredHeight, desiredWidth;
            // Cover case: the side with the smaller ratio is matched to the target. In the
            // 4000x3000 example, 15 < 20, so desiredHeight = 200 and desiredWidth = 200*4000/3000
            // = 266.
            if (crop) {
                if (heightRatio > widthRatio) {
                    desiredWidth = width;
                    desiredHeight = (int) (desiredWidth * 1.0 * actualHeight / actualWidth);
                } else {
                    desiredHeight = height;
                    desiredWidth = (int) (desiredHeight * 1.0 * actualWidth / actualHeight);
                }
            } else {
                //不需要裁剪
                if (heightRatio < widthRatio) {
                    desiredWidth = width;
                    desiredHeight = (int) (desiredWidth * 1.0 * actualHeight / actualWidth);
                } else {
                    desiredHeight = height;
                    desiredWidth = (int) (desiredHeight * 1.0 * actualWidth / actualHeight);
                }
            }

            // The full decode reuses the sample size chosen above, so the bitmap is already
            // roughly at the target size before exact scaling.
            options.inJustDecodeBounds = false;
            //再次解码
            bitmap = BitmapFactory.decodeFile(imageUrl, options);
            if (bitmap == null) {
                logIfDebug("bitmap decode failed");
                return null;
            }
            // The desired size comes from the bounds-pass dimensions, so the scale does not depend
            // on the sample size actually applied. If scaling returns null, the decoded bitmap is
            // kept.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            if (newBitmap != null) {
                bitmap.recycle();
                bitmap = newBitmap;
            }
            //裁剪
            if (crop) {
                // Centres the crop window. In the example, x = (266-200)>>1 = 33 and y = 0, giving
                // exactly 200x200.
                int x = bitmap.getWidth() - width;
                int y = bitmap.getHeight() - height;
                x = x >> 1;
                y = y >> 1;
                newBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                if (newBitmap == null) {
                    return bitmap;
                }
                bitmap.recycle();
                return newBitmap;
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            logIfDebug("decode bitmap failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens a connection with default settings and decodes the response stream directly. Any
     * exception, bad URLs and HTTP errors included, gives null.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            URL thumb = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) thumb.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts the file to a content URI under the authority held by AppConfig and grants read
     * access to packageName. A null or missing file yields an empty string, and no permission is
     * granted.
     */
    public static String getFileUri(Context context, String packageName, File target) {
        String uriPath = "";
        if (target != null && target.exists()) {
            Uri uri = FileProvider.getUriForFile(context, AppConfig.getFileProviderAuthority(), target);
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uriPath = uri.toString();
        }
        return uriPath;
    }

    /**
     * Copies the stream one byte at a time until end of stream and leaves the stream open for the
     * caller. Any exception gives an empty array.
     */
    public static byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream baos = null;
        byte[] bytes;
        try {
            baos = new ByteArrayOutputStream();
            int temp;
            while ((temp = inputStream.read()) != -1) {
                baos.write(temp);
            }
            bytes = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Returns len bytes starting at offset, or an empty array when the name is null, the file is
     * missing, or the range is invalid.
     */
    public static byte[] readFileBytes(String fileName, int offset, int len) {
        byte[] nodata = new byte[0];
        if (fileName == null) {
            return nodata;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            logIfDebug("readFromFile: file not found");
            return nodata;
        }
        // A len of -1 means "whole file". The file length is cast to int.
        if (len == -1) {
            len = (int) file.length();
        }
        if (offset < 0) {
            logIfDebug("readFromFile invalid offset:" + offset);
            return nodata;
        }
        if (len <= 0) {
            logIfDebug("readFromFile invalid len:" + len);
            return nodata;
        }
        // The range must fit inside the file. For a 100-byte file, offset 90 with len 20 reaches
        // 110 and is rejected.
        if (offset + len > (int) file.length()) {
            logIfDebug("readFromFile invalid file len:" + file.length());
            return nodata;
        }
        byte[] b = nodata;
        try {
            RandomAccessFile in = new RandomAccessFile(fileName, "r");
            b = new byte[len];
            in.seek(offset);
            in.readFully(b);
            in.close();

        } catch (Exception e) {
            logIfDebug("readFromFile : errMsg = " + e.getMessage());
            e.printStackTrace();
        }
        return b;
    }

    @SuppressWarnings("WeakerAccess")
    public static class UMAdapt {
        public static class SdkInit {
            public static final int DEFAULT_DEVICE_TYPE = 0;

            /**
             * Static and process-wide, and on unless setDebugEnabled(false) is called. It controls
             * every logIfDebug call.
             */
            private static boolean debugEnabled = true;

            public static void preInit(final Context context, String appKey, String channel) {
                // DO NOTHING
            }

            /**
             * Only the context is passed on; appKey, channel, deviceType and pushSecret are not
             * used.
             */
            public static void init(final Context context, String appKey, String channel, int deviceType, String pushSecret) {
                SocialManager.init(context);
            }

            @SuppressWarnings("SameParameterValue")
            public static void setDebugEnabled(boolean enabled) {
                debugEnabled = enabled;
            }
        }

        @SuppressWarnings("deprecation")
        public static class ShareConfig {
            /**
             * Each FileProvider setter in this class stores its path through the same
             * AppConfig.enableProvider call, so the path set last applies whichever setter was
             * used.
             */
            public static void setWechatFileProvider(String path) {
                AppConfig.enableProvider(path);
            }

            public static void setWechat(String appKey, String appSecret) {
                AppConfig.setProviderCredentials(appKey, appSecret);
            }

            /**
             * The Sina and QQ variants route to the same AppConfig.enableProvider as
             * setWechatFileProvider.
             */
            public static void setSinaFileProvider(String path) {
                AppConfig.enableProvider(path);
            }

            /**
             * Only this setter passes a redirect URL on to AppConfig.
             */
            public static void setSina(String appKey, String appSecret, String redirectUrl) {
                AppConfig.setProviderCredentialsWithRedirect(appKey, appSecret, redirectUrl);
            }

            public static void setQqFileProvider(String path) {
                AppConfig.enableProvider(path);
            }

            public static void setQq(String appKey, String appSecret) {
                AppConfig.setSsoCredentials(appKey, appSecret);
            }
        }

        /**
         * Five share targets that map onto Platform and ShareScene.
         */
        public enum SHARE_MEDIA {
            QQ,
            QZONE,
            WEIXIN,
            WEIXIN_CIRCLE,
            SINA;

            /**
             * Many-to-one mapping: QQ and QZONE share one platform, and WEIXIN and WEIXIN_CIRCLE
             * share another, so login cannot tell them apart.
             */
            private Platform toPlatform() {
                switch (this) {
                    case QQ:
                    case QZONE:
                        return Platform.QQ;
                    case SINA:
                        return Platform.WEIBO;
                    case WEIXIN:
                    case WEIXIN_CIRCLE:
                    default:
                        return Platform.WECHAT;
                }
            }

            /**
             * One-to-one with the five scenes, so sharing keeps QZONE and WEIXIN_CIRCLE distinct.
             */
            private ShareScene toScene() {
                switch (this) {
                    case QQ:
                        return ShareScene.QQ_MESSAGE;
                    case QZONE:
                        return ShareScene.QQ_ZONE;
                    case SINA:
                        return ShareScene.WEIBO_MESSAGE;
                    case WEIXIN_CIRCLE:
                        return ShareScene.WECHAT_MOMENTS;
                    case WEIXIN:
                    default:
                        return ShareScene.WECHAT_MESSAGE;
                }
            }

            /**
             * Platform-level reverse mapping. It can only produce QQ, SINA or WEIXIN, never QZONE
             * or WEIXIN_CIRCLE.
             */
            @SuppressWarnings("unused")
            private static SHARE_MEDIA fromPlatform(Platform platform) {
                switch (platform) {
                    case QQ:
                        return QQ;
                    case WEIBO:
                        return SINA;
                    case WECHAT:
                    default:
                        return WEIXIN;
                }
            }

            /**
             * Exact inverse of toScene, so fromScene(x.toScene()) returns x for each of the five
             * constants.
             */
            private static SHARE_MEDIA fromScene(ShareScene scene) {
                switch (scene) {
                    case WECHAT_MESSAGE:
                    default:
                        return WEIXIN;
                    case WECHAT_MOMENTS:
                        return WEIXIN_CIRCLE;
                    case QQ_MESSAGE:
                        return QQ;
                    case QQ_ZONE:
                        return QZONE;
                    case WEIBO_MESSAGE:
                        return SINA;
                }
            }
        }

        /**
         * Builder-style share request. Each setter returns this, and share sends the accumulated
         * state.
         */
        public static class ShareAction {
            private final Activity activity;
            private SHARE_MEDIA platform;
            private UMediaObject media;
            private ShareCallback callback;
            private String text;

            public ShareAction(Activity activity) {
                this.activity = activity;
            }

            public ShareAction setCallback(ShareCallback listener) {
                callback = listener;
                return this;
            }

            public ShareAction setPlatform(SHARE_MEDIA platform) {
                this.platform = platform;
                return this;
            }

            /**
             * setPlatform and setMedia must be called first, because both are dereferenced here.
             * The text replaces the media's description at send time and is null if setText was
             * never called.
             */
            public void share() {
                media.setDescription(text);
                SocialManager.share(activity, platform.toScene(), media, callback);
            }

            public ShareAction setMedia(UMediaObject umediaObject) {
                this.media = umediaObject;
                return this;
            }

            public ShareAction setText(String text) {
                this.text = text;
                return this;
            }
        }

        public static class AuthAction {
            /**
             * The activity argument is not stored. Each call returns a new, stateless instance.
             */
            public static AuthAction create(Activity activity) {
                return new AuthAction();
            }

            /**
             * Converts to Platform, so QZONE authorizes as QQ and WEIXIN_CIRCLE as WEIXIN. The
             * callback is passed directly as the listener.
             */
            public void doAuthorize(Activity activity, SHARE_MEDIA platform, AuthCallback callback) {
                SocialManager.login(activity, platform.toPlatform(), callback);
            }

            @SuppressWarnings("unused")
            public void cancelAuthorize(Activity activity, SHARE_MEDIA share_media, AuthCallback authCallback) {
            }

            public boolean isAuthorized(Activity activity, SHARE_MEDIA share_media) {
                return SocialManager.isPlatformInstalled(activity, share_media.toPlatform());
            }

            public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
                SocialManager.onActivityResult(activity, requestCode, resultCode, data);
            }
        }

        /**
         * Bridges scene-based share events to SHARE_MEDIA-based abstract methods through
         * fromScene, so subclasses only implement onStart, onCancel, onError and onResult.
         */
        public static abstract class ShareCallback implements ShareListener {
            public abstract void onStart(SHARE_MEDIA platform);

            public abstract void onCancel(SHARE_MEDIA platform);

            public abstract void onError(SHARE_MEDIA platform, Throwable throwable);

            public abstract void onResult(SHARE_MEDIA platform);

            @Override
            public void onShareStart(ShareScene scene) {
                onStart(SHARE_MEDIA.fromScene(scene));
            }

            @Override
            public void onShareError(ShareScene scene, Throwable throwable) {
                onError(SHARE_MEDIA.fromScene(scene), throwable);
            }

            @Override
            public void onShareCancel(ShareScene scene) {
                onCancel(SHARE_MEDIA.fromScene(scene));
            }

            @Override
            public void onShareSuccess(ShareScene scene) {
                onResult(SHARE_MEDIA.fromScene(scene));
            }
        }

        /**
         * Bridges platform-based auth events to SHARE_MEDIA-based abstract methods. Platforms come
         * back through fromPlatform, so they arrive as QQ, SINA or WEIXIN only.
         */
        public static abstract class AuthCallback implements AuthListener {
            public static final int ACTION_AUTHORIZE2 = 1;
            public static final int ACTION_GET_PROFILE = 2;
            public static final int ACTION_OTHER2 = 3;


            public abstract void onStart(SHARE_MEDIA share_media, int id);

            public abstract void onCancel(SHARE_MEDIA share_media);

            public abstract void onError(SHARE_MEDIA share_media, int id, Throwable throwable);

            public abstract void onComplete(SHARE_MEDIA share_media, int id, Map<String, String> stringStringMap);

            @Override
            public void onAuthStart(Platform platform) {
                AuthCallback.this.onCancel(SHARE_MEDIA.fromPlatform(platform));
            }

            @Override
            public void onAuthCancel(Platform platform, int guid) {
                AuthCallback.this.onStart(SHARE_MEDIA.fromPlatform(platform), guid);
            }

            @Override
            public void onAuthSuccess(Platform platform, int guid, UserInfo2 info) {
                // A success without user info is reported as an error through onAuthError, which
                // ends in the subclass's onError.
                if (info == null) {
                    AuthCallback.this.onAuthError(platform, guid, new Exception("授权失败"));
                    return;
                }

                // The same uid is stored under id, openid and unionid.
                Map<String, String> map = new HashMap<>();
                map.put("id", info.getUid());
                map.put("openid", info.getUid());
                map.put("unionid", info.getUid());
                // Falls back to "user" when the nickname is null or empty.
                String username = "user";
                if (!TextUtils.isEmpty(info.getNickname())) {
                    username = info.getNickname();
                }
                map.put("screen_name", username);

                String value = info.getGenderCode();

                // Only the exact string "1" counts; null or any other code picks the second label
                // below.
                boolean gender = "1".equals(value);

                // QQ gets one of two literal labels, SINA gets "m" or "f", and WEIXIN keeps the
                // raw gender code unchanged.
                switch (SHARE_MEDIA.fromPlatform(platform)) {
                    case WEIXIN:
                        break;
                    case WEIXIN_CIRCLE:
                        break;
                    case QQ:
                        value = gender ? "男" : "女";
                        break;
                    case QZONE:
                        break;
                    case SINA:
                        value = gender ? "m" : "f";
                        break;
                    default:
                        break;
                }
                map.put("gender", value);

                AuthCallback.this.onComplete(SHARE_MEDIA.fromPlatform(platform), guid, map);
            }

            @Override
            public void onAuthError(Platform platform, int guid, Throwable throwable) {
                AuthCallback.this.onError(SHARE_MEDIA.fromPlatform(platform), guid, throwable);
            }
        }

        /**
         * Image share payload. The Bitmap and File constructors wrap the image as the media
         * object, and the Context argument is not used.
         */
        public static class ImageObject2 extends UMediaObject {
            public ImageObject2(Context c, Bitmap image) {
                this.setMediaObject(new ImageMediaObject(image));
            }

            public ImageObject2(Context c, File image) {
                this.setMediaObject(new ImageMediaObject(image));
            }

            /**
             * A link only sets the thumbnail URL; no media object is attached.
             */
            public ImageObject2(Context c, String imgLink) {
                setThumbUrl(imgLink);
            }

            @NonNull
            @Override
            public MediaType getMediaType() {
                return MediaType.IMAGE;
            }
        }

        /**
         * Declares only the MUSIC type and attaches no media object.
         */
        public static class MusicObject extends UMediaObject {
            @NonNull
            @Override
            public MediaType getMediaType() {
                return MediaType.MUSIC;
            }
        }

        /**
         * Wraps the URL in a WebpageMediaObject as the shared media.
         */
        public static class WebObject extends UMediaObject {
            public WebObject(String url) {
                setMediaObject(new WebpageMediaObject(url));
            }

            @NonNull
            @Override
            public MediaType getMediaType() {
                return MediaType.WEB;
            }
        }

        /**
         * Base of the share payloads. Each subclass reports its type through getMediaType, and
         * thumbnails can be taken over from an ImageObject2.
         */
        public static abstract class UMediaObject extends ShareMessage {
            @NonNull
            public abstract MediaType getMediaType();

            public void setThumbBitmap2(Bitmap thumb) {
                setThumbBitmap(thumb);
            }

            /**
             * Copies the other object's thumbnail and prefers its bitmap over its URL. A null
             * object, or one with neither a bitmap nor a non-empty URL, leaves this object
             * unchanged.
             */
            public void setThumbImage(final ImageObject2 imageObject) {
                if (imageObject == null) return;
                if (imageObject.getThumbBitmap() != null) {
                    setThumbBitmap(imageObject.getThumbBitmap());
                } else if (!TextUtils.isEmpty(imageObject.getThumbUrl())) {
                    setThumbUrl(imageObject.getThumbUrl());
                }
            }

            public enum MediaType {
                TEXT,
                IMAGE,
                MUSIC,
                WEB
            }

        }
    }
}
