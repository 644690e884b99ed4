package com.bradedex.zzplay.module.zzupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.bradedex.player.tool.AppUtil;

import app.network.AppHelper;
import app.network.SignUtil;

import java.io.File;

/**
 * Where update packages are downloaded, how they are named and checked, and how one is handed to the
 * installer. UpdateAgent and DownloadService both name a package by md5Hex of the URL's file name
 * plus ".apk" in getDownloadDir(), so each finds the file the other wrote.
 */
public class ApkHelper {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** Update checks go to the server, so they are only worth starting with a network. */
    public static boolean canCheckUpdate(Context context) {
        return AppHelper.isNetworkAvailable(context);
    }

    /** Created on first use, since DownloadService gives up when the folder is missing. */
    public static String getDownloadDir() {
        File dir = new File(AppUtil.getExternalFilesRoot(), "apk");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5Hex(String text) {
        return SignUtil.sign(text);
    }

    /**
     * True when the file is a complete package of this app, which is what the installer needs; a
     * partial or foreign file does not count.
     */
    public static boolean isApkDownloaded(Context context, File apkFile) {
        if (apkFile == null || !apkFile.isFile() || apkFile.length() == 0) {
            return false;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        return info != null && context.getPackageName().equals(info.packageName);
    }

    /**
     * Removes the packages of earlier updates left in the same folder. The given package stays, as
     * the install notification still points at it.
     */
    public static void deleteApk(Context context, File keptApk) {
        File[] files = keptApk.getParentFile() == null ? null : keptApk.getParentFile().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk") && !file.equals(keptApk)) {
                file.delete();
            }
        }
    }

    /** Opens the system installer on the package; from Android 7 on the file goes out as a content URI. */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, AppUtil.getFileProviderAuthority(), apkFile);
            intent.setDataAndType(contentUri, APK_MIME_TYPE);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
        }
        context.startActivity(intent);
    }
}
