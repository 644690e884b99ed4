/*
 * Shared base for screens that react to share codes copied to the clipboard and that open the play
 * room or card square. When a subclass enables the check, each time the window gains focus the
 * clipboard text is reduced to a ten-character code with a ZZP, ZZV or ZZM prefix. That code is
 * compared with the user's own code and with the last code seen, then offered in a confirmation
 * dialog. Accepting fetches the record through PlayPresenter, tags and saves it in DataRepository,
 * posts it on the EventBus and returns to MainActivity. The open methods first download the play's
 * JSON file and start the target screen only after that succeeds.
 */
package com.bradedex.zzplay.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.ShareInfo;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BaseActivity extends AppCompatActivity {

    /**
     * Off by default; only subclasses that call setShareCheckEnabled(true) get clipboard checks.
     */
    private boolean shareCheckEnabled = false;

    /**
     * Set true right after the dialog is shown and back to false by its dismiss listener, so at
     * most one share dialog is open at a time.
     */
    private boolean shareDialogShowing = false;

    /**
     * Nothing happens when the code is the user's own, when it is invalid (an empty extraction
     * counts as invalid), or when it equals the last stored code.
     */
    private void checkClipboardShareCode() {
        String shareCode = extractShareCode();
        String myShareCode = AppPreferences.getMyShareCode();
        if (!myShareCode.equals(shareCode)) {//判定不是自己的邀请码
            boolean isValidShareCode = isValidShareCode(shareCode);
            if (isValidShareCode) {
                String lastShareCode = AppPreferences.getLastShareCode();
                if (lastShareCode.equals(shareCode)) {//跟上一次检测到的shareCode相同
                    return;
                } else {//跟上一次检测的shareCode不同，并且也不是自己的。
                    // The code is stored as last seen before the dialog appears. The next focus
                    // gain, including the one when this dialog closes, then does not offer it
                    // again, whether the user accepted or not.
                    AppPreferences.setLastShareCode(shareCode);
                    showShareCodeDialog(shareCode);
                }
            }
        }
    }

    /**
     * Valid means a ZZP, ZZV or ZZM prefix and a total length of exactly 10: "ZZP1234567" passes,
     * while "ZZP123" and "ZZP12345678" fail.
     */
    private boolean isValidShareCode(String shareCode) {
        if (!TextUtils.isEmpty(shareCode)) {
            if (shareCode.startsWith("ZZP") || shareCode.startsWith("ZZV") || shareCode.startsWith("ZZM")) {
                if (shareCode.length() == 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The response is handled only when the presenter reports success; a failed request shows
     * nothing.
     */
    public void loadShareData(final String shareCode) {
        PlayPresenter.getPlayByShareCode(BaseActivity.this, shareCode, new PlayPresenter.DataCallback<PlayRecord>() {
            @Override
            public void onResult(boolean result, PlayRecord resultData) {
                if (result) {
                    // The hook runs before the null check, so subclasses see every successful
                    // response, even one with no record.
                    BaseActivity.this.onShareDataLoaded(shareCode, resultData);
                    if (resultData != null) {
                        // Branches are tried in the order ZZP, ZZV, ZZM, and the first match wins;
                        // ZZP and ZZV are matched by containment, ZZM by prefix.
                        if (shareCode.contains("ZZP")) {
                            // A ZZP record already stored as a home page is not saved again; the
                            // user is just taken home.
                            if (DataRepository.isHomePageExists(resultData)) {//已有数据
                                navigateToHome();
                                return;
                            } else {
                                resultData.setTag("share_zzp");
                            }
                        } else if (shareCode.contains("ZZV")) {
                            resultData.setTag("share_zzv");
                        } else if (shareCode.startsWith("ZZM")) {
                            // An existing practice entry for the same play blocks a second save.
                            // Otherwise the record becomes a fresh practice entry with empty share
                            // content and state 0.
                            PlayRecord homePage = DataRepository.getHomePageByPlayAndTag(resultData.getPlayId(), "practice");
                            if (homePage != null) {
                                navigateToHome();
                                return;
                            } else {
                                resultData.setShareContent("");
                                resultData.setTag("practice");
                                resultData.setState(0);
                            }
                        }
                        // Adding the code to the stored list lets the dialog's accept button skip
                        // the fetch next time and go straight home.
                        AppPreferences.addShareCode(shareCode);
                        resultData.setShareCode(shareCode);
                        DataRepository.saveHomePage(resultData);
                        PlayData playData = DataRepository.getPlayById(resultData.getPlayId());
                        // If the play itself is not stored locally, the record is still saved, but
                        // no event is posted and the screen does not move.
                        if (playData != null) {
                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.playData = playData;
                            bundle.userPlayData = null;
                            bundle.playMeta = resultData;
                            EventBus.getDefault().post(new EventModels.PlayMessageBox(bundle));
                            navigateToHome();
                        }
                    } else {
                        AppUtil.showToast("请复制有效的作品ID");
                    }
                }
            }
        });
    }


    /**
     * Empty hook for subclasses, called on every successful lookup before the record is examined
     * or saved.
     */
    public void onShareDataLoaded(String shareCode, PlayRecord homePageData){
    }

    /**
     * Returns silently on null play data. The target screen starts only after the play's JSON file
     * downloads, and a failed download shows nothing.
     */
    public void openPlayRoom(final PlayData playData, final ShareInfo shareInfo, final UserPlayData userPlayData, final GroupMessageItem myPlayMessage, final boolean supportPlayWith, final boolean autoEnterPracticeMode) {
        if (playData == null) {
            return;
        }
        // The base URL is set on the passed object before the download, so the PlayData placed in
        // the intent carries it.
        playData.setDramaBaseUrl("http://media.example/content/drama");
        PlayPresenter.downloadFile(BaseActivity.this, playData.getJsonUrl(), new PlayPresenter.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent(BaseActivity.this, ActivityPlayRoom.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_PLAY_DATA", playData);
                    if (shareInfo != null) {
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_INFO", shareInfo);
                        // The play-with flag is sent only together with share info or user play
                        // data; when both are present it is written twice with the same value.
                        intent.putExtra("com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH", supportPlayWith);
                    }
                    if (userPlayData != null) {
                        intent.putExtra("com.bradedex.zzplay.VAL_USER_PLAY_DATA", userPlayData);
                        intent.putExtra("com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH", supportPlayWith);
                    }
                    if (myPlayMessage != null) {
                        intent.putExtra("com.bradedex.zzplay.VAL_MY_PLAY_MESSAGE", myPlayMessage);
                    }
                    // The practice-mode flag is sent in every case, unlike the optional extras
                    // above.
                    intent.putExtra("com.bradedex.zzplay.VAL_FIRST_AUTO_ENTER_PRACTICE_MODE", autoEnterPracticeMode);
                    startActivity(intent);
                }
            }
        });
    }

    public void openPlayRoomAutoPractice(final PlayData playData, final boolean autoEnterPracticeMode) {
        // This wrapper and the two below it all pass false for play-with support.
        openPlayRoom(playData, null, null, null, false, autoEnterPracticeMode);
    }

    public void openPlayRoomWithShare(final PlayData playData, final ShareInfo shareInfo, final UserPlayData userPlayData) {
        openPlayRoom(playData, shareInfo, userPlayData, null, false, false);
    }

    public void openPlayRoomWithMessage(final PlayData playData, final ShareInfo shareInfo, final UserPlayData userPlayData, final GroupMessageItem myPlayMessage) {
        openPlayRoom(playData, shareInfo, userPlayData, myPlayMessage, false, false);
    }

    /**
     * Follows the same download-then-start flow as openPlayRoom but opens CardSquareActivity. A
     * non-null msgIds must be an ArrayList, because the cast below throws ClassCastException for
     * any other List.
     */
    public void openCardSquareWithMsgIds(final PlayData playData, final ShareInfo shareInfo, final UserPlayData userPlayData, final List<Integer> msgIds) {
        if (playData == null) {
            return;
        }
        playData.setDramaBaseUrl("http://media.example/content/drama");
        PlayPresenter.downloadFile(BaseActivity.this, playData.getJsonUrl(), new PlayPresenter.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent(BaseActivity.this, CardSquareActivity.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_PLAY_DATA", playData);
                    if (shareInfo != null) {
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_INFO", shareInfo);
                    }
                    if (userPlayData != null) {
                        intent.putExtra("com.bradedex.zzplay.VAL_USER_PLAY_DATA", userPlayData);
                    }
                    if (msgIds != null) {
                        intent.putIntegerArrayListExtra("com.bradedex.zzplay.VAL_SPECAIL_MSG_ID_LIST", (ArrayList<Integer>) msgIds);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    public void openCardSquare(final PlayData playData, final ShareInfo shareInfo, final UserPlayData userPlayData) {
        openCardSquareWithMsgIds(playData, shareInfo, userPlayData, null);
    }

    /**
     * Validity is checked again so that direct callers get the toast for a bad code; a valid code
     * arriving while a dialog is already up is ignored.
     */
    public void showShareCodeDialog(final String shareCode) {
        if (isValidShareCode(shareCode)) {
            if (shareDialogShowing) {
                return;
            }
            (new MaterialDialog.Builder(BaseActivity.this))
                    .cancelable(false)
                    .content(String.format("识别到ID：%s\n是否获取该内容？", shareCode))
                    .positiveText("获取内容")
                    .negativeText("取消")
                    .negativeColor(getResources().getColor(R.color.negative_text_color))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // A code already saved by loadShareData is not fetched again; the user
                            // is sent straight home.
                            if (AppPreferences.getShareCodeList() != null && AppPreferences.getShareCodeList().contains(shareCode)) {
                                navigateToHome();
                                return;
                            }
                            loadShareData(shareCode);
                        }
                    }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    shareDialogShowing = false;
                }
            }).show();
            shareDialogShowing = true;
        } else {
            AppUtil.showToast("请复制有效的作品ID");
        }
    }

    /**
     * Returns the whole clipboard text when it is already a valid code. Otherwise it returns the
     * ten characters that start at the first occurrence of the first prefix found, checking ZZP,
     * then ZZV, then ZZM, and "" when nothing fits. For "see ZZP1234567!" the index is 4, and 4 +
     * 10 = 14 fits within 15 characters, giving "ZZP1234567".
     */
    public String extractShareCode(){
        String clipboardText = AppUtil.getClipboardText();
        String shareCode = "";
        if (!TextUtils.isEmpty(clipboardText)) {//判定shareCode格式
            if (isValidShareCode(clipboardText)) {
                shareCode = clipboardText;
            } else if (clipboardText.contains("ZZP")) {
                int index = clipboardText.indexOf("ZZP");
                // The slice needs ten characters from the prefix onward. A prefix too near the end
                // yields "", and the later prefixes are not tried.
                if (index < clipboardText.length() && index + 10 <= clipboardText.length()) {
                    shareCode = clipboardText.substring(index, index + 10);
                }
            } else if (clipboardText.contains("ZZV")) {
                int index = clipboardText.indexOf("ZZV");
                if (index < clipboardText.length() && index + 10 <= clipboardText.length()) {
                    shareCode = clipboardText.substring(index, index + 10);
                }
            } else if (clipboardText.contains("ZZM")) {
                int index = clipboardText.indexOf("ZZM");
                if (index < clipboardText.length() && index + 10 <= clipboardText.length()) {
                    shareCode = clipboardText.substring(index, index + 10);
                }
            }
        }
        return shareCode;
    }

    /**
     * Returns the clipboard text only when the whole text matches the work-code pattern and the
     * presenter resolves it, as a user display id, to a user number above zero. Otherwise it
     * returns "".
     */
    public String getValidShareCode() {
        String clipboardText = AppUtil.getClipboardText();
        if (matchesWorkCode(clipboardText) && PresenterHolder.getPresenter().parseUserDisplayId(clipboardText) > 0) {
            return clipboardText;
        }
        return "";
    }

    /**
     * The anchored pattern must cover the whole text: Z and P in either case, then at least seven
     * letters or digits. So "zp1234567" matches, while "ZP123" and "ZP 1234567" do not; null or
     * empty text returns false.
     */
    public boolean matchesWorkCode(String text) {
        Pattern pattern = Pattern.compile("^[Zz][Pp][A-Za-z0-9]{7,}$");
        if (!TextUtils.isEmpty(text)) {
            if (pattern.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    public void setShareCheckEnabled(boolean enable) {
        this.shareCheckEnabled = enable;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the application's top activity each time it comes to the
        // foreground.
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, such as a return from another app, when the clipboard may have
        // changed.
        if (hasFocus) {
            if (shareCheckEnabled) {
                checkClipboardShareCode();
            }
        }
    }

    /**
     * When the current activity is MainActivity, a SkipEvent is posted instead of starting a new
     * screen. Elsewhere, SINGLE_TOP with CLEAR_TOP returns to an existing MainActivity in the task
     * and closes the screens above it. The extras ask it to show the home page scrolled to the
     * top.
     */
    public void navigateToHome() {
        if (CiDaoApplication.getCurrentActivity() instanceof MainActivity) {
            EventBus.getDefault().post(new EventModels.SkipEvent());
        } else {
            Intent intent = new Intent(BaseActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.zzplay.VAL_NEED_SHOW_HOME_PAGE", true);
            intent.putExtra("com.bradedex.zzplay.VAL_NEED_SCROLL_TO_TOP", true);
            BaseActivity.this.startActivity(intent);
        }
    }
}
