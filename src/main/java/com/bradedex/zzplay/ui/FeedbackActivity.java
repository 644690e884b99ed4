/*
 * Collects a feedback comment and an optional contact address, checks them, and sends them to the
 * server through a SendFeedbackTask, or hands the user off to a mail app instead. Clicks on the
 * submit, cancel and mail-feedback views all reach onClick, which routes them to submitFeedback,
 * finish or openMailApp. submitFeedback validates and combines the input, then starts a task whose
 * progress dialog stays up until onTargetResult shows success, a repeat notice or a failure code.
 * The task reads and writes the activity's lastSubmitted field to refuse a pair identical to the
 * last one that succeeded, and onDestroy cancels the latest task and closes its dialog.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.AppHelper;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.player.tool.WeakTargetTask;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    private Button cancelButton;
    private Button submitButton;
    private EditText contactEditText;
    private EditText commentEditText;
    private ViewGroup mailFeedbackLayout;

    /**
     * Contact plus comment, joined with no separator, from the last submission the server answered
     * with code 0; null until then.
     */
    protected String lastSubmitted;
    /**
     * Handle to the most recent send task, kept so onDestroy can cancel it and close its dialog;
     * each submit replaces it, so earlier tasks are no longer held here.
     */
    private AsyncTask sendTask;
    /**
     * Text put in front of the user's comment before sending. onCreate overwrites this default
     * with the intent extra, which is null when the extra is absent; submitFeedback checks it with
     * TextUtils.isEmpty, which accepts null.
     */
    private String prefilledComment = "";

    /**
     * Uses matches(), so the whole string must fit the platform email pattern, not just a part of
     * it.
     */
    private boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void openMailApp() {
        String mailto = "mailto:" + getString(R.string.zz_feedback_mail);

        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail; the
        // subject is the app name followed by the word for feedback.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailto));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+"意见反馈");
        try {
            startActivity(Intent.createChooser(emailIntent, "请选择发送邮件的应用"));
        }
        catch (android.content.ActivityNotFoundException ex) {
            // Reached when no installed app can take the intent, so the user gets a toast instead
            // of a crash.
            Toast.makeText(this, "未找到可以发送邮件的应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one contact and comment pair, given as params[0] and params[1], and shows a progress
     * dialog from before the request until the result dialog appears.
     */
    private static class SendFeedbackTask extends WeakTargetTask<String, String, Boolean, FeedbackActivity> {
        private ProgressDialog progressDialog;
        /**
         * Result of the last ServerApi.submitFeedback call, shown in the failure message; it keeps
         * its initial value until a request has run.
         */
        private int errorCode = 20;
        private boolean isDuplicate;

        SendFeedbackTask(FeedbackActivity pActivity) {
            super(pActivity);
            progressDialog = new ProgressDialog(pActivity);
            progressDialog.setMessage(pActivity.getString(R.string.s_comm_with_server));
            // Not cancelable, so the user cannot close it while the request runs; it closes in
            // onTargetResult, or in the activity's onDestroy.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean runInBackground(FeedbackActivity activity, String... params) {
            // Reset on every run because onTargetResult picks its message from this flag.
            isDuplicate = false;

            String email = params[0];
            String comment = params[1];
            String content = email+comment;
            // The same contact and comment pair is not sent twice
            if(activity.lastSubmitted != null && activity.lastSubmitted.equals(content)) {
                isDuplicate = true;
                return false;
            }
            // Any nonzero result counts as failure and leaves lastSubmitted unchanged, so the same
            // text can be retried.
            errorCode = ServerApi.submitFeedback(email, comment);
            if(errorCode == 0) {
                activity.lastSubmitted = content;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Picks one of three dialogs: thanks on success, a repeat notice when isDuplicate is set,
         * otherwise the failure text with errorCode formatted into the second string.
         */
        @Override
        protected void onTargetResult(FeedbackActivity activity, Boolean succ) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(succ) {
                AppHelper.showMessageDialog(activity.getString(R.string.s_thank_you_comment), "", true, activity);
            } else {
                if (isDuplicate) {
                    AppHelper.showMessageDialog(activity.getString(R.string.s_send_comment_repeat), "", false, activity);
                } else {
                    AppHelper.showMessageDialog(activity.getString(R.string.s_send_comment_fail), String.format(activity.getString(R.string.s_error_code_simple), errorCode), false, activity);
                }
            }
        }

        @Override
        protected void onTargetPreExecute(FeedbackActivity activity) {
            progressDialog.show();
        }

        /**
         * Replaces the dialog text with the first value published, so each update overwrites the
         * one before.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            String msg = values[0];
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Both fields are trimmed first, so whitespace-only input counts as empty.
     */
    private void submitFeedback() {
        String contactInfo = contactEditText.getText().toString().trim();
        String comment = commentEditText.getText().toString().trim();

        if(comment.length() == 0) {
            AppUtil.showToast("请输入您的意见");
            return;
        }
        // A blank contact is allowed and replaced by a fixed placeholder address that skips
        // validation; a non-blank one must pass isValidEmail or the submit stops with a toast.
        if(contactInfo.length() == 0) {
            contactInfo = "empty@mail.example";
        } else {
            if(!isValidEmail(contactInfo)) {
                AppUtil.showToast("请输入正确的邮箱");
                return;
            }
        }

        // The prefix is joined directly, e.g. prefilled "[crash] " and comment "freeze" send
        // "[crash] freeze".
        if(!TextUtils.isEmpty(prefilledComment)) {
            comment = prefilledComment + comment;
        }
        // Argument order matters: the task reads the contact from params[0] and the comment from
        // params[1].
        sendTask = (new SendFeedbackTask(this)).execute(contactInfo, comment);
    }

    private void initViews() {
        View actionBarShadow = findViewById(R.id.toolbar_shadow);
        actionBarShadow.setVisibility(View.GONE);
        // The toolbar shadow is shown only below Lollipop and stays hidden from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionBarShadow.setVisibility(View.VISIBLE);
        } else {
            actionBarShadow.setVisibility(View.GONE);
        }

        cancelButton = (Button)findViewById(R.id.cancelButton);
        submitButton = (Button)findViewById(R.id.submitButton);
        contactEditText = (EditText)findViewById(R.id.contactEditText);
        commentEditText = (EditText)findViewById(R.id.commentEditText);

        mailFeedbackLayout = (ViewGroup)findViewById(R.id.ll_mail_feedback);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        mailFeedbackLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Routes the three views registered in initViews; any other id falls through and does
        // nothing.
        switch (view.getId()) {
            case R.id.submitButton:
                submitFeedback();
                break;
            case R.id.cancelButton:
                finish();
                break;
            case R.id.ll_mail_feedback:
                openMailApp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Intent i = getIntent();
        prefilledComment = i.getStringExtra("com.bradedex.zzplay.VAL_COMMENT_EXTRA");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when nothing was submitted. cancel(true) allows interrupting a running request, and
        // the dialog is closed here as well so it does not outlive the activity.
        if(sendTask != null) {
            sendTask.cancel(true);
            // The cast holds because SendFeedbackTask is the only type ever assigned to sendTask.
            ProgressDialog dialog = ((SendFeedbackTask) sendTask).progressDialog;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity to CiDaoApplication.setTopActivity each time it returns to the
        // foreground.
        CiDaoApplication.setTopActivity(this);
    }
}
