/*
 * Runs the account-deletion request screen. The delete button opens a dialog where the user must
 * type the exact confirmation phrase. On a match, and only with a network connection, it starts a
 * DeleteAccountTask. The task shows a non-cancelable progress dialog and calls
 * ServerApi.submitFeedback on a background thread, counting only a result of 0 as success. On
 * success it resets user data through the presenter, restores reminders and opens the login screen
 * on a cleared task; on failure it only shows a toast.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ReminderScheduler;
import com.bradedex.player.tool.ServerApi;

import java.lang.ref.WeakReference;

import app.network.AppHelper;

public class ActivityDeleteAccount extends AppCompatActivity implements View.OnClickListener {
    /**
     * Appears in the dialog title and as the input hint, and the typed text must equal it exactly:
     * nothing is trimmed and equals is case-sensitive, so a trailing space fails the check.
     */
    private static final String CONFIRM_PHRASE = "我愿意注销账号";
    private static final String VERIFY_FAILED_MESSAGE = "验证失败，请重新输入";
    private static final String SUPPORT_EMAIL = "empty@mail.example";
    /**
     * Passed as the second argument to ServerApi.submitFeedback, after SUPPORT_EMAIL, by
     * requestAccountDeletion.
     */
    private static final String DELETE_ACCOUNT_SCOPE = "account:delete;";
    private static final String DELETE_SUCCESS_MESSAGE = "申请注销成功";
    private static final String DELETE_FAILED_MESSAGE = "抱歉，申请注销失败，请稍后重试";

    /**
     * Static nested class holding the activity only through a WeakReference, so the running task
     * does not itself keep the activity reachable.
     */
    private static class DeleteAccountTask extends AsyncTask<String, String, Boolean> {
        private WeakReference<Activity> activityRef;
        private ProgressDialog progressDialog;
        /**
         * Starts at 20 and is replaced by the server call's result in doInBackground; only 0
         * counts as success.
         */
        int resultCode;

        DeleteAccountTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
            resultCode = 20;
            // The dialog is built at construction, so the task must be created on the UI thread
            // while the activity is alive, as requestAccountDeletion does.
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage(activityRef.get().getString(R.string.s_comm_with_server));

            // Non-cancelable, so the back key cannot hide the dialog while the request is running.
            progressDialog.setCancelable(false);
        }

        /**
         * User data is reset and reminders restored before the login screen opens, so login starts
         * from the cleared state.
         */
        private void onDeleteSuccess() {
            PresenterHolder.getPresenter().resetUserData();
            ReminderScheduler.restoreAll();
            navigateToLogin();
        }

        private void navigateToLogin() {
            Intent intent = new Intent(activityRef.get(), ActivityLogin.class);
            // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so pressing
            // back from login cannot return to the deleted account's screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityRef.get().startActivity(intent);
            activityRef.get().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the UI thread; params[0] and params[1] are the two constants in the order
            // requestAccountDeletion passes them.
            resultCode = ServerApi.submitFeedback(params[0], params[1]);
            return resultCode == 0;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);

            // The dialog is dismissed before the toast and navigation in both outcomes.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the user stays on this screen and can retry through the confirmation
            // dialog.
            if (succ) {
                AppUtil.showToast(DELETE_SUCCESS_MESSAGE);
                onDeleteSuccess();
            } else {
                AppUtil.showToast(DELETE_FAILED_MESSAGE);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first value is used as the new dialog message.
            String msg = values[0];
            progressDialog.setMessage(msg);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // request.
            progressDialog.show();
        }
    }

    private void requestAccountDeletion() {
        // A new task is built on every call because an AsyncTask instance can execute only once.
        DeleteAccountTask deleteAccountTask = new DeleteAccountTask(this);
        deleteAccountTask.execute(SUPPORT_EMAIL, DELETE_ACCOUNT_SCOPE);
    }

    private void showDeleteConfirmDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        // With the constant, the title reads 请输入“我愿意注销账号”以确认申请.
        builder.title(String.format("请输入“%s”以确认申请", CONFIRM_PHRASE));

        LinearLayout mainContent = new LinearLayout(this);
        mainContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mainContent.setOrientation(LinearLayout.VERTICAL);
        builder.customView(mainContent, false);
        final AppCompatEditText editCourseName = new AppCompatEditText(this);
        mainContent.addView(editCourseName);
        // addView without parameters gives the child LinearLayout.LayoutParams, which this cast
        // relies on; reading them before addView would return null.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editCourseName.getLayoutParams();
        int margin = AppUtil.dpToPx(this, 16.0F);
        layoutParams.setMargins(margin, 0, margin, 0);
        editCourseName.setLayoutParams(layoutParams);
        editCourseName.setHint(CONFIRM_PHRASE);
        builder.negativeText("取消");
        builder.positiveText("申请注销");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Read inside the callback, so it uses whatever is in the field when the positive
                // button is pressed.
                String confirmContent = editCourseName.getText().toString();
                if (confirmContent.equals(CONFIRM_PHRASE)) {
                    // The network check comes after the phrase check; without a connection only a
                    // message dialog is shown and no task starts.
                    if (AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                        requestAccountDeletion();
                    } else {
                        AppHelper.showMessageDialog("您需要先联网", "", false, ActivityDeleteAccount.this);
                    }
                } else {
                    //验证失败，弹出toast提示（验证失败， 请重新输入）并清空输入框。
                    AppUtil.showToast(VERIFY_FAILED_MESSAGE);
                    editCourseName.setText("");
                }
            }
        });

        MaterialDialog createCourseDialog = builder.build();
        createCourseDialog.show();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("注销账号须知");
        }

        // Only this button is registered, so onClick handles just its id.
        findViewById(R.id.btn_delete_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete_account) {
            showDeleteConfirmDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initViews();
    }

    // ServerApi.submitFeedback measures the screen of the current activity, as the feedback form
    // registers itself; without this the deletion request fails on a null activity.
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
