/*
 * Settings screen where each row is a click target, and a single onClick switch sends it to a
 * screen launch, a dialog or finish. On creation the views are bound. An AsyncTask then measures
 * the voice cache directory off the UI thread and writes the size in whole megabytes to a label;
 * clearing the cache from its dialog reruns that task. The feature toggle dialog reads and writes
 * one boolean preference through AppPreferences. Logout resets the stored user data, cancels all
 * reminders and starts the login screen in a cleared task.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ReminderScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements
		View.OnClickListener {
	private Toolbar toolbar;
	private LinearLayout changePasswordGroup, toggleOptionsGroup,
			clearCacheGroup, aboutGroup, logoutGroup, feedbackGroup,
			blacklistGroup;
	private TextView cacheSizeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		setShareCheckEnabled(true);
		initViews();

		// Runs after initViews because the task's result is written into cacheSizeText, which must
		// already be bound by then.
		refreshCacheSize();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		View v = findViewById(R.id.toolbar_shadow);
		v.setVisibility(View.GONE);
		// The shadow view under the toolbar ends up visible only below API 21 and hidden on newer
		// versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}

		changePasswordGroup = (LinearLayout) findViewById(R.id.group_change_password);
		toggleOptionsGroup = (LinearLayout) findViewById(R.id.group_toggle_options);
		clearCacheGroup = (LinearLayout) findViewById(R.id.group_clear_cache);
		aboutGroup = (LinearLayout) findViewById(R.id.group_about);
		logoutGroup = (LinearLayout) findViewById(R.id.group_logout);
		feedbackGroup = (LinearLayout) findViewById(R.id.group_feedback);
		blacklistGroup = (LinearLayout) findViewById(R.id.group_blacklist);

		cacheSizeText = (TextView) findViewById(R.id.cacheSize);

		changePasswordGroup.setOnClickListener(this);
		toggleOptionsGroup.setOnClickListener(this);
		clearCacheGroup.setOnClickListener(this);
		aboutGroup.setOnClickListener(this);
		logoutGroup.setOnClickListener(this);
		feedbackGroup.setOnClickListener(this);
		blacklistGroup.setOnClickListener(this);

		View backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
	}

	/**
	 * NEW_TASK together with CLEAR_TASK removes every activity already in the task, so pressing
	 * back on the login screen cannot return to settings or any other screen of the logged-out
	 * user.
	 */
	protected void navigateToLogin() {
		Intent intent = new Intent(this, ActivityLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_scale_alpha_in,
				R.anim.activity_none);
	}

	private void openAbout() {
		Intent intent = new Intent(this, ActivityAbout.class);
		startActivity(intent);
	}

	private void openBlacklist() {

	}

	private void openChangePassword() {
		// third-party logins cannot change the password
		if (PresenterHolder.getInstance().getStoredEmailPlatform() != 0) {
			AppUtil.showToast("第三方账号登录暂不支持修改密码");
			return;
		}

		// Reached only when the stored platform value is 0; any other value returns early with a
		// toast.
		Intent intent = new Intent(this, ActivityChangePassword.class);
		startActivity(intent);
	}

	private void openFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * The dialog lists a single option at index 0, pre-checked when the preference is true. With
	 * alwaysCallMultiChoiceCallback the callback runs on each change of the checks, so the
	 * preference is written at once rather than on the positive button. autoDismiss(false) keeps
	 * the dialog open after the neutral button, so the positive button has to dismiss it
	 * explicitly.
	 */
	private void showFeatureToggleDialog() {
		String[] options = new String[] { "视频人声自动调节" };
		final List<Integer> selectedList = new ArrayList<Integer>();
		if(AppPreferences.isCreateVideoWithVolumeAdjust()){
			selectedList.add(0);
		}
		
		// Passed as the target array for toArray; when the preference is off its length is 0, so
		// no item starts checked.
		Integer[] list = new Integer[selectedList.size()];
		MaterialDialog.Builder builder = new MaterialDialog.Builder(
				this);

		builder.title("功能开关").items(options)
				.itemsCallbackMultiChoice(selectedList.toArray(list),
						new MaterialDialog.ListCallbackMultiChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog,
									Integer[] which, CharSequence[] text) {
								// point ends true only if index 0 is among the checked indices,
								// e.g. which = {} stores false and which = {0} stores true.
								boolean point = false;
								for (int i = 0; i < which.length; i++) {
									if (which[i] == 0)
										point = true;
								}

								AppPreferences.setCreateVideoWithVolumeAdjust(point);
								return true;
							}
						})
				.onNeutral(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog materialDialog,
							@NonNull DialogAction dialogAction) {
						// Restoring the default both re-checks index 0 in the open dialog and
						// writes true, keeping the view and the preference in step.
						materialDialog.setSelectedIndices(new Integer[]{0});
						AppPreferences.setCreateVideoWithVolumeAdjust(true);
					}
				})
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog materialDialog,
							@NonNull DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).alwaysCallMultiChoiceCallback().positiveText("确定")
				.neutralText("恢复默认").autoDismiss(false)
				.show();
	}

	/**
	 * Measures in doInBackground off the UI thread and sets the label in onPostExecute on the UI
	 * thread; the size is kept in a field because the Boolean result carries no value.
	 */
	private class CacheSizeTask extends AsyncTask<Integer, Integer, Boolean> {

		private int cacheSizeMb;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Integer division by 1024*1024 truncates to whole megabytes, e.g. 5,767,168 bytes
			// (5.5 MiB) shows as 5M, and anything under 1 MiB shows as 0M.
			cacheSizeMb = (int) (AppUtil
					.directorySize(new File(AppUtil.getVoiceCacheDir())) / (1024 * 1024));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			cacheSizeText.setText(String.format("%dM", cacheSizeMb));
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	private void refreshCacheSize() {
		CacheSizeTask task = new CacheSizeTask();
		task.execute();
	}

	private void showClearCacheDialog() {

		// Measured on the calling UI thread, unlike CacheSizeTask, with the same truncation to
		// whole megabytes; free space is the usable space of the external files root.
		int cacheSizeMb = (int) (AppUtil
				.directorySize(new File(AppUtil.getVoiceCacheDir())) / (1024 * 1024));
		int sdcardFre = (int) (AppUtil.getExternalFilesRoot().getUsableSpace() / (1024 * 1024));
		String msg = String.format(Locale.getDefault(),
				"共有%dM缓存，SD卡还有%dM可用。", cacheSizeMb, sdcardFre);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(
				this);
		builder.title("清除缓存").content(msg).negativeText("取消").positiveText("清除").callback(
				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						AppUtil.clearCache();
						AppUtil.showToast("缓存已清除");
						// Re-measures after clearing so the label shows what remains in the cache
						// directory.
						refreshCacheSize();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				});
		MaterialDialog materialDialog = builder.build();
		materialDialog.show();
	}

	private void showLogoutDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(
				this);
		builder.title("退出当前用户");
		builder.iconRes(R.drawable.ic_launcher).limitIconToDefaultSize();
		builder.content("离开小胖，也要好好学习哦！");
		builder.negativeText("取消").positiveText("退出").callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
				logout();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}
		});

		builder.cancelable(true);
		MaterialDialog materialDialog = builder.build();
		materialDialog.show();
	}

	/**
	 * The user data reset and the reminder cancellation both happen before the login screen starts
	 * in its fresh task.
	 */
	private void logout() {
		PresenterHolder.getInstance().resetUserData();
		ReminderScheduler.cancelAll();
		this.navigateToLogin();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; only the views given this listener in initViews can
		// arrive here, and any other id falls to default and does nothing.
		switch (v.getId()) {
		case R.id.group_change_password:
			openChangePassword();
			break;
		case R.id.group_toggle_options:
			showFeatureToggleDialog();
			break;
		case R.id.group_clear_cache:
			showClearCacheDialog();
			break;
		case R.id.group_about:
			openAbout();
			break;
		case R.id.group_blacklist:
			openBlacklist();
			break;
		case R.id.group_feedback:
			openFeedback();
			break;
		case R.id.group_logout:
			showLogoutDialog();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on each resume, so the application's top-activity reference points at this screen
		// whenever it is in front.
		CiDaoApplication.setTopActivity(this);
	}
}
