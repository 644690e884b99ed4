/*
 * Runs the sign-in screen: it gates first use behind an agreement dialog, walks through missing
 * permissions, checks external storage and free space, and then either syncs saved credentials
 * automatically or waits for the user. Users choose WeChat, Weibo or QQ through the UMAdapt auth
 * adapter, or sign in or register by email. The form moves between three states, either instantly
 * through setUiState or through staged animations in animateToState that end by calling
 * setUiState. Background work (RegisterTask, SocialLoginTask, the RetryingTask in syncAccount)
 * reports back through EventBus events handled by the onEvent methods, which open the main screen
 * or show error dialogs. Fields such as uiState, socialType, loggingIn, pendingPermissions and the
 * social profile values are shared across all of these paths.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.baoyz.actionsheet.ActionSheet;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.FilterHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.module.social.SocialManager;
import com.bradedex.zzplay.module.social.Utils.UMAdapt;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.AuthAction;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.SHARE_MEDIA;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.SdkInit;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.ShareConfig;
import com.bradedex.zzplay.module.social.Utils.UMAdapt.AuthCallback;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.play.presenter.UserSyncManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.HttpDnsHelper;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.ReminderScheduler;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.player.tool.SyncRunner;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.player.tool.StatTracker;
import com.bradedex.zzplay.ui.event.EventModels.BackMarker;
import com.bradedex.zzplay.ui.event.EventModels.EmailHolder;
import com.bradedex.zzplay.ui.event.EventModels.ErrorInfo;
import com.bradedex.zzplay.ui.event.EventModels.LoginMarker;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the click, action-sheet and checkbox listener. One onClick switch on view
 * id serves every registered view, onOtherButtonClick serves the help sheet, and onCheckedChanged
 * serves both agreement checkboxes.
 */
public class ActivityLogin extends FragmentActivity implements OnClickListener, ActionSheet.ActionSheetListener, OnCheckedChangeListener {

    /**
     * True between onStart and onStop. SocialLoginTask reads it when it finishes and drops its
     * result if the activity is no longer visible.
     */
    private boolean started = false;
    /**
     * While true, onClick ignores every click and toggleRegisterMode does nothing.
     * prefillLoginFields sets it before an automatic sync, and onPreparationDone and every
     * ErrorInfo event clear it.
     */
    private boolean loggingIn;

    /**
     * Receives the email carried by EmailHolder events and is cleared by resetLoginState.
     */
    private String registeredAccount;

    /**
     * Profile values filled in by shareListener when a social profile arrives. The submit*Login
     * methods read them, and getSocialEmail derives the account email from socialId, so these must
     * be set before any of those calls.
     */
    private String screenName;
    private String socialId;
    private String gender;

    // 0: none, 1: weibo, 2: wechat, 3: qq
    private int socialType = 0;

    /**
     * Exit confirmation shown by onBackPressed while the progress view is up. Its dismiss listener
     * and dismissExitDialog both reset it to null, so a non-null value means a dialog may still be
     * attached.
     */
    protected MaterialDialog exitDialog = null;

    /**
     * Created lazily by getShareHelper. Every doAuthorize and cancelAuthorize call goes through it
     * with shareListener as the callback.
     */
    protected UMAdapt.AuthAction shareHelper = null;

    /**
     * True until the general permission rationale has been shown once. After that,
     * checkPermissionsAndContinue requests the next permission directly instead of explaining
     * again.
     */
    private boolean permissionPending = true;
    /**
     * Codes of the permissions still denied, in request order. Only the head is requested;
     * onRequestPermissionsResult removes it when fully granted. While the list is non-empty,
     * onClick blocks every login trigger and shows a permission dialog instead.
     */
    private List<Integer> pendingPermissions = new ArrayList<>();

    /**
     * The three form layouts: social buttons, email and password, and email, password and nickname
     * for registration.
     */
    private static final int STATE_SOCIAL = 0;
    private static final int STATE_EDIT = 1;
    private static final int STATE_NAME_INPUT = 2;

    /**
     * Changed only at the end of setUiState. During an animation in animateToState it still holds
     * the starting state until the final animation listener commits the target.
     */
    private int uiState = STATE_SOCIAL;

    protected EditText emailField;
    protected EditText passwordField;
    protected EditText nameField;

    protected TextView titleText;

    protected Button actionPositiveButton;
    protected Button actionNegativeButton;
    protected TextView cannotLoginText;
    protected TextView introHintText;
    protected ViewGroup cannotLoginPolicyGroup;

    protected TextView cannotLoginUserAgreementText;
    protected TextView cannotLoginPrivacyPolicyText;

    protected ViewGroup introPolicyGroup;
    protected TextView userAgreementText;
    protected TextView privacyPolicyText;

    protected Button qqButton;
    protected Button weiboButton;
    protected Button wechatButton;

    protected ViewGroup socialTextGroup;
    protected ImageView wechatPointer;
    protected ImageView weiboPointer;
    protected ImageView qqPointer;

    protected ViewGroup editGroup;
    protected ViewGroup socialLoginGroup;
    protected ViewGroup actionGroup;

    protected ImageView sloganImage;
    protected RelativeLayout mainLayout;

    protected ViewGroup progressGroup;
    protected ProgressWheel progressWheel;
    protected TextView progressText;

    /**
     * loginTrace records which login path was tried and errorMessage the last social auth error.
     * openFeedback joins them into the feedback extra, and resetLoginState clears them.
     */
    private String loginTrace;
    private String errorMessage;
    /**
     * The two agreement checkboxes are kept in step by onCheckedChanged, and both mirror the
     * stored agreement flag.
     */
    private CheckBox userAgreementCheckBox;
    private CheckBox cannotLoginAgreementCheckBox;

