/*
 * Chooses built-in avatar drawables by user number and gender. It also fills image views from one
 * of four sources: a local drawable, a default drawable, a file cached under a path derived from
 * the URL, or a download of that URL. loadImage sets the precedence: a non-zero local resource
 * wins, an empty URL gives the default, and a cached file is decoded directly. Otherwise a
 * FileDownloader task writes the image to the cache path, and its listener sets the view when the
 * download ends. loadAvatar and loadImageByName feed loadImage. loadDraweeImage repeats the same
 * precedence for a Fresco view, but hands it either the cached file URI or a proxy URL instead of
 * downloading.
 */
package com.bradedex.player.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.play.presenter.PlayPresenter;

import java.io.File;

public class AvatarHelper {
    /**
     * Ten female drawables; the index is userID modulo the array length, so consecutive user
     * numbers cycle through them in order.
     */
    private static final int[] FEMALE_AVATARS = {
            R.drawable.ic_user_avatar_female_1,R.drawable.ic_user_avatar_female_2,R.drawable.ic_user_avatar_female_3,R.drawable.ic_user_avatar_female_4,R.drawable.ic_user_avatar_female_5,R.drawable.ic_user_avatar_female_6,R.drawable.ic_user_avatar_female_7,R.drawable.ic_user_avatar_female_8,R.drawable.ic_user_avatar_female_9,R.drawable.ic_user_avatar_female_10,
    };

    private static final int[] MALE_AVATARS = {
            R.drawable.ic_user_avatar_male_1,R.drawable.ic_user_avatar_male_2,R.drawable.ic_user_avatar_male_3,R.drawable.ic_user_avatar_male_4,R.drawable.ic_user_avatar_male_5,R.drawable.ic_user_avatar_male_6,R.drawable.ic_user_avatar_male_7,R.drawable.ic_user_avatar_male_8,R.drawable.ic_user_avatar_male_9,R.drawable.ic_user_avatar_male_10,
    };

    /**
     * Reads the current user's number and gender from the shared presenter on each call, so the
     * result follows whichever user the presenter holds at that moment.
     */
    public static int getDefaultAvatarRes() {
        return getAvatarResForUser(PresenterHolder.getPresenter().getUserNumber(), PresenterHolder.getPresenter().getUserGender());
    }

    public static int getAvatarResForUser(int userID, int userGender) {
        //性别为1时使用男性头像
        if (userGender == 1) {
            // Example: userID 23 gives 23 % 10 = 3, the fourth entry, ic_user_avatar_male_4.
            // userID must be non-negative, because Java's % keeps the dividend's sign and a
            // negative index throws.
            return MALE_AVATARS[userID % MALE_AVATARS.length];
        } else {
            // Any gender value other than 1, including 0 or unknown codes, falls to the female
            // set.
            return FEMALE_AVATARS[userID % FEMALE_AVATARS.length];
        }
    }

    public static Uri getAvatarUriForUser(int userID, int userGender) {
        // Wraps the chosen resource id as a Uri for views or loaders that take a Uri instead of a
        // resource id.
        return AppUtil.buildResUri(getAvatarResForUser(userID, userGender));
    }

    public static void loadAvatar(final ImageView imageView, String imageUrl, final int defaultImageResId) {
        if (imageView == null)
            return;
        // Passing 0 as the local resource skips the local-drawable branch, so only the URL, cache
        // and default apply.
        loadImage(imageView, imageUrl, 0, defaultImageResId);
    }

