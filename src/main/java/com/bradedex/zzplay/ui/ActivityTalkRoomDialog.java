/*
 * Runs a voice role-play room: a dialog script is parsed into lines and roles, the user picks a
 * role, records their own lines by press-and-hold, and hears the other roles voiced by group
 * members or the standard audio. The script comes from an encrypted JSON file, either a local data
 * file or a cached download for TV rooms, and LoadDataTask then fetches the group's recordings and
 * the user's own submission. rebuildRoleUserMap gives each other role to one member who recorded
 * every line of it. advanceToNextLine steps currentLineIdx through the lines and through negative
 * values for the role-select, start, pre-evaluate and evaluate screens, and updateUiForState shows
 * the panels for each state. Recordings are uploaded one line at a time, collected in
 * completedVoices and submitted with SubmitVoiceTask. Player, recorder and push events arrive
 * through EventBus handlers near the end of the class.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cimi.com.easeinterpolator.EaseExponentialInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.MatchItem;
import com.bradedex.play.module.VideoItem;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.zzplay.module.mp3recorder.Mp3Recorder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.OffsetViewTarget;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.ReminderScheduler;
import com.bradedex.player.tool.VoicePlayer2;
import com.bradedex.zzplay.ui.adapter.MatchChatListAdapter;
import com.bradedex.zzplay.ui.adapter.TalkRoomEvaluateAdapter;
import com.bradedex.zzplay.ui.adapter.TalkRoomRoleAdapter;
import com.bradedex.zzplay.ui.animation.ChatItemAnimator;
import com.bradedex.zzplay.ui.animation.CircleAngleAnimation;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;
import com.bradedex.zzplay.ui.widget.TalkRoomAutoMeasureGridView;

import de.greenrobot.event.EventBus;

import app.archive.AesUtil;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;
import app.player.VocabListHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks on plain views go to the onClick switch, and taps on the evaluate grid go to onItemClick;
 * the record button has its own touch listener instead.
 */
