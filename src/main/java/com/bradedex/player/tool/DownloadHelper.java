package com.bradedex.player.tool;

import android.text.TextUtils;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.bradedex.play.presenter.PlayPresenter;
import de.greenrobot.event.EventBus;
import e.g.a.a_2;
import e.g.a.k_2;
import e.g.a.l_2;
import e.g.a.v;
import e.g.a.n0.h_2;

import java.io.File;

/**
 * 下载器的Wrapper类，控制下载逻辑，
 * 并在下载结束后通过事件通知。
 */
public class DownloadHelper {
    private static final int DEFAULT_TAG = 0;
    /**
     * Non-static inner class: each instance needs an enclosing DownloadHelper, so it can only be
     * built from inside one.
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
     * The reporting callbacks fall back to an empty url and tag when task is null. The tag is read
     * under the same DEFAULT_TAG key it is stored with in requestDownload.
     */
    private l_2 listener = new l_2() {
        @Override
        protected void b(a_2 task) {
            String url = task != null ? task.i() : "";
            String tag = task != null ? ((String) task.q(DEFAULT_TAG)) : "";
            EventBus.getDefault().n(new DownloadEvent(url, tag, true));
        }

        @Override
        protected void d(a_2 task, Throwable e) {
            String url = task != null ? task.i() : "";
            String tag = task != null ? ((String) task.q(DEFAULT_TAG)) : "";
            EventBus.getDefault().n(new DownloadEvent(url, tag, false));
        }

        @Override
        protected void f(a_2 task, int sofarBytes, int totalBytes) {
            String url = task != null ? task.i() : "";
            String tag = task != null ? ((String) task.q(DEFAULT_TAG)) : "";
            EventBus.getDefault().n(new DownloadEvent(url, tag, false));
        }

        @Override
        protected void g(a_2 task, int sofarBytes, int totalBytes) {}
        @Override
        protected void h(a_2 task, int sofarBytes, int totalBytes) {}
        @Override
        protected void k(a_2 task) {}
    };

    /**
     * 添加一条新的下载请求
     */
    public void requestDownload(String url, String tag) {
        // An empty or null url produces a failure DownloadEvent and touches no download state.
        if (TextUtils.isEmpty(url)) {
            EventBus.getDefault().n(new DownloadEvent(url, tag, false));
            return;
        }

        String cachePath = PlayPresenter.getCachePath(url);
        // A file already at the cache path counts as finished: no download runs and a success
        // DownloadEvent is built.
        if (!new File(cachePath).exists()) {
            byte status = v.i().n(url, cachePath);
            int id = h_2.s(url, cachePath);
            a_2.b_2 downloadTaskInfo = k_2.j().h(id);
            a_2 downloadTask = null;
            if (downloadTaskInfo != null) downloadTask = downloadTaskInfo.p0();

            // No known task for this url and path: a new one is started only when the status check
            // is false.
            if (downloadTaskInfo == null || downloadTask == null) {
                if (!FileDownloadStatus.a(status)) {
                    v.i().f(url)
                        .x(cachePath)
                        .u0(listener)
                        .u(DEFAULT_TAG, tag)
                        .start();
                }
            } else if (FileDownloadStatus.a(status)) {
                // Existing task with a true status check: it is kept and given this listener and
                // tag unless L returns true.
                boolean released = downloadTaskInfo.L(listener);
                if (!released) {
                    downloadTask.u0(listener).u(DEFAULT_TAG, tag);
                }
            } else {
                // Existing task with a false status check: it is paused and replaced by a fresh
                // task for the same url and path.
                downloadTask.pause();
                v.i().f(url)
                        .x(cachePath)
                        .u0(listener)
                        .u(DEFAULT_TAG, tag)
                        .start();
            }
        } else {
            EventBus.getDefault().n(new DownloadEvent(url, tag, true));
        }
    }
}
