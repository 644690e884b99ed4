/*
 * A password change form with fields for the old password, the new password and a repeat, plus an
 * account field prefilled with the stored email. The three TextWatchers keep the confirm button
 * enabled only while all three password fields contain text. On confirm, submitPasswordChange
 * validates locally and, if everything passes, runs ChangePasswordTask. The task calls the
 * presenter off the main thread, retries once on error code 2, and reports success in a dialog.
 * Failure is reported in a toast or a dialog, depending on the error code.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppUtil;
import app.network.AppHelper;
import app.network.ErrorMessages;

public class ActivityChangePassword extends AppCompatActivity {
	protected EditText originPasswordEdit;
	protected EditText newPasswordEdit;
	protected EditText repeatPasswordEdit;
	protected EditText accountNumberEdit;
	protected Button confirmButton;
	protected Button cancelButton;

	/**
	 * Created and executed on the main thread from submitPasswordChange; a new instance is needed
	 * per attempt because an AsyncTask can be executed only once.
	 */
	public class ChangePasswordTask extends AsyncTask<String, String, Boolean> {
		protected ProgressDialog progressDialog = null;

		public ChangePasswordTask()
		{
			progressDialog = new ProgressDialog(ActivityChangePassword.this);
			progressDialog.setMessage(getString(R.string.s_comm_with_server));
			// Non-cancelable, so the user cannot edit or resubmit until onPostExecute dismisses
			// it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(final String... args)
		{
			// Argument order is fixed by submitPasswordChange: index 0 is the current password,
			// index 1 the new one.
			String originPassword = args[0];
			String newPassword = args[1];
			boolean result = PresenterHolder.getPresenter().changePassword(originPassword, newPassword);
			// error code 2: retry once
			if(!result && ErrorMessages.getErrorCode() == 2)
			{
				result = PresenterHolder.getPresenter().changePassword(originPassword, newPassword);
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			// A screen gone meanwhile (turned or left) takes no dialog or message.
			if(isDestroyed())
			{
				return;
			}
			// Dismissed only if still showing, so a dialog that is already gone is left alone.
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			if(result)
			{
				AppHelper.showMessageDialog("修改成功", "", true, ActivityChangePassword.this);
			}
			else
			{
				String message = null;
				// The code is read from static ErrorMessages, so it reflects the last
				// changePassword call, which is the retry when one happened.
				int errorCode = ErrorMessages.getErrorCode();
				// error code 18: wrong original password
				if(errorCode == 18)
				{
					message = String.format(getString(R.string.s_old_password_wrong));
					message = "修改失败: 原密码错误";
					AppUtil.showToast(message);
				}
				else
				{
					// Any code other than 18 gets a dialog whose text AppUtil builds from the
					// code.
					message = AppUtil.buildErrorMessage(errorCode, "");
					AppHelper.showMessageDialog("修改失败", message, false, ActivityChangePassword.this);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
	}

	/**
	 * Checks run in order and the first failure shows a toast and stops. For example, old "abc123"
	 * with new "abc123" fails the first check. New "ab12" with a matching repeat passes the match
	 * and alphanumeric checks, then fails the length check because 4 is less than 6.
	 */
	private void submitPasswordChange()
	{
		String originPassword = originPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String repeatNewPassword = repeatPasswordEdit.getText().toString();

		if(originPassword.equals(newPassword))
		{
			AppUtil.showToast("新密码不能和旧密码相同");
			return;
		}

		if(!newPassword.equals(repeatNewPassword))
		{
			AppUtil.showToast("两次输入密码不一致");
			return;
		}

		boolean alphanumeric = AppHelper.isAlphanumeric(newPassword);
		if(!alphanumeric)
		{
			AppUtil.showToast("密码只能是字母和数字");
			return;
		}

		if(newPassword.length()<6)
		{
			AppUtil.showToast("密码至少6位");
			return;
		}

		ChangePasswordTask changePasswordTask = new ChangePasswordTask();
		String[] params = new String[2];
		params[0] = originPassword;
		params[1] = newPassword;
		changePasswordTask.execute(params);
	}

	private void initViews()
	{
		originPasswordEdit = (EditText)findViewById(R.id.originPasswordEditText);

		newPasswordEdit = (EditText)findViewById(R.id.newPasswordEditText);

		repeatPasswordEdit = (EditText)findViewById(R.id.repeatNewPasswordEditText);

		accountNumberEdit = (EditText)findViewById(R.id.userAccountNumber);
		// Filled from the presenter's stored email; isInputFilled does not look at this field.
		accountNumberEdit.setText(PresenterHolder.getPresenter().getStoredEmail());

		confirmButton = (Button)findViewById(R.id.confirmButton);

		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		//// - add listeners to all input view, each listener will check button status
		originPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				confirmButton.setEnabled(isInputFilled());
			}
		});

		newPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				confirmButton.setEnabled(isInputFilled());
			}
		});

		repeatPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				confirmButton.setEnabled(isInputFilled());
			}
		});

		//// - button
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPasswordChange();
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		View toolbarShadow = findViewById(R.id.toolbar_shadow);
		toolbarShadow.setVisibility(View.GONE);
		// The shadow view is shown only below API 21 and hidden on newer versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			toolbarShadow.setVisibility(View.VISIBLE);
		} else {
			toolbarShadow.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		initViews();
		// The watchers react only to later edits, so the button's starting state has to be set
		// here, after initViews has found it.
		confirmButton.setEnabled(false);
	}

	/**
	 * Counts characters, so a field holding only spaces counts as filled; content rules are left
	 * to submitPasswordChange.
	 */
	boolean isInputFilled()
	{
		return (originPasswordEdit.length() !=0 ) && (newPasswordEdit.length() != 0) && (repeatPasswordEdit.length() != 0);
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
}
