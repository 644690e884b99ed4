/*
 * Settings screen that sends taps on its rows to other screens or to dialogs built with
 * MaterialDialog. The feature-toggle dialog maps checked list positions to two AppPreferences
 * flags and saves them as the checks change. The cache dialog reports cache size and free space in
 * whole megabytes before clearing. Logout is refused while the shared filter is running. Otherwise
 * it resets user data, cancels reminders, finishes the screen and posts a TimerMarker event on the
 * default EventBus.
 */
package com.bradedex.zzplay.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ReminderScheduler;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.FilterHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import app.network.AppHelper;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;

/**
 * One instance serves as the click listener for every clickable row and the logout button; onClick
 * tells them apart by view id.
 */
public class ActivitySettingList extends AppCompatActivity implements View.OnClickListener {

    protected Button logoutButton;

    protected ViewGroup changePasswordGroup;
    protected ViewGroup toggleGroup;
    protected ViewGroup aboutGroup;
    protected ViewGroup cacheGroup;

    private View toolbarShadow;

    @Override
    public void onClick(View v) {
        // Ids with no matching case fall through and do nothing.
        switch (v.getId()) {
            case R.id.changePasswordGroup:
                openChangePassword();
                break;
            case R.id.logoutButton:
                showLogoutDialog();
                break;
            case R.id.return_btn:
                finish();
                break;
            case R.id.toggleGroup:
                showToggleDialog();
                break;
            case R.id.aboutGroup:
                openAbout();
                break;
            case R.id.cacheGroup:
                showClearCacheDialog();
                break;
        }
    }

    private void openAbout() {
        Intent intent = new Intent(this, ActivityAbout.class);
        startActivity(intent);
    }

