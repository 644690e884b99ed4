/*
 * Starts file downloads through the FileDownloader library into a cache path derived from the URL,
 * and reports each outcome as a DownloadEvent on the default EventBus. requestDownload either
 * answers at once, failing an empty URL or succeeding for an already cached file, or it starts,
 * adopts or restarts a library task. One lazily created instance holds a single listener, so every
 * task started here reports through the same callbacks.
 */
package com.bradedex.player.tool;

import android.text.TextUtils;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.bradedex.play.presenter.PlayPresenter;
import de.greenrobot.event.EventBus;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

/**
 * 下载器的Wrapper类，控制下载逻辑，
 * 并在下载结束后通过事件通知。
 */
public class DownloadHelper {
    /**
     * Key under which the caller's tag string is stored on each task with setTag(key, value) and
     * read back in the listener.
     */
    private static final int DEFAULT_TAG = 0;
    /**
     * success is true for a completed or already cached file and false for an empty URL, an error
     * or a pause.
     */
    public class DownloadEvent {
        public DownloadEvent(String url, String tag, boolean success) {
            this.url = url;
            this.tag = tag;
            this.success = success;
        }

        public String url;
        public String tag;
        public boolean success;
    }

    // 单例逻辑
    private static DownloadHelper instance;
    public static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    // 主构造与初始化
    private DownloadHelper() {}


    /**
     * Turns a task's end into an event carrying its URL and tag; a null task still posts, with an
     * empty URL and tag.
     */
    private FileDownloadListener listener = new FileDownloadListener() {
        @Override
        protected void completed(BaseDownloadTask task) {
            String url = task != null ? task.getUrl() : "";
            String tag = task != null ? ((String) task.getTag(DEFAULT_TAG)) : "";
            EventBus.getDefault().post(new DownloadEvent(url, tag, true));
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            String url = task != null ? task.getUrl() : "";
            String tag = task != null ? ((String) task.getTag(DEFAULT_TAG)) : "";
            EventBus.getDefault().post(new DownloadEvent(url, tag, false));
        }

        // A pause is reported the same way as an error, with success false.
        @Override
        protected void paused(BaseDownloadTask task, int sofarBytes, int totalBytes) {
            String url = task != null ? task.getUrl() : "";
            String tag = task != null ? ((String) task.getTag(DEFAULT_TAG)) : "";
            EventBus.getDefault().post(new DownloadEvent(url, tag, false));
        }

        // Pending, progress and warn post nothing, so subscribers only see the final outcome.
        @Override
        protected void pending(BaseDownloadTask task, int sofarBytes, int totalBytes) {}
        @Override
        protected void progress(BaseDownloadTask task, int sofarBytes, int totalBytes) {}
        @Override
        protected void warn(BaseDownloadTask task) {}
    };

    /**
     * 添加一条新的下载请求
     */
    public void requestDownload(String url, String tag) {
        if (TextUtils.isEmpty(url)) {
            EventBus.getDefault().post(new DownloadEvent(url, tag, false));
            return;
        }

        // An existing file at this path counts as already downloaded and is answered in the outer
        // else with success true.
        String cachePath = PlayPresenter.getCachePath(url);
        if (!new File(cachePath).exists()) {
            // Status and id both come from the URL plus path, so the id finds a running task for
            // the same pair in FileDownloadList.
            byte status = FileDownloader.getImpl().getStatus(url, cachePath);
            int id = FileDownloadUtils.generateId(url, cachePath);
            BaseDownloadTask.IRunningTask downloadTaskInfo = FileDownloadList.getImpl().get(id);
            BaseDownloadTask downloadTask = null;
            if (downloadTaskInfo != null) downloadTask = downloadTaskInfo.getOrigin();

            // With no live task object, a new task starts unless the library already reports this
            // pair as in progress; in that case nothing starts and this call posts no event.
            if (downloadTaskInfo == null || downloadTask == null) {
                if (!FileDownloadStatus.isIng(status)) {
                    FileDownloader.getImpl().create(url)
                        .setPath(cachePath)
                        .setListener(listener)
                        .setTag(DEFAULT_TAG, tag)
                        .start();
                }
            } else if (FileDownloadStatus.isIng(status)) {
                // Existing task with a true status check: it is kept and given this listener and
                // tag unless is() returns true.
                boolean released = downloadTaskInfo.is(listener);
                if (!released) {
                    downloadTask.setListener(listener).setTag(DEFAULT_TAG, tag);
                }
            } else {
                // A live task whose status is not in progress is paused and replaced by a new task
                // carrying this listener and tag.
                downloadTask.pause();
                FileDownloader.getImpl().create(url)
                        .setPath(cachePath)
                        .setListener(listener)
                        .setTag(DEFAULT_TAG, tag)
                        .start();
            }
        } else {
            EventBus.getDefault().post(new DownloadEvent(url, tag, true));
        }
    }
}