public class ActivityTalkRoomDialog
        extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Default for the room-type intent extra; onCreate finishes the activity when the extra is
     * missing and this value comes back.
     */
    public static final int ROOM_TYPE_UNSET = -1;
    /**
     * Match rooms also post PositionIndexC quest-progress events after a submit and when a
     * finished room loads.
     */
    public static final int ROOM_TYPE_MATCH = 0;
    public static final int ROOM_TYPE_PRACTICE = 1;
    /**
     * TV rooms load their script from a downloaded URL, show the TV frame instead of the full
     * background and use the thick ring and the TV layout of the role list.
     */
    public static final int ROOM_TYPE_TV = 2;
    public static final String HINT_TEXT_1 = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";
    public static final String HINT_TEXT_2 = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    public static final String HINT_TEXT_3 = "已完成全部角色，点击角色头像可以重新练习。";
    public static final String HINT_TEXT_4 = "今天配《%s》，要认真配音哦。%s，就能听到老师的讲解了。";
    public static final String HINT_TEXT_5 = "已完成全部角色，发布扮演就能听到老师的讲解了。";
    public static final String HINT_TEXT_6 = "已完成全部角色，现在可以听老师讲解了。";
    public static final String HINT_TEXT_7 = "开始扮演吧。";
    /**
     * Key given to AesUtil.decrypt by both script loaders, loadRoomFromFile and
     * loadRoomFromDownloadedFile.
     */
    private static final String DECRYPT_KEY = "YOUR_DECRYPT_KEY";
    /**
     * Sent by RewardTask as the evaluation type together with rewardType when asking the server
     * for coins.
     */
    public static final String VOICE_EVAL_TYPE = "voice_eval";
    /**
     * Thirty minutes, 30 × 60 × 1000 = 1,800,000 ms; isTalkGroupTagSucceed only accepts a stored
     * group that was saved less than this long ago.
     */
    public static final int TALK_ROOM_TIME_LIMIT_MS = 30 * 60 * 1000;
    /**
     * Message codes for likeHandler; only MSG_START_RECORD is ever sent, and onPause removes both
     * so a pending press cannot start a recording later.
     */
    public static final int MSG_START_RECORD = 0;
    public static final int MSG_CANCEL_RECORD = 1;
    public static final int HINT_DELAY_MS = 3000;
    /**
     * showLikeToast shows at most one "liked you" toast per 2000 ms, while the like counter is
     * refreshed on every like.
     */
    private static final int LIKE_TOAST_INTERVAL_MS = 2000;

    /**
     * Preference keys for one-time hints; each is set to shown as soon as its hint or tutorial is
     * first displayed, so each appears once per install.
     */
    private final static String HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_HINT = "hint_first_use_match_talk_room_record_hint";
    private final static String HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_BUTTON_HINT = "hint_first_use_match_talk_room_record_button_hint";
    private final static String HINT_FIRST_USE_MATCH_TALK_ROOM_STANDARD_VOICE_HINT = "hint_first_use_match_talk_room_standard_voice_hint";
    private final static String HINT_FIRST_USE_MATCH_TALK_ROOM_START_HINT = "hint_first_use_match_talk_room_start_hint";

    private ImageView cancelSendImage;//正在取消录音的图片
    private TextView recordHintText;//“上滑取消”的提示
    private TextView recordTimerText;//录音倒计时
    private TextView recordTimeoutText;//录音超时提示
    private ArrayList<MatchItem> chatMessages;
    /**
     * Relative script file name and lesson index, used only by non-TV rooms in loadRoomFromFile.
     */
    String dataPath;
    /**
     * Script URL for TV rooms; loadRoomFromDownloadedFile reads the cached copy of this URL.
     */
    String dataUrl;
    int lessonNo;
    /**
     * Pass counter sent to the server when loading messages and sending likes; it is stored in
     * preferences and advanceToNextLine raises it by one each time a pass returns to role
     * selection.
     */
    int playCount;
    /**
     * The user's own submission from the server; its "voice_list" seeds voiceList, and msgType 4
     * marks a full submit, which onVoiceSent sets after posting all roles.
     */
    private GroupMessageItem myMessage;
    private LinearLayout likeNumberGroup;
    private TextView likeNumberText;
    private RecyclerView chatListView;
    /**
     * Upload URLs from the server, indexed by line index; sendRecordedLine and the send-error
     * retry skip uploading when the index is past the end.
     */
    private ArrayList<String> putVoiceUrls;
    private SimpleDraweeView chatBackgroundView;
    private Map<String, MatchItem> voiceMessageMap;
    private ViewGroup tvViewGroup;
    /**
     * Role name to assigned member id, with 0 meaning the standard audio plays; userIdToRole holds
     * the reverse for real members only.
     */
    private Map<String, Integer> roleToUserId;
    private ImageView tvScreenImage;
    private Map<Integer, String> userIdToRole;
    private LinearLayoutManager chatLayoutManager;
    private MatchChatListAdapter chatAdapter;
    private TalkRoomEvaluateAdapter evaluateAdapter;
    private TalkRoomRoleAdapter completeRoleAdapter;
    private ViewGroup startRolePlayView;
    private TextView hintText1;
    private ActionButton roleAvatarButton;
    private ViewGroup voiceRecordingView;
    private ViewGroup evaluateView;
    private int questIdx;
    private ViewGroup selectRoleView;
    private RecyclerView completeRolesList;
    private ViewGroup nextRoleView;
    private ViewGroup allRoleCompleteView;
    /**
     * Group tag from the intent; it keys the stored play count, the file names of recordings and
     * every server call.
     */
    private String talkGroupTag;
    private ViewGroup postVoiceView;
    private ViewGroup teacherClassView;
    private FrameLayout evaluateGridContainer;
    private TalkRoomAutoMeasureGridView evaluateGridView;
    private ViewGroup skipEvaluateView;
    private ActionButton recordActionButton;
    private ActionButton playRecordVoiceButton;
    private ProgressWheel playRecordProgress;
    private ArrayList<GroupMessageItem> reportCandidates;//可以举报的用户列表
    private ActionButton nextActionButton;
    private Mp3Recorder recorder;
    private TextView banTextView;
    private ViewGroup recordStateHintGroup;
    private ImageView recordVoiceHintImage;//显示语音按钮的图片（说话的图片）
    private ImageView recordVolumeHintImage;//显示音量的图片（一个喇叭口，很多的横线）
    /**
     * At most one showcase is kept; dismissShowcase hides and drops it when the user touches the
     * record button or an avatar.
     */
    private ShowcaseView showcaseView = null;
    /**
     * Both auto-play flags start true; autoPlayNext moves past lines after playback and
     * autoPlayVoice plays each new line's voice as soon as it appears.
     */
    boolean autoPlayNext = true;
    boolean autoPlayVoice = true;
    /**
     * True when the current line has a recording, either made now or restored from
     * completedVoices; it decides whether the next button is shown in the record state.
     */
    boolean hasRecordedVoice = false;
    boolean isRecordPlayed = false;
    /**
     * Set once a pass first reaches role selection; after that, choosing a role reloads messages,
     * and onMessagesLoaded no longer downloads group voices or rebuilds the role items.
     */
    boolean isRoleSelectDone = false;
    /**
     * Set after a kept recording is validated; the next button then sends that recording via
     * advanceAfterRecord instead of simply advancing.
     */
    boolean stopAfterRecord = false;
    /**
     * Carries the delayed auto-advance runnables; advanceToNextLine removes all of them first, so
     * a manual advance cancels any pending automatic one.
     */
    Handler uiHandler = new Handler();
    /**
     * Reward code sent by fetchReward: 998 for a full submit, 999 after liking or skipping the
     * evaluation, 1000 at the end of a pass; onRewardReceived resets it to 1000.
     */
    int rewardType = 1000;
    private ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private ArrayList<GroupMessageItem> likedMessages = new ArrayList<>();
    private ArrayList<RoleInfo> likedRoles = new ArrayList<>();
    private ArrayList<RoleInfo> roleItems = new ArrayList<>();
    /**
     * Each entry is [lineIdx, durationSec]; completedVoices is the working set including new
     * uploads, voiceList the set last confirmed by the server, and onVoiceSent copies the first
     * into the second.
     */
    private ArrayList<ArrayList<Number>> completedVoices = new ArrayList<>();//将提交的录音信息
    private ArrayList<ArrayList<Number>> voiceList = new ArrayList<>();//从服务器拉取的录音列表
    /**
     * Set when an upload succeeds; at the end of a pass with no one to evaluate, a submit happens
     * only when this is true and the room can submit online.
     */
    private boolean voicesChanged = false;
    /**
     * Whether the room was already submitted when messages loaded; in offline mode canSubmitOnline
     * returns false when it is true.
     */
    private boolean roomFinishedOnLoad = false;
    /**
     * One of the ROOM_TYPE constants, read from the intent in onCreate.
     */
    private int roomType = -1;
    private String toolbarTitle = "";         //对话标题
    private String themeText = "";            //对话主题
    /**
     * Average record length from the intent; getRecordTimeFactor maps values under 15 to 1 and
     * everything else to 3.
     */
    private int averageRecordLength = 0;
    private int questId = -1;
    private int questDayCount = -1;
    private int questStepIdx = -1;
    private int eventId = 0;
    private int initialDayCount = -1;
    private int initialStepIdx = -1;
    private RoomData roomData = new RoomData();
    private int currentLineIdx = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    /**
     * Index into roomData.roles of the role the user is playing; initRoleItems and
     * refreshRoleSelection move it to the first incomplete role.
     */
    private int currentRoleIdx = 0;
    private boolean isSucceed = false;
    /**
     * Filled by RewardTask off the main thread; onRewardReceived shows its first element as the
     * coins gained.
     */
    private ArrayList rewardList = new ArrayList<>();
    /**
     * Set by likeHandler when the long-press delay expires; onRecordRelease uses it to tell a
     * short tap from a hold.
     */
    private boolean longPressTriggered = false;
    /**
     * Set when the 300-second cap has already stopped the recorder, so releasing the button does
     * not stop it a second time.
     */
    private boolean recordStopped = false;
    private long lastLikeToastTime = 0L;
    // 根据录音音量切换音量图标的等级
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what < 53) {
                recordVolumeHintImage.setImageLevel(1);
            } else if(msg.what < 60) {
                recordVolumeHintImage.setImageLevel(2);
            } else if(msg.what < 66) {
                recordVolumeHintImage.setImageLevel(2);
            } else if(msg.what < 72) {
                recordVolumeHintImage.setImageLevel(3);
            } else if(msg.what < 78) {
                recordVolumeHintImage.setImageLevel(4);
            } else if(msg.what < 80) {
                recordVolumeHintImage.setImageLevel(5);
            } else if(msg.what < 82) {
                recordVolumeHintImage.setImageLevel(6);
            } else if(msg.what < 84) {
                recordVolumeHintImage.setImageLevel(7);
            } else if(msg.what < 86) {
                recordVolumeHintImage.setImageLevel(8);
            } else {
                recordVolumeHintImage.setImageLevel(9);
            }
        }
    };
    /**
     * Re-posted every 100 ms by updateVolumeLevel until clearVolumeCallbacks removes it.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            updateVolumeLevel();
        }
    };
    int recordSeconds = 0;
    private boolean recordFinished = false;
    private Handler timerHandler = new Handler();
    /**
     * Ticks once per second while recording; with the minimum limit of 20 s, seconds 10 to 20 show
     * a countdown from 10 to 0 and second 21 switches to the timeout text.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            ++recordSeconds;
            // The countdown is hidden while the cancel image shows, so sliding up to cancel is not
            // covered by the number.
            if(recordSeconds >= getMaxRecordSeconds(currentLineIdx) - 10 && recordSeconds <= getMaxRecordSeconds(currentLineIdx)) {
                int secondsLeft = getMaxRecordSeconds(currentLineIdx) - recordSeconds;
                recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                recordTimerText.setText(String.valueOf(secondsLeft));
                if(cancelSendImage.getVisibility() != View.VISIBLE) {
                    recordTimerText.setVisibility(View.VISIBLE);
                } else {
                    recordTimerText.setVisibility(View.GONE);
                }
            } else if(recordSeconds > getMaxRecordSeconds(currentLineIdx)) {
                recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                recordHintText.setVisibility(View.GONE);//“上滑取消”的提示
                recordTimerText.setVisibility(View.GONE);//录音倒计时
                cancelSendImage.setVisibility(View.GONE);//正在取消录音的图片
                recordTimeoutText.setVisibility(View.VISIBLE);
            }
            // A hard cap of 300 seconds applies whatever the line's own limit; recordStopped keeps
            // the later button release from stopping the recorder again.
            if (recordSeconds >= 60 * 5) {
                AppUtil.showToast("录音时间过长");
                recordFinished = true;
                recordStopped = true;
                stopRecording();
                return;
            }
            // Only reschedules while recording is still running; stopRecordTimer also removes any
            // pending tick.
            if (!recordFinished) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    // 长按录音按钮后开始录音
    private final Handler likeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reached only when the press lasted the full long-press timeout, because
            // onRecordRelease removes this message on an early release.
            if (msg.what == MSG_START_RECORD) {
                longPressTriggered = true;
                startRecording();
            }
        }
    };

    /**
     * Clears the field after hiding so a later call does nothing; the version check matches the
     * one used when a showcase is created.
     */
    private void dismissShowcase() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(showcaseView != null) {
                showcaseView.hide();
                showcaseView = null;
            }
        }
    }

    /**
     * The horizontal list shows each role with its completion ring; tapping a role selects it by
     * name and calls advanceToNextLine, which from role selection (-2) moves to the start screen
     * (-1).
     */
    private void initCompleteRoleList() {
        SpeedLinearLayoutManager layoutManager
                = new SpeedLinearLayoutManager(this
                , LinearLayoutManager.HORIZONTAL, false);
        completeRolesList.setLayoutManager(layoutManager);
        // Adapter mode 1 is used for TV rooms and 0 for the rest.
        if(roomType == ROOM_TYPE_TV)
            completeRoleAdapter = new TalkRoomRoleAdapter(this, roleItems, 1);
        else
            completeRoleAdapter = new TalkRoomRoleAdapter(this, roleItems, 0);

        completeRolesList.setAdapter(completeRoleAdapter);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int spaceInPixel = (int) getApplicationContext().getResources().getDimension(R.dimen.complete_role_item_space);
        completeRolesList.addItemDecoration(new TalkRoomRoleAdapter.SpaceItemDecoration(spaceInPixel));
        completeRoleAdapter.setItemClickListener(new ItemClickHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int roleIdx) {
                String roleName = roomData.roles.get(roleIdx).name;
                for (int i=0; i<roomData.roles.size(); ++i) {
                    RoleInfo item = roomData.roles.get(i);
                    if (item.name.equals(roleName)) {
                        currentRoleIdx = i;
                        // After the first full pass the group data may have changed, so messages
                        // are fetched again before the new role starts.
                        if(isRoleSelectDone) {
                            loadRoomMessages();
                        }
                        advanceToNextLine();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Points at the avatar of the last chat item, the line just appended; it falls back to a toast
     * when that row is not laid out yet or is not a message row.
     */
    private void showStandardVoiceHint() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RecyclerView.ViewHolder holder = chatListView.findViewHolderForAdapterPosition(chatAdapter.getItemCount()-1);
            if(holder != null && holder instanceof MatchChatListAdapter.MessageViewHolder) {
                ImageView avatarView = ((MatchChatListAdapter.MessageViewHolder) holder).avatarImage;
                int width = avatarView.getWidth();
                int height = avatarView.getHeight();
                showcaseView = new ShowcaseView.Builder(this)
                        .withMaterialShowcase()
                        .setTarget(OffsetViewTarget.withOffset(avatarView, width, height))
                        .setStyle(R.style.CustomShowcaseTheme2)
                        .setContentTitle("点击头像可以播放标准录音")
                        .build();
                showcaseView.hideButton();
                showcaseView.show();

            } else {
                AppUtil.showToast("点击头像可以播放标准录音");
            }
        } else {
            AppUtil.showToast("点击头像可以播放标准录音");
        }
    }

    private void initEvaluateGrid() {
        // The adapter holds likedMessages and likedRoles themselves; rebuildLikedLists refills
        // them in place and updateUiForState notifies the adapter.
        evaluateAdapter = new TalkRoomEvaluateAdapter(this, likedMessages,likedRoles);
        evaluateGridView.setAdapter(evaluateAdapter);
        evaluateGridView.setOnItemClickListener(this);
    }

    // 为其他角色分配已完成该角色全部台词的用户
    private void rebuildRoleUserMap() {
        // Runs each time a role play starts. For every role except the user's own, the first group
        // member who recorded all of that role's lines and holds no other role gets it; roles left
        // over map to 0. For example, if member 7 covers roles A and B, only A gets 7 and B looks
        // for the next member.
        if(roleToUserId == null)
            roleToUserId = new HashMap<>();
        else
            roleToUserId.clear();
        if(userIdToRole == null)
            userIdToRole = new HashMap<>();
        else
            userIdToRole.clear();
        for (int i=0; i<roomData.roles.size(); ++i) {
            String roleName = roomData.roles.get(i).name;
            if(currentRoleIdx != i) {
                for (int j=0; j<groupMessages.size(); ++j) {
                    GroupMessageItem item = groupMessages.get(j);
                    // containsValue keeps one member from being assigned two roles.
                    if(!roleToUserId.containsValue(item.userId) && hasUserRoleVoices(groupMessages.get(j), roomData.roles.get(i))) {
                        roleToUserId.put(roleName, item.userId);
                        userIdToRole.put(item.userId, roleName);
                        break;
                    }
                }
            }
            // The user's own role is skipped above, so it always maps to 0 here, as does any role
            // nobody fully recorded.
            if(!roleToUserId.containsKey(roleName))
                roleToUserId.put(roleName, 0);
        }
    }

    private void showRecordTutorialDialog() {
        // Both indices must be checked before the confirm button is enabled.
        final Set<Integer> selected = new HashSet<>();
        selected.add(0);
        selected.add(1);
        new MaterialDialog.Builder(this)
                .title("录音模仿必读")
                .content("要想做到准确模仿，收获同学们的点赞，你需要做到以下两点。（请勾选所有选项）")
                .items("每一句台词，反复练习",
                        "每一个发音，咬字清晰")
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[0], new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        boolean valid;
                        // A selection is valid only when it has the same size as the required set
                        // and every checked index is in it; with two items, that means both are
                        // checked.
                        if (selected.size() != which.length) {
                            valid = false;
                        } else {
                            valid = true;
                            for (Integer index : which) {
                                if (!selected.contains(index)) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        if (valid) {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                        // Returning true keeps the user's selection in the list.
                        return true;
                    }
                })
                .positiveText("确定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void bindClickListeners() {
        likeNumberGroup.setOnClickListener(this);
        // The listener consumes every event by returning true, so the button's own click handling
        // never runs and all recording goes through these branches.
        recordActionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new press stops every other sound, including the word-list player, so
                    // nothing plays into the microphone.
                    hasRecordedVoice = false;
                    VocabListHolder.getInstance().stopAndReset();
                    VoicePlayer2.getInstance().reset();
                    clearChatSelection();
                    stopChatPlayback();
                    dismissShowcase();
                    AppPreferences.setHintShown(true, HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_BUTTON_HINT);
                    // The first press ever opens the tutorial instead of recording, and returning
                    // before onRecordPress means no recording is scheduled.
                    if (!AppPreferences.isHintShown(HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_HINT)) {
                        AppPreferences.setHintShown(true, HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_HINT);
                        showRecordTutorialDialog();
                        return true;
                    }
                    recordActionButton.setState(ActionButton.State.PRESSED);
                    onRecordPress();
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    recordActionButton.setState(ActionButton.State.NORMAL);
                    onRecordRelease();
                } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    if(recordSeconds > getMaxRecordSeconds(currentLineIdx)) {
                        recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                        recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                        recordHintText.setVisibility(View.GONE);//“上滑取消”的提示
                        recordTimerText.setVisibility(View.GONE);//录音倒计时
                        cancelSendImage.setVisibility(View.GONE);//正在取消录音的图片
                        recordTimeoutText.setVisibility(View.VISIBLE);
                    } else if(recordSeconds >= getMaxRecordSeconds(currentLineIdx) - 10 && recordSeconds <= getMaxRecordSeconds(currentLineIdx)) {
                        int secondsLeft = getMaxRecordSeconds(currentLineIdx) - recordSeconds;
                        if (event.getY() < 0) {
                            recordHintText.setText("松开取消");
                            recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                            recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                            recordTimerText.setVisibility(View.GONE);//录音倒计时
                            cancelSendImage.setVisibility(View.VISIBLE);//正在取消录音的图片
                        } else {
                            recordHintText.setText("上滑取消");
                            recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                            recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                            recordTimerText.setVisibility(View.VISIBLE);//录音倒计时
                            recordTimerText.setText(String.valueOf(secondsLeft));
                            cancelSendImage.setVisibility(View.GONE);//正在取消录音的图片
                        }
                    } else {
                        if (event.getY() < 0) {
                            recordHintText.setText("松开取消");
                            recordVoiceHintImage.setVisibility(View.GONE);//显示语音按钮的图片（说话的图片）
                            recordVolumeHintImage.setVisibility(View.GONE);//显示音量的图片（一个喇叭口，很多的横线）
                            recordTimerText.setVisibility(View.GONE);//录音倒计时
                            cancelSendImage.setVisibility(View.VISIBLE);//正在取消录音的图片
                        } else {
                            recordHintText.setText("上滑取消");
                            recordVoiceHintImage.setVisibility(View.VISIBLE);//显示语音按钮的图片（说话的图片）
                            recordVolumeHintImage.setVisibility(View.VISIBLE);//显示音量的图片（一个喇叭口，很多的横线）
                            recordTimerText.setVisibility(View.GONE);//录音倒计时
                            cancelSendImage.setVisibility(View.GONE);//正在取消录音的图片
                        }
                    }

                }
                return true;
            }
        });
        playRecordVoiceButton.setOnClickListener(this);
        nextActionButton.setOnClickListener(this);
        nextRoleView.setOnClickListener(this);
        postVoiceView.setOnClickListener(this);
        teacherClassView.setOnClickListener(this);
        banTextView.setOnClickListener(this);
        startRolePlayView.setOnClickListener(this);
        roleAvatarButton.setOnClickListener(this);
        evaluateView.setOnClickListener(this);
        skipEvaluateView.setOnClickListener(this);
    }

    /**
     * Called at the end of advanceToNextLine. In the play state, a line with no time range (text
     * only) moves on after 1500 ms unless it is the last line, while a timed line plays its voice;
     * in the record state the line's voice is played as a sample.
     */
    private void autoAdvanceAfterPlay() {
        if(uiState == UI_STATE.VOICE_PLAY_STATE) {
            TalkLine line = roomData.lines.get(currentLineIdx);
            if ((TextUtils.isEmpty(line.startTime) || TextUtils.isEmpty(line.endTime))) {
                if(autoPlayNext && currentLineIdx != roomData.lines.size() - 1) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            advanceToNextLine();
                        }
                    }, 1500);
                }
            } else {
                if(autoPlayVoice) {
                    playCurrentVoice();
                }
            }
        } else if(uiState == UI_STATE.VOICE_RECORD_STATE) {
            if(autoPlayVoice) {
                playCurrentVoice();
            }
        }
    }

    private void showRecordSampleHint() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The button's own size is used as the offset so the highlight covers the button.
            int width = recordActionButton.getWidth();
            int height = recordActionButton.getHeight();
            showcaseView = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setTarget(OffsetViewTarget.withOffset(recordActionButton, width, height))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle("模仿录音示范，进行对话")
                    .build();
            showcaseView.hideButton();
            showcaseView.show();

        } else {
            AppUtil.showToast("模仿标准录音示范，进行对话");
        }
    }

    /**
     * The title set here is replaced by toolbarTitle each time updateUiForState runs.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("语音室");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The separate shadow view is shown only below Lollipop.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
    }

    private void showStartRolePlayHint() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The highlight spans the full screen width and the start panel's height from the
            // dimension resource.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int height = (int) getApplicationContext().getResources().getDimension(R.dimen.before_role_play_view_height);
            int width = dm.widthPixels;
            showcaseView = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setTarget(OffsetViewTarget.withOffset(startRolePlayView, width, height))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle("点击开始扮演角色")
                    .build();
            showcaseView.hideButton();
            showcaseView.show();

        } else {

            AppUtil.showToast("点击开始扮演角色。");
        }

    }

    /**
     * Own content and entries without a user name or with id 0, which are standard audio, are
     * refused with a toast; otherwise a dialog naming the role and member asks to confirm a report
     * costing 10 coins.
     */
    private void showReportDialog(final GroupMessageItem message, final int lineIdx) {
        if(message != null) {
            if(isOwnUser(message.userId)) {
                AppUtil.showToast("不能举报属于自己的内容");
            } else if(!TextUtils.isEmpty(message.userName) && message.userId != 0) {
                new MaterialDialog.Builder(this)
                        .title("举报")
                        .content(String.format("%s（%s饰）不认真朗读，我要举报。举报操作将花费%d金币。",
                                userIdToRole.get(message.userId), message.userName, 10))
                        .positiveText("举报")
                        .negativeText("取消")
                        .cancelable(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                confirmReport(message, lineIdx);
                            }
                        }).show();
            } else {
                AppUtil.showToast("不能举报标准音");
            }
        }
    }

    /**
     * Rebuilds the role items from the server-confirmed voiceList; isPosted is set only when the
     * user's submission is a full submit (type 4), and currentRoleIdx moves to the first
     * incomplete role or stays as it was when all are complete.
     */
    private void initRoleItems() {
        roleItems.clear();
        int i = 0;
        for (int j=0; j<roomData.roles.size(); ++j) {
            RoleInfo role = roomData.roles.get(j);
            boolean complete = role.isComplete = isRoleComplete(voiceList, role);
            if(myMessage != null && myMessage.msgType == 4 && complete) {
                role.isPosted = true;
            } else {
                role.isPosted = false;
            }
            roleItems.add(role);
        }
        for (; i<roleItems.size(); ++i) {
            if(!roleItems.get(i).isComplete) {
                currentRoleIdx = i;
                break;
            }
        }
    }

    /**
     * Lets the user pick which member to report, limited to roles heard so far. A role with an
     * avatar file not yet cached is left out this time while the download starts. Choosing an
     * entry reports that member's latest line at or before the current line.
     */
    private void showReportTargetDialog() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                dialog.dismiss();
                // reportCandidates and the adapter rows are added together, so a row index is also
                // the candidate index.
                if(index < reportCandidates.size()) {
                    GroupMessageItem candidate = reportCandidates.get(index);
                    for (int i=currentLineIdx; i>=0; --i) {
                        if(chatMessages.get(i).userId == candidate.userId) {
                            showReportDialog(candidate, i);
                            return;
                        }
                    }
                }
            }
        });
        if(reportCandidates == null)
            reportCandidates = new ArrayList<>();
        else
            reportCandidates.clear();
        Map<String, Integer> reportRoles = new HashMap<>();
        // Walks back from the current line, so only roles already reached, voiced by a real member
        // (id not 0), are collected.
        for (int i=currentLineIdx; i>=0; --i) {
            String roleName = roomData.lines.get(i).role;
            if(roleToUserId.containsKey(roleName)) {
                int userId = roleToUserId.get(roleName);
                if(!reportRoles.containsKey(roleName) && userId != 0 && !roomData.roles.get(currentRoleIdx).equals(roleName)) {
                    reportRoles.put(roleName, userId);
                }
            }
        }
        for (int i=0; i<roomData.roles.size(); ++i) {
            RoleInfo role = roomData.roles.get(i);
            if(reportRoles.containsKey(role.name)) {
                GroupMessageItem target = null;
                for (int j=0; j<groupMessages.size(); ++j) {
                    GroupMessageItem message = groupMessages.get(j);
                    if(message.userId == reportRoles.get(role.name)) {
                        target = message;
                        break;
                    }
                }
                if(target != null) {
                    if(!TextUtils.isEmpty(role.avatarName)) {
                        int avatarResId = AppUtil.getDrawableResId(role.avatarName);
                        if(avatarResId != 0) {
                            reportCandidates.add(target);
                            adapter.add(new MaterialSimpleListItem.Builder(this)
                                    .content(String.format("%s（%s 饰）", role.name, target.userName))
                                    .icon(avatarResId)
                                    .build());
                        }
                    } else if(!TextUtils.isEmpty(role.avatarUrl)) {
                        String path = VoicePlayer2.getCachePath(role.avatarUrl);
                        File f = new File(path);
                        // The download runs in the background and its result is not awaited, so
                        // this role is missing from this dialog.
                        if(!f.exists()) {
                            new AvatarDownloadTask(role.avatarUrl, path).execute();
                        } else {
                            Drawable drawable = Drawable.createFromPath(f.getAbsolutePath());
                            reportCandidates.add(target);
                            adapter.add(new MaterialSimpleListItem.Builder(this)
                                    .content(String.format("%s（%s 饰）", role.name, target.userName))
                                    .icon(drawable)
                                    .build());
                        }
                    }
                }
            }
        }
        if(reportRoles.size() > 0) {
            new MaterialDialog.Builder(this)
                    .title("举报哪一位同学")
                    .adapter(adapter, null)
                    .show();
        } else {
            AppUtil.showToast("没有可举报的对象");
        }
    }

    /**
     * Same recomputation as initRoleItems, but a role that was incomplete before and is complete
     * now also posts an IndexEvent.
     */
    private void refreshRoleSelection() {
        roleItems.clear();
        int i = 0;
        for (int j=0; j<roomData.roles.size(); ++j) {
            RoleInfo role = roomData.roles.get(j);
            boolean wasComplete = role.isComplete;
            boolean complete = isRoleComplete(voiceList, role);
            role.isComplete = complete;
            if(myMessage != null && myMessage.msgType == 4 && complete) {
                role.isPosted = true;
            } else {
                role.isPosted = false;
            }
            // A role that has just become complete posts its index as an IndexEvent, which plays
            // the ring animation for that role.
            if(!wasComplete && complete) {
                EventBus.getDefault().post(new EventModels.IndexEvent(j));
            }
            roleItems.add(role);
        }
        for (; i<roleItems.size(); ++i) {
            if(!roleItems.get(i).isComplete) {
                currentRoleIdx = i;
                break;
            }
        }
        if(!isRoleSelectDone) {
            // During the first pass the list scrolls to the current role only when its index is 3
            // or more.
            if(currentRoleIdx > 2 && currentRoleIdx < roleItems.size()) {
                completeRolesList.smoothScrollToPosition(currentRoleIdx);
            }
        }
    }

    /**
     * Confirming throws away recordings not yet submitted by resetting completedVoices to the
     * confirmed voiceList, then returns to role selection (-2).
     */
    private void showAbortDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
                .negativeText("取消")
                .positiveText("中止")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        completedVoices.clear();
                        completedVoices.addAll(voiceList);
                        stopAllPlayback();
                        currentLineIdx = -2;
                        uiState = UI_STATE.SELECT_ROLE_STATE;
                        updateUiForState();
                    }
                }).show();
    }

    /**
     * Builds the evaluation grid data: one entry per role assigned to a real member (id above 0),
     * in role order. Every role name must already be a key in roleToUserId, which
     * rebuildRoleUserMap ensures, since the Integer is unboxed.
     */
    private void rebuildLikedLists() {
        likedMessages.clear();
        likedRoles.clear();
        for (int i=0; i<roomData.roles.size(); ++i) {
            RoleInfo role = roomData.roles.get(i);
            int userId = roleToUserId.get(role.name);
            if(userId > 0) {
                for (int j=0; j<groupMessages.size(); ++j) {
                    GroupMessageItem item = groupMessages.get(j);
                    if(item.userId == userId) {
                        likedMessages.add(item);
                        likedRoles.add(role);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A room with no roles counts as complete.
     */
    private boolean areAllRolesComplete(ArrayList<ArrayList<Number>> voiceList) {
        for (int i=0; i<roomData.roles.size(); ++i) {
            RoleInfo role = roomData.roles.get(i);
            if (!isRoleComplete(voiceList, role))
                return false;
        }
        return true;
    }

    private void showExitDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
                .negativeText("取消")
                .positiveText("退出")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finish();
                    }
                }).show();
    }

    private boolean isInitialDay() {
        // True while the quest day count still equals the value saved in onCreate.
        return initialDayCount == questDayCount;
    }

    private boolean hasLocalVoice(String roleName, int lineIdx) {
        String path = getRecordPath(roleName, lineIdx);
        File f = new File(path);
        return f.exists();
    }

    /**
     * Stops every other playback first, then records to the temporary path; the IdResult handler
     * later renames or deletes that file.
     */
    private void startRecording() {
        VocabListHolder.getInstance().stopAndReset();
        VoicePlayer2.getInstance().reset();
        clearChatSelection();
        stopChatPlayback();
        stopPlayProgress();
        TalkLine line = roomData.lines.get(currentLineIdx);
        startRecorder(getTempVoicePath(line.role, line.lineIdx));
    }

    /**
     * The member must have a voice for every line of the role; a role with no lines returns true.
     */
    private boolean hasUserRoleVoices(GroupMessageItem message, RoleInfo role) {
        for (int i=0; i<role.lineIndices.size(); ++i) {
            int lineIdx = role.lineIndices.get(i);
            String key = String.format("user_id%d-line_idx-%d", message.userId, lineIdx);
            if(!voiceMessageMap.containsKey(key))
                return false;
        }
        return true;
    }

    private void showSendBlockedDialog() {
        MaterialDialog.Builder dlgBuilder = new MaterialDialog.Builder(this)
                .title("无法发送语音").content("您是不是之前的朗读都不够认真啊。要是还想参与活动的话，联系客服吧。")
                .cancelable(false)
                .positiveText("联系客服").negativeText("取消").neutralText("放弃语音室")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppUtil.showContactDialog(ActivityTalkRoomDialog.this, "TalkRoom");
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Quest progress is posted only when both indices came from the intent,
                        // that is, both are 0 or more.
                        if (questIdx >= 0 && questStepIdx >= 0) {
                            EventBus.getDefault().post(new EventModels.PositionIndexC(questIdx, questStepIdx));
                        }
                        finish();
                    }
                });
        dlgBuilder.show();
    }

    private void loadLikeList() {
        // The server list is fetched only when the user has received at least one like in total.
        if(getTotalLikeCount() > 0) {
            new LikeListTask("正在加载获赞列表").execute();
        } else {
            showLikeInfo();
        }
    }

    private void stopRecording() {
        stopRecorder();
    }

    private void updatePlaybackUi(int lineIdx) {
        // Reached from StopCodeEvent with the position that just finished playing.
        boolean lineIsSelected = lineIdx == currentLineIdx;
        // When the finished item is the current line in the play state, the next button shows, and
        // unless this is the last line the room moves on after 700 ms.
        if((uiState == UI_STATE.VOICE_PLAY_STATE ||
                (uiState == UI_STATE.VOICE_RECORD_STATE && hasRecordedVoice && isRecordPlayed)) && lineIsSelected) {
            nextActionButton.setVisibility(View.VISIBLE);
            if(autoPlayNext && currentLineIdx != roomData.lines.size() - 1) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceToNextLine();
                    }
                }, 700);
            }
        }

        // The record-button hint is shown once, the first time a sample finishes on a line not
        // recorded yet.
        if(uiState == UI_STATE.VOICE_RECORD_STATE && !hasRecordedVoice
                && !AppPreferences.isHintShown(HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_BUTTON_HINT)) {
            AppPreferences.setHintShown(true, HINT_FIRST_USE_MATCH_TALK_ROOM_RECORD_BUTTON_HINT);
            showRecordSampleHint();
        }
    }

    private boolean hasLikedMessages() {
        return likedMessages.size() > 0;
    }

    /**
     * Only the first element, the line index, of each entry is compared; a null or empty list has
     * no lines.
     */
    private boolean containsLine(ArrayList<ArrayList<Number>> completedVoices, int lineIdx) {
        if(completedVoices == null)
            return false;
        for (int i=0;i<completedVoices.size();++i) {
            ArrayList<Number> voiceSet = completedVoices.get(i);
            if(voiceSet.size() > 0 && voiceSet.get(0).intValue() == lineIdx)
                return true;
        }
        return false;
    }

    /**
     * Runs on IdNotice and restores the recording overlay to its default look: microphone and
     * volume shown, volume level 1, "slide up to cancel" text.
     */
    private void resetRecordHintViews() {
        this.recordVoiceHintImage.setVisibility(View.VISIBLE);//显示语音按钮的图片（说话的图片）
        this.recordVolumeHintImage.setVisibility(View.VISIBLE);//显示音量的图片（一个喇叭口，很多的横线）
        this.recordVolumeHintImage.setImageLevel(1);
        this.recordHintText.setVisibility(View.VISIBLE);//“上滑取消”的提示
        this.recordHintText.setText("上滑取消");
        this.cancelSendImage.setVisibility(View.GONE);//正在取消录音的图片
        this.recordTimerText.setVisibility(View.GONE);//录音倒计时
        this.recordTimeoutText.setVisibility(View.GONE);//录音超时提示
        this.recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * All of the role's line indices must appear in the given list; a role with no lines counts as
     * complete.
     */
    private boolean isRoleComplete(ArrayList<ArrayList<Number>> voiceList, RoleInfo role) {
        for (int j=0; j<role.lineIndices.size(); ++j) {
            int lineIdx = role.lineIndices.get(j);
            if(!containsLine(voiceList, lineIdx))
                return false;
        }
        return true;
    }

    private void resetChatMessages() {
        if(chatMessages == null)
            chatMessages = new ArrayList<>();
        else
            chatMessages.clear();

        // The adapter is emptied and given the cleared list, and scrolling to the end then keeps
        // the view at the bottom for the next message.
        chatAdapter.clearMessages();
        chatAdapter.setMessages(chatMessages);
        scrollChatToBottom();
    }

    private void handleUserLike(JSONObject data) {
        String userName = data.optString("user_name");
        JSONArray likes = data.optJSONArray("like_msg_list");
        // A payload increments the pending count and shows the toast at most once, for the first
        // entry matching the user's own number.
        for (int i=0; i<likes.length(); ++i) {
            if(likes.optJSONObject(i).optInt("user_id") == PresenterHolder.getInstance().getUserNumber()) {
                PresenterHolder.getInstance().incrementPendingCount();
                showLikeToast(userName);
                break;
            }
        }
    }

    private void deleteTempVoice() {
        TalkLine line = roomData.lines.get(currentLineIdx);
        String path = getTempVoicePath(line.role, line.lineIdx);
        File f = new File(path);
        if(f.exists()) {
            f.delete();
        }
    }

    /**
     * Used from the evaluate grid (line -3). Online it submits with no liked messages and advances
     * when the send succeeds; offline it only fetches the reward and advances, which moves -3 to
     * -2, role selection.
     */
    private void skipEvaluate() {
        if(canSubmitOnline()) {
            ArrayList<GroupMessageItem> messages = new ArrayList<>();
            rewardType = 999;
            SubmitVoiceTask task = new SubmitVoiceTask("通信中");
            task.submitMode = PresenterHolder.getInstance().getNextUserVoiceId();
            task.voiceList = completedVoices;
            task.messageList = messages;
            task.groupTag = talkGroupTag;
            task.isComplete = false;
            task.execute();
        } else {
            rewardType = 999;
            fetchReward();
            advanceToNextLine();
        }
    }

    /**
     * Indices outside the line list do nothing. Non-TV rooms load the background through Fresco,
     * in this order: a bundled drawable named by backgroundName, the cached file, then the cache
     * proxy URL; TV rooms show a bundled image or a decoded cached file, downloading it first when
     * needed.
     */
    private void showLineImage(int position) {
        if(position >= 0 && position <= roomData.lines.size() - 1) {
            TalkLine line = roomData.lines.get(position);
            if(roomType != ROOM_TYPE_TV) {
                chatBackgroundView.setVisibility(View.VISIBLE);
                tvViewGroup.setVisibility(View.GONE);
                String path = VoicePlayer2.getCachePath(line.backgroundUrl);
                File f = new File(path);
                Uri uri;
                if(!TextUtils.isEmpty(line.backgroundName)) {
                    int resId = AppUtil.getDrawableResId(line.backgroundName);
                    uri = resId == 0 ? Uri.parse(DownloadCache.getCache().getProxyUrl(line.backgroundUrl))
                            : AppUtil.buildResUri(resId);
                } else {
                    uri = f.exists() ? Uri.fromFile(f)
                            : Uri.parse(DownloadCache.getCache().getProxyUrl(line.backgroundUrl));
                }
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();
                chatBackgroundView.setHierarchy(hierarchy);
                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                        if(imageInfo == null)
                            return;
                        // The view takes the image's ratio once it loads; for example 1280 × 720
                        // gives 1.78.
                        setAspectRatio(chatBackgroundView, imageInfo.getWidth(), imageInfo.getHeight());
                    }
                };
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(uri)
                        .build();
                chatBackgroundView.setController(controller);
            } else {
                chatBackgroundView.setVisibility(View.GONE);
                tvViewGroup.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(line.backgroundName)) {
                    int resId = AppUtil.getDrawableResId(line.backgroundName);
                    if(resId != 0) {
                        tvScreenImage.setImageResource(resId);
                    }
                } else if(!TextUtils.isEmpty(line.backgroundUrl)) {
                    final String path = VoicePlayer2.getCachePath(line.backgroundUrl);
                    File f = new File(path);
                    if(!f.exists()) {
                        new AvatarDownloadTask(line.backgroundUrl, path, new Runnable() {
                            @Override
                            public void run() {
                                File f = new File(path);
                                if(f.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                    tvScreenImage.setImageBitmap(bitmap);
                                }
                            }
                        }).execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        tvScreenImage.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    private void initMatchRoom() {
        // On failure the room cannot continue, so the only choice is an un-cancellable dialog that
        // finishes the activity.
        if(loadRoomFromDownloadedFile()) {
            showLineImage(0);
            loadRoomMessages();
        } else {
            new MaterialDialog.Builder(this)
                    .content("数据加载失败，请退出重新进入")
                    .negativeText("确定")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }

    private void startRecordTimer() {
        // The first tick comes one second after recording starts.
        recordSeconds = 0;
        recordFinished = false;
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void updateLikeCount() {
        // Shows earlier likes and likes in this room; a total of 12 with 5 current gives "7, 5".
        int likeCount = getLikeCount();
        int previousLikeCount = getTotalLikeCount() - likeCount;
        likeNumberText.setText(String.format("%d, %d", previousLikeCount, likeCount));
    }

    private void showLikeLoadError() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("朗读成绩单")
                .content("获赞详情加载失败，请重试。")
                .positiveText("重试")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadLikeList();
                    }
                }).show();
    }

    private void startVolumeUpdates() {
        // The runnable then re-posts itself every 100 ms until clearVolumeCallbacks runs.
        if(volumeHandler != null && volumeRunnable != null) {
            volumeHandler.post(volumeRunnable);
        }
    }

    /**
     * Maps uiState to panel visibility; every state hides the panels of the others, and all states
     * finish by setting the toolbar title.
     */
    private void updateUiForState() {
        switch (uiState){
            case EVALUATE_STATE:
                startRolePlayView.setVisibility(View.GONE);
                voiceRecordingView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                selectRoleView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.VISIBLE);
                evaluateAdapter.notifyDataSetChanged();
                break;
            case BEFORE_EVALUATE_STATE:
                startRolePlayView.setVisibility(View.GONE);
                voiceRecordingView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.VISIBLE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleView.setVisibility(View.GONE);
                break;
            case VOICE_PLAY_STATE:
                startRolePlayView.setVisibility(View.GONE);
                voiceRecordingView.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleView.setVisibility(View.GONE);
                // While another role's line plays, the record button is disabled and shows its
                // disabled icon.
                recordActionButton.setEnabled(false);
                recordActionButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
                recordActionButton.setImageResource(R.drawable.ic_voice_record_disable);
                playRecordVoiceButton.setVisibility(View.GONE);
                playRecordProgress.setVisibility(View.GONE);
                nextActionButton.setVisibility(View.VISIBLE);
                break;
            case VOICE_RECORD_STATE:
                startRolePlayView.setVisibility(View.GONE);
                voiceRecordingView.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleView.setVisibility(View.GONE);
                recordActionButton.setEnabled(true);
                recordActionButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
                recordActionButton.setImageResource(R.drawable.ic_voice_record_green);
                playRecordVoiceButton.setVisibility(View.GONE);
                playRecordProgress.setVisibility(View.GONE);
                if(!hasRecordedVoice) {
                    nextActionButton.setVisibility(View.INVISIBLE);
                } else {
                    nextActionButton.setVisibility(View.VISIBLE);
                }
                break;
            case SELECT_ROLE_STATE:
                selectRoleView.setVisibility(View.VISIBLE);
                startRolePlayView.setVisibility(View.GONE);
                voiceRecordingView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                // The role list is refreshed 100 ms later on a new Handler rather than straight
                // away.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        refreshRoleSelection();
                    }
                }, 100);
                // One of four bottom panels is shown. In a submitted room, the teacher panel shows
                // when videos exist and the all-complete panel otherwise, but both stay hidden
                // while the post panel is visible. If all roles are done but not submitted, the
                // post panel shows unless the next-role panel is still visible. Otherwise the
                // next-role panel shows.
                if(isRoomFinished()) {
                    nextRoleView.setVisibility(View.GONE);
                    // The post panel is visible here only during the RefreshMarker animation,
                    // which reveals the final panel itself when it ends.
                    if(postVoiceView.getVisibility() != View.VISIBLE) {
                        postVoiceView.setVisibility(View.GONE);
                        if(roomData.videos == null || roomData.videos.size() <= 0) {
                            teacherClassView.setVisibility(View.GONE);
                            allRoleCompleteView.setVisibility(View.VISIBLE);
                        } else {
                            teacherClassView.setVisibility(View.VISIBLE);
                            allRoleCompleteView.setVisibility(View.GONE);
                        }
                    } else {
                        teacherClassView.setVisibility(View.GONE);
                        allRoleCompleteView.setVisibility(View.GONE);
                    }
                } else if(areAllRolesComplete(voiceList)) {
                    allRoleCompleteView.setVisibility(View.GONE);
                    if(nextRoleView.getVisibility() != View.VISIBLE) {
                        nextRoleView.setVisibility(View.GONE);
                        postVoiceView.setVisibility(View.VISIBLE);
                    } else {
                        postVoiceView.setVisibility(View.GONE);
                    }
                    teacherClassView.setVisibility(View.GONE);
                } else {
                    nextRoleView.setVisibility(View.VISIBLE);
                    allRoleCompleteView.setVisibility(View.GONE);
                    postVoiceView.setVisibility(View.GONE);
                    teacherClassView.setVisibility(View.GONE);
                }
                // Every return to role selection clears the chat and shows the first line's
                // background again.
                resetChatMessages();
                showLineImage(0);
                break;
            case BEFORE_ROLE_PLAY_STATE:
                startRolePlayView.setVisibility(View.VISIBLE);
                RoleInfo role = roomData.roles.get(currentRoleIdx);
                final String hint = "点击开始扮演 “" + role.name + "” ";
                hintText1.setText(hint);
                if(!TextUtils.isEmpty(role.avatarName)) {
                    int avatarResId = AppUtil.getDrawableResId(role.avatarName);
                    if(avatarResId != 0) {
                        roleAvatarButton.setImageResource(avatarResId);
                    }
                } else if(!TextUtils.isEmpty(role.avatarUrl)) {
                    // A missing avatar is downloaded and set by the callback; until then the
                    // button keeps its previous image.
                    final String path = VoicePlayer2.getCachePath(role.avatarUrl);
                    File f = new File(path);
                    if(!f.exists()) {
                        AvatarDownloadTask downloadTask = new AvatarDownloadTask(role.avatarUrl, path, new Runnable() {
                            @Override
                            public void run() {
                                File f = new File(path);
                                if(f.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                    roleAvatarButton.setImageBitmap(bitmap);
                                }
                            }
                        });
                        downloadTask.execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        roleAvatarButton.setImageBitmap(bitmap);
                    }
                }
                voiceRecordingView.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                evaluateGridContainer.setVisibility(View.GONE);
                selectRoleView.setVisibility(View.GONE);
                // The start-role showcase appears only the first time this screen is shown.
                if(!AppPreferences.isHintShown(HINT_FIRST_USE_MATCH_TALK_ROOM_START_HINT)) {
                    AppPreferences.setHintShown(true, HINT_FIRST_USE_MATCH_TALK_ROOM_START_HINT);
                    showStartRolePlayHint();
                }
                break;
            default:
                break;
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(toolbarTitle);
        }
    }

    private void showLikeResult(ArrayList<String> likers) {
        // Earlier likes are the total minus this room's likes.
        int assignedLikeNumber = getTotalLikeCount() - getLikeCount();
        int myLikeNumber = getLikeCount();
        String msg;
        if (likers != null && !likers.isEmpty()) {
            msg = String.format("你之前的朗读获赞%d个，本次朗读获赞%d个。要继续努力哦。\n\n最近，", assignedLikeNumber, myLikeNumber);
            // Names already in the message are skipped, then the trailing "、" is cut off; likers
            // [A, B, A] give "A、B" followed by the closing sentence.
            for (String name : likers) {
                if(!msg.contains(name))
                    msg += name + "、";
            }
            msg = msg.substring(0, msg.length() - 1) + "等同学，认可你的努力！";
        } else {
            msg = String.format("还没有人为你点赞，你认真朗读了吗？");
        }
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.cancelable(false)
                .autoDismiss(false)
                .title("朗读成绩单")
                .content(msg)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private int countCompletedRoles() {
        int count = 0;
        for (int i=0; i<roomData.roles.size(); ++i) {
            if(isRoleComplete(voiceList, roomData.roles.get(i)))
                count++;
        }
        return count;
    }

    /**
     * Marks the timer finished and removes the pending tick, returning the seconds counted so far.
     */
    private int stopRecordTimer() {
        recordFinished = true;
        if(timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        return recordSeconds;
    }

    private void handleNetworkError(int errorCode, String error, boolean isComplete) {
        // Code 106 means sending is blocked; 108 means the server already has the data, so it is
        // handled like a successful send.
        if(errorCode == 106) {
            AppHelper.showMessageDialog("无法发送录音", "您是不是之前的朗读都不够认真啊。要是还想参与活动的话，联系客服吧。", false, this);
        } else if(errorCode == 108) {
            AppUtil.showToastWithDuration("已经发送成功", 0);
            onVoiceSent(isComplete);
        } else {
            AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errorCode, error), false, this);
        }
    }

    private void clearVolumeCallbacks() {
        if(volumeHandler != null)
            volumeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces room data with a fresh server load. The first of myMessages supplies voiceList and
     * completedVoices from its "voice_list", and every group message's voice list becomes a
     * MatchItem in voiceMessageMap. A null groupMessages leaves all of this untouched;
     * putVoiceUrls is replaced only when not null.
     */
    private void applyRoomMessages(ArrayList<GroupMessageItem> groupMessages,
                                   ArrayList<GroupMessageItem> myMessages,
                                   ArrayList<String> putVoiceUrls) {
        if(groupMessages != null) {
            if(this.groupMessages == null)
                this.groupMessages = new ArrayList<>();
            else
                this.groupMessages.clear();
            this.groupMessages.clear();
            this.groupMessages.addAll(groupMessages);

            if(voiceMessageMap == null)
                voiceMessageMap = new HashMap<>();
            else
                voiceMessageMap.clear();
            if(myMessages.size() > 0) {
                GroupMessageItem message = myMessage = myMessages.get(0);
                try {
                    String messageText = message.messageText;
                    JSONArray voices = new JSONObject(messageText).getJSONArray("voice_list");
                    completedVoices.clear();
                    voiceList.clear();
                    voicesChanged = false;
                    // Each voice entry is [lineIdx, duration]; entries with fewer than two values
                    // are skipped.
                    for (int i=0;i<voices.length();++i) {
                        JSONArray voice = voices.getJSONArray(i);
                        ArrayList<Number> voiceInfo = new ArrayList<>();
                        if(voice.length() > 1) {
                            voiceInfo.add(voice.getInt(0));
                            voiceInfo.add((float)voice.getDouble(1));
                            voiceList.add(voiceInfo);
                        }
                    }
                    completedVoices.addAll(voiceList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Must run after voiceList is rebuilt, since isRoomFinished reads it.
            roomFinishedOnLoad = isRoomFinished();
            for (int i=0; i<this.groupMessages.size(); ++i) {
                GroupMessageItem item = this.groupMessages.get(i);
                String messageText = item.messageText;
                try {
                    JSONArray voices = new JSONObject(messageText).getJSONArray("voice_list");
                    for (int j=0;j<voices.length();++j) {
                        JSONArray voice = voices.getJSONArray(j);
                        MatchItem message = new MatchItem();
                        message.userId = item.userId;
                        message.userAvatar = AvatarHelper.getAvatarUriForUser(item.userId, item.gender).toString();
                        message.userLevel = AppUtil.getNameMetalLevel(item.userName);
                        message.userType = AppUtil.isSystemUser(item.userId) ? 1 : 0;
                        message.nickname = item.userName;
                        message.voiceId = item.voiceId;
                        message.lineIdx = voice.getInt(0);
                        message.duration = (float)voice.getDouble(1);
                        // The URL is built from the member id, voice id and line index, and
                        // downloadGroupVoices uses it to fetch the file.
                        message.voiceUrl = AppUtil.buildGroupVoiceUrl(message.userId, message.voiceId, message.lineIdx);
                        String key = String.format("user_id%d-line_idx-%d", message.userId, message.lineIdx);
                        voiceMessageMap.put(key, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(putVoiceUrls != null) {
            if(this.putVoiceUrls == null)
                this.putVoiceUrls = new ArrayList<>();
            else
                this.putVoiceUrls.clear();
            this.putVoiceUrls.clear();
            this.putVoiceUrls.addAll(putVoiceUrls);
        }
    }

    /**
     * Commits the sent recordings as confirmed. A full submit marks the user's message as type 4
     * and posts RefreshMarker for the check-mark animation. Match rooms report quest progress.
     * From the evaluate state the room advances, and elsewhere only the panels are refreshed.
     */
    private void onVoiceSent(boolean submitToFinish) {
        voiceList.clear();
        voiceList.addAll(completedVoices);
        if(submitToFinish) {
            if(myMessage != null) {
                myMessage.msgType = 4;
            }
            EventBus.getDefault().post(new EventModels.RefreshMarker());
        }
        fetchReward();
        if(roomType == ROOM_TYPE_MATCH) {
            EventBus.getDefault().post(new EventModels.PositionIndexC(questIdx, questStepIdx));
        }
        if(uiState == UI_STATE.EVALUATE_STATE)
            advanceToNextLine();
        else
            updateUiForState();
    }

    /**
     * Expects "minutes:seconds", with seconds allowed a fraction; "01:02.5" gives 60,000 + 2,500 =
     * 62,500 ms. Any other number of parts or an unparsable number gives 0.
     */
    private int parseTimeToMs(String time) {
        String[] times = time.split(":");
        if (times.length == 2) {
            int minutes = 0;
            float seconds = 0;
            try {
                minutes = Integer.parseInt(times[0]);
                seconds = Float.parseFloat(times[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
            return (int) (minutes * 60 * 1000 + seconds * 1000);
        }
        return 0;
    }

    /**
     * The limit is four times the line's length, rounded up, and never below 20 s. A line from
     * "00:03.0" to "00:08.5" is 5500 ms, × 4 = 22000, so 22 s; a 3 s line gives 12 and is raised
     * to 20. Out-of-range indices and lines without a range also get 20.
     */
    private int getMaxRecordSeconds(int lineIdx) {
        int lengthSec = 0;
        if(lineIdx < 0 || lineIdx >= roomData.lines.size()) {
            lengthSec = 0;
        } else {
            TalkLine line = roomData.lines.get(lineIdx);
            if (line.startTime.length() > 0 && line.endTime.length() > 0) {
                int startMs = this.parseTimeToMs(line.startTime);
                int endMs = this.parseTimeToMs(line.endTime);
                if(endMs > startMs)
                    lengthSec = (int)( Math.ceil((endMs - startMs) * 4 / 1000.0f));
                else
                    lengthSec = 0;
            }
        }
        if(lengthSec < 20)
            return 20;
        else
            return lengthSec;
    }

    private void showLikeToast(String username) {
        updateLikeCount();
        if(TextUtils.isEmpty(username))
            return;
        // Likes that arrive within 2000 ms of the last toast update the counter without a new
        // toast.
        if ((System.currentTimeMillis() - lastLikeToastTime) > LIKE_TOAST_INTERVAL_MS) {
            String msg = String.format("%s赞了你！", username);
            lastLikeToastTime = System.currentTimeMillis();
            AppUtil.showToastWithDuration(msg, 0);
        }
    }

    /**
     * Every view is looked up before the init helpers that use them run, and listeners are bound
     * last.
     */
    private void initViews() {
        setupToolbar();

        likeNumberGroup = (LinearLayout) findViewById(R.id.likeNumberGroup);
        likeNumberText = (TextView) findViewById(R.id.likeNumber_TextView);
        startRolePlayView = (ViewGroup) findViewById(R.id.startRolePlayView);
        hintText1 = (TextView) findViewById(R.id.textHint1);
        roleAvatarButton = (ActionButton) findViewById(R.id.roleAvatorImage);
        voiceRecordingView = (ViewGroup) findViewById(R.id.voiceRecordingView);
        evaluateView = (ViewGroup) findViewById(R.id.evaluateView);
        evaluateGridContainer = (FrameLayout) findViewById(R.id.evaluateGridContainer);
        evaluateGridView = (TalkRoomAutoMeasureGridView) findViewById(R.id.evaluateGridView);
        skipEvaluateView = (ViewGroup) findViewById(R.id.skipEvaluateView);
        selectRoleView = (ViewGroup) findViewById(R.id.selectRoleView);
        selectRoleView.setVisibility(View.GONE);
        completeRolesList = (RecyclerView) findViewById(R.id.completeRolesList);
        nextRoleView = (ViewGroup) findViewById(R.id.nextRoleView);
        allRoleCompleteView = (ViewGroup) findViewById(R.id.allRoleCompleteView);
        postVoiceView = (ViewGroup) findViewById(R.id.postVoiceView);
        teacherClassView = (ViewGroup) findViewById(R.id.teacherClassView);

        recordActionButton = (ActionButton) findViewById(R.id.recordActionButton);
        playRecordVoiceButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        playRecordProgress = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        playRecordProgress.setVisibility(View.GONE);
        nextActionButton = (ActionButton) findViewById(R.id.nextActionButton3);
        nextActionButton.setVisibility(View.VISIBLE);

        banTextView = (TextView)findViewById(R.id.banTextView);

        recordStateHintGroup = (ViewGroup)findViewById(R.id.recordStateHintGroup);
        recordVoiceHintImage = (ImageView)findViewById(R.id.record_voice_hint_ImageView);
        recordVolumeHintImage = (ImageView)findViewById(R.id.record_volume_hint_ImageView);
        cancelSendImage = (ImageView)findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView)findViewById(R.id.record_hint_TextView);
        recordTimerText = (TextView)findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutText = (TextView)findViewById(R.id.record_timeout_hint_TextView);
        recordStateHintGroup.setVisibility(View.INVISIBLE);
        chatListView = (RecyclerView)findViewById(R.id.chatListView);
        chatBackgroundView = (SimpleDraweeView)findViewById(R.id.chatBackgroundDraweeView);

        tvViewGroup = (ViewGroup)findViewById(R.id.tvViewGroup);
        tvScreenImage = (ImageView)findViewById(R.id.tvScreenImageView);
        // The initial frame follows the room type; showLineImage sets the same visibility again
        // for each line.
        if (roomType != ROOM_TYPE_TV) {
            chatBackgroundView.setVisibility(View.VISIBLE);
            tvViewGroup.setVisibility(View.GONE);
        } else {
            chatBackgroundView.setVisibility(View.GONE);
            tvViewGroup.setVisibility(View.VISIBLE);
        }

        initChatList();
        initEvaluateGrid();
        initCompleteRoleList();

        bindClickListeners();
    }

    private int getRecordTimeFactor() {
        if (averageRecordLength < 15) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * The latest volume is sent as the message's what value; the runnable re-posts itself even
     * when nothing is recording, until its callbacks are removed.
     */
    private void updateVolumeLevel() {
        if(volumeHandler == null)
            return;
        if(recorder != null && recorder.isRecording()) {
            int volume = recorder.getVolume();
            volumeHandler.sendEmptyMessage(volume);
        }
        volumeHandler.postDelayed(volumeRunnable, 100);
    }

    private String getTempVoicePath(String roleName, int lineIdx) {
        String audioFileName = String.format("temp-%s-vp-%s-%d-%s-%d.mp3.zz",
                AppPreferences.getUserTagPrefix(), talkGroupTag, eventId, roleName, lineIdx);
        return AppUtil.getVoiceDir() + audioFileName;
    }

    /**
     * Parses lessons[lessonNo].scenes[].content[] into lines and roles for non-TV rooms. Line
     * indices run across all scenes, voice and background URLs come from the scene, and roles are
     * created in order of first appearance. A parse error keeps the lines read so far, and voice
     * downloads start either way.
     */
    private void loadRoomFromFile() {
        if(TextUtils.isEmpty(dataPath))
            return;
        if(roomData.roles == null)
            roomData.roles = new ArrayList<>();
        else
            roomData.roles.clear();
        if(roomData.lines == null)
            roomData.lines = new ArrayList<>();
        else
            roomData.lines.clear();

        // The name (a quest step's dialog_data_path, ActivityStage's DIALOG_DATA_PATHS) is a file
        // of the app's data folder, where AppHelper.prepareData unpacks the shipped data.
        String content = AppUtil.readFileText(AppUtil.getDataDir() + dataPath);

        try {
            content = AesUtil.decrypt(content, DECRYPT_KEY);
            JSONObject jsonObject = new JSONObject(content);
            JSONArray lessons = jsonObject.getJSONArray("lessons");
            JSONObject lesson = lessons.getJSONObject(lessonNo);
            JSONArray scenes = lesson.getJSONArray("scenes");

            int totalLines = 0;
            for (int i=0;i<scenes.length();++i) {
                JSONObject scene = scenes.getJSONObject(i);
                JSONArray content_array = scene.getJSONArray("content");
                for (int j=0;j<content_array.length();++j) {
                    JSONObject lineObject = content_array.getJSONObject(j);
                    TalkLine line = new TalkLine();
                    line.role = lineObject.getString("role");
                    line.voiceUrl = String.format("%s%s",
                            "http://data.example/app/quest/",
                            scene.getString("voice_url"));
                    line.roleNote = lineObject.getString("role_note");
                    // optString yields an empty string when the key is missing, so isEmpty is
                    // enough here.
                    line.avatarName = lineObject.optString("role_avator");
                    if (!line.avatarName.isEmpty() &&
                            line.avatarName.equals("pangbaijun"))
                        line.avatarName = String.format("avator_%s", line.avatarName);
                    if(lineObject.has("role_avator_url")) {
                        line.avatarUrl = String.format("%s%s",
                                "http://data.example/app/quest/",
                                lineObject.getString("role_avator_url"));
                    }
                    line.content = lineObject.getString("content");
                    line.contentNote = lineObject.getString("content_note");
                    if(lineObject.has("translation"))
                        line.translation = lineObject.getString("translation");
                    line.startTime = lineObject.getString("start_time");
                    line.endTime = lineObject.getString("end_time");
                    // The index keeps counting across scenes, so the first line of the second
                    // scene follows the last line of the first.
                    line.lineIdx = totalLines ++;
                    line.played = false;
                    if (lineObject.has("image_name")) {
                        line.imageName = lineObject.getString("image_name");
                    }
                    if (lineObject.has("image_url")) {
                        line.imageUrl = String.format("%s%s",
                                "http://data.example/app/quest/",
                                lineObject.getString("image_url"));
                    }
                    if(lineObject.has("is_pangbai")) {
                        line.isNarration = lineObject.getBoolean("is_pangbai");
                    }
                    if (scene.has("background_name")) {
                        line.backgroundName = scene.getString("background_name");
                    }
                    line.backgroundUrl = String.format("%s%s",
                            "http://data.example/app/quest/",
                            scene.getString("bg_url"));

                    roomData.lines.add(line);

                    // Narrator, all-members and narration lines belong to no role and are never
                    // recorded by the user.
                    if (!line.role.equals("旁白君") && !line.role.equals("全员") && !line.isNarration) {
                        boolean found = false;
                        for (int k=0; k<roomData.roles.size(); ++k) {
                            if (roomData.roles.get(k).name.equals(line.role)) {
                                roomData.roles.get(k).lineIndices.add(line.lineIdx);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            RoleInfo role = new RoleInfo();
                            role.name = line.role;
                            role.avatarName = line.avatarName;
                            role.avatarUrl = line.avatarUrl;
                            role.lineIndices = new ArrayList<>();
                            role.lineIndices.add(line.lineIdx);
                            roomData.roles.add(role);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadRoomVoices();
    }

    /**
     * Loads a TV room from the cached copy of dataUrl. It returns false when the file cannot be
     * read, is empty, has an event id of 0 or fails to parse, and otherwise starts downloading
     * voices, avatars and backgrounds.
     */
    private boolean loadRoomFromDownloadedFile() {
        String content;
        try {
            InputStream inputStream = new FileInputStream(VoicePlayer2.getCachePath(dataUrl));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line breaks, so the encrypted text is joined into one string before
            // decrypting.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            content = stringBuilder.toString();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if(TextUtils.isEmpty(content))
            return false;
        if(roomData.roles == null)
            roomData.roles = new ArrayList<>();
        else
            roomData.roles.clear();
        if(roomData.lines == null)
            roomData.lines = new ArrayList<>();
        else
            roomData.lines.clear();
        if(roomData.videos == null)
            roomData.videos = new ArrayList<>();
        else
            roomData.videos.clear();

        try {
            content = AesUtil.decrypt(content, DECRYPT_KEY);
            JSONObject jsonObject = new JSONObject(content);
            eventId = jsonObject.getInt("event_id");
            if(eventId == 0)
                return false;

            // The play count for TV rooms is stored per group and event, unlike the per-group
            // count read in onCreate.
            playCount = AppPreferences.getMatchGroupOffsetForEvent(talkGroupTag, eventId);
            toolbarTitle = jsonObject.getString("talk_room_title");
            themeText = jsonObject.getString("talk_room_theme");

            // A video without a name is called "视频" plus its one-based position, and one without a
            // URL is dropped.
            if(jsonObject.has("video_urls") && !jsonObject.isNull("video_urls")) {
                JSONArray roomVideos = jsonObject.getJSONArray("video_urls");
                for (int i=0;i<roomVideos.length();++i) {
                    JSONObject video = roomVideos.getJSONObject(i);
                    VideoItem videoItem = new VideoItem();
                    if(video.has("name")) {
                        videoItem.setName(video.getString("name"));
                    } else {
                        videoItem.setName("视频" + (i + 1));
                    }
                    if(video.has("url")) {
                        videoItem.setUrl(video.getString("url"));
                    }
                    if (!TextUtils.isEmpty(videoItem.getUrl())) {
                        roomData.videos.add(videoItem);
                    }
                }
            }

            JSONArray lines = jsonObject.getJSONArray("content");
            for (int i = 0; i < lines.length(); ++i) {
                JSONObject lineObject = lines.getJSONObject(i);
                TalkLine line = new TalkLine();
                line.role = lineObject.getString("role");
                line.voiceUrl = String.format("%s%s",
                        "http://data.example/app/quest/dailyQuest/matchTalk/",
                        jsonObject.getString("voice_url"));
                line.roleNote = lineObject.getString("role_note");
                // The narrator uses a bundled avatar; every other role gets an avatar URL.
                if (line.role.equals("旁白君"))
                    line.avatarName = "avator_pangbaijun";
                else
                    line.avatarUrl = String.format("%s%s",
                            "http://data.example/app/quest/dailyQuest/matchTalk/",
                            lineObject.getString("role_avator_url"));
                line.content = lineObject.getString("content");
                line.contentNote = lineObject.getString("content_note");
                if (lineObject.has("translation"))
                    line.translation = lineObject.getString("translation");
                line.startTime = lineObject.getString("start_time");
                line.endTime = lineObject.getString("end_time");
                line.lineIdx = i;
                line.backgroundUrl = String.format("%s%s",
                        "http://data.example/app/quest/dailyQuest/matchTalk/",
                        lineObject.getString("bg_url"));
                line.played = false;
                if (lineObject.has("image_url")) {
                    line.imageUrl = String.format("%s%s",
                            "http://data.example/app/quest/dailyQuest/matchTalk/",
                            lineObject.getString("image_url"));
                }
                if (lineObject.has("is_pangbai")) {
                    line.isNarration = lineObject.getBoolean("is_pangbai");
                }

                roomData.lines.add(line);

                if (!line.role.equals("旁白君") && !line.role.equals("全员") && !line.isNarration) {
                    boolean found = false;
                    for (int j = 0; j < roomData.roles.size(); ++j) {
                        if (roomData.roles.get(j).name.equals(line.role)) {
                            roomData.roles.get(j).lineIndices.add(line.lineIdx);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        RoleInfo role = new RoleInfo();
                        role.name = line.role;
                        role.avatarName = line.avatarName;
                        role.avatarUrl = line.avatarUrl;
                        role.lineIndices = new ArrayList<>();
                        role.lineIndices.add(line.lineIdx);
                        roomData.roles.add(role);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        downloadRoomVoices();
        downloadAvatarImages();
        downloadBackgroundImages();
        return true;
    }

    /**
     * Lines with an empty start time have no audio segment and are skipped.
     */
    private void playCurrentLine() {
        if(currentLineIdx >= 0 && currentLineIdx < roomData.lines.size()) {
            TalkLine line = roomData.lines.get(currentLineIdx);
            if (!line.startTime.equals("")) {
                playVoiceSegment(line.voiceUrl, parseTimeToMs(line.startTime), parseTimeToMs(line.endTime));
            }
        }
    }

    /**
     * Relies on chat position equaling line index to find the current line's item.
     */
    private void playCurrentVoice() {
        chatAdapter.setPlayingPosition(currentLineIdx);
        playChatMessage(chatAdapter.getMessage(currentLineIdx));
    }

    /**
     * A cached file plays straight away with play code 0; otherwise, with network, the player
     * downloads and then plays the range.
     */
    private void playVoiceUrl(String url, int startTimeMs, int endTimeMs) {
        if(TextUtils.isEmpty(url))
            return;
        File f = new File(VoicePlayer2.getCachePath(url));
        if(f.exists()) {
            VoicePlayer2.getInstance().playRange(f.getAbsolutePath(), startTimeMs, endTimeMs, 0);
        } else {
            if(!isNetworkAvailable()) {
                AppUtil.showToast("检测到当前无网络连接");
                return;
            }
            VoicePlayer2.getInstance().downloadAndPlayRangeWithEvent(url, startTimeMs, endTimeMs, 0, true);
        }
    }

    /**
     * Queues each distinct avatar URL not yet cached and downloads them one after another with one
     * automatic retry; the listener ignores every callback, so results are only seen through the
     * files.
     */
    private void downloadAvatarImages() {
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        };
        FileDownloadQueueSet queue = new FileDownloadQueueSet(listener);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        Set<String> urlsSet = new HashSet<>();
        for (int i=0; i<roomData.lines.size(); ++i) {
            TalkLine line = roomData.lines.get(i);
            if(!TextUtils.isEmpty(line.avatarUrl) && !urlsSet.contains(line.avatarUrl)) {
                urlsSet.add(line.avatarUrl);
                String path = VoicePlayer2.getCachePath(line.avatarUrl);
                File f = new File(path);
                if(!f.exists()) {
                    tasks.add(FileDownloader.getImpl().create(line.avatarUrl).setPath(path));
                }
            }
        }
        if(tasks.size() > 0) {
            queue.disableCallbackProgressTimes();
            queue.setAutoRetryTimes(1);
            queue.downloadSequentially(tasks);
            queue.start();
        }
    }

    /**
     * Returns null when the row is not laid out or is not a message row.
     */
    private MatchChatListAdapter.MessageViewHolder getMessageViewHolder(int position) {
        if(chatListView.findViewHolderForLayoutPosition(position) instanceof MatchChatListAdapter.MessageViewHolder) {
            return (MatchChatListAdapter.MessageViewHolder) chatListView.findViewHolderForLayoutPosition(position);
        }
        return null;
    }

    /**
     * Same queueing as downloadAvatarImages, applied to the distinct background URLs.
     */
    private void downloadBackgroundImages() {
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        };
        FileDownloadQueueSet queue = new FileDownloadQueueSet(listener);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        Set<String> urlsSet = new HashSet<>();
        for (int i=0; i<roomData.lines.size(); ++i) {
            TalkLine line = roomData.lines.get(i);
            if(!TextUtils.isEmpty(line.backgroundUrl) && !urlsSet.contains(line.backgroundUrl)) {
                urlsSet.add(line.backgroundUrl);
                String path = VoicePlayer2.getCachePath(line.backgroundUrl);
                File f = new File(path);
                if(!f.exists()) {
                    tasks.add(FileDownloader.getImpl().create(line.backgroundUrl).setPath(path));
                }
            }
        }
        if(tasks.size() > 0) {
            queue.disableCallbackProgressTimes();
            queue.setAutoRetryTimes(1);
            queue.downloadSequentially(tasks);
            queue.start();
        }
    }

    private String getRecordPath(String roleName, int lineIdx) {
        String audioFileName = String.format("%s-vp-%s-%d-%s-%d.mp3.zz",
                AppPreferences.getUserTagPrefix(), talkGroupTag, eventId, roleName, lineIdx);
        return AppUtil.getVoiceDir() + audioFileName;
    }

    /**
     * Prefetches every group member's recording not yet cached, one after another with one retry.
     */
    private void downloadGroupVoices() {
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        };
        FileDownloadQueueSet queue = new FileDownloadQueueSet(listener);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        for (MatchItem message : voiceMessageMap.values()) {
            String path = VoicePlayer2.getCachePath(message.voiceUrl);
            if(!new File(path).exists()) {
                tasks.add(FileDownloader.getImpl().create(message.voiceUrl).setPath(path));
            }
        }
        if(tasks.size() > 0) {
            queue.disableCallbackProgressTimes();
            queue.setAutoRetryTimes(1);
            queue.downloadSequentially(tasks);
            queue.start();
        }
    }

    /**
     * Duration in seconds rounded to hundredths: 3456 ms gives 3.456, × 100 = 345.6, rounded to
     * 346, so 3.46. Any failure gives 0, which validateRecording treats as too short.
     */
    private float getAudioDurationSec(String filePath) {
        if(TextUtils.isEmpty(filePath))
            return 0.0f;
        int rounded;
        MediaMetadataRetriever retriever = null;
        FileInputStream stream = null;
        try {
            retriever = new MediaMetadataRetriever();
            stream = new FileInputStream(filePath);
            retriever.setDataSource(stream.getFD());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            rounded = Math.round(Long.parseLong(duration) / 1000.0f * 100.0f);
        } catch (Exception e) {
            return 0.0f;
        } finally {
            try {
                if(retriever != null)
                    retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(stream != null)
                    stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rounded / 100.0f;
    }

    /**
     * Each distinct line voice URL not yet cached is downloaded with AvatarDownloadTask, which
     * makes up to three attempts; the loop stops at the first missing file when there is no
     * network.
     */
    private void downloadRoomVoices() {
        Set<String> downloadUrls = new HashSet<>();
        for (int i=0; i<roomData.lines.size(); ++i) {
            TalkLine line = roomData.lines.get(i);
            if(!TextUtils.isEmpty(line.voiceUrl) && !downloadUrls.contains(line.voiceUrl)) {
                downloadUrls.add(line.voiceUrl);
            }
        }

        for (Iterator<String> iterator = downloadUrls.iterator(); iterator.hasNext();) {
            String url = iterator.next();
            if(!new File(VoicePlayer2.getCachePath(url)).exists()) {
                if(!isNetworkAvailable()) {
                    AppUtil.showToast("检测到当前无网络连接");
                    return;
                }
                new AvatarDownloadTask(url, VoicePlayer2.getCachePath(url)).execute();
            }
        }
    }

    /**
     * Returns the duration of the first entry for the line, or 0 when there is none; callers treat
     * 0 as not recorded.
     */
    private float getVoiceDuration(ArrayList<ArrayList<Number>> voiceList, int lineIdx) {
        for (int i = 0; i < voiceList.size(); ++i) {
            ArrayList<Number> voiceInfo = voiceList.get(i);
            if (voiceInfo.size() > 1 && voiceInfo.get(0).intValue() == lineIdx) {
                return voiceInfo.get(1).floatValue();
            }
        }
        return 0.0f;
    }

    private void openVideoPlaylist() {
        // Videos open only after the room is submitted, with request code 5.
        if (roomData.videos != null && roomData.videos.size() != 0 && isRoomFinished()) {
            VideoPlayList playlist = new VideoPlayList("视频播放列表", 0, roomData.videos);
            Intent intent = new Intent(this,
                    ActivityDirectVideoFullscreen.class);
            intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 2);
            intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", playlist);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Keeps the latest take by renaming the temporary file to the final record path for the
     * current line.
     */
    private void renameTempVoice() {
        TalkLine line = roomData.lines.get(currentLineIdx);
        String path = getTempVoicePath(line.role, line.lineIdx);
        File f = new File(path);
        if(f.exists()) {
            String newName = getRecordPath(line.role, line.lineIdx);
            f.renameTo(new File(newName));
        }
    }

    /**
     * Run when entering the start screen (-1), so each line has to be reached and played again,
     * since advanceToNextLine will not leave a line whose flag is false.
     */
    private void resetPlayedFlags() {
        for (int i=0; i<roomData.lines.size(); ++i) {
            roomData.lines.get(i).played = false;
        }
    }

    /**
     * Submitted means the user's message is a full submit (type 4) and voiceList covers every
     * role.
     */
    private boolean isRoomFinished() {
        return myMessage != null &&
                myMessage.msgType == 4 &&
                areAllRolesComplete(voiceList);
    }

    private boolean hasAnyRoleComplete() {
        for (int i=0; i<roomData.roles.size(); ++i) {
            if(isRoleComplete(voiceList, roomData.roles.get(i)))
                return true;
        }
        return false;
    }

    private void stopChatPlayback() {
        if(chatAdapter == null)
            return;
        chatAdapter.refreshPlayingState();
    }

    /**
     * A group that is not marked as succeeded also gets a reminder scheduled.
     */
    private void initTalkGroup(String talkGroupTag) {
        this.talkGroupTag = talkGroupTag;
        if(isTalkGroupTagSucceed(talkGroupTag)) {
            setRoomSucceeded(true);
        } else {
            setRoomSucceeded(false);
            ReminderScheduler.schedule(talkGroupTag);
        }
    }

    /**
     * Width over height; 640 × 480 gives 1.33.
     */
    private void setAspectRatio(SimpleDraweeView draweeView, final int imageWidth, final int imageHeight) {
        float ratio = imageWidth * 1.0f / imageHeight;
        if(draweeView != null && ratio > 0.0f) {
            draweeView.setAspectRatio(ratio);
        }
    }

    private void hideRecordStateHint() {
        this.recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Chat rows react to taps: tapping a row plays its recording or voice, or stops it if it is
     * already playing; tapping the avatar plays the line's standard segment; a long press opens
     * the report/play menu; the error mark retries the upload.
     */
    private void initChatList() {
        (chatLayoutManager = new SpeedLinearLayoutManager(this)).setOrientation(LinearLayoutManager.VERTICAL);
        chatListView.setLayoutManager(chatLayoutManager);
        chatMessages = new ArrayList<>();

        chatAdapter = new MatchChatListAdapter(this, chatMessages);
        chatAdapter.setItemClickListener(new MatchChatListAdapter.OnMessageActionListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                if(holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    if(chatAdapter.getPlayingPosition() != position) {
                        MatchItem item = chatAdapter.getMessage(position);
                        if(item != null) {
                            VoicePlayer2.getInstance().reset();
                            chatAdapter.selectTextAt(position);
                            if(!TextUtils.isEmpty(item.localVoicePath) || !TextUtils.isEmpty(item.voiceUrl)) {
                                chatAdapter.setPlayingPosition(position);
                                playChatMessage(item);
                            }
                            // Tapping the last row also scrolls so it is fully in view.
                            if(position == chatAdapter.getItemCount() - 1) {
                                if(chatListView != null && chatAdapter != null) {
                                    chatListView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                                }
                            }
                        }
                    } else {
                        stopAudioPlayback();
                        clearChatSelection();
                        stopChatPlayback();
                    }
                }
            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
                dismissShowcase();
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    // Tapping the avatar of the row already playing the standard segment (code 0)
                    // stops it instead of starting over.
                    if (chatAdapter.getPlayingPosition() == position && VoicePlayer2.getInstance().isPlayingCode(0)) {
                        stopAudioPlayback();
                        clearChatSelection();
                        stopChatPlayback();
                        return;
                    }

                    MatchItem item = chatAdapter.getMessage(position);
                    if (item != null) {
                        VoicePlayer2.getInstance().reset();
                        chatAdapter.selectTextAt(position);
                        TalkLine line = roomData.lines.get(item.lineIdx);
                        if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                            chatAdapter.setPlayingPosition(position);
                            playVoiceSegment(line.voiceUrl, parseTimeToMs(line.startTime), parseTimeToMs(line.endTime));
                        }
                        if (position == chatAdapter.getItemCount() - 1) {
                            if (chatListView != null && chatAdapter != null) {
                                chatListView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                            }
                        }
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
                if(holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    MatchItem msg = chatAdapter.getMessage(position);
                    showMessageActions(msg, position);
                }
            }

            @Override
            public void onSendErrorClick(RecyclerView.ViewHolder holder, int position) {
                if(holder instanceof MatchChatListAdapter.MessageViewHolder) {
                    String path = chatAdapter.getMessage(position).localVoicePath;
                    // Retries only when the server gave an upload URL for this position.
                    if(position < putVoiceUrls.size()) {
                        String putVoiceUrl = putVoiceUrls.get(position);
                        markUploading(position);
                        uploadVoice(position, path, putVoiceUrl);
                    }
                }
            }

            @Override
            public void onUserNameClick(RecyclerView.ViewHolder holder, int position) {
            }
        });
        chatListView.setAdapter(chatAdapter);

        ChatItemAnimator animator = new ChatItemAnimator();
        chatListView.setItemAnimator(animator);

        // ChatItemAnimator is set first, and change animations are turned off only if it extends
        // SimpleItemAnimator, so field updates do not cross-fade.
        RecyclerView.ItemAnimator animator2 = chatListView.getItemAnimator();
        if(animator2 instanceof SimpleItemAnimator)
            ((SimpleItemAnimator)animator2).setSupportsChangeAnimations(false);
    }

    public void appendMessage(MatchItem message) {
        // Scrolls to the new last row after adding.
        chatAdapter.addMessage(message);
        chatListView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
    }

    // 举报后将该角色重新分配给其他完成了该角色的用户
    public boolean reportMessage(final GroupMessageItem message, final int lineIdx, final int sender) {
        if(message == null)
            return false;
        if(10 > PresenterHolder.getInstance().getCurrentPoint()) {
            AppUtil.showToast("您的金币不足");
            return false;
        }
        groupMessages.remove(message);
        String roleName = userIdToRole.get(message.userId);
        if(roleToUserId.containsKey(roleName))
            roleToUserId.remove(roleName);
        if(userIdToRole.containsKey(message.userId))
            userIdToRole.remove(message.userId);
        RoleInfo role = null;
        for (int i=0; i<roomData.roles.size(); ++i) {
            RoleInfo item = roomData.roles.get(i);
            if(item.name.equals(roleName)) {
                role = item;
                break;
            }
        }
        for (int i=0; i<groupMessages.size(); ++i) {
            GroupMessageItem item = groupMessages.get(i);
            if(!roleToUserId.containsValue(item.userId) && hasUserRoleVoices(groupMessages.get(i), role)) {
                roleToUserId.put(roleName, item.userId);
                userIdToRole.put(item.userId, roleName);
                break;
            }
        }
        if(!roleToUserId.containsKey(roleName))
            roleToUserId.put(roleName, 0);
        // The report is sent to the server only when the reported voice file is cached; otherwise
        // only the acknowledgement toast shows.
        if(new File(VoicePlayer2.getCachePath(chatMessages.get(lineIdx).voiceUrl)).exists()) {
            ReportTask task = new ReportTask();
            task.groupTag = talkGroupTag;
            task.message = message;
            task.sender = sender;
            task.lineIdx = lineIdx;
            task.execute();
        } else {
            AppUtil.showToastWithDuration("我们收到了您的举报", 0);
        }
        // Fields are copied into the existing items so the list and adapter keep the same objects.
        for (int i=0; i<chatMessages.size(); ++i) {
            MatchItem item = chatMessages.get(i);
            if(chatMessages.get(i).roleName.equals(roleName)) {
                MatchItem replacement = buildRoomMessage(i);
                item.userId = replacement.userId;
                item.duration = replacement.duration;
                item.nickname = replacement.nickname;
                item.voiceUrl = replacement.voiceUrl;
                item.startTime = replacement.startTime;
                item.endTime = replacement.endTime;
            }
        }
        chatAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Applies the same three checks as showReportDialog, then reports with sender 0.
     */
    public void confirmReport(GroupMessageItem message, int lineIdx) {
        if(message != null) {
            if(isOwnUser(message.userId)) {
                AppUtil.showToast("不能举报属于自己的内容");
            } else if(!TextUtils.isEmpty(message.userName) && message.userId != 0) {
                reportMessage(message, lineIdx, 0);
            } else {
                AppUtil.showToast("不能举报标准音");
            }
        }
    }

    public void insertMessage(int position, MatchItem message) {
        chatAdapter.insertMessage(message, position);
    }

    /**
     * Toggles playback of the user's kept recording for the current line using play code 4;
     * starting it first stops any chat playback running with code 0 or 3.
     */
    public void togglePlayRecord() {
        TalkLine line = roomData.lines.get(currentLineIdx);
        if(line != null) {
            String path = getRecordPath(line.role, line.lineIdx);
            if(TextUtils.isEmpty(path)) {
                AppUtil.showToast("录音文件不存在");
                return;
            }
            if(VoicePlayer2.getInstance().isPlayingCode(4)) {
                VoicePlayer2.getInstance().reset();
                stopPlayProgress();
            } else {
                if(VoicePlayer2.getInstance().isPlayingCode(0) || VoicePlayer2.getInstance().isPlayingCode(3)) {
                    clearChatSelection();
                    stopChatPlayback();
                }
                VoicePlayer2.getInstance().playWithCode(path, 4);
            }
        }
    }

    public void showRewardError() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("奖励获取")
                .content("奖励获取失败，请重试。")
                .positiveText("重试")
                .negativeText("放弃")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        fetchReward();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Acts as a toggle: while a code-0 segment is playing, a call only stops it, and the next call
     * starts the new segment.
     */
    public void playVoiceSegment(String url, int startTimeMs, int endTimeMs) {
        if(VoicePlayer2.getInstance().isPlayingCode(0)) {
            VoicePlayer2.getInstance().reset();
        } else {
            playVoiceUrl(url, startTimeMs, endTimeMs);
        }
    }

    public void showLikeInfo() {
        int totalCount = getLikeCount();
        if (totalCount <= 0) {
            AppHelper.showMessageDialog("获赞信息", "您还没有收到一个赞哦。是不是读得时候不够认真呢？", false, this);
        } else {
            AppHelper.showMessageDialog("获赞信息", String.format("您在当前语音室收到了%d个赞。", totalCount), false, this);
        }
    }

    /**
     * Upload states used by the three mark methods: 1 uploading, 2 failed, 0 done.
     */
    public void markUploading(int position) {
        if(chatAdapter != null && chatAdapter.getMessage(position) != null) {
            chatAdapter.getMessage(position).uploadState = 1;
            MatchChatListAdapter.MessageViewHolder holder = getMessageViewHolder(position);
            if(holder != null) {
                holder.showSendProgress();
            }
        }
    }

    /**
     * Stops whatever is playing, sends the kept recording, and advances unless this is the last
     * line; the last line advances from onUploadSucceeded once the role is confirmed complete.
     */
    public void advanceAfterRecord() {
        if(VoicePlayer2.getInstance().isPlayingCode(4)) {
            VoicePlayer2.getInstance().reset();
            stopPlayProgress();
        } else if(VoicePlayer2.getInstance().isPlayingCode(3) || VoicePlayer2.getInstance().isPlayingCode(0)) {
            clearChatSelection();
            stopChatPlayback();
        }

        stopAfterRecord = false;
        sendRecordedLine();
        if(currentLineIdx < roomData.lines.size() - 1) {
            advanceToNextLine();
        }
    }

    public boolean isNetworkAvailable() {
        return AppHelper.isNetworkAvailable(this);
    }

    public void markUploadFailed(int position) {
        if(chatAdapter != null && chatAdapter.getMessage(position) != null) {
            chatAdapter.getMessage(position).uploadState = 2;
            MatchChatListAdapter.MessageViewHolder holder = getMessageViewHolder(position);
            if(holder != null) {
                holder.showSendError();
            }
        }
    }

    public boolean isOwnUser(int userId) {
        return userId == PresenterHolder.getInstance().getUserNumber();
    }

    /**
     * "Report" reports the row's member when that member is in the group list; "play standard
     * audio" toggles the line's standard segment the same way as an avatar tap.
     */
    public void showMessageActions(final MatchItem message, final int position) {
        String actions[] = {"举报", "播放标准音"};
        new MaterialDialog.Builder(this)
            .items(actions)
            .itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if(which == 0) {
                    for (int i=0;i<groupMessages.size();++i) {
                        if(groupMessages.get(i).userId == message.userId) {
                            showReportDialog(groupMessages.get(i), message.lineIdx);
                            return;
                        }
                    }
                    if(isOwnUser(message.userId)) {
                        AppUtil.showToast("不能举报自己");
                    } else {
                        AppUtil.showToast("不能举报标准音");
                    }
                } else if(which == 1) {
                    TalkLine line = roomData.lines.get(message.lineIdx);
                    if(!line.startTime.equals("")) {
                        if(chatAdapter.getPlayingPosition() == position && VoicePlayer2.getInstance().isPlayingCode(0)) {
                            stopAudioPlayback();
                            clearChatSelection();
                            stopChatPlayback();
                            return;
                        }

                        MatchItem item = chatAdapter.getMessage(position);
                        if(item != null) {
                            VoicePlayer2.getInstance().reset();
                            chatAdapter.selectTextAt(position);
                            if(!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                                chatAdapter.setPlayingPosition(position);
                                playVoiceSegment(line.voiceUrl, parseTimeToMs(line.startTime), parseTimeToMs(line.endTime));
                            }
                            if(position == chatAdapter.getItemCount() - 1) {
                                if(chatListView != null && chatAdapter != null) {
                                    chatListView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                                }
                            }
                        }
                    }
                }
            }
        }).cancelable(true).show();
    }

    /**
     * The stored group name must equal the tag and have been saved less than 30 minutes ago; one
     * saved 10 minutes ago passes.
     */
    public boolean isTalkGroupTagSucceed(String tag) {
        String succeedTag = AppPreferences.getQuestTalkGroupName();
        if(TextUtils.isEmpty(succeedTag))
            return false;
        if(!tag.equals(succeedTag))
            return false;
        return System.currentTimeMillis() - AppPreferences.getQuestTalkGroupTime() < TALK_ROOM_TIME_LIMIT_MS;
    }

    public void showPlayRecordButton() {
        playRecordVoiceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Online, submits always go to the server; offline they do so only for a room that was not
     * already submitted when loaded.
     */
    public boolean canSubmitOnline() {
        if(!PresenterHolder.getInstance().isOfflineMode())
            return true;
        return !roomFinishedOnLoad;
    }

    /**
     * Sets the wheel to the played fraction, 1500 of 6000 ms giving 0.25, and scales the spin
     * speed inversely to the clip length.
     */
    public void updatePlaybackProgress(int totalLength, int currentPosition) {
        if(playRecordProgress != null && totalLength > 0) {
            playRecordProgress.setVisibility(View.VISIBLE);
            playRecordProgress.spin();
            playRecordProgress.setInstantProgress(currentPosition * 1.0f / (float) totalLength);
            playRecordProgress.setSpinSpeed(1000.0f / (float)totalLength);
            playRecordProgress.setProgress(1.0f);
        }
    }

    /**
     * Checks in order that the file exists, the reputation is at least 90, the duration is above 0
     * and it does not exceed the line's limit; a 21.3 s take on a 20 s line is rejected as too
     * slow.
     */
    public boolean validateRecording(String roleName, int lineIdx) {
        if(!hasLocalVoice(roleName, lineIdx)) {
            AppUtil.showToastWithDuration("录音文件不存在", 0);
            return false;
        }
        if(getReputationScore() < 90) {
            showSendBlockedDialog();
            return false;
        }
        if(getAudioDurationSec(getRecordPath(roleName, lineIdx)) <= 0.0f) {
            AppUtil.showToastWithDuration("录音时间过短，请重录", 0);
            return false;
        }
        if(getAudioDurationSec(getRecordPath(roleName, lineIdx)) > getMaxRecordSeconds(lineIdx)) {
            AppHelper.showMessageDialog("读得太慢了", "您要练习的再熟练一些，读得再快一些。", false, this);
            return false;
        }
        return true;
    }

    public void showReRecordButton() {
        // After a take is kept the record button offers a retake; on the last line the next button
        // shows the submit icon.
        recordActionButton.setImageResource(R.drawable.ic_voice_rerecord_green);
        nextActionButton.setVisibility(View.VISIBLE);
        if(currentLineIdx == roomData.lines.size() - 1) {
            nextActionButton.setImageResource(R.drawable.ic_post_voice_and_submit);
            nextActionButton.setImageSize(27.0f);
        } else {
            nextActionButton.setImageResource(R.drawable.ic_talk_room_dialog_send_voice);
            nextActionButton.setImageSize(27.0f);
        }
    }

    public void loadRoom() {
        initMatchRoom();
    }

    public void hideChatPlayingState() {
        chatAdapter.showStandardVoiceSymbol();
    }

    public void loadRoomMessages() {
        LoadDataTask task = new LoadDataTask("获取数据中...");
        // The server is told whether the room is still unsubmitted.
        task.isUnfinished = !isRoomFinished();
        task.execute();
    }

    public void showChatPlayingState() {
        chatAdapter.showPlayingVoiceSymbol();
    }

    public void updateMessage(MatchItem message) {
        // Stops playback before updating so the row does not keep playing old audio.
        stopAudioPlayback();
        chatAdapter.updateMessage(message);
    }

    public void onRewardFailed() {
        showRewardError();
    }

    public void clearChatSelection() {
        chatAdapter.clearSelectedVoice();
    }

    /**
     * Both branches behave the same: after 1500 ms a sound plays and the coins from the first
     * reward entry are shown.
     */
    public void onRewardReceived() {
        if(rewardList.size() > 0) {
            rewardType = 1000;
            final String msg = String.format("学习奖励\n我的金币+%d", rewardList.get(0));
            if(isRoomFinished()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LibraryHolder.getLibrary().playTag(5);
                        AppUtil.showToast(msg);
                    }
                }, 1500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LibraryHolder.getLibrary().playTag(5);
                        AppUtil.showToast(msg);
                    }
                }, 1500);
            }
        }
    }

    public void stopAudioPlayback() {
        VoicePlayer2.getInstance().reset();
    }

    public void fetchReward() {
        // The task takes rewardType as it is at this call, so later changes do not affect it.
        RewardTask task = new RewardTask("正在获取奖励中...");
        task.rewardType = rewardType;
        task.execute();
    }

    public void showNetworkError(int errorCode, String error) {
        AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errorCode, error), true, this);
    }

    /**
     * Stops the recorder only if it is running, but always stops the timer and volume updates;
     * onPause and onDestroy call it when nothing may be recording.
     */
    public void stopRecorder() {
        if(recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        stopRecordTimer();
        clearVolumeCallbacks();
    }

    /**
     * Order matters: the like count shows first, the data is applied, match rooms report a
     * finished room, a room with no completed role skips role selection and goes to role 0's start
     * screen, first-load downloads run, then the panels update. A reputation of 90 or less blocks
     * the room, and 96 or less warns once.
     */
    public void onMessagesLoaded(ArrayList<GroupMessageItem> groupMessages,
                                 ArrayList<GroupMessageItem> myMessages,
                                 ArrayList<String> pvUrls) {
        updateLikeCount();
        applyRoomMessages(groupMessages, myMessages, pvUrls);
        if(roomType == ROOM_TYPE_MATCH && isRoomFinished()) {
            EventBus.getDefault().post(new EventModels.PositionIndexC(questIdx, questStepIdx));
        }
        // A user with no completed role has nothing to choose from, so the start screen opens at
        // -1 for the first role.
        if(uiState == UI_STATE.SELECT_ROLE_STATE && !hasAnyRoleComplete()) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            currentLineIdx = -1;
            currentRoleIdx = 0;
        }
        if(!isRoleSelectDone) {
            downloadGroupVoices();
            initRoleItems();
        }
        updateUiForState();
        stopAllPlayback();
        // This blocks at 90 or less, while validateRecording blocks sending below 90.
        if(getReputationScore() <= 90) {
            new MaterialDialog.Builder(this)
                    .title("您已被封禁")
                    .content("您是不是之前的朗读都不够认真啊。要是还想参与活动的话，联系客服吧。")
                    .cancelable(false)
                    .positiveText("退出")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    }).show();
        } else if(getReputationScore() <= 96 && !AppPreferences.isHintShown("hint_talk_room_reputation_group_warning_hint")) {
            AppPreferences.setHintShown(true, "hint_talk_room_reputation_group_warning_hint");
            new MaterialDialog.Builder(this)
                    .title("警告")
                    .content("我们收到举报，给予您一次警告。请您反思下之前的朗读是否有不够认真，含糊不清的地方呢。多次收到警告，有可能被禁止参加活动哦。（认真参与活动，一段时间后会自动解除警告）")
                    .cancelable(false)
                    .positiveText("OK")
                    .show();
        }
    }

    // 生成某一句台词的消息：优先使用分配给该角色的用户录音，否则使用标准音
    MatchItem buildRoomMessage(int stepIdx) {
        // An assigned member's recording for the line is returned as the shared map item, with its
        // role fields overwritten. Otherwise a standard-audio item is built: role lines get id
        // -(roleIndex + 1), so role index 2 gives -3; narrator and all-members lines get id 0 and
        // user type 1. Out-of-range indices return null.
        if(stepIdx >= 0 && stepIdx < roomData.lines.size()) {
            TalkLine line = roomData.lines.get(stepIdx);
            MatchItem message = new MatchItem();
            int userId;
            if(roleToUserId.containsKey(line.role)) {
                userId = roleToUserId.get(line.role);
            } else {
                userId = 0;
            }
            if(userId != 0) {
                String key = String.format("user_id%d-line_idx-%d", userId, line.lineIdx);
                if(voiceMessageMap.containsKey(key)) {
                    MatchItem voiceMessage = voiceMessageMap.get(key);
                    voiceMessage.roleName = line.role;
                    voiceMessage.roleAvatarName = line.avatarName;
                    voiceMessage.roleAvatarUrl = line.avatarUrl;
                    return voiceMessage;
                }
                userId = 0;
            }
            if(userId == 0) {
                String roleName = message.roleName = line.role;
                message.roleAvatarName = line.avatarName;
                message.roleAvatarUrl = line.avatarUrl;
                message.userId = 0;
                if(!roleName.equals("旁白君") && !message.roleName.equals("全员")) {
                    for (int i=0; i<roomData.roles.size(); ++i) {
                        if(roomData.roles.get(i).name.equals(line.role)) {
                            // Role names are unique after parsing, so at most one index matches.
                            message.userId = 0 - i - 1;
                        }
                    }
                } else {
                    message.userType = 1;
                    message.userId = 0;
                }
                message.lineIdx = line.lineIdx;
                // Timed lines play their segment of the scene audio; untimed lines show text only
                // with duration 0.
                if(!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                    message.duration = (parseTimeToMs(line.endTime) - parseTimeToMs(line.startTime)) / 1000.0f;
                    message.startTime = line.startTime;
                    message.endTime = line.endTime;
                    message.voiceUrl = line.voiceUrl;
                } else {
                    message.content = line.content;
                    message.duration = 0.0f;
                }
            }
            return message;
        }
        return null;
    }

    public void onUploadFailed(int position) {
        markUploadFailed(position);
    }

    /**
     * Records [position, duration] for the uploaded line, replacing any earlier entry, and marks
     * the voices as changed. On the last line it checks that the role is complete before
     * advancing.
     */
    public void onUploadSucceeded(int position) {
        if(chatAdapter.getMessage(position) == null) {
            AppUtil.showToast("出错啦：数据为空 onVoiceSendSucceed");
            return;
        }
        markUploadSucceeded(position);
        ArrayList<Number> voiceInfo = new ArrayList<>();
        // Position is used as the line index, since chat position equals line index.
        voiceInfo.add(position);
        voiceInfo.add(chatAdapter.getMessage(position).duration);
        for (int i=0; i<completedVoices.size(); ++i) {
            ArrayList<Number> existing = completedVoices.get(i);
            if(existing.get(0).intValue() == position) {
                completedVoices.remove(existing);
                break;
            }
        }
        completedVoices.add(voiceInfo);
        voicesChanged = true;
        // While the room is unsubmitted, the cached copy at the URL advanceToNextLine uses for
        // earlier takes is deleted, so the next play fetches the new upload.
        if(myMessage != null && !isRoomFinished()) {
            File f = new File(VoicePlayer2.getCachePath(
                    AppUtil.buildAliyunGroupVoiceUrl(myMessage.userId, myMessage.voiceId, position)));
            if(f.exists()) {
                f.delete();
            }
        }
        if(position == roomData.lines.size() - 1) {
            if(!isRoleComplete(completedVoices, roomData.roles.get(currentRoleIdx))) {
                AppUtil.showToast("未完成当前角色，请检查是否有语音上传失败");
                return;
            }
            advanceToNextLine();
        }
    }

    /**
     * A local recording takes priority over a voice URL. A cached URL plays from disk, and
     * otherwise it is downloaded when there is network. Items with start and end times play that
     * range with code 0, and the rest play whole with code 3.
     */
    public void playChatMessage(MatchItem message) {
        if(message == null)
            return;
        VoicePlayer2.getInstance().reset();
        stopPlayProgress();
        String startTime = message.startTime;
        String endTime = message.endTime;
        if(!TextUtils.isEmpty(message.localVoicePath)) {
            if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                VoicePlayer2.getInstance().playRange(message.localVoicePath,
                        parseTimeToMs(message.startTime), parseTimeToMs(message.endTime), 0);
            } else {
                VoicePlayer2.getInstance().playWithCode(message.localVoicePath, 3);
            }
        } else if(!TextUtils.isEmpty(message.voiceUrl)) {
            File f = new File(VoicePlayer2.getCachePath(message.voiceUrl));
            if(f.exists()) {
                if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    VoicePlayer2.getInstance().playRange(f.getAbsolutePath(),
                            parseTimeToMs(message.startTime), parseTimeToMs(message.endTime), 0);
                } else {
                    VoicePlayer2.getInstance().playWithCode(f.getAbsolutePath(), 3);
                }
            } else if(CiDaoApplication.getAppContext() != null
                    && AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                String url = message.voiceUrl;
                if(!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    VoicePlayer2.getInstance().downloadAndPlayRange(url,
                            parseTimeToMs(message.startTime), parseTimeToMs(message.endTime), 0);
                } else {
                    VoicePlayer2.getInstance().downloadAndPlayWithCode(url, 3);
                }
            } else {
                AppUtil.showToast("检测到当前无网络连接");
            }
        }
    }

    public int getLikeCount() {
        // Negative server values show as 0.
        return Math.max(0, PresenterHolder.getInstance().getUserGroupLikeNum());
    }

    public int getReputationScore() {
        return PresenterHolder.getInstance().getReputation();
    }

    public int getTotalLikeCount() {
        return Math.max(0, PresenterHolder.getInstance().getUserTotalGroupLikeNum());
    }

    public void startRecorder(String voicePath) {
        if(TextUtils.isEmpty(voicePath))
            return;
        // A new recorder is created for every take; startup failures show a toast and skip the
        // timer and volume updates.
        try {
            (recorder = new Mp3Recorder(new File(voicePath))).start();
            startVolumeUpdates();
            startRecordTimer();
        } catch (IOException e) {
            e.printStackTrace();
            AppUtil.showToast("录音功能启动失败");
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving in the middle of a role play with any completed role asks whether to abort back
        // to role selection; otherwise it asks whether to leave the room.
        if(uiState != UI_STATE.SELECT_ROLE_STATE && hasAnyRoleComplete()) {
            showAbortDialog("是否中止扮演");
        } else {
            showExitDialog("退出语音室");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.banTextView:
                showReportTargetDialog();
                break;
            // Starting a role builds the role assignment and clears the chat before falling
            // through to advance.
            case R.id.roleAvatorImage:
            case R.id.startRolePlayView:
                rebuildRoleUserMap();
                dismissShowcase();
                resetChatMessages();
                // 继续执行下一句
            case R.id.evaluateView:
                advanceToNextLine();
                break;
            case R.id.likeNumberGroup:
                loadLikeList();
                break;
            case R.id.nextActionButton3:
                // A kept take that is waiting makes the next button send it rather than just move
                // on.
                if(stopAfterRecord) {
                    advanceAfterRecord();
                    break;
                }
                // The last line moves on only when every line of the current role is in
                // completedVoices, meaning all uploads succeeded.
                if(currentLineIdx == roomData.lines.size() - 1
                        && !isRoleComplete(completedVoices, roomData.roles.get(currentRoleIdx))) {
                    AppUtil.showToast("未完成当前角色，请检查是否有语音上传失败");
                    return;
                }
                advanceToNextLine();
                break;
            case R.id.nextRoleView:
                // With every role complete the next-role panel does nothing.
                if(areAllRolesComplete(voiceList)) {
                    return;
                }
                if(isRoleSelectDone) {
                    loadRoomMessages();
                }
                resetChatMessages();
                advanceToNextLine();
                break;
            case R.id.playRecordVoice_ActionButton:
                togglePlayRecord();
                break;
            case R.id.postVoiceView:
                // A full submit sends rewardType 998 and marks the submission complete.
                if(areAllRolesComplete(voiceList)) {
                    rewardType = 998;
                    ArrayList<GroupMessageItem> messages = new ArrayList<>();
                    SubmitVoiceTask task = new SubmitVoiceTask("通信中");
                    task.submitMode = PresenterHolder.getInstance().getNextUserVoiceId();
                    task.voiceList = completedVoices;
                    task.messageList = messages;
                    task.groupTag = talkGroupTag;
                    task.isComplete = true;
                    task.execute();
                    break;
                }
                AppUtil.showToast("请先完成全部角色");
                break;
            case R.id.skipEvaluateView:
                skipEvaluate();
                break;
            case R.id.teacherClassView:
                openVideoPlaylist();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_room_dialog);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The checks run in order: no study loaded, a missing group tag and a missing room type
        // each close the room before any view or event wiring.
        if(StudyHolder.isIdle()) {
            finish();
            return;
        }
        // The intent's group tag is stored in talkGroupTag as part of the check.
        if(TextUtils.isEmpty(talkGroupTag = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG"))) {
            AppUtil.showToast("语音室初始化错误");
            finish();
            return;
        }
        // Formatting with an empty prefix leaves the tag as it was; the stored play count for it
        // is then read.
        playCount = AppPreferences.getMatchGroupOffset(talkGroupTag = String.format("%s%s", "", talkGroupTag));
        if((roomType = getIntent().getIntExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", ROOM_TYPE_UNSET)) == ROOM_TYPE_UNSET) {
            finish();
            return;
        }
        // Registered with EventBus before the views exist; onDestroy unregisters.
        CiDaoApplication.setTopActivity(this);
        EventBus.getDefault().register(this);
        initTalkGroup(talkGroupTag);
        initViews();
        // Non-TV rooms read quest data from the intent and load the local script; TV rooms need a
        // data URL; anything else closes the activity.
        if(roomType != ROOM_TYPE_TV) {
            dataPath = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_PATH ");
            lessonNo = getIntent().getIntExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_LESSON_NO", 0);
            toolbarTitle = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE");
            themeText = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME");
            averageRecordLength = getIntent().getIntExtra("com.bradedex.zzplay.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0);
            questIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_IDX", -1);
            questId = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_ID", -1);
            questDayCount = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_DAY_CNT", -1);
            questStepIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", -1);
            initialDayCount = questDayCount;
            initialStepIdx = questStepIdx;
            loadRoomFromFile();
            showLineImage(0);
            loadRoomMessages();
        } else if(!TextUtils.isEmpty(dataUrl = getIntent()
                .getStringExtra("com.bradedex.zzplay.VAL_TALK_ROOM_DIALOG_DATA_URL"))) {
            loadRoom();
        } else {
            finish();
        }
        // Microphone permission is requested at the end of setup; onRecordPress asks again if it
        // was not granted.
        if(!hasRecordPermission()) {
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops recording and playback and unregisters from EventBus before the activity goes
        // away.
        stopRecorder();
        VoicePlayer2.getInstance().reset();
        stopPlayProgress();
        lastLikeToastTime = 0L;
        recorder = null;
        isSucceed = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Plays a 360° ring animation over 1500 ms on a role that has just become complete. When the
     * ring finishes, and every role is complete, the next-role panel fades out and the post panel
     * fades in. Nothing happens if the role's row is not laid out.
     */
    public void onEvent(EventModels.IndexEvent event) {
        final TalkRoomRoleAdapter.TalkRoomRoleViewHolder holder =
                (TalkRoomRoleAdapter.TalkRoomRoleViewHolder) completeRolesList.findViewHolderForLayoutPosition(event.index);
        if(holder != null) {
            Animation animation = new CircleAngleAnimation(holder.circleView, 360);
            animation.setInterpolator(new EaseExponentialInOutInterpolator());
            animation.setDuration(1500);
            holder.circleView.setAnimationEndCallback(new Runnable() {
                @Override
                public void run() {
                    holder.roleNameView.setTextColor(getResources().getColor(R.color.play_room_main_color));
                    holder.avatarView.setBackgroundColor(Color.TRANSPARENT);
                    if(currentRoleIdx > 2 && currentRoleIdx < roleItems.size()) {
                        completeRolesList.smoothScrollToPosition(currentRoleIdx);
                    }
                    if(areAllRolesComplete(voiceList)) {
                        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setDuration(250);
                        fadeOut.setFillAfter(false);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                nextRoleView.setVisibility(View.GONE);
                                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setDuration(500);
                                fadeIn.setFillAfter(true);
                                postVoiceView.setVisibility(View.VISIBLE);
                                postVoiceView.startAnimation(fadeIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                        });
                        nextRoleView.startAnimation(fadeOut);
                    }
                }
            });
            if(roomType == ROOM_TYPE_TV) {
                holder.circleView.setStokeWidth(getResources()
                        .getDimensionPixelOffset(R.dimen.talk_room_complete_role_stroke_width_thick));
            } else {
                holder.circleView.setStokeWidth(getResources()
                        .getDimensionPixelOffset(R.dimen.talk_room_complete_role_stroke_width_thin));
            }
            holder.circleView.setVisibility(View.VISIBLE);
            holder.circleView.startAnimation(animation);
        }
    }

    public void onEventMainThread(EventModels.IdNotice event) {
        resetRecordHintViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Liking sends only the tapped message. Online this goes through a partial submit with
        // rewardType 999; offline a separate like request is sent.
        if(position < likedMessages.size()) {
            ArrayList<GroupMessageItem> messages = new ArrayList<>();
            messages.add(likedMessages.get(position));
            if(canSubmitOnline()) {
                rewardType = 999;
                SubmitVoiceTask task = new SubmitVoiceTask("通信中");
                task.submitMode = PresenterHolder.getInstance().getNextUserVoiceId();
                task.voiceList = completedVoices;
                task.messageList = messages;
                task.groupTag = talkGroupTag;
                task.isComplete = false;
                task.execute();
            } else {
                SendLikeTask task = new SendLikeTask("通信中");
                task.messages = messages;
                task.groupTag = talkGroupTag;
                task.execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up button is handled here, the same way as the back key.
        if(item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording and all playback stop while paused, and any pending long-press start is
        // removed so a held press does not begin recording after returning.
        stopRecorder();
        stopPlayProgress();
        VoicePlayer2.getInstance().reset();
        if(chatAdapter != null) {
            clearChatSelection();
            stopChatPlayback();
        }
        if(likeHandler != null) {
            likeHandler.removeMessages(MSG_START_RECORD);
            likeHandler.removeMessages(MSG_CANCEL_RECORD);
        }
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a denied or empty result shows the hint about granting permission in system
        // settings.
        if(requestCode == PermissionHelper.CODE_RECORD_AUDIO && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            AppUtil.showToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);
        RecyclerView.Adapter adapter = chatAdapter;
        if(adapter != null) {
            // Rebinding on resume redraws the rows' playing and upload states.
            adapter.notifyDataSetChanged();
        }
    }

    // 前进到下一句台词；-4 评价前，-3 评价，-2 选择角色，-1 开始扮演前
    public void advanceToNextLine() {
        // Pending auto-advances are cleared first so each call moves exactly one step.
        uiHandler.removeCallbacksAndMessages(null);
        // A line that has not played, or whose recording has not been sent, cannot be left.
        if(currentLineIdx >= 0 && currentLineIdx < roomData.lines.size() && !roomData.lines.get(currentLineIdx).played) {
            return;
        }
        int previousLineIdx = currentLineIdx;
        if(previousLineIdx == roomData.lines.size() - 1) {
            rebuildLikedLists();
            if(hasLikedMessages()) {
                currentLineIdx = -4;
            } else {
                currentLineIdx = -2;
                if(canSubmitOnline() && voicesChanged) {
                    rewardType = 1000;
                    ArrayList<GroupMessageItem> messages = new ArrayList<>();
                    SubmitVoiceTask task = new SubmitVoiceTask("通信中");
                    task.submitMode = PresenterHolder.getInstance().getNextUserVoiceId();
                    task.voiceList = completedVoices;
                    task.messageList = messages;
                    task.groupTag = talkGroupTag;
                    task.isComplete = false;
                    task.execute();
                }
            }
        } else {
            currentLineIdx++;
        }
        stopAllPlayback();
        if(currentLineIdx == -4) {
            uiState = UI_STATE.BEFORE_EVALUATE_STATE;
        } else if(currentLineIdx == -3) {
            uiState = UI_STATE.EVALUATE_STATE;
        } else if(currentLineIdx == -2) {
            uiState = UI_STATE.SELECT_ROLE_STATE;
            // Reaching -2 counts a finished pass, stored per event for TV rooms and per group
            // otherwise.
            if(roomType == ROOM_TYPE_TV) {
                AppPreferences.addMatchGroupOffsetForEvent(talkGroupTag, eventId, 1);
            } else {
                AppPreferences.addMatchGroupOffset(talkGroupTag, 1);
            }
            playCount++;
            isRoleSelectDone = true;
        } else if(currentLineIdx == -1) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            resetPlayedFlags();
        } else {
            String roleName = roomData.roles.get(currentRoleIdx).name;
            TalkLine line = roomData.lines.get(currentLineIdx);
            // Lines of the user's role become recording rows; lines of other roles become playback
            // rows from buildRoomMessage.
            if(roleName.equals(line.role)) {
                uiState = UI_STATE.VOICE_RECORD_STATE;
                MatchItem message = new MatchItem();
                message.nickname = PresenterHolder.getInstance().getStoredUserName();
                message.userId = PresenterHolder.getInstance().getUserNumber();
                message.lineIdx = line.lineIdx;
                message.roleName = line.role;
                message.roleAvatarName = line.avatarName;
                message.roleAvatarUrl = line.avatarUrl;
                message.content = TextUtils.isEmpty(line.contentNote) ? line.content : line.contentNote;
                if(TextUtils.isEmpty(message.content) || !message.content.equals(line.translation))
                    message.translation = line.translation;
                else
                    message.translation = "";
                message.imageUrl = line.imageUrl;
                // A line already recorded in completedVoices shows that take and counts as played;
                // the URL depends on whether the room is submitted.
                if(getVoiceDuration(completedVoices, message.lineIdx) > 0.0f && myMessage != null) {
                    message.duration = getVoiceDuration(completedVoices, message.lineIdx);
                    if(isRoomFinished()) {
                        message.voiceUrl = AppUtil.buildGroupVoiceUrl(myMessage.userId, myMessage.voiceId, message.lineIdx);
                    } else {
                        message.voiceUrl = AppUtil.buildAliyunGroupVoiceUrl(myMessage.userId, myMessage.voiceId, message.lineIdx);
                    }
                    line.played = true;
                    hasRecordedVoice = true;
                } else {
                    // An unrecorded line is a pending row carrying the standard segment as a
                    // sample.
                    message.isPending = true;
                    if(!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                        message.duration = (parseTimeToMs(line.endTime) - parseTimeToMs(line.startTime)) / 1000.0f;
                        message.startTime = line.startTime;
                        message.endTime = line.endTime;
                        message.voiceUrl = line.voiceUrl;
                    }
                    hasRecordedVoice = false;
                    line.played = false;
                }
                appendMessage(message);
            } else {
                uiState = UI_STATE.VOICE_PLAY_STATE;
                MatchItem message = buildRoomMessage(currentLineIdx);
                message.content = TextUtils.isEmpty(line.contentNote) ? line.content : line.contentNote;
                if(TextUtils.isEmpty(message.content) || !message.content.equals(line.translation))
                    message.translation = line.translation;
                else
                    message.translation = "";
                message.imageUrl = line.imageUrl;
                appendMessage(message);
                line.played = true;
            }
            // The last line shows a check mark on the next button, and other lines show the next
            // arrow.
            if(currentLineIdx == roomData.lines.size() - 1) {
                nextActionButton.setImageResource(R.drawable.ic_voice_check_mark);
                nextActionButton.setImageSize(24.0f);
            } else {
                nextActionButton.setImageResource(R.drawable.ic_voice_play_next_green);
                nextActionButton.setImageSize(18.0f);
            }
        }
        if(previousLineIdx >= 0 && previousLineIdx < roomData.lines.size()
                && currentLineIdx >= 0 && currentLineIdx < roomData.lines.size()) {
            TalkLine previousLine = roomData.lines.get(previousLineIdx);
            TalkLine line = roomData.lines.get(currentLineIdx);
            if(!previousLine.backgroundUrl.toString().equals(line.backgroundUrl.toString())) {
                showLineImage(line.lineIdx);
            }
        } else if(currentLineIdx == 0) {
            showLineImage(0);
        }
        updateUiForState();
        autoAdvanceAfterPlay();
    }

    public void requestPermission() {
        PermissionHelper.requestAudioPermission(this);
    }

    public void onRecordPress() {
        // Recording starts only after the system long-press timeout, via likeHandler; a release
        // before then cancels it.
        if (hasRecordPermission()) {
            longPressTriggered = false;
            recordStopped = false;
            likeHandler.removeMessages(MSG_START_RECORD);
            likeHandler.sendEmptyMessageDelayed(MSG_START_RECORD, ViewConfiguration.getLongPressTimeout());
        } else {
            requestPermission();
        }
    }

    public void onRecordRelease() {
        // After the 300-second cap has stopped the recorder, the release does nothing; a release
        // before the long press fired only shows "hold to record".
        if (hasRecordPermission() && !recordStopped) {
            likeHandler.removeMessages(MSG_START_RECORD);
            if (!longPressTriggered) {
                AppUtil.showToastWithDuration("按住开始录音", 0);
            } else {
                stopRecording();
            }
        }
    }

    public void stopAllPlayback() {
        VoicePlayer2.getInstance().reset();
        clearChatSelection();
        stopChatPlayback();
        stopPlayProgress();
    }

    public void scrollChatToBottom() {
        if(chatListView != null && chatAdapter != null)
            chatListView.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Checks the take for the current line. The pending row appended for this line is switched to
     * the local recording in the uploading state, or a new row is appended if none exists. Then it
     * uploads to this line's URL, or in offline mode records the success directly.
     */
    public void sendRecordedLine() {
        TalkLine line = roomData.lines.get(currentLineIdx);
        if(validateRecording(line.role, line.lineIdx)) {
            line.played = true;
            String path = getRecordPath(line.role, line.lineIdx);
            float recordDurationSec = getAudioDurationSec(path);
            MatchItem item = new MatchItem();
            if(chatMessages.size() > currentLineIdx) {
                MatchItem chatItem = chatMessages.get(currentLineIdx);
                chatItem.duration = recordDurationSec;
                chatItem.localVoicePath = path;
                chatItem.uploadState = 1;
                chatItem.startTime = "";
                chatItem.endTime = "";
                chatItem.content = TextUtils.isEmpty(line.contentNote) ? line.content : line.contentNote;
                if (TextUtils.isEmpty(chatItem.content) || !chatItem.content.equals(line.translation))
                    chatItem.translation = line.translation;
                else
                    chatItem.translation = "";
                chatItem.imageUrl = line.imageUrl;
                chatItem.isPending = false;
                chatAdapter.notifyItemChanged(currentLineIdx);
            } else {
                item.nickname = PresenterHolder.getInstance().getStoredUserName();
                item.userId = PresenterHolder.getInstance().getUserNumber();
                item.userType = AppUtil.isSystemUser(item.userId) ? 1 : 0;
                item.userAvatar = AvatarHelper.getAvatarUriForUser(item.userId, PresenterHolder.getInstance().getUserGender()).toString();
                item.userLevel = AppUtil.getNameMetalLevel(item.nickname);
                item.lineIdx = line.lineIdx;
                item.roleName = line.role;
                item.roleAvatarName = line.avatarName;
                item.roleAvatarUrl = line.avatarUrl;
                item.duration = recordDurationSec;
                item.localVoicePath = path;
                item.content = TextUtils.isEmpty(line.contentNote) ? line.content : line.contentNote;
                if (TextUtils.isEmpty(item.content) || !item.content.equals(line.translation))
                    item.translation = line.translation;
                else
                    item.translation = "";
                item.imageUrl = line.imageUrl;
                appendMessage(item);
            }

            // Lines past the end of putVoiceUrls are not uploaded and stay in the uploading state.
            if(canSubmitOnline()) {
                if(line.lineIdx < putVoiceUrls.size()) {
                    String putVoiceUrl = putVoiceUrls.get(line.lineIdx);
                    uploadVoice(currentLineIdx, path, putVoiceUrl);
                }
            } else {
                onUploadSucceeded(currentLineIdx);
            }
        }
    }

    public boolean hasRecordPermission() {
        return PermissionHelper.hasAudioPermission(this);
    }

    public void uploadVoice(int position, String voiceFile, String putVoiceUrl) {
        // Without an upload URL the row is marked failed straight away.
        if(TextUtils.isEmpty(putVoiceUrl)) {
            AppUtil.showToast("Error, no put voice url");
            onUploadFailed(position);
            return;
        }
        VoiceUploadTask uploadTask = new VoiceUploadTask();
        uploadTask.groupTag = talkGroupTag;
        uploadTask.putVoiceUrl = putVoiceUrl;
        uploadTask.voiceFile = voiceFile;
        uploadTask.position = position;
        uploadTask.execute();
    }

    public void loadRoleAvatar(final ImageView imageView, RoleInfo role) {
        // A bundled avatar name wins over a URL; an uncached URL is downloaded and set when the
        // download finishes.
        if(!TextUtils.isEmpty(role.avatarName)) {
            int avatarResId = AppUtil.getDrawableResId(role.avatarName);
            if(avatarResId != 0) {
                imageView.setImageResource(avatarResId);
            }
        } else if(!TextUtils.isEmpty(role.avatarUrl)) {
            final String path = VoicePlayer2.getCachePath(role.avatarUrl);
            File f = new File(path);
            if(!f.exists()) {
                new AvatarDownloadTask(role.avatarUrl, path, new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(path);
                        if(f.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }).execute();
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            }
        }
    }

    public void markUploadSucceeded(int position) {
        if(chatAdapter != null && chatAdapter.getMessage(position) != null) {
            chatAdapter.getMessage(position).uploadState = 0;
            MatchChatListAdapter.MessageViewHolder holder = getMessageViewHolder(position);
            if(holder != null) {
                holder.hideSendProgress();
            }
        }
    }

    public void clearUploadState(int position) {
        // Unlike the mark methods, this assumes an adapter and a message exist at the position.
        chatAdapter.getMessage(position).uploadState = 0;
        MatchChatListAdapter.MessageViewHolder holder = getMessageViewHolder(position);
        if(holder != null) {
            holder.hideSendError();
        }
    }

    public void stopPlayProgress() {
        // Only acts when the wheel is showing.
        if(playRecordProgress != null && playRecordProgress.getVisibility() == View.VISIBLE) {
            playRecordProgress.stopSpinning();
            playRecordProgress.setVisibility(View.GONE);
        }
    }

    public void setRoomSucceeded(boolean succeed) {
        isSucceed = succeed;
    }

    public void onEventMainThread(EventModels.IdResult event) {
        // The overlay text doubles as the cancel flag: "slide up to cancel" means the finger ended
        // on the button, so the take is kept; anything else deletes it.
        if(recordHintText.getText().equals("上滑取消")) {
            renameTempVoice();
            TalkLine line = roomData.lines.get(currentLineIdx);
            if(validateRecording(line.role, line.lineIdx)) {
                showReRecordButton();
                showPlayRecordButton();
                // A kept, valid take is played back at once, and the next button will send it.
                stopAfterRecord = true;
                togglePlayRecord();
            }
        } else {
            deleteTempVoice();
        }
        hideRecordStateHint();
    }

    public void onEvent(EventModels.RefreshMarker e) {
        // The post panel is not clickable while the animation runs.
        postVoiceView.setClickable(false);

        int postAnimationDelay = 0;
        // Check marks appear on the visible role rows 500 ms apart; with three visible rows they
        // start at 0, 500 and 1000 ms, and the post panel fade starts at 1750 ms.
        for (int i=0; i<roleItems.size(); ++i) {
            final TalkRoomRoleAdapter.TalkRoomRoleViewHolder holder = (TalkRoomRoleAdapter.TalkRoomRoleViewHolder)
                    completeRolesList.findViewHolderForLayoutPosition(i);
            if(holder == null)
                continue;

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    AlphaAnimation completeRoleTCAnim = new AlphaAnimation(0, 1);
                    completeRoleTCAnim.setDuration(500);
                    completeRoleTCAnim.setFillAfter(true);
                    holder.checkMarkView.setVisibility(View.VISIBLE);
                    holder.checkMarkView.startAnimation(completeRoleTCAnim);
                }
            }, postAnimationDelay);
            postAnimationDelay += 500;
        }

        postAnimationDelay += 250;
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Start button animation
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                // When the fade ends, the post panel is replaced by the teacher panel if videos
                // exist, or by the all-complete panel otherwise.
                animation.setDuration(250);
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        postVoiceView.setVisibility(View.GONE);
                        postVoiceView.setClickable(true);

                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(500);
                        fadeIn.setFillAfter(true);
                        if(roomData.videos == null || roomData.videos.size() <= 0) {
                            allRoleCompleteView.setVisibility(View.VISIBLE);
                            allRoleCompleteView.startAnimation(fadeIn);
                        } else {
                            teacherClassView.setVisibility(View.VISIBLE);
                            teacherClassView.startAnimation(fadeIn);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                postVoiceView.startAnimation(animation);

            }
        }, postAnimationDelay);
    }

    public void onEvent (EventModels.AliasTags payload) {
        // The first talk-group tag found marks the room as succeeded.
        if(payload.tags == null || payload.tags.isEmpty()) {
            return;
        } else {
            for (Iterator<String> iterator = payload.tags.iterator();
                 iterator.hasNext();) {
                String tag = iterator.next();

                if (AppUtil.isTalkGroupTag(tag)) {
                    setRoomSucceeded(true);
                    break;
                }
            }
        }
    }

    public void onEvent(EventModels.PlayProgress event) {
        // Player progress codes: -1 and 0 stop the wheel, 0 also clears the playing mark, 3 shows
        // it, and 4 updates the recording-playback wheel.
        int messageCode = event.code;
        switch (messageCode) {
            case -1:
                stopPlayProgress();
                break;
            case 0:
                stopPlayProgress();
                hideChatPlayingState();
                break;
            case 3:
                stopPlayProgress();
                showChatPlayingState();
                break;
            case 4:
                if(event.duration > 0)
                    updatePlaybackProgress(event.duration, event.currentPosition);
                break;
        }

    }

    public void onEvent(EventModels.StopCodeEvent event) {
        int messageCode = event.code;
        // The playing position is read before the selection is cleared, so updatePlaybackUi sees
        // the line that just finished.
        int lineIdx = chatAdapter.getPlayingPosition();
        switch (messageCode) {
            case 0:
                clearChatSelection();
                stopChatPlayback();
                updatePlaybackUi(lineIdx);
                break;
            case 3:
                clearChatSelection();
                stopChatPlayback();
                updatePlaybackUi(lineIdx);
                break;
            case 4:
                stopPlayProgress();
                // The standard-voice hint appears once, after a recording playback ends on a line
                // not recorded yet.
                if(uiState == UI_STATE.VOICE_RECORD_STATE && !hasRecordedVoice) {
                    if (!AppPreferences.isHintShown(HINT_FIRST_USE_MATCH_TALK_ROOM_STANDARD_VOICE_HINT)) {
                        AppPreferences.setHintShown(true, HINT_FIRST_USE_MATCH_TALK_ROOM_STANDARD_VOICE_HINT);
                        showStandardVoiceHint();
                    }
                }
                clearChatSelection();
                stopChatPlayback();
                break;
        }

    }

    public void onEvent(EventModels.PauseCodeEvent event) {
        // Pausing any of the three play codes clears the chat selection and playing state.
        int messageCode = event.code;
        switch (messageCode) {
            case 0:
                clearChatSelection();
                stopChatPlayback();
                break;
            case 3:
                clearChatSelection();
                stopChatPlayback();
                break;
            case 4:
                clearChatSelection();
                stopChatPlayback();
                break;
        }
    }

    public void onEvent(EventModels.JsonPayload event) {
        // Only "user" operations with the "user_like" command are handled.
        String op = event.json.optString("op");
        JSONObject data = event.json.optJSONObject("data");
        if(op.equals("user")) {
            String cmd = data.optString("cmd");
            if(cmd.equals("user_like")) {
                handleUserLike(data);
            }
        }
    }

    /**
     * One playable role; lineIndices grows in script order during parsing, so it is ascending.
     */
    public static class RoleInfo {
        public String name;
        public String avatarName;
        public String avatarUrl;
        /**
         * Indices into roomData.lines for every line spoken by this role.
         */
        public ArrayList<Integer> lineIndices;
        public boolean isComplete;//角色是否完成（所有台词都录音）
        public boolean isPosted;
    }

    /**
     * videos is filled only for TV rooms; loadRoomFromFile leaves it null.
     */
    public static class RoomData {
        public ArrayList<RoleInfo> roles;
        public ArrayList<TalkLine> lines;
        public ArrayList<VideoItem> videos;
    }

    /**
     * startTime and endTime are "minutes:seconds" strings bounding the line in the scene audio; an
     * empty pair marks a text-only line.
     */
    public static class TalkLine {
        public String role;
        public String roleNote;
        public String avatarName;
        public String avatarUrl;
        public String content;
        public String contentNote;
        public String translation;
        public String startTime;
        public String endTime;
        public String imageName;
        public String imageUrl;
        public int lineIdx;
        public String backgroundName;
        public String backgroundUrl;
        public String voiceUrl;
        /**
         * Gate for advanceToNextLine; set when the line has played or a take was sent.
         */
        public boolean played;
        public boolean isNarration = false;
    }

    /**
     * A general file download used for avatars, backgrounds and voices; the callback runs on the
     * main thread whether or not the download succeeded.
     */
    public static class AvatarDownloadTask extends AsyncTask<String, String, Boolean> {
        private String url;
        private String path;
        private Runnable callback;

        public AvatarDownloadTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            boolean succ = false;
            // Up to three attempts, stopping early on a 404 since retrying will not help.
            for (int i = 3; !succ && i > 0; --i) {
                succ = FileTransfer.downloadFile(url, path);
                if(ErrorMessages.getErrorCode() == 404)
                    break;
            }
            return succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            if(callback != null) {
                callback.run();
            }
        }

        public AvatarDownloadTask(String url, String path, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.path = path;
        }
    }

    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public GroupMessageItem message;
        public String groupTag;
        public int lineIdx;
        public int sender;

        @Override
        protected Boolean doInBackground(final String... args) {
            boolean succ = PresenterHolder.getInstance().banMatchGroupMessage(groupTag, message, lineIdx);
            // On failure with error code 2 the request is retried once; the same pattern is used
            // by every server task below.
            return !succ && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().banMatchGroupMessage(groupTag, message, lineIdx) : succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // The acknowledgement is shown whether or not the report succeeded.
            AppUtil.showToastWithDuration("我们收到了您的举报", 0);
        }
    }

    public class LikeListTask extends ProgressTask {
        private ArrayList<String> likeList = new ArrayList<>();

        public LikeListTask(String msg) {
            super(msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fills likeList with the names of users who liked the user.
            boolean succ = PresenterHolder.getInstance().fetchUserLikeNames(likeList);
            return !succ && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().fetchUserLikeNames(likeList) : succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                showLikeResult(likeList);
            } else {
                showLikeLoadError();
            }
        }
    }

    public class RewardTask extends ProgressTask {
        public int rewardType;

        public RewardTask(String msg) {
            super(msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The shared list is cleared on the background thread before the server fills it.
            rewardList.clear();
            int bookId = AppUtil.getBookId(StudyHolder.studyProgress.getBookName());
            boolean succ = PresenterHolder.getInstance().matchGroupLikeGainPoint(bookId, rewardType, VOICE_EVAL_TYPE, rewardList);
            return !succ && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().matchGroupLikeGainPoint(bookId, rewardType, VOICE_EVAL_TYPE, rewardList) : succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                onRewardReceived();
            } else {
                onRewardFailed();
            }
        }
    }

    public class VoiceUploadTask extends AsyncTask<String, String, Boolean> {
        public String groupTag;
        public String voiceFile;
        public String putVoiceUrl;
        public int position;
        private int retryCount = 3;

        @Override
        protected Boolean doInBackground(final String... args) {
            // Up to three attempts, stopping at the first success.
            while (retryCount > 0) {
                if(FileTransfer.uploadFile(putVoiceUrl, voiceFile)) {
                    return Boolean.TRUE;
                }
                retryCount--;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                onUploadSucceeded(position);
            } else {
                onUploadFailed(position);
            }
        }
    }

    public class SendLikeTask extends ProgressTask {
        public ArrayList<GroupMessageItem> messages;
        public String groupTag;

        public SendLikeTask(String msg) {
            super(msg);
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            boolean succ = PresenterHolder.getInstance().likeMatchGroupMessages(groupTag, messages, playCount);
            return !succ && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().likeMatchGroupMessages(groupTag, messages, playCount) : succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // A successful like earns the 999 reward and, from the evaluate screen, moves on
                // to role selection.
                rewardType = 999;
                fetchReward();
                if(uiState == UI_STATE.EVALUATE_STATE) {
                    advanceToNextLine();
                }
            } else {
                String error = ErrorMessages.getErrorMessage();
                int errorCode = ErrorMessages.getErrorCode();
                handleNetworkError(errorCode, error, false);
            }
        }
    }

    public class SubmitVoiceTask extends ProgressTask {
        public int submitMode;
        /**
         * Set to the live completedVoices list, not a copy.
         */
        public ArrayList<ArrayList<Number>> voiceList;
        public ArrayList<GroupMessageItem> messageList;
        public String groupTag;
        public boolean isComplete;

        public SubmitVoiceTask(String msg) {
            super(msg);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            boolean res = PresenterHolder.getInstance().postGroupMatchPartVoice(eventId,
                    submitMode,
                    isComplete,
                    voiceList,
                    messageList,
                    groupTag);
            return !res && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().postGroupMatchPartVoice(eventId,
                    submitMode,
                    isComplete,
                    voiceList,
                    messageList,
                    groupTag) : res;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                // isComplete tells onVoiceSent whether this was a full submit.
                onVoiceSent(isComplete);
            } else {
                String error = ErrorMessages.getErrorMessage();
                int errorCode = ErrorMessages.getErrorCode();
                handleNetworkError(errorCode, error, isComplete);
            }
        }
    }

    public class LoadDataTask extends ProgressTask {
        private ArrayList<GroupMessageItem> groupMessages;
        private ArrayList<GroupMessageItem> myMessages;
        private ArrayList<String> putVoiceUrls;
        public boolean isUnfinished;

        public LoadDataTask(String msg) {
            super(msg);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            this.groupMessages = new ArrayList<>();
            this.myMessages = new ArrayList<>();
            this.putVoiceUrls = new ArrayList<>();
            // The role count minus one and the line count are sent along with the pass counter and
            // whether the room is unsubmitted.
            boolean succ = PresenterHolder.getInstance().fetchGroupMatchMessages(talkGroupTag,
                    eventId,
                    roomData.roles.size() - 1,
                    roomData.lines.size(),
                    playCount,
                    isUnfinished,
                    groupMessages,
                    myMessages,
                    putVoiceUrls);
            return !succ && ErrorMessages.getErrorCode() == 2
                    ? PresenterHolder.getInstance().fetchGroupMatchMessages(talkGroupTag,
                    eventId,
                    roomData.roles.size() - 1,
                    roomData.lines.size(),
                    playCount,
                    isUnfinished,
                    groupMessages,
                    myMessages,
                    putVoiceUrls) : succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            super.onPostExecute(succ);
            if(succ) {
                onMessagesLoaded(this.groupMessages, myMessages, putVoiceUrls);
            } else {
                String error = ErrorMessages.getErrorMessage();
                int errorCode = ErrorMessages.getErrorCode();
                showNetworkError(errorCode, error);
            }
        }
    }

    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        /**
         * Each task owns one progress dialog; subclasses must call super.onPostExecute to dismiss
         * it.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);

        public ProgressTask(String progressMessage) {
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            super.onPostExecute(succ);
            AppUtil.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows only while this activity is the current one.
            if(progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    /**
     * Sets smooth scrolls to 300 / densityDpi ms per pixel; at 480 dpi that is 0.625 ms, so 1000
     * px takes 625 ms.
     */
    public static class SpeedLinearLayoutManager extends LinearLayoutManager {

        private static final float SPEED_PER_INCH = 300f;

        public SpeedLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()){
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return SPEED_PER_INCH/displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public SpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }

    /**
     * Screen states driven by advanceToNextLine: role selection, start screen, playing another
     * role's line, recording an own line, before evaluation and the evaluation grid.
     */
    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }
}