    /**
     * Callback for all social authorization. The action argument separates stages, and onError's
     * messages show that 1 is the authorization step and 2 the fetch of user information. Every
     * failure path restores the form so the user can try again.
     */
    private AuthCallback shareListener = new AuthCallback() {
        @Override
        public void onStart(SHARE_MEDIA platform, int action) {
            // Hides the progress view and puts the current form state back on screen when the
            // adapter reports a start.
            showLoginForm(true);
            AppUtil.showToast("");
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            switch (action) {
                case 1:
                    // After authorization, the progress text changes and the adapter's
                    // cancelAuthorize is invoked with this same listener. The profile itself is
                    // handled in the action 2 branch.
                    setProgressText("正在获取授权信息");
                    getShareHelper().cancelAuthorize(ActivityLogin.this, platform, shareListener);
                    break;
                case 2: {
                    String wId;
                    String wScreenName;
                    String wGender;
                    // Default gender value sent to the server when the platform's gender does not
                    // match the expected marker.
                    String clientGender = "0";
                    switch (platform) {
                        // A QQ profile is keyed by openid. A missing id, name or gender restores
                        // the form and shows an error without contacting the server.
                        case QQ:
                            wId = data.get("openid");
                            wScreenName = data.get("screen_name");
                            wGender = data.get("gender");
                            if (TextUtils.isEmpty(wId) || wScreenName == null || wGender == null) {
                                showLoginForm(true);
                                AppUtil.showToast("发生错误：获取QQ用户信息失败");
                            } else {
                                socialId = wId;
                                gender = wGender.equals("") ? "1" : clientGender;
                                screenName = wScreenName;
                                submitQqLogin();
                            }
                            break;
                        // A WeChat profile is keyed by unionid. A null map is rejected first, then
                        // the same id, name and gender checks apply as for QQ.
                        case WEIXIN:
                            if (data == null) {
                                showLoginForm(true);
                                AppUtil.showToast("发生错误：获取微信用户信息失败");
                                return;
                            }
                            wId = data.get("unionid");
                            wScreenName = data.get("screen_name");
                            wGender = data.get("gender");
                            if (TextUtils.isEmpty(wId) || wScreenName == null || wGender == null) {
                                showLoginForm(true);
                                AppUtil.showToast("发生错误：获取微信用户信息失败");
                            } else {
                                socialId = wId;
                                // A platform gender of "1" is kept as "1" and any other value
                                // becomes "0". For example, "2" is sent as "0".
                                gender = wGender.equals("1") ? "1" : clientGender;
                                screenName = wScreenName;
                                submitWechatLogin();
                            }
                            break;
                        // The Weibo profile goes through the same validation as QQ before
                        // submitWeiboLogin runs.
                        case SINA:
                            wId = data.get("");
                            wScreenName = data.get("screen_name");
                            wGender = data.get("gender");
                            if (TextUtils.isEmpty(wId) || wScreenName == null || wGender == null) {
                                showLoginForm(true);
                                AppUtil.showToast("发生错误：获取微博用户信息失败");
                            } else {
                                socialId = wId;
                                gender = wGender.equals("") ? "1" : clientGender;
                                screenName = wScreenName;
                                submitWeiboLogin();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
                case 3:
                    switch (platform) {
                        case QQ:
                            break;
                        case SINA:
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            EventBus.getDefault().post(new BackMarker());
            switch (action) {
                case 1:
                    switch (platform) {
                        case SINA:
                            AppUtil.showToast("微博授权失败，请下载最新版微博APP后重试或使用其他方式\n" + t.getMessage());
                            break;
                        case WEIXIN:
                            AppUtil.showToast("微信授权失败，请尝试其他方式\n" + t.getMessage());
                            break;
                        case QQ:
                            AppUtil.showToast(""+t.getMessage());
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (platform) {
                        case SINA:
                            AppUtil.showToast("微博获取用户信息失败，请尝试其他方式\n" + t.getMessage());
                            break;
                        case WEIXIN:
                            AppUtil.showToast("微信获取用户信息失败，请尝试其他方式\n" + t.getMessage());
                            break;
                        case QQ:
                            AppUtil.showToast(""+t.getMessage());
                            break;
                        default:
                            break;
                    }
                    break;
            }
            setUiState(STATE_SOCIAL);
            errorMessage = t.getMessage();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };

    /**
     * Fades the view out over 270 ms. fillAfter keeps it transparent until the end listener
     * detaches the animation and sets INVISIBLE, so the final state is real visibility rather than
     * a leftover alpha.
     */
    private void hideWithFade(final TextView textView) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(270);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setAnimation(null);
                textView.setVisibility(View.INVISIBLE);
            }
        });
        textView.startAnimation(fadeOut);
    }

    /**
     * Records the path for feedback. It shows a message and stops if the WeChat app is missing or
     * the network is down; otherwise it shows progress and starts authorization, whose result
     * arrives in shareListener. The API instance is created only to check that the app is
     * installed.
     */
    private void loginWithWechat() {
        loginTrace = String.format("login:wechat; ");
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, null);
        if (!iwxapi.isWXAppInstalled()) {
            AppHelper.showMessageDialog("您还未安装微信", "", false, this);
        } else if (!AppHelper.isNetworkAvailable(this)) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
        } else {
            showProgress("正在连接微信");
            getShareHelper().doAuthorize(this, SHARE_MEDIA.WEIXIN, shareListener);
        }
    }

    /**
     * Sets the new text at once, then fades the view in over 270 ms and marks it VISIBLE when the
     * fade ends.
     */
    private void showTextWithFade(final TextView textView, final String next_text) {
        textView.setText(next_text);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(270);
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.VISIBLE);
            }
        });
        textView.startAnimation(fadeIn);
    }

    /**
     * Unlike WeChat and QQ, Weibo has no installed-app check; only the network is tested before
     * authorization starts.
     */
    private void loginWithWeibo() {
        loginTrace = String.format("login:weibo; ");
        if (!AppHelper.isNetworkAvailable(this)) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
        } else {
            showProgress("正在连接微博");
            getShareHelper().doAuthorize(this, SHARE_MEDIA.SINA, shareListener);
        }
    }

    /**
     * Fades out over 270 ms, swaps the text when the fade-out ends, then fades in over 270 ms, so
     * the change takes about 540 ms. The new text is never shown at full opacity before the swap.
     */
    private void crossfadeText(final TextView textView, final String next_text) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(270);
        fadeOut.setDuration(270);
        fadeIn.setFillAfter(true);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setText(next_text);
                textView.startAnimation(fadeIn);
            }
        });
        textView.startAnimation(fadeOut);
    }

    /**
     * Stores the pair in PresenterHolder before syncing, because syncAccount's attempt reads the
     * effective email and password from there rather than taking arguments.
     */
    private void saveCredentialsAndSync(String user_email, String password) {
        PresenterHolder.get().setUserEmail(user_email);
        PresenterHolder.get().setUserPassword(password);
        syncAccount();
    }

    /**
     * The argument order (email, name, password) must match how RegisterTask.doInBackground reads
     * params[0] to params[2].
     */
    private void registerAccount(String user_email, String user_name, String password) {
        RegisterTask regTask = new RegisterTask();
        regTask.execute(user_email, user_name, password);
    }

    /**
     * Both sizes are converted to whole MiB by integer division. At least 10 MiB free continues
     * straight on; for example, 9.6 MiB free becomes 9 and brings up the dialog. The dialog offers
     * clearing the cache and checking again, quitting, or continuing anyway.
     */
    private void checkStorageSpace() {
        // Dividing the long byte counts before the int cast keeps the values in int range for any
        // realistic disk.
        int cache_size = (int) (AppUtil.directorySize(new File(AppUtil.getVoiceCacheDir())) / (1024 * 1024));
        int free_size = (int) (AppUtil.getExternalFilesRoot().getUsableSpace() / (1024 * 1024));
        if (free_size >= 10) {
            onPreparationDone();
        } else {
            String miss_rider = String.format("", cache_size, free_size);
            new MaterialDialog.Builder(this).title("")
            .content(miss_rider).cancelable(false).positiveText("").negativeText("").neutralText("")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    clearCacheAndRetry();
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    onPreparationDone();
                }
            }).show();
        }
    }

    /**
     * Without mounted external storage, a dialog is shown whose dismissal finishes the activity.
     * This happens whether the user presses the button or cancels the dialog, because the dismiss
     * listener calls finish. With storage mounted, the free-space check follows.
     */
    private void checkSdCard() {
        boolean bSdExist = AppHelper.isExternalStorageMounted();
        if (!bSdExist) {
            new MaterialDialog.Builder(this)
            .title(getString(R.string.s_sdcard_not_found))
            .content(getString(R.string.s_app_need_sdcard))
            .cancelable(true)
            .positiveText(getString(R.string.exit))
            .callback(new ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                }
            }).dismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            }).build().show();
        } else {
            checkStorageSpace();
        }
    }

    /**
     * Recomputes the denied list on each call, so a return from the settings screen sees fresh
     * results. An empty list moves on to the storage checks. Otherwise the first call explains the
     * permissions and later calls request the head directly.
     */
    private void checkPermissionsAndContinue() {
        pendingPermissions = PermissionHelper.getDeniedCodes(this);
        if (pendingPermissions.isEmpty()) {
            checkSdCard();
        } else {
            if (permissionPending) {
                showPermissionRationale();
            } else {
                requestNextPermission();
            }
        }
    }

    /**
     * The extra holds the login path and the last error, each followed by a separator. For
     * example: "login:qq; " then the error text then "; ".
     */
    private void openFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("com.bradedex.zzplay.VAL_COMMENT_EXTRA", loginTrace + errorMessage + "; ");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        Intent visitUrl = new Intent(this, ActivityWebPage.class);
        visitUrl.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", "");
        visitUrl.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL",
                "");
        startActivity(visitUrl);
    }

    /**
     * Packs both codes into one text. For local code 31 and server code 500 it gives "HelpFix 31
     * 500". HelpFixTask reads params[1] as the comment, so this text becomes the feedback comment.
     */
    private void reportSyncError(int local_code, int server_code) {
        String json_extra = String.format("HelpFix %d %d", local_code, server_code);
        HelpFixTask feedbackTask = new HelpFixTask();
        feedbackTask.execute("", json_extra);
    }

    private void openUserAgreement() {
        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", "用户使用协议");
        intent.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL",
                "");
        startActivity(intent);
    }


    /**
     * The sheet's two extra buttons come back through onOtherButtonClick: index 0 opens password
     * recovery and index 1 opens feedback. Touching outside closes it.
     */
    private void openCannotLoginHelp() {
        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("").setOtherButtonTitles("", "").setCancelableOnTouchOutside(true)
                .setListener(this).show();
    }

    /**
     * Applies a state's visibilities instantly, with no animation. It is the last step of every
     * animated transition and is also used to redraw the current state after the progress view.
     * The previous state picks which views need resetting, and the last used platform's pointer is
     * shown whenever the social layout returns.
     */
    private void setUiState(int state) {
        int last_state = uiState;
        switch (state) {
            case STATE_SOCIAL:
                if (last_state == STATE_EDIT) {
                    titleText.setText("");
                    switch (socialType) {
                        case 1:
                            weiboPointer.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            wechatPointer.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            qqPointer.setVisibility(View.VISIBLE);
                            break;
                    }
                    socialTextGroup.setVisibility(View.VISIBLE);
                    wechatButton.setVisibility(View.VISIBLE);
                    weiboButton.setVisibility(View.VISIBLE);
                    qqButton.setVisibility(View.VISIBLE);

                    emailField.setVisibility(View.INVISIBLE);
                    passwordField.setVisibility(View.INVISIBLE);
                    cannotLoginText.setVisibility(View.INVISIBLE);
                    cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
                    introHintText.setVisibility(View.VISIBLE);
                    introPolicyGroup.setVisibility(View.VISIBLE);
                    actionGroup.setVisibility(View.INVISIBLE);
                    socialLoginGroup.setVisibility(View.VISIBLE);
                    editGroup.setVisibility(View.INVISIBLE);
                } else {
                    titleText.setText("");
                    titleText.setVisibility(View.VISIBLE);
                    actionPositiveButton.setText("");
                    nameField.setVisibility(View.INVISIBLE);
                    switch (socialType) {
                        case 1:
                            weiboPointer.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            wechatPointer.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            qqPointer.setVisibility(View.VISIBLE);
                            break;
                    }
                    socialTextGroup.setVisibility(View.VISIBLE);
                    wechatButton.setVisibility(View.VISIBLE);
                    weiboButton.setVisibility(View.VISIBLE);
                    qqButton.setVisibility(View.VISIBLE);

                    emailField.setVisibility(View.INVISIBLE);
                    passwordField.setVisibility(View.INVISIBLE);
                    cannotLoginText.setVisibility(View.INVISIBLE);
                    cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
                    introHintText.setVisibility(View.VISIBLE);
                    introPolicyGroup.setVisibility(View.VISIBLE);
                    actionGroup.setVisibility(View.INVISIBLE);
                    socialLoginGroup.setVisibility(View.VISIBLE);
                    editGroup.setVisibility(View.INVISIBLE);
                }
                uiState = STATE_SOCIAL;
                break;
            // The title is made visible again only when coming from name input, because the
            // animation into that state left it INVISIBLE through hideWithFade.
            case STATE_EDIT:
                titleText.setText("");
                if (last_state == STATE_NAME_INPUT) {
                    titleText.setVisibility(View.VISIBLE);
                }
                socialTextGroup.setVisibility(View.INVISIBLE);
                switch (socialType) {
                    case 1:
                        weiboPointer.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        wechatPointer.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        qqPointer.setVisibility(View.INVISIBLE);
                        break;
                }
                wechatButton.setVisibility(View.INVISIBLE);
                weiboButton.setVisibility(View.INVISIBLE);
                qqButton.setVisibility(View.INVISIBLE);

                emailField.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.VISIBLE);
                cannotLoginText.setVisibility(View.VISIBLE);
                cannotLoginPolicyGroup.setVisibility(View.VISIBLE);
                editGroup.setVisibility(View.VISIBLE);

                introHintText.setVisibility(View.INVISIBLE);
                introPolicyGroup.setVisibility(View.INVISIBLE);
                // GONE rather than INVISIBLE removes the social row from layout, so the email form
                // can take its space.
                socialLoginGroup.setVisibility(View.GONE);
                actionGroup.setVisibility(View.VISIBLE);
                uiState = STATE_EDIT;
                break;
            case STATE_NAME_INPUT:
                // After the animated edit-to-name move, only a few views need changing. The
                // cannot-login text's finished animation is detached so its visibility change is
                // not overridden. Any other origin gets the full form layout.
                if (last_state == STATE_EDIT) {
                    nameField.setVisibility(View.VISIBLE);
                    cannotLoginText.setVisibility(View.INVISIBLE);
                    cannotLoginText.setAnimation(null);
                    editGroup.setVisibility(View.VISIBLE);
                    actionPositiveButton.setText("");
                } else {
                    socialTextGroup.setVisibility(View.INVISIBLE);
                    switch (socialType) {
                        case 1:
                            weiboPointer.setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            wechatPointer.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            qqPointer.setVisibility(View.INVISIBLE);
                            break;
                    }
                    wechatButton.setVisibility(View.INVISIBLE);
                    weiboButton.setVisibility(View.INVISIBLE);
                    qqButton.setVisibility(View.INVISIBLE);
                    emailField.setVisibility(View.VISIBLE);
                    passwordField.setVisibility(View.VISIBLE);
                    introHintText.setVisibility(View.INVISIBLE);
                    introPolicyGroup.setVisibility(View.INVISIBLE);
                    socialLoginGroup.setVisibility(View.GONE);
                    actionGroup.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    nameField.setVisibility(View.VISIBLE);
                    cannotLoginText.setVisibility(View.INVISIBLE);
                    editGroup.setVisibility(View.VISIBLE);
                    actionPositiveButton.setText("");
                }
                uiState = STATE_NAME_INPUT;
                break;
        }
    }

    /**
     * Goes back through the free-space check, so the dialog appears again if clearing the cache
     * still leaves less than 10 MiB.
     */
    private void clearCacheAndRetry() {
        AppUtil.clearCache();
        AppUtil.showToast("");
        checkStorageSpace();
    }

    /**
     * The startup chain ends here, reached from the storage check. It clears the click block and
     * the trace fields, reapplies listeners and the initial layout, cancels reminders and marks
     * this as the top activity. It then tries to log in with saved credentials before recording
     * the arrival analytics.
     */
    private void onPreparationDone() {
        loggingIn = false;
        AppUtil.logInfo(String.format("Prepared %s, SDCard %s",
                (!AppPreferences.isVersionDataEnsured()) ? "" : "YES",
                (!AppHelper.isExternalStorageMounted()) ? "" : "YES"
        ));
        resetLoginState();
        setupListeners();
        ReminderScheduler.cancelAll();
        CiDaoApplication.setTopActivity(this);
        prefillLoginFields();
        Analytics.get().logEvent("z1_first_login");
        Analytics.get().logEventWithLabel("z3_reach_login","");
    }

    /**
     * Runs only when all saved credentials are present. For stored social identities 1 to 3, the
     * saved user name appears as the email hint; otherwise the stored email fills the field.
     * Clicks are then blocked for the automatic sync until an ErrorInfo event arrives.
     */
    private void prefillLoginFields() {
        boolean local_reg_done = hasSavedCredentials();
        if (local_reg_done) {
            int identity = PresenterHolder.get().getStoredEmailPlatform();
            switch (identity) {
                case 1:
                case 2:
                case 3:
                    emailField.setHint("" + PresenterHolder.get().getStoredUserName());
                    break;
                default:
                    emailField.setText(PresenterHolder.get().getStoredEmail());
                    break;
            }
            loggingIn = true;
            syncAccount();
        }
    }

    /**
     * Any exception from dismissing, such as a window that is already gone, is swallowed. The
     * finally block always drops the reference, so goToMain can call this in any state.
     */
    private void dismissExitDialog() {
        try {
            if (exitDialog != null && exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
        } catch (Exception e) {

        } finally {
            exitDialog = null;
        }
    }

    private void openForgetPassword() {
        startActivity(new Intent(this, ActivityForgetPassword.class));
    }

    /**
     * Creates the helper on first use. initShareHelper assigns the field, and the inner check
     * creates it directly if that left it null.
     */
    private AuthAction getShareHelper() {
        if (shareHelper == null) {
            initShareHelper();
            if (shareHelper == null) {
                shareHelper = AuthAction.create(this);
            }
        }
        return shareHelper;
    }

    /**
     * The keyboard is hidden only if a view has focus; with no focused view nothing happens apart
     * from the layout request.
     */
    private void hideKeyboard() {
        mainLayout.requestLayout();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManger = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputManger != null) {
                inputManger.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Always hides the progress view. With restore set, it reapplies the current uiState's
     * visibilities to undo showProgress and hides the slogan. Success paths pass false because
     * navigation or a follow-up login comes next.
     */
    private void showLoginForm(boolean is_restore) {
        progressGroup.setVisibility(View.GONE);
        if (is_restore) {
            setUiState(uiState);
            sloganImage.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel returns to the social layout from either form state; in the social state it does
     * nothing.
     */
    private void onNegativeAction() {
        switch (uiState) {
            case STATE_SOCIAL:
                break;
            case STATE_EDIT:
                animateToState(STATE_SOCIAL);
                break;
            case STATE_NAME_INPUT:
                animateToState(STATE_SOCIAL);
                break;
        }
    }

    /**
     * Opens this app's system settings page. It shares request code 0 with permission requests,
     * and onActivityResult re-runs the permission check on that code when the user comes back.
     */
    private void openAppSettings() {
        Intent perferenceIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        perferenceIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(perferenceIntent, 0);
    }

    /**
     * The positive button's meaning depends on the layout: log in while editing, register while
     * entering a name, nothing in the social state.
     */
    private void onPositiveAction() {
        switch (uiState) {
            case STATE_SOCIAL:
                break;
            case STATE_EDIT:
                loginWithEmail();
                break;
            case STATE_NAME_INPUT:
                registerWithEmail();
                break;
        }
    }

    /**
     * Does nothing while a login runs or progress is visible. Otherwise each tap moves one step:
     * social to email form, email form to registration. The registration state has no next step.
     */
    private void toggleRegisterMode() {
        if (loggingIn) {
        } else if (progressGroup.getVisibility() == View.VISIBLE) {
        } else {
            switch (uiState) {
                case STATE_SOCIAL:
                    animateToState(STATE_EDIT);
                    break;
                case STATE_EDIT:
                    animateToState(STATE_NAME_INPUT);
                    break;
                case STATE_NAME_INPUT:
            }
        }
    }

    /**
     * The shake starts 3500 ms late and runs only for social-layout triggers. onClick passes true
     * for every guarded view except the positive button.
     */
    private void shakeAgreement(boolean socialUIState) {
        Animation agreementShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (socialUIState) {
            agreementShake.setStartOffset(3500);
            findViewById(R.id.agreementGroup).startAnimation(agreementShake);
        }
    }

    /**
     * Checks that QQ is installed and the network is available before showing progress and
     * starting authorization through shareListener.
     */
    private void loginWithQq() {
        loginTrace = String.format("login:qq; ");
        if (!SocialManager.isPlatformInstalled(this, Platform.QQ)) {
            AppHelper.showMessageDialog("", "", false, this);
            return;
        }
        if (!AppHelper.isNetworkAvailable(this)) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
        } else {
            showProgress("");
            getShareHelper().doAuthorize(this, SHARE_MEDIA.QQ, shareListener);
        }
    }

    /**
     * Validates the trimmed input in a fixed order: network, empty email, empty nickname, empty
     * password, nickname over 70 characters, email format, letters and digits only, then a
     * password of at least 6 characters. The first failure shows a toast, focuses that field and
     * stops. For example, "  abc12 " trims to "abc12", five characters, and is rejected at the
     * last check.
     */
    private void registerWithEmail() {
        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }

        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String name = nameField.getText().toString().trim();

        if (email.length() == 0) {
            AppUtil.showToast("请输入您的邮箱");
            emailField.requestFocus();
            return;
        }

        if (name.length() == 0) {
            AppUtil.showToast("请输入您的昵称");
            nameField.requestFocus();
            return;
        }

        if (password.length() == 0) {
            AppUtil.showToast("请输入您的密码");
            passwordField.requestFocus();
            return;
        }

        if (name.length() > 70) {
            AppUtil.showToast("您的名字过长");
            nameField.requestFocus();
            return;
        }

        if (!AppHelper.isValidEmail(email)) {
            AppUtil.showToast("");
            emailField.requestFocus();
            return;
        }

        if (!AppHelper.isAlphanumeric(password)) {
            AppUtil.showToast("密码只能是字母和数字");
            passwordField.requestFocus();
            return;
        }

        if (password.length() < 6) {
            AppUtil.showToast("");
            passwordField.requestFocus();
            return;
        }

        registerAccount(email, name, password);
    }

    /**
     * Requests only the head code with request code 0. The head leaves the list only on a full
     * grant, so a refusal leaves it in place for the next attempt. With nothing pending, the
     * storage checks follow.
     */
    private void requestNextPermission() {
        if (pendingPermissions.size() > 0) {
            PermissionHelper.requestPermissionCode(this, pendingPermissions.get(0), 0);
        } else {
            checkSdCard();
        }
    }

    private void setProgressText(String title) {
        progressText.setText(title);
    }

    /**
     * The general rationale is rendered as HTML and cannot be cancelled. Accepting starts the
     * requests; declining does nothing, so the list stays pending and login buttons later show
     * showPermissionDialog. The flag is cleared when the dialog is shown, not when a button is
     * pressed, so the rationale appears once per activity instance.
     */
    private void showPermissionRationale() {
        String rationale = PermissionHelper.getRationale(PermissionHelper.CODE_GENERAL);
        new MaterialDialog.Builder(this)
        .title("尊敬的用户，最最剧场需要一些基本权限来保证正常运行：")
        .content(Html.fromHtml(rationale))
        .cancelable(false)
        .positiveText("好的，开始授权").negativeText("")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
        .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                requestNextPermission();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            }
        })
        .show();
        permissionPending = false;
    }

    /**
     * Explains the given permission. When can_request is true, the positive button requests the
     * head again; otherwise it opens the app settings page, whose return re-runs the check. The
     * negative button only closes the dialog.
     */
    private void showPermissionDialog(int code, final boolean can_request) {
        String rationale = PermissionHelper.getRationale(code);
        new MaterialDialog.Builder(this)
        .content(rationale)
        .cancelable(false)
        .positiveText((can_request) ? "" : "")
        .negativeText("")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
        .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (can_request) {
                    requestNextPermission();
                } else {
                    openAppSettings();
                }
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            }
        })
        .show();
    }

    /**
     * Swaps the form for the slogan and spinner. Clearing the title and action animations first
     * stops leftover fill-after animations from overriding the new visibilities. An empty text
     * keeps whatever progress text was already shown.
     */
    private void showProgress(String loading_text) {
        hideKeyboard();

        socialLoginGroup.setVisibility(View.GONE);
        titleText.clearAnimation();
        titleText.setVisibility(View.INVISIBLE);
        titleText.invalidate();
        editGroup.setVisibility(View.INVISIBLE);

        sloganImage.setVisibility(View.VISIBLE);

        actionGroup.clearAnimation();
        actionGroup.setVisibility(View.GONE);
        progressGroup.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(loading_text)) {
            progressText.setText(loading_text);
        }
    }

    /**
     * Shown on first run and cannot be cancelled. The two clickable spans cover character ranges
     * 22 to 28 and 30 to 34, which are the two bracketed document titles in the message, so any
     * edit to the text before them must move these offsets. Accepting stores the flag, starts
     * services, forces the share SDK setup and begins the permission walk; refusing closes the
     * activity.
     */
    private void showUserAgreementDialog() {
        SpannableString message = new SpannableString("您将使用最最剧场提供的服务，需要阅读并同意《用户使用协议》《隐私政策》后才可继续使用。为方便您的理解，特向您说明如下：\n"
                        + "1. 为向您提供优质的服务，APP在使用过程中需要联网、存储文件；\n"
                        + "2. 在使用配音等功能时，APP会申请录音权限，您有权拒绝或取消授权；\n"
                        + "3. 未经您的同意，我们不会将您的信息对外披露或向第三方提供；");
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUserAgreement();
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.zzplay_main_color));
                ds.setUnderlineText(true);
            }
        }, 22, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacyPolicy();
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.zzplay_main_color));
                ds.setUnderlineText(true);
            }
        }, 30, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MaterialDialog.Builder(this)
            .cancelable(false)
            .title("")
            .titleGravity(GravityEnum.CENTER)
            .content(message)
            .positiveText("")
            .negativeText("不同意并退出")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    AppPreferences.setGlobalHintShown(true, "hint_user_agreement");
                    CiDaoApplication.initServices();
                    initShareSdk(ActivityLogin.this, true);
                    checkPermissionsAndContinue();
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            })
            .show();
    }

    private void initShareHelper() {
        shareHelper = AuthAction.create(this);
    }

    /** True when the user started the course's launcher entry (the CourseStart alias). */
    private boolean isCourseStart() {
        return new ComponentName(this, getPackageName() + ".CourseStart").equals(getIntent().getComponent());
    }

    /**
     * Logs in with whatever credentials PresenterHolder holds. Success and failure both end as an
     * ErrorInfo event, handled by onEvent(ErrorInfo), which either opens the main screen or shows
     * a retry dialog.
     */
    private void syncAccount() {
        if (isCourseStart()) {
            // The course logs in through the notebook sync, which brings the user's books; its
            // result comes back as the ErrorInfo the login posts.
            FilterHolder.getFilter().start(false, new SyncRunner.SyncListener() {
                @Override
                public void onStart() {
                    showProgress("");
                }

                @Override
                public void onProgress(int percentage, String msg) {
                    setProgressText(msg);
                }

                @Override
                public void onFinish() {
                    // The form is restored only if the activity is not already closing, for
                    // example after a successful sync moved on to the main screen.
                    showLoginForm(!isFinishing());
                }
            });
            return;
        }
        RetryingTask syncTask = new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {
                showProgress("");
            }

            @Override
            public boolean attempt() {
                // Set before each attempt, and the startup log in onPreparationDone reads it. The
                // login uses the effective stored credentials, the default note type and the
                // stored identity key.
                AppPreferences.setVersionDataEnsured(true);
                String e_mail = PresenterHolder.get().getEffectiveEmail();
                String password = PresenterHolder.get().getEffectivePassword();
                boolean res = PresenterHolder
                        .get()
                        .Login(e_mail,
                                password,
                                AppPreferences.getDefaultNoteType(), AppPreferences.getIdentifyMkey(),
                                "")
                ;
                return res;
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Progress is hidden without restoring the form, because the ErrorInfo(0,
                    // "direct") posted next makes onEvent open the main screen.
                    showLoginForm(false);
                    AppUtil.logDebug("s_sync_succ");
                    EventBus.getDefault().post(new ErrorInfo(0, "direct"));
                } else {
                    // On failure the form returns, and the error code and localized message from
                    // ErrorMessages go out as an ErrorInfo event, whose handler picks the dialog
                    // for that code.
                    showLoginForm(true);
                    AppUtil.logDebug(String.format("Fail to Login! %s",
                            PresenterHolder.get().ErrorMsg()));
                    String error_msg = ErrorMessages.getLocalizedError();
                    int error_code = ErrorMessages.getErrorCode();
                    if (error_code == 18) {
                        AppUtil.logDebug("s_login_fail");
                        EventBus.getDefault().post(new ErrorInfo(error_code, error_msg));
                    } else {
                        AppUtil.logDebug("s_error_code_msg");
                        EventBus.getDefault().post(new ErrorInfo(error_code, error_msg));
                    }
                }
            }
        });
        syncTask.execute();
    }

    /**
     * Closes any exit dialog first so it is not left attached to a finishing activity. The target
     * screen depends on whether the course launcher alias started this activity.
     */
    private void goToMain() {
        dismissExitDialog();
        Intent intent = new Intent(ActivityLogin.this, isCourseStart() ? ActivityMainU1.class : MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * Looks up every view; the casts must match the layout types. The checkbox listeners are
     * attached before setChecked, so restoring the stored flag may fire onCheckedChanged, which
     * writes the same value back. The prefix labels forward taps through performClick, so tapping
     * the label toggles the box and fires the listener.
     */
    private void bindViews() {
        emailField = (EditText) findViewById(R.id.emailEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);
        nameField = (EditText) findViewById(R.id.nameEditText);
        titleText = (TextView) findViewById(R.id.loginOrRegisterTextView);
        actionPositiveButton = (Button) findViewById(R.id.actionPostiveButton);
        actionNegativeButton = (Button) findViewById(R.id.actionNegativeButton);
        cannotLoginText = (TextView) findViewById(R.id.cannotLoginTextView);
        introHintText = (TextView) findViewById(R.id.introHintTextView);
        cannotLoginPolicyGroup = (ViewGroup) findViewById(R.id.cannotLoginPolicyGroup);
        introPolicyGroup = (ViewGroup) findViewById(R.id.introPolicyGroup);
        userAgreementText = (TextView) findViewById(R.id.user_agreement_text);
        privacyPolicyText = (TextView) findViewById(R.id.privacy_policy_text);
        cannotLoginUserAgreementText = (TextView) findViewById(R.id.cannot_login_user_agreement_text);
        cannotLoginPrivacyPolicyText = (TextView) findViewById(R.id.cannot_login_privacy_policy_text);
        qqButton = (Button) findViewById(R.id.qqButton);
        weiboButton = (Button) findViewById(R.id.weiboButton);
        wechatButton = (Button) findViewById(R.id.wechatButton);
        socialTextGroup = (ViewGroup) findViewById(R.id.socialTextGroup);
        wechatPointer = (ImageView) findViewById(R.id.wechatPointerImageView);
        weiboPointer = (ImageView) findViewById(R.id.weiboPointerImageView);
        qqPointer = (ImageView) findViewById(R.id.qqPointerImageView);
        editGroup = (ViewGroup) findViewById(R.id.editGroup);
        socialLoginGroup = (ViewGroup) findViewById(R.id.socialLoginGroup);
        actionGroup = (ViewGroup) findViewById(R.id.actionGroup);
        sloganImage = (ImageView) findViewById(R.id.sloganImageView);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressText = (TextView) findViewById(R.id.progress_text);
        userAgreementCheckBox = (CheckBox) findViewById(R.id.user_agreement_checkbox);
        cannotLoginAgreementCheckBox = (CheckBox) findViewById(R.id.cannot_login_user_agreement_checkbox);
        userAgreementCheckBox.setOnCheckedChangeListener(this);
        cannotLoginAgreementCheckBox.setOnCheckedChangeListener(this);
        boolean checked = AppPreferences.isUserAgreed();
        userAgreementCheckBox.setChecked(checked);
        cannotLoginAgreementCheckBox.setChecked(checked);
        findViewById(R.id.agreementPrefix).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                userAgreementCheckBox.performClick();
            }
        });
        findViewById(R.id.cannotLoginAgreementPrefix).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cannotLoginAgreementCheckBox.performClick();
            }
        });
        findViewById(R.id.cannotLoginAgreementGroup).setVisibility(View.INVISIBLE);
    }

    /**
     * Sends every tappable view to onClick, so onClick's guards also cover the IME Go action,
     * which simulates a positive-button click. It then hides the progress view and picks the
     * starting layout. socialType is reset to 0 before setUiState so no pointer is shown there,
     * and the remembered platform's pointer is then shown explicitly. A remembered email opens the
     * email form with the address filled in.
     */
    private void setupListeners() {
        actionPositiveButton.setOnClickListener(this);
        actionNegativeButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        cannotLoginText.setOnClickListener(this);
        introHintText.setOnClickListener(this);

        userAgreementText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        cannotLoginUserAgreementText.setOnClickListener(this);
        cannotLoginPrivacyPolicyText.setOnClickListener(this);

        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionPositiveButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        progressGroup.setVisibility(View.GONE);
        sloganImage.setVisibility(View.GONE);

        int last_identity = PresenterHolder.get().getCachedEmailPlatform();
        socialType = 0;
        switch (last_identity) {
            case 1:
                setUiState(STATE_SOCIAL);
                weiboPointer.setVisibility(View.VISIBLE);
                socialType = last_identity;
                break;
            case 2:
                setUiState(STATE_SOCIAL);
                wechatPointer.setVisibility(View.VISIBLE);
                socialType = last_identity;
                break;
            case 3:
                setUiState(STATE_SOCIAL);
                qqPointer.setVisibility(View.VISIBLE);
                socialType = last_identity;
                break;
            default:
                String last_email = AppPreferences.getLastUserEmail();
                if (TextUtils.isEmpty(last_email)) {
                    setUiState(STATE_SOCIAL);
                } else {
                    setUiState(STATE_EDIT);
                    emailField.setText(last_email);
                }
                break;
        }
    }

    /**
     * Shows the normal selector when QQ or WeChat is installed and a gray image when it is not;
     * the Weibo button is left as it is. Running on each focus gain lets the buttons change after
     * the user installs an app and returns.
     */
    private void updateSocialButtons() {
        if (SocialManager.isPlatformInstalled(this, Platform.QQ)) {
            Drawable qq_button_bg = ContextCompat.getDrawable(this, R.drawable.login_button_qq_seletor);
            qqButton.setBackground(qq_button_bg);
        } else {
            Drawable qq_button_bg = ContextCompat.getDrawable(this, R.drawable.zz_ic_qq_gray);
            qqButton.setBackground(qq_button_bg);
        }
        if (SocialManager.isPlatformInstalled(this, Platform.WECHAT)) {
            Drawable wechat_button_bg = ContextCompat.getDrawable(this, R.drawable.login_button_wechat_selector);
            wechatButton.setBackground(wechat_button_bg);
        } else {
            Drawable wechat_button_bg = ContextCompat.getDrawable(this, R.drawable.zz_ic_wechat_gray);
            wechatButton.setBackground(wechat_button_bg);
        }
    }

    /**
     * Only four moves are animated: social to email form, email form to social, email form to
     * registration, and registration to social. Any other pair does nothing. uiState stays
     * unchanged until a listener on one chosen animation calls setUiState, so input during the
     * animation still sees the old state.
     */
    private void animateToState(final int target_ui_stat) {
        if (target_ui_stat == uiState) {
            return;
        }

        switch (uiState) {
            case STATE_SOCIAL:
                // from social state to edit state
                if (target_ui_stat == STATE_EDIT) {
                    // The edit group is made visible first so the incoming fields can draw their
                    // appear animations inside it.
                    editGroup.setVisibility(View.VISIBLE);

                    Animation socialHintOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation qqIconOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation wechatIconOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation weiboIconOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);

                    Animation emailIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation passwordIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation cannotLoginIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation policyIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation introHintOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation introPolicyOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);

                    Animation actionIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_in);

                    // Outgoing items start between 0 and 300 ms and incoming ones between 400 and
                    // 700 ms. cannotLoginIn is the last appear animation to start, so its end
                    // listener commits the email form.
                    socialHintOut.setStartOffset(0);
                    wechatIconOut.setStartOffset(100);
                    qqIconOut.setStartOffset(100);
                    weiboIconOut.setStartOffset(100);
                    introPolicyOut.setStartOffset(200);
                    introHintOut.setStartOffset(300);
                    emailIn.setStartOffset(400);
                    passwordIn.setStartOffset(500);
                    policyIn.setStartOffset(600);
                    cannotLoginIn.setStartOffset(700);
                    actionIn.setStartOffset(0);

                    crossfadeText(titleText, "");
                    switch (socialType) {
                        case 1:
                            weiboPointer.startAnimation(weiboIconOut);
                            break;
                        case 2:
                            wechatPointer.startAnimation(wechatIconOut);
                            break;
                        case 3:
                            qqPointer.startAnimation(qqIconOut);
                            break;
                    }

                    socialTextGroup.startAnimation(socialHintOut);
                    // Each icon-out animation is started on both the platform's pointer and its
                    // button, so the two move together.
                    wechatButton.startAnimation(wechatIconOut);
                    weiboButton.startAnimation(weiboIconOut);
                    qqButton.startAnimation(qqIconOut);

                    emailField.startAnimation(emailIn);
                    passwordField.startAnimation(passwordIn);

                    cannotLoginText.startAnimation(cannotLoginIn);
                    cannotLoginPolicyGroup.startAnimation(policyIn);

                    introHintText.startAnimation(introHintOut);
                    introPolicyGroup.startAnimation(introPolicyOut);

                    actionGroup.startAnimation(actionIn);

                    cannotLoginIn.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setUiState(STATE_EDIT);
                        }
                    });
                }
                break;
            case STATE_EDIT:
                // from edit state to social state
                if (target_ui_stat == STATE_SOCIAL) {
                    // Reverses the staggering: the email form leaves between 0 and 300 ms and the
                    // social items return between 400 and 700 ms. The social hint's appear
                    // animation, the last to start, commits the social state. The email and
                    // password fields are hidden as soon as their own fades end.
                    hideKeyboard();

                    socialLoginGroup.setVisibility(View.VISIBLE);

                    Animation socialHintIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation qqIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation wechatIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation weiboIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation emailOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation passwordOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation cannotLoginOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation policyOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);

                    Animation introHintIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation introPolicyIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation actionOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_out);

                    socialHintIn.setStartOffset(700);
                    wechatIconIn.setStartOffset(600);
                    qqIconIn.setStartOffset(600);
                    weiboIconIn.setStartOffset(600);
                    introPolicyIn.setStartOffset(500);
                    introHintIn.setStartOffset(400);
                    emailOut.setStartOffset(300);
                    passwordOut.setStartOffset(200);
                    policyOut.setStartOffset(100);
                    cannotLoginOut.setStartOffset(0);
                    actionOut.setStartOffset(0);

                    crossfadeText(titleText, "");
                    switch (socialType) {
                        case 1:
                            weiboPointer.startAnimation(weiboIconIn);
                            break;
                        case 2:
                            wechatPointer.startAnimation(wechatIconIn);
                            break;
                        case 3:
                            qqPointer.startAnimation(qqIconIn);
                            break;
                    }

                    socialTextGroup.startAnimation(socialHintIn);
                    wechatButton.startAnimation(wechatIconIn);
                    weiboButton.startAnimation(weiboIconIn);
                    qqButton.startAnimation(qqIconIn);

                    emailField.startAnimation(emailOut);
                    passwordField.startAnimation(passwordOut);

                    cannotLoginText.startAnimation(cannotLoginOut);
                    cannotLoginPolicyGroup.startAnimation(policyOut);

                    introHintText.startAnimation(introHintIn);
                    introPolicyGroup.startAnimation(introPolicyIn);

                    actionGroup.startAnimation(actionOut);

                    passwordOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            passwordField.setVisibility(View.INVISIBLE);
                        }
                    });

                    emailOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            emailField.setVisibility(View.INVISIBLE);
                        }
                    });

                    socialHintIn.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setUiState(STATE_SOCIAL);
                        }
                    });
                }

                // from edit state to name input state
                else if (target_ui_stat == STATE_NAME_INPUT) {
                    // The title fades through hideWithFade, the cannot-login text leaves at once,
                    // and the name field appears 200 ms later. Its end commits the registration
                    // state, and setUiState's branch for coming from the email form then touches
                    // only a few views.
                    hideKeyboard();

                    Animation nameFieldIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation loginOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    nameFieldIn.setStartOffset(200);
                    loginOut.setStartOffset(0);
                    hideWithFade(titleText);
                    cannotLoginText.startAnimation(loginOut);
                    nameField.startAnimation(nameFieldIn);

                    nameFieldIn.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setUiState(STATE_NAME_INPUT);
                        }
                    });
                }
                break;
            case STATE_NAME_INPUT:
                // from name input state to social state
                if (target_ui_stat == STATE_SOCIAL) {
                    // Same timing as email form to social, plus a fade-out for the name field. The
                    // title fades back in with showTextWithFade because it was left invisible on
                    // the way in. The cannot-login text needs no animation here because it is
                    // already hidden in this state.
                    hideKeyboard();

                    socialLoginGroup.setVisibility(View.VISIBLE);

                    Animation socialHintIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation qqIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation wechatIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation weiboIconIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation emailOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation passwordOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation nameFieldOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);
                    Animation policyOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_disappear);

                    Animation introHintIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);
                    Animation introPolicyIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_appear);

                    Animation actionOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_move_out);

                    socialHintIn.setStartOffset(700);
                    wechatIconIn.setStartOffset(600);
                    qqIconIn.setStartOffset(600);
                    weiboIconIn.setStartOffset(600);
                    introPolicyIn.setStartOffset(500);
                    introHintIn.setStartOffset(400);
                    nameFieldOut.setStartOffset(300);
                    emailOut.setStartOffset(200);
                    passwordOut.setStartOffset(100);
                    policyOut.setStartOffset(0);
                    actionOut.setStartOffset(0);

                    showTextWithFade(titleText, "");
                    switch (socialType) {
                        case 1:
                            weiboPointer.startAnimation(weiboIconIn);
                            break;
                        case 2:
                            wechatPointer.startAnimation(wechatIconIn);
                            break;
                        case 3:
                            qqPointer.startAnimation(qqIconIn);
                            break;
                    }

                    socialTextGroup.startAnimation(socialHintIn);
                    wechatButton.startAnimation(wechatIconIn);
                    weiboButton.startAnimation(weiboIconIn);
                    qqButton.startAnimation(qqIconIn);

                    emailField.startAnimation(emailOut);
                    passwordField.startAnimation(passwordOut);
                    nameField.startAnimation(nameFieldOut);

                    introHintText.startAnimation(introHintIn);
                    introPolicyGroup.startAnimation(introPolicyIn);

                    actionGroup.startAnimation(actionOut);

                    cannotLoginPolicyGroup.startAnimation(policyOut);

                    policyOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            cannotLoginPolicyGroup.setVisibility(View.INVISIBLE);
                        }
                    });

                    passwordOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            passwordField.setVisibility(View.INVISIBLE);
                        }
                    });

                    emailOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            emailField.setVisibility(View.INVISIBLE);
                        }
                    });

                    socialHintIn.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setUiState(STATE_SOCIAL);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Clears the social profile and trace fields so values from an earlier attempt cannot leak
     * into a new login or a feedback report.
     */
    private void resetLoginState() {
        registeredAccount = "";
        screenName = "";
        socialId = "";
        gender = "";
        loginTrace = "login:notset; ";
        errorMessage = "";
    }

    /**
     * Submits a QQ profile as identity 3. The email and password are derived from socialId rather
     * than typed, and the task's socialType is set so a successful registration logs in with the
     * same identity.
     */
    public void submitQqLogin() {
        String userEmail = getSocialEmail(3);
        String password = getSocialPassword(userEmail);
        String userName = screenName;
        String userGen = gender;

        SocialLoginTask socialTask = new SocialLoginTask();
        socialTask.socialType = 3;
        socialTask.execute(userEmail, userName, password, userGen);
    }

    /**
     * Same flow as submitQqLogin, with identity 2 for WeChat.
     */
    public void submitWechatLogin() {
        String userEmail = getSocialEmail(2);
        String password = getSocialPassword(userEmail);
        String userName = screenName;
        String userGen = gender;

        SocialLoginTask socialTask = new SocialLoginTask();
        socialTask.socialType = 2;
        socialTask.execute(userEmail, userName, password, userGen);
    }

    /**
     * Same flow as submitQqLogin, with identity 1 for Weibo.
     */
    public void submitWeiboLogin() {
        String userEmail = getSocialEmail(1);
        String password = getSocialPassword(userEmail);
        String userName = screenName;
        String userGen = gender;

        SocialLoginTask socialTask = new SocialLoginTask();
        socialTask.socialType = 1;
        socialTask.execute(userEmail, userName, password, userGen);
    }

    /**
     * The account email comes from the identity number and the current socialId, so identical
     * inputs always give the same email across runs.
     */
    public String getSocialEmail(int identity) {
        String user_email = AppUtil.buildSocialEmail(identity, socialId);
        return user_email;
    }

    /**
     * The password is derived from the email, so registration and the later login use the same
     * pair without the user typing one.
     */
    public String getSocialPassword(String email) {
        String password = AppUtil.hashSocialEmail(email);
        return password;
    }

    /**
     * Pre-initializes the SDK on every call. Platform keys, file providers and full initialization
     * run only when forced or once the agreement is stored, and the button states are refreshed
     * after that. The accept handler stores the flag before forcing, so the DNS preload also runs
     * on that path.
     */
    public void initShareSdk(Activity anchor, boolean force) {
        SdkInit.preInit(anchor, "", StatTracker.channel);
        if (force || AppPreferences.isGlobalHintShown("hint_user_agreement")) {
            String absolute_path = AppUtil.getVoiceDir();
            ShareConfig.setWechat("", "");
            ShareConfig.setWechatFileProvider(absolute_path);

            ShareConfig.setQq("", "");
            ShareConfig.setQqFileProvider(absolute_path);

            ShareConfig.setSina("", "",
                    "http://sns.whalecloud.com/sina2/callback");
            ShareConfig.setSinaFileProvider(absolute_path);

            SdkInit.setDebugEnabled(false);
            SdkInit.init(anchor, "", StatTracker.channel, 0, "");

            updateSocialButtons();
        }
        if (AppPreferences.isGlobalHintShown("hint_user_agreement")) {
            HttpDnsHelper.preload(this);
        }
    }

    /**
     * Applies the registration checks minus the nickname and minimum-length rules, then records
     * the path, stores the pair and syncs. A LoginMarker event after registration also lands here
     * and reads the fields the user just filled in.
     */
    protected void loginWithEmail() {
        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppHelper.showMessageDialog("您需要先联网", "", false, this);
            return;
        }

        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (email.length() == 0) {
            emailField.requestFocus();
            AppUtil.showToast("请输入您的邮箱");
            return;
        }

        if (password.length() == 0) {
            passwordField.requestFocus();
            AppUtil.showToast("请输入您的密码");
            return;
        }

        if (!AppHelper.isValidEmail(email)) {
            emailField.requestFocus();
            AppUtil.showToast("");
            return;
        }

        if (!AppHelper.isAlphanumeric(password)) {
            AppUtil.showToast("密码只能是字母和数字");
            passwordField.requestFocus();
            return;
        }
        loginTrace = String.format("login:email; ");
        saveCredentialsAndSync(email, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthAction.create(this).onActivityResult(this, requestCode, resultCode, data);
        if (requestCode == 0) {
            checkPermissionsAndContinue();
        }
    }

    @Override
    public void onBackPressed() {
        if (progressGroup != null && progressGroup.getVisibility() == View.VISIBLE) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content("正在登录中，是否退出最最剧场？");
            builder.title("");
            builder.negativeText("").positiveText(getString(R.string.exit)).callback(new ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                }
            });
            builder.cancelable(true);
            exitDialog = builder.build();
            exitDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitDialog = null;
                }
            });
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == userAgreementCheckBox || buttonView == cannotLoginAgreementCheckBox) {
            // apply both button
            userAgreementCheckBox.setChecked(isChecked);
            cannotLoginAgreementCheckBox.setChecked(isChecked);
            AppPreferences.setUserAgreed(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (loggingIn) {
            return;
        }

        switch (v.getId()) {
            case R.id.actionPostiveButton:
            case R.id.loginOrRegisterTextView:
            case R.id.qqButton:
            case R.id.wechatButton:
            case R.id.weiboButton: {
                // check permission
                if (pendingPermissions != null && pendingPermissions.size() > 0) {
                    Integer code = pendingPermissions.get(0);
                    boolean permission_rejected = PermissionHelper.allShouldShowRationale(this, PermissionHelper.getPermissionsForCode(code));
                    showPermissionDialog(code, permission_rejected);
                    return;
                } else if (!AppPreferences.isUserAgreed()) {
                    AppUtil.showToast("需要同意《用户使用协议》和《隐私政策》后才可继续");
                    // True for the title text and the social buttons, which sit next to the
                    // agreement group that shakeAgreement animates.
                    boolean is_social = (R.id.actionPostiveButton != v.getId());
                    shakeAgreement(is_social);
                    return;
                }
            }
        }

        switch (v.getId()) {
            case R.id.actionNegativeButton:
                onNegativeAction();
                break;
            case R.id.actionPostiveButton:
                onPositiveAction();
                break;
            case R.id.loginOrRegisterTextView:
                toggleRegisterMode();
                break;
            case R.id.qqButton:
                loginWithQq();
                break;
            case R.id.user_agreement_text:
            case R.id.cannot_login_user_agreement_text:
                openUserAgreement();
                break;
            case R.id.privacy_policy_text:
            case R.id.cannot_login_privacy_policy_text:
                openPrivacyPolicy();
                break;
            case R.id.wechatButton:
                loginWithWechat();
                break;
            case R.id.weiboButton:
                loginWithWeibo();
                break;
            case R.id.cannotLoginTextView:
            case R.id.introHintTextView:
                openCannotLoginHelp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        bindViews();
        setupListeners();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        if (!AppPreferences.isGlobalHintShown("hint_user_agreement")) {
            showUserAgreementDialog();
        } else {
            checkPermissionsAndContinue();
        }
        initShareSdk(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The auth error callback may post this off the main thread, so the form is restored through
     * runOnUiThread.
     */
    public void onEvent(BackMarker event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoginForm(true);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.get().onPagePause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            } else {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result == -1) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    if (pendingPermissions.size() > 0) {
                        pendingPermissions.remove(0);
                    }
                    requestNextPermission();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CiDaoApplication.setTopActivity(this);
        Analytics.get().onPageResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            boolean read_agreed = AppPreferences.isGlobalHintShown("hint_user_agreement");
            if (read_agreed) {
                updateSocialButtons();
            }
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int whichButton) {
        switch (whichButton) {
            case 0: {
                openForgetPassword();
                break;
            }
            case 1:
                openFeedback();
                break;
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * Registers an email account. It shows progress before starting; on success it records the
     * email, logs analytics and posts LoginMarker so loginWithEmail signs in with the same fields.
     * Error code 37 gets the user-exists message and any other code a built message.
     */
    public class RegisterTask extends AsyncTask<String, String, Boolean> {
        private String email;
        private String password;
        private String nickName;

        @Override
        protected Boolean doInBackground(String... params) {
            email = params[0];
            nickName = params[1];
            password = params[2];
            // The name and password are read from params in the order email, name, password, but
            // the server call takes email, password, name.
            boolean result = ServerApi.registerAccount(email, password, nickName);
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                EventBus.getDefault().post(new EmailHolder(email));
                showLoginForm(false);

                Analytics.get().markNewUser();
                Analytics.get().logConversion("z4_newuser_register_succ", "");

                EventBus.getDefault().post(new LoginMarker());
            } else {
                showLoginForm(true);
                int code = ErrorMessages.getErrorCode();
                if (code == 37) {
                    String error_message = String.format(getString(R.string.s_register_user_exist));
                    AppHelper.showMessageDialog(getString(R.string.s_register_fail), error_message, false,
                            ActivityLogin.this);
                } else {
                    String error_message = AppUtil.buildErrorMessage(code, "");
                    AppHelper.showMessageDialog(getString(R.string.s_register_fail), error_message, false,
                            ActivityLogin.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.s_comm_with_server));
        }
    }

    /**
     * Logs the new-user conversion and shows a 200-coin reward dialog. Only when that dialog is
     * dismissed is LoginMarker posted, which starts the email login.
     */
    public void onRegisterSuccess() {
        Analytics.get().markNewUser();
        Analytics.get().logConversion("z4_newuser_register_succ", "");

        String award_msg = String.format("恭喜你注册成功，获得新用户奖励！获得%d金币。从今天开始，要好好学习日语哦！", 200);
        AppUtil.showGetPointDialog(award_msg, 200, true,
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EventBus.getDefault().post(new LoginMarker());
                    }
                });
    }

    /**
     * Like onRegisterSuccess, but dismissing the reward dialog logs in with the given social
     * identity instead of the email fields.
     */
    public void showWelcomeReward(final int type) {
        Analytics.get().markNewUser();
        Analytics.get().logConversion("z4_newuser_register_succ", "");

        String award_msg = String.format("欢迎来到最最剧场，你获得了新用户奖励！获得%d金币。从今天开始，要好好学习日语哦！", 200);
        AppUtil.showGetPointDialog(award_msg, 200, true,
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loginWithSocialAccount(type);
                    }
                });
    }

    /**
     * Rebuilds the derived email and password for the identity from the current socialId, stores
     * them and syncs, so the social profile must still be loaded.
     */
    public void loginWithSocialAccount(int identity) {
        String user_email = getSocialEmail(identity);
        String password = getSocialPassword(user_email);
        saveCredentialsAndSync(user_email, password);
    }

    /**
     * Registers the social account before logging in. Success logs in with the task's identity.
     * Failure code 37, the code RegisterTask treats as an existing user, also logs in, so new and
     * returning social users reach the same sync. If the activity stopped meanwhile, the result is
     * dropped and the form restored.
     */
    public class SocialLoginTask extends AsyncTask<String, String, Boolean> {
        private String socialEmail;
        private String password;
        private String screenName;
        private String gender;
        /**
         * Must be set before execute; onPostExecute passes it to loginWithSocialAccount.
         */
        public int socialType;

        @Override
        protected Boolean doInBackground(String... params) {
            socialEmail = params[0];
            screenName = params[1];
            password = params[2];
            gender = params[3];
            boolean result = ServerApi.registerSocialAccount(socialEmail, password, screenName, gender);
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!started) {
                AppUtil.showToast("最最剧场已中止社交登录");
                showLoginForm(true);
                return;
            }
            if (result) {
                EventBus.getDefault().post(new EmailHolder(socialEmail));
                showLoginForm(false);

                Analytics.get().markNewUser();
                Analytics.get().logConversion("z4_newuser_register_succ", "");

                loginWithSocialAccount(socialType);

            } else {
                showLoginForm(true);
                int code = ErrorMessages.getErrorCode();
                if (code == 37) {
                    loginWithSocialAccount(socialType);
                } else {
                    String error_message = AppUtil.buildErrorMessage(code, "");
                    AppHelper.showMessageDialog(getString(R.string.s_register_fail), error_message, false, ActivityLogin.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.s_comm_with_server));
        }
    }

    /**
     * True only when the stored email, password, user name and identity key are all non-empty;
     * prefillLoginFields uses it to decide on an automatic sync.
     */
    protected boolean hasSavedCredentials() {
        UserSyncManager dataAdapter = PresenterHolder.get();
        String email = dataAdapter.getStoredEmail();
        String password = dataAdapter.getStoredPassword();
        String nickname = dataAdapter.getStoredUserName();
        String unique_id = AppPreferences.getIdentifyMkey();
        boolean hasCredentials = email.length() > 0 && password.length() > 0 && nickname.length() > 0 && unique_id.length() > 0;
        return hasCredentials;
    }

    /**
     * Sends a feedback report behind a non-cancellable progress dialog. The dialog is built in the
     * constructor, shown in onPreExecute and dismissed in onPostExecute. resultCode starts at 20
     * and is replaced by the server's code; only 0 counts as success.
     */
    private class HelpFixTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;
        int resultCode = 20;

        public HelpFixTask() {
            progressDialog = new ProgressDialog(ActivityLogin.this);
            progressDialog.setMessage(getString(R.string.s_comm_with_server));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String json_extra = params[0];
            String comment = params[1];
            resultCode = ServerApi.submitFeedback(json_extra, comment);
            Boolean success = (resultCode == 0) ? true : false;
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result) {
                AppUtil.showToast("");
            } else {
                AppUtil.showToast("");
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }

    /**
     * Remembers the email of the account just registered.
     */
    public void onEvent(EmailHolder event) {
        registeredAccount = event.email;
    }

    /**
     * Posted after a successful email registration or a reward dialog, and triggers a normal email
     * login from the current fields.
     */
    public void onEvent(LoginMarker event) {
        loginWithEmail();
    }

    /**
     * Handles every login outcome. It clears the file-transfer cancel state and the click block
     * first. Code 18 hides the name field and shows a message. Code 0 records login timing, using
     * the "direct" marker from syncAccount to pick the metric, and opens the main screen. Code 31
     * offers retry, a report or dismissal, and any other code offers retry or dismissal.
     */
    public void onEvent(ErrorInfo event) {
        FileTransfer.clearCancel();
        loggingIn = false;
        int code = event.code;
        String message = event.message;

        switch (code) {
            case 18:
                nameField.setVisibility(View.INVISIBLE);
                nameField.invalidate();
                editGroup.invalidate();
                AppHelper.showMessageDialog("", "",
                        false, this);
                break;
            case 0: {
                Analytics.get().endLoginTimer();
                if (message.equals("direct")) {
                    Analytics.get().logTimeCost("z6_login_direct_succ_time_cost",
                            Analytics.get().getLoginTimeCost());
                } else {
                    Analytics.get().logTimeCost("z6_login_sync_succ_time_cost", Analytics.get()
                            .getLoginTimeCost());
                }
                goToMain();

                break;
            }
            case 31: {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(
                        this);
                builder.title("");
                builder.content(AppUtil.buildErrorMessage(code, message));
                builder.positiveText("")
                        .negativeText("")
                        .neutralText("")
                        .callback(new ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // The report pairs the local error code with the last server
                                // response code from ErrorMessages.
                                int res_code = ErrorMessages.getResponseCode();
                                reportSyncError(code, res_code);
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                // Retry runs the whole sync again with the stored credentials, so
                                // a new ErrorInfo event follows.
                                syncAccount();
                            }
                        });
                builder.cancelable(false);
                builder.build().show();
            }
            break;
            default:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(
                        this);
                builder.title("");
                builder.content(AppUtil.buildErrorMessage(code, message));
                builder.positiveText("").negativeText("")
                        .callback(new ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                syncAccount();
                            }
                        });
                builder.cancelable(false);
                builder.build().show();
                break;
        }
    }
}