    public static void loadImage(final ImageView iv, String imageUrl, int localImageResId, final int defaultImgResId) {
        if (iv == null)
            return;

        // 0 means no local image; any other id is shown and ends the call before any cache or
        // network work.
        if (localImageResId != 0) {
            iv.setImageResource(localImageResId);
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            iv.setImageResource(defaultImgResId);
        } else {
            //网络二级缓存
            String savedPath = PlayPresenter.getCachePath(imageUrl);
            File savedFile = new File(savedPath);
            if (savedFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(savedFile.getAbsolutePath());
                // Decoding runs synchronously on the calling thread.
                iv.setImageBitmap(bitmap);
            } else {
                // The listener captures iv and defaultImgResId, which is why they are final; only
                // completed and error change the view.
                FileDownloadListener downloadListener = new FileDownloadListener() {
                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        String filePath = task.getPath();
                        String url = task.getUrl();
                        // A completed task without a path or URL leaves the view unchanged.
                        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url)) {
                            try {
                                File file = new File(filePath);
                                // If the file is gone despite completion, the default drawable is
                                // shown instead.
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    iv.setImageBitmap(bitmap);
                                } else {
                                    iv.setImageResource(defaultImgResId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        try {
                            // Any download failure falls back to the default drawable; exceptions
                            // from setting it are only printed.
                            iv.setImageResource(defaultImgResId);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }
                };
                String downloadFilePath = PlayPresenter.getCachePath(imageUrl);

                // Status is queried for the exact URL and path pair, so a download of the same URL
                // to another path does not count here.
                byte downloadStatus = FileDownloader.getImpl().getStatus(imageUrl, downloadFilePath);

                // The id is derived from the URL and path and matches the id of a task created for
                // this same pair, so the lookup finds a task started by an earlier call.
                int id = FileDownloadUtils.generateId(imageUrl, downloadFilePath);
                //检测是否已有下载任务
                BaseDownloadTask.IRunningTask existTask = FileDownloadList.getImpl().get(id);
                // With no usable existing task, a download starts only when isIng rejects
                // downloadStatus. With an existing task, that case pauses it and starts afresh.
                // Otherwise the running download keeps its listener, and this view loads again
                // when it ends.
                if (existTask == null || existTask.getOrigin() == null) {
                    if (!FileDownloadStatus.isIng(downloadStatus)) {
                        //新建下载任务
                        FileDownloader.getImpl().create(imageUrl).setPath(downloadFilePath)
                                .setListener(downloadListener).start();
                    }
                } else {
                    if (!FileDownloadStatus.isIng(downloadStatus)) {
                        existTask.getOrigin().pause();
                        FileDownloader.getImpl().create(imageUrl).setPath(downloadFilePath)
                                .setListener(downloadListener).start();
                    } else {
                        // The existing task keeps its own listener, so this view gets a separate
                        // finish hook instead of replacing that listener.
                        existTask.getOrigin().addFinishListener(new BaseDownloadTask.FinishListener() {
                            @Override
                            public void over(BaseDownloadTask task) {
                                // post moves the reload onto the view's UI thread. The repeated
                                // loadImage then finds the cached file and decodes it, or goes
                                // through the download checks again if the file is still absent.
                                iv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadImage(iv, imageUrl, 0, defaultImgResId);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * An empty name leaves the id at 0, which loadImage treats as no local image, so the URL or
     * default is used.
     */
    public static void loadImageByName(final ImageView imageView, String imageUrl, String localImageName, final int defaultImageResId) {
        if (imageView == null)
            return;

        int localImgResId = 0;
        if (!TextUtils.isEmpty(localImageName)) {
            localImgResId = AppUtil.getDrawableResId(localImageName);
        }
        loadImage(imageView, imageUrl, localImgResId, defaultImageResId);
    }

    /**
     * Follows the same precedence as loadImage, but the drawee view loads the Uri itself, and this
     * method starts no download into the cache path.
     */
    public static void loadDraweeImage(final SimpleDraweeView draweeView, String imageUrl, String localImageName, final int defaultImageResId) {
        if (draweeView == null)
            return;

        int localImgResId = 0;
        if (!TextUtils.isEmpty(localImageName)) {
            localImgResId = AppUtil.getDrawableResId(localImageName);
        }

        if (localImgResId != 0) {
            draweeView.setImageResource(localImgResId);
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            draweeView.setImageResource(defaultImageResId);
        } else {
            //网络二级缓存
            String savedPath = PlayPresenter.getCachePath(imageUrl);
            File savedFile = new File(savedPath);
            Uri uri = savedFile.exists() ? Uri.fromFile(savedFile) : Uri.parse(DownloadCache.getCache().getProxyUrl(imageUrl));
            draweeView.setImageURI(uri);
        }
    }
}
