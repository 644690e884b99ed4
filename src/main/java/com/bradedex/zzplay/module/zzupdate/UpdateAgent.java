/*
 * Checks a remote endpoint for a newer app build and then either prompts the user to update or
 * only broadcasts whether one exists. Callers get an instance from create, choosing the manual
 * flag, then call checkUpdate or requestVersionCheck. checkUpdate runs FetchUpdateTask, which
 * fetches JSON off the main thread through requestUpdateInfo and passes it to handleUpdateInfo on
 * the main thread, which may open the dialog and from there start DownloadService.
 * requestVersionCheck uses CheckVersionTask, which only posts an EventBus VersionFlag. apkUrl and
 * apkFile are filled in by handleUpdateInfo and read later by the dialog callback and downloadApk.
 */
package com.bradedex.zzplay.module.zzupdate;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.HttpDnsHelper;
import com.bradedex.zzplay.ui.event.EventModels;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import app.network.AppHelper;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAgent {

    private Context context;
    /**
     * True for a user-requested check: an ignored version is still offered, and toasts report
     * "downloading" or "no new version" instead of staying silent.
     */
    private boolean manual;
    private String pendingInfo = null;
    /**
     * Both stay null until a response has been parsed by handleUpdateInfo.
     */
    private String apkUrl = null;
    private File apkFile = null;

    private UpdateAgent(Context context, boolean manual){
        this.context = context;
        this.manual = manual;
    }
    
    /**
     * Null or empty input (requestUpdateInfo's failure result) returns silently; any missing key
     * throws JSONException, which is printed, so no dialog appears.
     */
    private void handleUpdateInfo(String info){
        if(TextUtils.isEmpty(info))
            return;
        try{
            JSONObject obj = new JSONObject(info);

            int version_code = obj.getInt("version_code");
            String version_name = obj.getString("version_name");
            String version_size = obj.getString("version_size");
            String update_content = obj.getString("update_content");
            apkUrl = obj.getString("apk_url");
            // The local name is the MD5 hex of the URL's file name plus ".apk", so the same URL
            // maps to the same file on every check and isApkDownloaded can find an earlier
            // download.
            String apkName = ApkHelper.md5Hex(AppHelper.getFileNameFromUrl(apkUrl))+".apk";
            String apkPath = ApkHelper.getDownloadDir()+File.separator+apkName;
            apkFile = new File(apkPath);

            // Only an exact match counts as ignored, so a build newer than the ignored one is
            // offered again.
            boolean ignored = version_code==AppPreferences.getIgnoreVersionCode();
            boolean above = version_code > AppPreferences.getAppVersionCode();

            // Example: installed 12, server 13, stored ignore code 13, automatic check: the dialog
            // is skipped and any downloaded build-13 APK is deleted.
            if(above){
                if(ignored && !manual) {
                    // 已忽略的版本，删除已下载安装包
                    if(ApkHelper.isApkDownloaded(context, apkFile) && !apkFile.delete())
                        Log.e("ZZUpdateAgent", "delete apk file failed");
                }else{
                    String msg;
                    String description1;
                    String cur_version_name = AppPreferences.getAppVersionName();
                    // An APK already present changes the button to install wording and adds a line
                    // saying the new version is downloaded.
                    if (ApkHelper.isApkDownloaded(context, apkFile)) {
                        description1 = "立即安装";
                        msg = String.format("%s\n\n更新内容：\n%s\n\n当前版本：%s\n最新版本：%s\n新版大小：%s",
                                "最新版已下载，是否立即安装？", update_content, cur_version_name, version_name, version_size);
                    } else {
                        description1 = "立即更新";
                        msg = String.format("更新内容：\n%s\n\n当前版本：%s\n最新版本：%s\n新版大小：%s",
                                update_content, cur_version_name, version_name, version_size);
                    }
                    // The dialog is shown only when FileDownloader reports no in-progress task for
                    // this URL and path; during a download a manual check gets a toast and an
                    // automatic one does nothing.
                    if(!FileDownloadStatus.isIng(FileDownloader.getImpl().getStatus(apkUrl, apkPath))) {
                        showUpdateDialog(msg, description1, version_code);
                    }else if(manual){
                        AppUtil.showToast("正在下载中...");
                    }
                }
            }else{
                // The server build is not newer than the installed one, so any leftover APK at
                // this path is stale and removed.
                if(ApkHelper.isApkDownloaded(context, apkFile)){
                    boolean r = apkFile.delete();
                    if(!r)
                        Log.e("ZZUpdateAgent", "delete apk file failed");
                }
                if(manual)
                    AppUtil.showToast("暂无新版本");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Posts VersionFlag(true) only when the server code exceeds the installed code, otherwise
     * false; empty input or a parse error posts nothing.
     */
    private void postVersionEvent(String info){
        if(TextUtils.isEmpty(info))
            return;

        try{
            JSONObject obj = new JSONObject(info);
            int version_code = obj.getInt("version_code");
            if(version_code > AppPreferences.getAppVersionCode())
                EventBus.getDefault().post(new EventModels.VersionFlag(true));
            else
                EventBus.getDefault().post(new EventModels.VersionFlag(false));
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    static public UpdateAgent create(Context context, boolean manual){
        return new UpdateAgent(context, manual);
    }

    /**
     * onPostExecute runs on the main thread, which handleUpdateInfo needs because it shows dialogs
     * and toasts.
     */
    class FetchUpdateTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... params) {
            return requestUpdateInfo();
        }
        
        @Override
        protected void onPostExecute(String result){
            handleUpdateInfo(result);
        }
    }

    class CheckVersionTask extends AsyncTask<Void, Void, String>{
        
        @Override
        protected String doInBackground(Void... params) {
            return requestUpdateInfo();
        }
        
        @Override
        protected void onPostExecute(String result){
            postVersionEvent(result);
        }
    }
    
    /**
     * Offline checks end with a toast; the thread-pool executor keeps the request from queuing
     * behind other serial AsyncTasks.
     */
    private void runUpdateCheck(){
        if(!AppHelper.isNetworkAvailable(context.getApplicationContext())){
            AppUtil.showToast("当前无网络连接");
            return;
        }
        FetchUpdateTask task = new FetchUpdateTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Offline checks return silently. new Handler() binds to the calling thread's Looper, so this
     * must be called from a Looper thread; delay is in milliseconds.
     */
    private void checkUpdateDelayed(int delay){
        if(!AppHelper.isNetworkAvailable(context.getApplicationContext()))
            return;
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                FetchUpdateTask checker = new FetchUpdateTask();
                checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }}, delay);
    }
    
    /**
     * A complete APK is installed directly; otherwise a toast warns when notifications are off,
     * since progress cannot be shown, and DownloadService receives the URL under
     * "tag_download_url".
     */
    private void downloadApk(String url){
        if(ApkHelper.isApkDownloaded(context, apkFile)){
            ApkHelper.installApk(context, apkFile);
            return;
        }

        //判断APP是否有通知栏显示权限
        boolean isOpened = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(!isOpened){
            AppUtil.showToast("没有开启通知栏权限，您将无法获取下载进度，请耐心等待App下载完成。");
        }

        Intent service = new Intent(context, DownloadService.class);
        service.putExtra("tag_download_url", url);
        context.startService(service);
        AppUtil.showToast("最最剧场开始下载");
    }

    
    /**
     * The dialog cannot be dismissed without a button. Neutral stores versionCode as ignored;
     * negative stores nothing, so the next check offers it again; positive downloads from the
     * apkUrl field.
     */
    private void showUpdateDialog(final String content, String description1, final int versionCode){
        new MaterialDialog.Builder(context)
                .title("发现新版本")
                .content(content)
                .positiveText(description1)
                .negativeText("下次再说")
                .neutralText("忽略该版")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        AppPreferences.setIgnoreVersionCode(versionCode);
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        if(!TextUtils.isEmpty(apkUrl)) {
                            downloadApk(apkUrl);
                        }
                    }

                })
                .show();
    }

    /**
     * Runs on the background thread. Returns the body's lines joined without line breaks, or null
     * on a non-200 response, an IOException or a URISyntaxException; the finally block disconnects
     * and closes the stream on every path.
     */
    private String requestUpdateInfo(){
        HttpURLConnection con = null;
        InputStream is = null;

        try {
            String url = "http://203.0.113.10/zzplay/public/get_update_info.php?msg=checkUpdate";
            con = HttpDnsHelper.openHttpConnection(url);
            con.setConnectTimeout(2000);
            con.setReadTimeout(5000);
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return null;
            is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            isr.close();
            br.close();
            return sb.toString();
        } catch ( IOException | URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * execute() uses AsyncTask's serial executor, unlike checkUpdate, which uses the thread pool.
     */
    public void requestVersionCheck(){
        CheckVersionTask checker = new CheckVersionTask();
        checker.execute();
    }
    
    public void checkUpdate(){
        runUpdateCheck();
    }
}
