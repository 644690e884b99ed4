/*
 * An About screen that shows the app version, opens the user agreement and privacy policy in
 * ActivityWebPage, offers an ICP filing lookup dialog, and reports update status. onCreate
 * registers the activity on the default EventBus before initViews may start a version check
 * through UpdateAgent. The update button stays invisible until onEvent receives a VersionFlag
 * event. onDestroy undoes the registration. The toolbar menu repeats the two document links, adds
 * account deletion, and handles up navigation.
 */
package com.bradedex.zzplay.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.module.zzupdate.ApkHelper;
import com.bradedex.zzplay.module.zzupdate.UpdateAgent;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

import java.util.List;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener{
	protected TextView versionText;
	protected TextView userAgreementText;
	protected TextView privacyPolicyText;
	protected TextView beianText;

	private Button updateButton;
	private View toolbarShadow;

	/**
	 * Builds a cancelable dialog whose title shows the lookup address. The positive button opens
	 * that address in a browser; the negative button just closes the dialog.
	 */
	private void showIcpDialog() {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
		dialogBuilder
				.title("备案查询" + "\n链接：" + "http://beian.miit.gov.cn/")
				.cancelable(true)
				.negativeText(getString(android.R.string.cancel))
				.positiveText("查询")
				.negativeColor(getResources().getColor(R.color.negative_text_color))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						Uri uri = Uri.parse("http://beian.miit.gov.cn/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// Without this check, startActivity would throw ActivityNotFoundException
						// on a device with no app for http links; with it, the tap simply does
						// nothing.
						if (isAvailable(intent, ActivityAbout.this)) {
							startActivity(intent);
						}
					}
				})
				.show();
	}

	/**
	 * Asks PackageManager for activities matching the intent with no filter flags; true when at
	 * least one is found.
	 */
	private static boolean isAvailable(Intent intent, Context context) {
		final PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, 0);
		return list.size() > 0;
	}

	private void openDeleteAccount()
	{
		Intent intent = new Intent(this, ActivityDeleteAccount.class);
		startActivity(intent);
	}

	/**
	 * Opens the policy page, passing its toolbar title and page address as string extras under the
	 * two keys shown.
	 */
	private void openPrivacyPolicy()
	{
		Intent intent = new Intent(this, ActivityWebPage.class);
		intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", "隐私政策");
		intent.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL", "http://www.site.example/app/privacy.html");
		startActivity(intent);
	}

	private void openUserAgreement()
	{
		Intent intent = new Intent(this, ActivityWebPage.class);
		intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", "用户使用协议");
		intent.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL", "http://www.site.example/app/user-deal.html");
		startActivity(intent);
	}

	/**
	 * Must run after setContentView, otherwise findViewById returns null and the first
	 * setOnClickListener throws.
	 */
	private void initViews()
	{
		versionText = (TextView)findViewById(R.id.versionTextView);
		userAgreementText = (TextView) findViewById(R.id.user_agreement_text);
		privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
		beianText = (TextView) findViewById(R.id.app_beian_textView);
		userAgreementText.setOnClickListener(this);
		privacyPolicyText.setOnClickListener(this);
		beianText.setOnClickListener(this);

		versionText.setText("Ver: " + AppPreferences.getAppVersionName());

		updateButton = (Button)findViewById(R.id.update_button);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("关于");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbarShadow = findViewById(R.id.toolbar_shadow);
		toolbarShadow.setVisibility(View.GONE);

		// INVISIBLE rather than GONE keeps the button's space in the layout, so revealing it later
		// does not shift the other views.
		updateButton.setVisibility(View.INVISIBLE);
		// The version check is started only when ApkHelper permits it; otherwise no VersionFlag is
		// expected here and the button stays hidden.
		if (ApkHelper.canCheckUpdate(getApplicationContext())) {
			UpdateAgent updater = UpdateAgent.create(this, true);
			updater.requestVersionCheck();
		}
	}

	/**
	 * Handles the three clickable texts registered in initViews; any other view id falls through
	 * and is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.user_agreement_text:
				openUserAgreement();
				break;
			case R.id.privacy_policy_text:
				openPrivacyPolicy();
				break;
			case R.id.app_beian_textView:
				showIcpDialog();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Registered before initViews starts the version check, so a VersionFlag posted in reply
		// is not missed.
		EventBus.getDefault().register(this);

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about_menu, menu);
		return true;
	}

	/**
	 * Called for VersionFlag events on the default bus. Both branches show and enable the button;
	 * only the label differs: "new version detected" when flag is true, "already latest" when
	 * false.
	 */
	public void onEvent(EventModels.VersionFlag event)
	{
		updateButton.setVisibility(View.VISIBLE);
		if (event.flag)
		{
			updateButton.setText("检测到新版");
			updateButton.setEnabled(true);
		}
		else
		{
			updateButton.setText("已是最新版");
			updateButton.setEnabled(true);
		}
	}

	/**
	 * Takes a View parameter, the signature Android requires for a layout onClick handler; nothing
	 * in this class calls it. Each call creates a fresh UpdateAgent.
	 */
	public void updateApp(View view)
	{
		UpdateAgent updater = UpdateAgent.create(this, true);
		updater.checkUpdate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_PrivacyPolicy:
				openPrivacyPolicy();
				return true;
			case R.id.action_UserAgreement:
				openUserAgreement();
				return true;
			case R.id.action_DeleteAccount:
				openDeleteAccount();
				return true;
			// The toolbar's up arrow closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().trackPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getInstance().trackResume(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the bus does not keep a reference to a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
