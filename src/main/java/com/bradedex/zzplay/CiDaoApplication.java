/*
 * Sets up the process-wide state the rest of the app reads. When the class loads, it loads the
 * native library and registers default pull-to-refresh header and footer factories. onCreate
 * stores the application context in a static field, starts analytics, flags first use, prepares
 * storage, passes a log path to ToolKit, logs two events and then calls initServices. Other code
 * reads the context through getAppContext, which returns null until onCreate has run, so nothing
 * that needs it may run earlier. currentActivity is a shared static slot that callers fill and
 * replace.
 */
package com.bradedex.zzplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

public class CiDaoApplication extends Application {
    static {
        System.loadLibrary("BradeDexMobile");

        // Any refresh layout that sets no header of its own gets a ClassicsHeader, and the colors
        // set here have the lowest priority, so a layout's own color settings override them.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            @NonNull
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                layout.setPrimaryColorsId(R.color.zzplay_main_color, android.R.color.white);//全局设置（优先级最低）
                return new ClassicsHeader(context);
            }
        });

        // The default footer also turns on load-more when the content does not fill the view, and
        // it shrinks the footer icon to 20.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            @NonNull
            public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout) {
                layout.setEnableLoadMoreWhenContentNotFull(true);
                //全局设置（优先级最低）
                return new ClassicsFooter(context).setDrawableSize(20.0F);
            }
        });
    }

    private void preloadAsyncTask() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Assigned in onCreate and null before that. DatabaseManager reads it through getAppContext
     * when it first opens the database.
     */
    private static Context appContext;
    /**
     * setTopActivity always overwrites this slot, while setCurrentActivityIfAbsent fills it only
     * when it is empty.
     */
    private static Activity currentActivity;

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns the activity that is already stored if there is one, so a later caller cannot
     * replace it here. Passing null while the slot is empty leaves it null.
     */
    public static Activity setCurrentActivityIfAbsent(Activity newAct) {
        if (currentActivity == null) {
            currentActivity = newAct;
        }
        return currentActivity;
    }

    /**
     * Fresco and FileDownloader start only once AppPreferences reports the "hint_user_agreement"
     * hint as shown. Because the method is public and static, it can be called again after that
     * flag changes. It reads the static context, so it must run after onCreate has assigned it.
     */
    public static void initServices() {
        Context appContext = CiDaoApplication.getAppContext();

        if (AppPreferences.isGlobalHintShown("hint_user_agreement")) {
            Fresco.initialize(CiDaoApplication.appContext);

            FileDownloader.init(appContext);

            FileDownloadUtils.setDefaultSaveRootPath(AppUtil.getMiscCacheDir());
        }
    }

    public static void setTopActivity(Activity activity) {
        currentActivity = activity;
    }

    private void initComponents() {
        Analytics.getInstance().init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so that classes in secondary dex files can
        // load by the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtil.logDebug("onCreate in CiDaoApplication");
        // Assigned before initComponents and initServices, because both reach the context through
        // getAppContext.
        appContext = getApplicationContext();

        initComponents();

        // First use is flagged only when AppPreferences reports that the app has not been
        // initialized.
        if (!AppPreferences.isInitialed()) {
            Analytics.getInstance().setFirstUse(true);
        }

        AppUtil.prepareStorage();

        // Runs after prepareStorage, and the native ToolKit receives the path AppUtil reports for
        // the log file.
        ToolKit.set_log_path(AppUtil.getLogFilePath());

        Analytics.getInstance().logEvent("z1_first_open");

        Analytics.getInstance().logEvent("z3_reach_open", "");

        initServices();
    }
}
