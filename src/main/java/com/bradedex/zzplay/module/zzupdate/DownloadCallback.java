/*
 * Callback interface that reports download progress and delivers the downloaded file.
 */
package com.bradedex.zzplay.module.zzupdate;

import java.io.File;

public interface DownloadCallback {
    void onProgress(int progress);
    void onDownloaded(File file);

}
