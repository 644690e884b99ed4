/*
 * Moves video URLs between two fixed download hosts and remembers the chosen one in
 * AppPreferences. An unmodifiable id-to-HostInfo table drives everything. resolveUrl rewrites a
 * URL onto the stored host. showHostChooser shows a notice when the file is already downloaded;
 * otherwise the user picks a line, and the URL is rewritten and posted on the EventBus, or only
 * the id is stored. Hosts are compared by scheme plus host name only.
 */
package com.bradedex.play.module;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HostManager {

    public final static int INVALID_HOST_ID = -1;
    public final static int DOWNLOAD_HOST_ID = 0;
    public final static int MYQCLOUD_HOST_ID = 1;

    private static Map<Integer, HostInfo> hosts;
    static {
        Map<Integer, HostInfo> temp = new TreeMap<Integer, HostInfo>();
        // The URL constants are compile-time constants, so reading them here, before their
        // declaration at the end of the class, is legal.
        temp.put(DOWNLOAD_HOST_ID,
                new HostInfo(DOWNLOAD_HOST_ID, "高速线路1", HostManager.DOWNLOAD_HOST_URL));
        temp.put(MYQCLOUD_HOST_ID,
                new HostInfo(MYQCLOUD_HOST_ID, "高速线路2", HostManager.MYQCLOUD_HOST_URL));
        hosts = Collections.unmodifiableMap(temp);
    }

    private static String switchHost(String url, int new_host_id,
            boolean post_event) {
        if (TextUtils.isEmpty(url))
            return "";
        String result = url;
        if (hasHost(new_host_id)) {
            HostInfo info = hosts.get(new_host_id);
            String host = getHost(url);
            // An unlisted host gives INVALID_HOST_ID, which matches no table id, so such URLs
            // always go on to replaceHost.
            int host_id = hostIdOf(host);
            if (host_id != info.hostId) {
                result = replaceHost(url, info.host);
                if (!TextUtils.isEmpty(result)) {
                    if (post_event) {
                        EventBus.getDefault().post(new EventModels.UrlHolder(result));
                    }
                    AppPreferences.setVideoHostId(new_host_id);
                }
            }
        }
        return result;
    }
    
    private static boolean hasCachedFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            DownloadCache.getCache();
            File file = DownloadCache.getFinalFile(url);
            return (file != null && file.exists() ? true : false);
        }
    }

    public static void showHostChooser(Context ctx, final String url) {
        if (hasCachedFile(url)) {
            showLocalLineDialog(ctx);
        } else {
            final List<HostInfo> host_list = hostList();
            new MaterialDialog.Builder(ctx)
                    .title("选择视频下载线路")
                    .items(hostNames(host_list)).cancelable(true)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView,
                                int which, CharSequence text) {
                            int new_host_id = host_list.get(which).hostId;
                            // The cache is checked again at pick time. If the URL is empty or is
                            // now cached, only the id is stored, with no rewrite or event.
                            if (!TextUtils.isEmpty(url) && !hasCachedFile(url)) {
                                switchHost(url, new_host_id, true);
                            } else {
                                selectHost(new_host_id);
                            }
                        }
                    }).show();
        }
    }

    public static void showLocalLineDialog(Context ctx) {
        new MaterialDialog.Builder(ctx)
            .title("本地线路")
            .content("视频已经下载，可直接播放。")
            .cancelable(true)
            .positiveText("我知道了")
            .show();
    }
    
    private static List<Integer> hostIds() {
        List<Integer> result = new ArrayList<Integer>();
        for (Integer id : hosts.keySet()) {
            result.add(id);
        }
        return result;
    }

    private static List<HostInfo> hostList() {
        List<HostInfo> result = new ArrayList<HostInfo>();
        for (HostInfo info : hosts.values()) {
            result.add(info);
        }
        return result;
    }

    private static String[] hostNames(List<HostInfo> hosts) {
        // The line in use gets a marker suffix so the dialog shows which one is current.
        int current_host_id = getCurrentHostId();
        String[] names = new String[hosts.size()];
        for (int idx = 0; idx < hosts.size(); idx++) {
            names[idx] = hosts.get(idx).hostName;
            if (current_host_id == hosts.get(idx).hostId) {
                names[idx] += " -（当前正在使用）";
            }
        }
        return names;
    }

    public static HostInfo getHostInfo(int host_id) {
        return hosts.get(host_id);
    }

    private static String getUrlPath(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        URL url_obj = null;
        try {
            url_obj = new URL(url);
            return url_obj.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A stored id missing from the table, such as INVALID_HOST_ID, falls back to
     * DOWNLOAD_HOST_ID's value 0.
     */
    public static int getCurrentHostId() {
        int host_id = AppPreferences.getVideoHostId();
        if (!hosts.containsKey(host_id)) {
            host_id = 0;
        }
        return host_id;
    }

    /**
     * Falls back to the original URL whenever switchHost yields empty. For a malformed URL,
     * getHost gives empty, hostIdOf gives -1, replaceHost returns empty, and the input comes back
     * as given. Because switchHost persists the id on a rewrite, a rewrite here also stores the
     * current id again.
     */
    public static String resolveUrl(String url) {
        int current_host_id = getCurrentHostId();
        String result = switchHost(url, current_host_id, false);
        return TextUtils.isEmpty(result) ? url : result;
    }

    private static boolean hasHost(int host_id) {
        if (hosts.containsKey(host_id)) {
            return true;
        }
        return false;
    }

    private static boolean selectHost(int new_host_id) {
        if (hasHost(new_host_id)) {
            AppPreferences.setVideoHostId(new_host_id);
            return true;
        }
        return false;
    }

    private static String normalizeHost(String host) {
        if (TextUtils.isEmpty(host))
            return "";
        if (host.lastIndexOf("/") == host.length() - 1) {
            return host.substring(0, host.lastIndexOf("/"));
        }
        return host;
    }

    private static String getHost(String url) {
        try {
            URL nurl = new URL(url);
            return String.format("%s://%s", nurl.getProtocol(), nurl.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int hostIdOf(String host) {
        String result = getHost(host);
        switch (result) {
            case HostManager.DOWNLOAD_HOST_URL:
                return HostManager.DOWNLOAD_HOST_ID;
            case HostManager.MYQCLOUD_HOST_URL:
                return HostManager.MYQCLOUD_HOST_ID;
        }
        return HostManager.INVALID_HOST_ID;
    }

    /**
     * String.replace swaps every occurrence of the scheme-and-host prefix, not just the leading
     * one. Empty means the URL did not parse or no new host was given.
     */
    private static String replaceHost(String url_string, String new_host) {
        String result = url_string;
        String base_url = getHost(result);
        if (TextUtils.isEmpty(base_url) || TextUtils.isEmpty(new_host)) {
            return "";
        }
        result = result.replace(base_url, new_host);
        return result;
    }

    private final static String MYQCLOUD_HOST_URL = "http://cdn.example";
    private final static String DOWNLOAD_HOST_URL = "http://download.example";
}
