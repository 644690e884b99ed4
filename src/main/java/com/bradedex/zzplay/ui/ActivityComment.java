/*
 * Collects a feedback message and a contact, and sends them to the server on a background task.
 * The intent's comment mode, 0 to 3, picks the title and input hint in onCreate and the success
 * dialog after sending; an optional extra string from the intent is prefixed to the message. The
 * contact field is filled in from the presenter's stored email when its stored platform is 0.
 * Submission comes from the submit button or the send menu item. SendCommentTask shows a blocking
 * progress dialog, skips a message identical to the last successful one, and reports success or
 * the server's error code.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.AppHelper;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ServerApi;

public class ActivityComment extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds contact plus comment of the last successful send, so the task can skip an identical
     * resend; onCreate resets it to empty.
     */
    protected String lastComment;

    protected Button submitButton;
    protected EditText contactEditText;
    protected EditText commentEditText;
    protected TextView bottomHintTextView;

    private View toolbarShadow;

    /**
     * Modes 0 to 3 get a title and hint here; any other value leaves the title unset here and gets
     * a generic success message.
     */
    private int commentMode = 0;
    /**
     * Null when the intent lacks the extra; submitComment checks it with TextUtils.isEmpty before
     * prefixing.
     */
    private String commentExtra = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_u2);

        commentMode = getIntent().getIntExtra("com.bradedex.zzplay.VAL_COMMENT_MODE", 0);
        commentExtra = getIntent().getStringExtra("com.bradedex.zzplay.VAL_COMMENT_EXTRA");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        submitButton = (Button) findViewById(R.id.submitButton);
        contactEditText = (EditText) findViewById(R.id.contactEditText);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        bottomHintTextView = (TextView) findViewById(R.id.bottomHintTextView);

        submitButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            switch (commentMode) {
                case 0: {
                    actionBar.setTitle("意见反馈");
                    commentEditText.setHint("请在此输入您的意见与建议，我们会努力做的更好");
                    break;
                }
                case 1: {
                    actionBar.setTitle("视频提问");
                    commentEditText.setHint("请告诉我们您在学习过程中的疑问，我们会尽力为您解答。");
                    break;
                }
                case 2: {
                    actionBar.setTitle("购买疑问");
                    commentEditText.setHint("您对购买视频有什么疑问，请告诉我们吧。我们会一一解答。");
                    break;
                }
                case 3: {
                    actionBar.setTitle("购买疑问");
                    commentEditText.setHint("您对购买金币有什么疑问，请告诉我们吧。我们会一一解答。");
                    break;
                }
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (PresenterHolder.getPresenter().getStoredEmailPlatform() == 0) {
            contactEditText.setText(PresenterHolder.getPresenter().getStoredEmail());
        }

        lastComment = "";

        //初始化toolbar shadow
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Both fields are trimmed. An empty comment only shows a toast, and an empty contact is
     * replaced by a fixed placeholder, so the request never carries an empty contact. For example,
     * contact "  " and comment " hi " with extra "[v12]" send the placeholder and "[v12]hi".
     */
    private void submitComment() {
        String contact = contactEditText.getText().toString().trim();
        String comment = commentEditText.getText().toString().trim();

        if (comment.length() > 0) {
            if (contact.trim().length() == 0) {
                contact = "empty@contact.example";
            }

            if (comment.length() == 0) {
                AppUtil.showToast("请输入您的意见");
                return;
            }

            if (!TextUtils.isEmpty(commentExtra)) {
                comment = commentExtra + comment;
            }

            new SendCommentTask().execute(contact, comment);
        } else if (comment.length() == 0) {
            AppUtil.showToast("请输入您的意见");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitButton: {
                submitComment();
                break;
            }
        }
    }

    /**
     * A new instance is built for each submission. errorCode starts at 20, and on every path that
     * reaches the server it is overwritten by the server's reply, so a failure reports the
     * server's code.
     */
    private class SendCommentTask extends AsyncTask<String, String, Boolean> {
        int errorCode = 20;
        private ProgressDialog progressDialog = new ProgressDialog(ActivityComment.this);

        public SendCommentTask() {
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            // Not cancelable, so the user waits for the server reply.
            progressDialog.setCancelable(false);
        }


        @Override
        protected Boolean doInBackground(String... params) {
            String contact = params[0];
            String comment = params[1];

            // A duplicate returns true without a network call, so resubmitting the same text shows
            // the success dialog again.
            if (lastComment.equals(contact + comment)) {
                AppUtil.logDebug("Skip same comment");
                return true;
            }

            // Runs on the background thread; 0 means success, and only then is the pair remembered
            // as the last comment.
            errorCode = ServerApi.submitFeedback(contact, comment);
            if (errorCode == 0) {
                lastComment = contact + comment;
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The success text follows the mode; modes 2 and 3 share one message, and unknown
            // modes get the generic one.
            if (result) {
                switch (commentMode) {
                    case 0: {
                        AppHelper.showMessageDialog(getString(R.string.s_thank_you_comment), "", false, ActivityComment.this);
                        break;
                    }
                    case 1: {
                        AppHelper.showMessageDialog("提问已收到，我们会尽快处理。", "", false, ActivityComment.this);
                        break;
                    }
                    case 2: {
                        AppHelper.showMessageDialog("您的疑问已收到，我们会尽快处理。", "", false, ActivityComment.this);
                        break;
                    }
                    case 3: {
                        AppHelper.showMessageDialog("您的疑问已收到，我们会尽快处理。", "", false, ActivityComment.this);
                        break;
                    }
                    default: {
                        AppHelper.showMessageDialog("您的消息已收到", "", false, ActivityComment.this);
                        break;
                    }
                }
            } else {
                // On failure the title is the fail string, and the message puts errorCode into the
                // simple error template.
                AppHelper.showMessageDialog(getString(R.string.s_send_comment_fail), String.format(getString(R.string.s_error_code_simple), errorCode), false, ActivityComment.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String progress = values[0];

            progressDialog.setMessage(progress);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; onPostExecute dismisses it only
            // if it is still showing.
            progressDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The send menu item and the submit button both go through submitComment.
            case R.id.action_send_comment: {
                submitComment();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onResume(this);
        CiDaoApplication.setTopActivity(this);
    }
}