    private void showToggleDialog() {
        // Position matters: onSelection treats index 0 as the voice-effect flag and index 1 as the
        // startup-sync flag, so reordering this array means changing those cases too.
        String[] toggler = {"关闭音效", "开启离线登录\n（不同步学习数据，有丢失数据风险）"};
        // Starts empty and grows so the dialog opens with checks matching the stored flags; for
        // example, only startup sync closed gives {1}.
        Integer[] selected = {};
        if (AppPreferences.isCloseVoiceEffect()) {
            selected = appendInteger(selected, 0);
        }
        if (AppPreferences.isCloseStartupSync()) {
            selected = appendInteger(selected, 1);
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("功能开关")
                .items(toggler)
                .itemsCallbackMultiChoice(selected, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Both flags start false and become true only if their index is checked,
                        // so an unchecked item writes false; alwaysCallMultiChoiceCallback makes
                        // this run on every check change, saving immediately.
                        boolean closeVoiceEffect = false;
                        boolean closeStartupSync = false;
                        for (int i=0; i<which.length; i++) {
                            switch(which[i]) {
                                case 0:
                                    closeVoiceEffect = true;
                                    break;
                                case 1:
                                    closeStartupSync = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        AppPreferences.setCloseVoiceEffect(closeVoiceEffect);
                        AppPreferences.setCloseStartupSync(closeStartupSync);
                        // Returning true lets the check change stand.
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Clears the checks and writes both flags false; autoDismiss(false) keeps
                        // the dialog open so the reset is visible.
                        dialog.clearSelectedIndices();
                        // 恢复默认值
                        AppPreferences.setCloseVoiceEffect(false);
                        AppPreferences.setCloseStartupSync(false);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // With autoDismiss off, the positive button has to dismiss the dialog
                        // itself.
                        dialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .positiveText("确定")
                .neutralText("恢复默认")
                .autoDismiss(false);
        MaterialDialog dialog = builder.build();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any dismissal and warns whenever offline login was left on.
                if (AppPreferences.isCloseStartupSync()) {
                    AppUtil.showToast("离线登录已开启，您的学习数据有丢失风险，建议关闭。");
                }
            }
        });
        dialog.show();
    }

    private void showClearCacheDialog() {
        // Integer division truncates bytes to whole megabytes; for example, 5,767,168 bytes gives
        // 5.
        long cacheSpace = AppUtil.directorySize(new File(AppUtil.getVoiceCacheDir())) / (1024 * 1024);
        long availSpace = AppUtil.getExternalFilesRoot().getUsableSpace() / (1024 * 1024);
        String message = String.format("共有%dM视频缓存，SD卡还有%dM可用。", (int)cacheSpace, (int)availSpace);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("清除视频缓存")
                .content(message)
                .negativeText("取消")
                .positiveText("清除")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Clearing happens before dismissal, so the toast from clearCache appears
                        // while the dialog closes.
                        clearCache();
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void clearCache() {
        AppUtil.clearCache();
        AppUtil.showToast("缓存已清除");
    }

    private void showLogoutDialog() {
        // While the filter is running, logout shows the syncing message and returns without
        // offering the confirm dialog.
        if (FilterHolder.getFilter().isRunning()) {
            AppHelper.showMessageDialog(getResources().getString(R.string.s_is_syncing), "", false, this);
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("退出当前用户");
        builder.iconRes(R.drawable.ic_launcher).limitIconToDefaultSize();
        builder.content("离开小胖，也要好好学习哦！");
        builder.negativeText("取消")
                .positiveText("退出")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Dismisses first because logout finishes this activity.
                        dialog.dismiss();
                        logout();
                    }
                });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void logout() {
        // Order: user data is reset and reminders cancelled before the screen finishes and the
        // event is posted.
        PresenterHolder.getPresenter().resetUserData();
        ReminderScheduler.cancelAll();
        finishAndPostLogout();
    }

    /**
     * Copies into an array one slot longer and puts v in the last slot, so {0} with 1 becomes {0,
     * 1}; the boxed Integer[] form is what itemsCallbackMultiChoice takes for preselection.
     */
    private Integer[] appendInteger(Integer[] src, Integer v) {
        Integer[] dst = Arrays.copyOf(src, src.length+1);
        dst[dst.length-1] = v;
        return dst;
    }

    private void openChangePassword() {
        Intent intent = new Intent(this, ActivityChangePassword.class);
        startActivity(intent);
    }

    private void showTodoMessage() {
        AppHelper.showMessageDialog("TODO", "", false, this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list_u2);

        // These views must exist in activity_setting_list_u2, or the casts and the listener calls
        // below fail.
        logoutButton = (Button) findViewById(R.id.logoutButton);
        changePasswordGroup = (ViewGroup) findViewById(R.id.changePasswordGroup);
        toggleGroup = (ViewGroup) findViewById(R.id.toggleGroup);
        aboutGroup = (ViewGroup) findViewById(R.id.aboutGroup);
        cacheGroup = (ViewGroup) findViewById(R.id.cacheGroup);

        // Every row and the logout button route to onClick in this class.
        changePasswordGroup.setOnClickListener(this);
        aboutGroup.setOnClickListener(this);
        toggleGroup.setOnClickListener(this);
        cacheGroup.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setTitle("设置");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 在5.0之前没有toolbar的阴影，直接显示toolbarShadow，在之后隐藏toolbarShadow
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        // Before Lollipop the toolbar draws no shadow, so the separate shadow view is shown there
        // and hidden on later versions.
        toolbarShadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen just like the return button.
            case android.R.id.home:
                finish();
                return true;
        }
        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the resume call below so analytics sees each visible period of this screen.
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onActivityResume(this);

        // Registered on every resume, so the app records this screen as the top activity again
        // after returning from a sub-screen.
        CiDaoApplication.setTopActivity(this);
    }


    /**
     * Protected so subclasses can reuse it; the screen finishes first and TimerMarker is then
     * posted to any EventBus subscribers.
     */
    protected void finishAndPostLogout() {
        finish();
        EventBus.getDefault().post(new EventModels.TimerMarker());
    }

}
