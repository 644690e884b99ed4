/*
 * Runs a three-step password reset inside one activity: enter an email, enter the emailed numeric
 * code, then set a new password. Each step has its own ViewGroup, and only one is visible at a
 * time. Each submit method validates its input, stores it in a field and starts a new
 * ForgetPasswordTask with a request type. The task calls the matching ForgetPasswordManager method
 * off the UI thread. On success it reveals the next step or reports the finished reset; on failure
 * it turns ErrorMessages.getErrorCode() into a dialog. Text watchers keep each button disabled
 * until its fields are non-empty, and onDestroy cancels the task that was started last.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.play.presenter.ForgetPasswordManager;
import com.bradedex.player.tool.AppUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network.AppHelper;
import app.network.ErrorMessages;

public class ActivityForgetPassword extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request types passed as the task's only argument and switched on in both doInBackground and
     * onPostExecute.
     */
    protected static final int REQUEST_SEND_CODE = 0;
    protected static final int REQUEST_VERIFY_CODE = 1;
    protected static final int REQUEST_RESET_PASSWORD = 2;

    /**
     * Shown one at a time: first on create, second after the code is sent, third after the code is
     * verified.
     */
    protected ViewGroup firstStepGroup;
    protected ViewGroup secondStepGroup;
    protected ViewGroup thirdStepGroup;

    protected EditText emailEditText;

    protected Button nextStepButton;

    protected TextView sendInfoTextView;

    protected EditText checkCodeEditText;
    protected Button codeSubmitButton;

    protected EditText passwordEditText;
    protected EditText passwordConfirmEditText;
    protected Button confirmButton;

    protected ForgetPasswordManager forgetPasswordManager;

    /**
     * Set in onPreExecute so onDestroy can cancel the latest request and dismiss its dialog.
     */
    protected ForgetPasswordTask currentTask;

    /**
     * Filled by the submit methods before each task starts and read on the background thread; the
     * email from step one is reused by steps two and three.
     */
    protected String email;
    protected String newPassword;
    protected String verifyCode;

    /**
     * Inner, non-static class, so it reads the activity's email, verifyCode and newPassword fields
     * and updates its views directly.
     */
    protected class ForgetPasswordTask extends AsyncTask<Integer, String, Boolean> {

        protected ProgressDialog progressDialog;
        /**
         * Stays -1 until doInBackground records the request type; onPostExecute uses it to choose
         * which step to show.
         */
        int lastRequestType = -1;

        public ForgetPasswordTask() {
            progressDialog = new ProgressDialog(ActivityForgetPassword.this);
            progressDialog.setMessage(ActivityForgetPassword.this.getString(R.string.s_comm_with_server));
            //设置ProgressDialog是否可以按退回键取消
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final Integer... args) {
            boolean result = false;
            lastRequestType = args[0];
            // An unknown type leaves result false, which sends onPostExecute to the error branch.
            switch (lastRequestType) {
                case REQUEST_SEND_CODE:
                    result = forgetPasswordManager.requestPasswordReset(email);
                    break;
                case REQUEST_VERIFY_CODE:
                    result = forgetPasswordManager.verifyCheckCode(verifyCode, email);
                    break;
                case REQUEST_RESET_PASSWORD:
                    result = forgetPasswordManager.changePassword(newPassword, email);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {

            // The dialog is dismissed before either outcome is handled.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (succ) {
                switch (lastRequestType) {
                    case REQUEST_SEND_CODE:
                        sendInfoTextView.setText(String.format("验证码已发送到：%s", email));
                        firstStepGroup.setVisibility(View.GONE);
                        secondStepGroup.setVisibility(View.VISIBLE);
                        thirdStepGroup.setVisibility(View.GONE);
                        break;
                    case REQUEST_VERIFY_CODE:
                        firstStepGroup.setVisibility(View.GONE);
                        secondStepGroup.setVisibility(View.GONE);
                        thirdStepGroup.setVisibility(View.VISIBLE);
                        break;
                    case REQUEST_RESET_PASSWORD:
                        AppHelper.showMessageDialog("修改密码成功, 请用新密码登陆", "", true, ActivityForgetPassword.this);
                        break;
                    default:
                        break;
                }
            } else {
                // Four known codes each get a fixed message; any other code shows a generic
                // failure with AppUtil.buildErrorMessage(errorCode, "") as the detail.
                int errorCode = ErrorMessages.getErrorCode();
                if (errorCode == 38){
                    AppHelper.showMessageDialog("该用户不存在", "", false, ActivityForgetPassword.this);
                } else if (errorCode == 35){
                    AppHelper.showMessageDialog("验证码已过期", "", false, ActivityForgetPassword.this);
                } else if (errorCode == 41){
                    AppHelper.showMessageDialog("验证码错误", "", false, ActivityForgetPassword.this);
                } else if (errorCode == 39){
                    AppHelper.showMessageDialog("请求过于频繁，请稍候再试", "", false, ActivityForgetPassword.this);
                } else {
                    AppHelper.showMessageDialog("请求失败", AppUtil.buildErrorMessage(errorCode, ""), false, ActivityForgetPassword.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so currentTask always points to
            // the most recently started task.
            currentTask = this;
            progressDialog.show();
        }
    }

    /**
     * Searches for any non-digit character: "0042" gives true and "12a4" gives false. An empty
     * string also gives true, so callers rule out empty input first.
     */
    public boolean isDigitsOnly(String code) {
        Pattern pat = Pattern.compile("[^0-9]");
        Matcher mat = pat.matcher(code);
        return !mat.find();
    }

    private void resetFlow() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The checks run in order and stop at the first failure: empty password, empty confirmation,
     * mismatch, non-alphanumeric, then shorter than 6. For example, "abc12" entered twice passes
     * the first four checks and fails on length.
     */
    private void submitNewPassword() {
        AsyncTask task;
        String pwdConfirm, newPwd;
        // Both fields are trimmed, so leading and trailing spaces never become part of the
        // password or the comparison.
        newPwd = passwordEditText.getText().toString().trim();
        pwdConfirm = passwordConfirmEditText.getText().toString().trim();
        if (newPwd.length() == 0) {
            AppUtil.showToast("请输入新密码");
            return;
        }
        if (pwdConfirm.length() == 0) {
            AppUtil.showToast("请再次确认密码");
            return;
        }
        if (!pwdConfirm.equals(newPwd)) {
            AppUtil.showToast("新旧密码不一致");
            return;
        }
        if (!AppHelper.isAlphanumeric(newPwd)) {
            AppUtil.showToast("密码只能是字母和数字");
            return;
        }
        if (newPwd.length() < 6) {
            AppUtil.showToast("密码至少6位");
            return;
        }

        task = new ForgetPasswordTask();
        // Stored before execute because doInBackground reads the field rather than a task
        // argument.
        this.newPassword = newPwd;
        task.execute(new Integer[]{REQUEST_RESET_PASSWORD});
    }

    private void submitCheckCode() {
        AsyncTask task;
        String verifyCode;
        verifyCode = checkCodeEditText.getText().toString().trim();
        if (verifyCode.length() == 0) {
            AppUtil.showToast("请输入验证码");
            return;
        }
        if (!isDigitsOnly(verifyCode)) {
            AppUtil.showToast("验证码为纯数字");
            return;
        }

        task = new ForgetPasswordTask();
        // The local verifyCode shadows the field, so the validated value must be copied into
        // this.verifyCode before the task starts.
        this.verifyCode = verifyCode;
        task.execute(new Integer[]{REQUEST_VERIFY_CODE});
    }

    private void submitEmail() {
        // Here the network check comes before any input is read; the other two steps do not check
        // the network.
        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }

        AsyncTask task;
        String email;
        // After trimming, an email of only spaces is rejected even though the text watcher had
        // enabled the button.
        email = emailEditText.getText().toString().trim();
        if (email.length() == 0) {
            AppUtil.showToast("请输入您的邮箱");
            return;
        }
        if (!AppHelper.isValidEmail(email)) {
            AppUtil.showToast("邮箱格式错误");
            return;
        }

        task = new ForgetPasswordTask();
        // This email is also used later by the verify and reset requests, so a successful step one
        // fixes the account for the rest of the flow.
        this.email = email;
        task.execute(new Integer[]{REQUEST_SEND_CODE});
    }

    @Override
    public void onClick(View v) {
        // Each step's button routes to its own submit method.
        switch (v.getId()) {
            case R.id.confirmButton:
                submitNewPassword();
                break;
            case R.id.codeSubmitButton:
                submitCheckCode();
                break;
            case R.id.nextStepButton:
                submitEmail();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        forgetPasswordManager = new ForgetPasswordManager();

        checkCodeEditText = (EditText) findViewById(R.id.checkCodeEditText);
        codeSubmitButton = (Button) findViewById(R.id.codeSubmitButton);
        thirdStepGroup = (ViewGroup) findViewById(R.id.thirdStepGroup);
        nextStepButton = (Button) findViewById(R.id.nextStepButton);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        sendInfoTextView = (TextView) findViewById(R.id.sendInfoTextView);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfirmEditText = (EditText) findViewById(R.id.passwordConfirmEditText);
        firstStepGroup = (ViewGroup) findViewById(R.id.firstStepGroup);
        secondStepGroup = (ViewGroup) findViewById(R.id.secondStepGroup);

        emailEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // Uses the raw length, so any text, even spaces, enables the button; real
                // validation happens in submitEmail.
                if (ActivityForgetPassword.this.emailEditText.length() > 0) {
                    ActivityForgetPassword.this.nextStepButton.setEnabled(true);
                } else {
                    ActivityForgetPassword.this.nextStepButton.setEnabled(false);
                }
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                // Both password watchers use the same condition, so the button becomes enabled
                // whichever field is filled second.
                if (ActivityForgetPassword.this.passwordEditText.length() > 0 && ActivityForgetPassword.this.passwordConfirmEditText.length() > 0) {
                    ActivityForgetPassword.this.confirmButton.setEnabled(true);
                } else {
                    ActivityForgetPassword.this.confirmButton.setEnabled(false);
                }
            }
        });


        passwordConfirmEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                if (ActivityForgetPassword.this.passwordEditText.length() > 0 && ActivityForgetPassword.this.passwordConfirmEditText.length() > 0) {
                    ActivityForgetPassword.this.confirmButton.setEnabled(true);
                } else {
                    ActivityForgetPassword.this.confirmButton.setEnabled(false);
                }
            }
        });

        checkCodeEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                if (ActivityForgetPassword.this.checkCodeEditText.length() > 0) {
                    ActivityForgetPassword.this.codeSubmitButton.setEnabled(true);
                } else {
                    ActivityForgetPassword.this.codeSubmitButton.setEnabled(false);
                }
            }
        });

        nextStepButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        codeSubmitButton.setOnClickListener(this);

        // Buttons start disabled because the watchers only run when text changes.
        nextStepButton.setEnabled(false);
        confirmButton.setEnabled(false);
        codeSubmitButton.setEnabled(false);

        // The flow always opens on the email step.
        firstStepGroup.setVisibility(View.VISIBLE);
        secondStepGroup.setVisibility(View.GONE);
        thirdStepGroup.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("忘记密码");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        // The extra shadow view is visible only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running request, and dismissing a showing dialog keeps it
        // from outliving the activity's window; calling cancel on a task that has already finished
        // has no effect.
        if (currentTask != null) {
            currentTask.cancel(true);
            if (currentTask.progressDialog.isShowing()) {
                currentTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onActivityResume so analytics sees each visible period of this screen.
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onActivityResume(this);
        // Records this activity with CiDaoApplication each time it comes to the front.
        CiDaoApplication.setTopActivity(this);
    }
}
