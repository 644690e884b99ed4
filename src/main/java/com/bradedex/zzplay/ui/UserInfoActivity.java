/*
 * Shows an editable profile screen with an avatar, display name, signature, gender choice and
 * read-only user ID, filled from intent extras in onCreate, and submits changes to the presenter.
 * Choosing a gender reloads the circular avatar for that gender, and the copy view puts the
 * presenter's display ID on the clipboard. Submit validates the trimmed fields, then runs
 * SubmitUserInfoTask with name, gender and signature. The task shows a blocking progress dialog,
 * calls the presenter off the UI thread, and shows a toast or an error dialog. onDestroy cancels
 * any running task and dismisses its dialog.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.WeakTargetTask;
import app.network.AppHelper;
import app.network.ErrorMessages;

public class UserInfoActivity extends AppCompatActivity implements OnClickListener {
    public static final String EXTRA_USER_GENDER = "user_gender";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_BIRTH = "user_birth";
    public static final String EXTRA_USER_SLOGAN = "user_slogan";
    /**
     * Gender codes used in the intent extra, in updateAvatar and, as a decimal string, in the
     * submitted parameters.
     */
    protected static final int GENDER_FEMALE = 0;
    protected static final int GENDER_MALE = 1;
    private SimpleDraweeView avatarView;
    protected int gender;
    private EditText nameEdit;
    private EditText signEdit;
    private TextView copyIdView;
    private RadioGroup genderGroup;
    private SubmitUserInfoTask submitTask;
    private EditText userIdEdit;
    private Toolbar toolbar;
    private LinearLayout usernameButton;
    private LinearLayout usersignButton;

    /**
     * Checks run in a fixed order and the first failure shows its toast and stops. A name of only
     * spaces trims to empty and fails the empty check, while a 71-character name fails on length.
     * Gender is sent as "0" or "1".
     */
    private void submitUserInfo() {
        String name = this.nameEdit.getText().toString().trim();
        String gender = String.format("%d", new Object[]{Integer.valueOf(getSelectedGender())});
        String slogan = this.signEdit.getText().toString().trim();
        if (name.contains("\n")) {
            AppUtil.showToast("\u540d\u5b57\u4e2d\u4e0d\u80fd\u6362\u884c");
        } else if (name.length() > 70) {
            AppUtil.showToast("\u60a8\u7684\u540d\u5b57\u8fc7\u957f");
        } else if (TextUtils.isEmpty(name)) {
            AppUtil.showToast("\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a");
        } else if (slogan.length() > 70) {
            AppUtil.showToast("\u60a8\u7684\u7b7e\u540d\u8fc7\u957f");
        } else {
            // The array order (name, gender, slogan) must match the indexes read in
            // runInBackground; the task is kept so onDestroy can cancel it.
            this.submitTask = (SubmitUserInfoTask) new SubmitUserInfoTask(this).execute(new String[]{name, gender, slogan});
        }
    }

    /**
     * Disabling returns at once. Enabling also focuses the field and asks the input method to
     * toggle the soft keyboard.
     */
    private void toggleEditable(EditText editText) {
        if (editText.isEnabled()) {
            editText.setEnabled(false);
            return;
        }
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 2);
    }

    /**
     * Builds a new hierarchy on every call, so the placeholder, circle rounding and background
     * colour are reset before loading the avatar for the current user number and the given gender.
     */
    private void updateAvatar(int gender) {
        this.gender = gender;
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setPlaceholderImage(getResources().getDrawable(R.drawable.list_item_default_avatar)).setRoundingParams(roundingParams).setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color))).build();
        this.avatarView.setHierarchy(hierarchy);
        this.avatarView.setImageURI(AvatarHelper.getAvatarUriForUser(PresenterHolder.getPresenter().getUserNumber(), gender));
    }

    /**
     * Clears focus from the name field first, then hides the keyboard for whichever view holds
     * focus. Does nothing more if there is no input method or no focused view.
     */
    private void hideKeyboardAndClearFocus() {
        this.nameEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void copyUserId() {
        AppUtil.copyToClipboard(PresenterHolder.getPresenter().getDisplayUserId());
        AppUtil.showToast("ID\u5df2\u590d\u5236");
    }

    /**
     * Any checked id other than the female button, including -1 when nothing is checked, counts as
     * male.
     */
    private int getSelectedGender() {
        return this.genderGroup.getCheckedRadioButtonId() == R.id.rb_female ? GENDER_FEMALE : GENDER_MALE;
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void initViews() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        // The shadow view is shown only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }
        this.userIdEdit = (EditText) findViewById(R.id.userIDEditText);
        this.copyIdView = (TextView) findViewById(R.id.copyIdTextView);
        this.usernameButton = (LinearLayout) findViewById(R.id.et_username_btn);
        this.usersignButton = (LinearLayout) findViewById(R.id.et_usersign_btn);
        this.avatarView = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        this.nameEdit = (EditText) findViewById(R.id.et_username);
        this.signEdit = (EditText) findViewById(R.id.et_usersign);
        this.genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
        // Keeps the avatar in step with the radio buttons, including the check made in onCreate.
        this.genderGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_female) {
                    UserInfoActivity.this.updateAvatar(GENDER_FEMALE);
                } else {
                    UserInfoActivity.this.updateAvatar(GENDER_MALE);
                }
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.submitButton).setOnClickListener(this);
        findViewById(R.id.root_view).setOnClickListener(this);
        this.copyIdView.setOnClickListener(this);
        this.usernameButton.setOnClickListener(this);
        this.usersignButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancel, the root view and the two edit rows have no case, so they only hide the keyboard
        // and clear focus.
        switch (view.getId()) {
            case R.id.copyIdTextView:
                copyUserId();
                return;
            case R.id.submitButton:
                // The keyboard is hidden before validation so that validation toasts are not
                // covered by it.
                hideKeyboard();
                submitUserInfo();
                return;
            default:
                hideKeyboardAndClearFocus();
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initViews();
        // These literal keys have the same values as the EXTRA_ constants.
        String name = getIntent().getStringExtra("user_name");
        String signature = getIntent().getStringExtra("user_slogan");
        String userId = getIntent().getStringExtra("user_id");
        // A missing gender extra defaults to male, and any value other than 0 is later treated as
        // male.
        int gender = getIntent().getIntExtra("user_gender", GENDER_MALE);
        // Loads the avatar before the radio group is set; the check below may fire the listener
        // and load it again with the same gender.
        updateAvatar(gender);
        this.userIdEdit.setText(userId);
        this.nameEdit.setText(name);
        this.signEdit.setText(signature);
        if (gender != GENDER_FEMALE) {
            this.genderGroup.check(R.id.rb_male);
        } else {
            this.genderGroup.check(R.id.rb_female);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a pending submit, and dismissing a showing dialog
        // keeps it from outliving the activity window.
        if (this.submitTask != null) {
            this.submitTask.cancel(true);
            if (this.submitTask.progressDialog != null && this.submitTask.progressDialog.isShowing()) {
                this.submitTask.progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
    }

    /**
     * Static task bound to the activity through WeakTargetTask; its progress dialog is read by
     * onDestroy.
     */
    public static class SubmitUserInfoTask extends WeakTargetTask<String, String, Boolean, UserInfoActivity> {
        private ProgressDialog progressDialog;

        SubmitUserInfoTask(UserInfoActivity target) {
            super(target);
            // The dialog is created from the activity and is not cancelable, so the user cannot
            // dismiss it while the request runs.
            this.progressDialog = new ProgressDialog(target);
            this.progressDialog.setMessage("\u670d\u52a1\u5668\u901a\u4fe1\u4e2d");
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean runInBackground(UserInfoActivity userInfoActivity, String... params) {
            // Only the first three parameters are used; fewer than three would throw
            // ArrayIndexOutOfBoundsException.
            String[] strArr = new String[]{params[0], params[1], params[2]};
            boolean res = PresenterHolder.getPresenter().updatePlayUserInfo(strArr);
            // Retry once when the first attempt failed with error code 2
            if (!(res || ErrorMessages.getErrorCode() != 2)) {
                res = PresenterHolder.getPresenter().updatePlayUserInfo(strArr);
            }
            return Boolean.valueOf(res);
        }

        @Override
        protected void onTargetPreExecute(UserInfoActivity userInfoActivity) {
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        }

        @Override
        protected void onTargetResult(UserInfoActivity userInfoActivity, Boolean result) {
            // The dialog is dismissed before either outcome is shown.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (result.booleanValue()) {
                AppUtil.showToast("\u4fe1\u606f\u5df2\u4fdd\u5b58");
                return;
            }
            // The error code and message are read from ErrorMessages after the calls return, so
            // they describe the last failed attempt.
            String error = ErrorMessages.getLocalizedError();
            AppHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error), false, userInfoActivity);
        }
    }
}
