/*
 * Downloads an APK from a URL passed in the start intent and keeps one notification updated with
 * its state. onHandleIntent stores the target file and notification builder in fields, then starts
 * a FileDownloader task. The task's listener reads those fields to show progress, to offer retry
 * or resume on error or pause, and, once ApkHelper accepts the file, to offer install. The
 * listener relies on fields set by onHandleIntent, so download must run only after onHandleIntent
 * has set them.
 */
package com.bradedex.zzplay.module.zzupdate;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import app.network.AppHelper;

import java.io.File;

public class DownloadService extends IntentService {
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Fixed id, so each notify call replaces the same notification.
     */
    private int notificationId = 1;

    private String downloadUrl;
    private String fileName;
    private File downloadDir = null;

    /**
     * Rebuilds the same path that onHandleIntent passes to the downloader; returns null while the
     * directory or file name is unset or empty.
     */
    private File getDownloadFile() {
        if (downloadDir == null || downloadDir.length() == 0 || fileName == null || fileName.length() == 0)
            return null;

        return new File(downloadDir.getPath() + File.separator + fileName);
    }

    public DownloadService() {
        super("DownloadService");
    }


    /**
     * The listener below writes to notificationBuilder and notificationManager, so both must be
     * set before this is called.
     */
    public void download(String url, String filePath){
        FileDownloader.getImpl().create(url)
                .setPath(filePath)
                .setListener(downloadListener).start();
    }
    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Callbacks only update the notification; warn is ignored.
     */
    private FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void warn(BaseDownloadTask task) {
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);

            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);

            // The same path the task downloaded to, rebuilt from fields set in onHandleIntent.
            File downloadFile = getDownloadFile();

            // Install is offered only when ApkHelper accepts the file; otherwise the notification
            // reports a download error.
            if (ApkHelper.isApkDownloaded(getApplicationContext(), downloadFile)) {

                // A max of 0, a progress of 0 and not indeterminate removes the progress bar.
                notificationBuilder.setProgress(0, 0, false);
                Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
                installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android 7.0, file URIs can't be passed to other apps, so a FileProvider
                // content URI is used and read permission is granted. Older versions take the file
                // URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.bradedex.zzplay.fileprovider", downloadFile);
                    installApkIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    installApkIntent.setDataAndType(Uri.fromFile(downloadFile),
                            "application/vnd.android.package-archive");
                }

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot;
                // FLAG_IMMUTABLE supplies the mutability flag that newer Android versions require.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, installApkIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setContentText("下载完成, 点击安装");

                notificationManager.notify(notificationId, notificationBuilder.build());

                ApkHelper.deleteApk(getApplicationContext(), downloadFile);
            } else {
                notificationBuilder.setContentText("下载出错");
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentText("下载失败，点击重试");

            // A tap restarts the service with just the URL; onHandleIntent derives the same file
            // name from it, so the new task targets the same path.
            Intent downloadServiceIntent = new Intent(getApplicationContext(), DownloadService.class);
            downloadServiceIntent.putExtra("tag_download_url", downloadUrl);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    downloadServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentText("下载暂停，点击继续下载");

            Intent downloadServiceIntent = new Intent(getApplicationContext(), DownloadService.class);
            downloadServiceIntent.putExtra("tag_download_url", downloadUrl);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    downloadServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        // With totalBytes 0 there is no max to scale against, so the bar is indeterminate.
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
//        设置当前进度，下载中界面
            if (totalBytes == 0) {
                notificationBuilder.setProgress(0, 0, true);
            } else {
                notificationBuilder.setProgress(totalBytes, soFarBytes, false);
            }
            notificationBuilder.setOngoing(true);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // The max is totalBytes and the progress soFarBytes; for example, 512000 of 2048000
            // fills a quarter of the bar.
            notificationBuilder.setProgress(totalBytes, soFarBytes, false);
            notificationBuilder.setOngoing(true);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    };

    /**
     * Runs on the IntentService worker thread for each start intent; an intent without a URL is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || TextUtils.isEmpty(intent.getStringExtra("tag_download_url")))
            return;

        downloadUrl = intent.getStringExtra("tag_download_url");
        // Hashing the URL's file name gives a stable name, so a retry or resume intent with the
        // same URL maps to the same file.
        fileName = ApkHelper.md5Hex(AppHelper.getFileNameFromUrl(downloadUrl)) + ".apk";
        downloadDir = new File(ApkHelper.getDownloadDir());

        // Nothing is downloaded or shown when the download directory doesn't exist.
        if (!downloadDir.exists())
            return;


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0, notifications need a channel; low importance keeps the updates
            // silent.
            NotificationChannel notificationChannel = new NotificationChannel("channel_downloadservice",
                    "upgrade_version", NotificationManager.IMPORTANCE_LOW);

            // The default tap action re-sends this start intent to the service.
            PendingIntent defaultIntent = PendingIntent.getService(this, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, "channel_downloadservice")
                    .setCategory("msg")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("下载 最最剧场")
                    .setContentText("正在下载")
                    .setContentIntent(defaultIntent)
                    .setAutoCancel(true);
        } else {
            // Before 8.0 no channel is needed; this builder has no content intent until a listener
            // callback sets one.
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentTitle("下载 最最剧场");
            notificationBuilder.setContentText("正在下载");
        }

        File downloadFile = new File(downloadDir.getPath() + File.separator + fileName);
        download(downloadUrl, downloadFile.getAbsolutePath());
    }
}
