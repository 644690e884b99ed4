package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.play.presenter.DialogPresenter;
import com.bradedex.play.presenter.GroupMessagePresenter;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.play.presenter.TRManager;
import com.bradedex.playback.module.media.AudioSegment;
import com.bradedex.playback.module.media.MovieMaker;
import com.bradedex.playback.module.media.ResourcePackage;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.MatchItem;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.ShareInfo;
import com.bradedex.zzplay.model.SpeechItem;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.ui.adapter.CastRoleShareAdapter;
import com.bradedex.zzplay.ui.adapter.PlayChatListAdapter;
import com.bradedex.zzplay.ui.adapter.RoleAdapter;
import com.bradedex.zzplay.ui.adapter.RoleEvaluateAdapter;
import com.bradedex.zzplay.ui.dialog.PlayMatchDialog;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.record.RecordButtonController;
import com.bradedex.zzplay.ui.widget.record.RecordHintView;

import app.network.ErrorMessages;
import app.network.FileTransfer;
import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The dubbing room: a play's script as a chat (PlayChatListAdapter), its roles to pick (RoleAdapter),
 * other users' recordings matched to the other roles (PlayMatchDialog), a take recorded for each of
 * the user's lines (RecordButtonController), each take uploaded to the line's voice URL and the work
 * sent, a role shared with a friend by code, the partners rated, and the dubbed video made.
 */
public class ActivityPlayRoom extends BaseActivity {

    public static final String VAL_PLAY_DATA = "com.bradedex.zzplay.VAL_PLAY_DATA";
    public static final String VAL_SHARE_INFO = "com.bradedex.zzplay.VAL_SHARE_INFO";
    public static final String VAL_SUPPORT_PLAY_WITH = "com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH";
    public static final String VAL_USER_PLAY_DATA = "com.bradedex.zzplay.VAL_USER_PLAY_DATA";
    public static final String VAL_MY_PLAY_MESSAGE = "com.bradedex.zzplay.VAL_MY_PLAY_MESSAGE";
    public static final String VAL_FIRST_AUTO_ENTER_PRACTICE_MODE = "com.bradedex.zzplay.VAL_FIRST_AUTO_ENTER_PRACTICE_MODE";

    // Playback code of the room's lines, apart from the match dialog's 7.
    private static final int PLAY_CODE = 5;

    private final QuestSyncPresenter presenter = PresenterHolder.getPresenter();
    private final GroupMessagePresenter group = new GroupMessagePresenter();
    private final ArrayList<MatchItem> items = new ArrayList<>();
    // The other roles' partners, by role: as the match dialog offers them, and as taken.
    private final Map<Integer, GroupMessageItem> candidates = new HashMap<>();
    private final Map<Integer, GroupMessageItem> partners = new HashMap<>();
    private PlayData playData;
    private ShareInfo shareInfo;
    private DialogPresenter script;
    private PlayChatListAdapter chatAdapter;
    private RoleAdapter roleAdapter;
    private RecordButtonController recordController;
    private PlayMatchDialog matchDialog;
    private Role myRole;
    private boolean supportPlayWith;
    private boolean practiceMode;
    private int recordPosition = -1;
    // The voice id the last send used: a take after it goes under a new one.
    private int sentVoiceId = -1;
    // The voice id the server's upload places (one per line) were handed out for.
    private int putVoiceId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        playData = intent.getParcelableExtra(VAL_PLAY_DATA);
        shareInfo = intent.getParcelableExtra(VAL_SHARE_INFO);
        supportPlayWith = intent.getBooleanExtra(VAL_SUPPORT_PLAY_WITH, false);
        // openPlayRoom has json.dat and break.dat in the download cache; the play key opens the script.
        script = new DialogPresenter(playData.getBaseUrl(), playData.getPlayKey());
        try {
            String json = AppUtil.readFileText(PlayPresenter.getCachePath(playData.getJsonUrl()));
            if (!script.parseData(new JSONObject(DialogPresenter.decrypt(json, playData.getPlayKey())))) {
                throw new JSONException("script");
            }
        } catch (JSONException e) {
            AppUtil.showToast("剧本加载失败");
            finish();
            return;
        }
        setTitle(script.getTitle());
        setContentView(R.layout.activity_play_room);

        MatchItem cover = new MatchItem();
        cover.speed = 3;
        cover.lineIdx = -1;
        cover.imageUrl = playData.getCoverUrl();
        cover.selected = true;
        items.add(cover);
        for (int i = 0; i < script.getLineCount(); i++) {
            items.add(lineItem(script.getLine(i)));
        }
        chatAdapter = new PlayChatListAdapter(this, items);
        chatAdapter.setSupportChangePlayer(supportPlayWith);
        chatAdapter.setOnChatItemClickListener(new ChatListener());
        RecyclerView chatList = findViewById(R.id.chatRecyclerView);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatList.setAdapter(chatAdapter);

        roleAdapter = new RoleAdapter(this, script.getCastRoles(), script.getCastRoles().size());
        roleAdapter.setOnItemClickListener((view, position) -> pickRole(script.getCastRoles().get(position)));
        RecyclerView roleList = findViewById(R.id.roleRecyclerView);
        roleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        roleList.setAdapter(roleAdapter);

        RecordHintView hintView = findViewById(R.id.recordHintView);
        hintView.hideHint();
        recordController = new RecordButtonController(findViewById(R.id.recordButton), hintView);
        recordController.setCallback(new RecordCallback());
        findViewById(R.id.sendButton).setOnClickListener(v -> send());
        findViewById(R.id.practiceButton).setOnClickListener(v -> setPracticeMode(!practiceMode));
        findViewById(R.id.matchButton).setOnClickListener(v -> showMatchDialog());
        findViewById(R.id.shareRoleButton).setOnClickListener(v -> showShareRoles());
        findViewById(R.id.evaluateButton).setOnClickListener(v -> showEvaluation());
        findViewById(R.id.videoButton).setOnClickListener(v -> makeVideo());
        EventBus.getDefault().register(this);
        setPracticeMode(intent.getBooleanExtra(VAL_FIRST_AUTO_ENTER_PRACTICE_MODE, false));
        loadMessages(intent.getParcelableExtra(VAL_USER_PLAY_DATA), intent.getParcelableExtra(VAL_MY_PLAY_MESSAGE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoicePlayer.getInstance().reset();
    }

    @Override
    protected void onDestroy() {
        if (recordController != null) {
            recordController.release();
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private MatchItem lineItem(SpeechItem line) {
        MatchItem item = new MatchItem();
        item.lineIdx = line.lineIdx;
        item.roleIndex = line.roleIdx;
        item.content = TextUtils.isEmpty(line.contentNote) ? line.content : line.contentNote;
        item.translation = line.translation;
        item.note = FuriganaUtils.convertToRomaji(line.contentNote);
        item.tag = item.note;
        item.duration = line.duration;
        item.startTime = line.startTime;
        item.endTime = line.endTime;
        item.voiceUrl = line.audioUrl;
        if (line.breaks != null) {
            item.highlightRanges.addAll(line.breaks);
            item.ranges.addAll(line.charGradients);
        }
        Role role = script.getRoleById(line.roleIdx);
        if (role != null) {
            item.roleName = role.name;
            item.roleAvatarUrl = role.avatarUrl;
            item.roleAvatarName = role.avatarName;
        }
        return item;
    }

    /** The row of a script line, or null. */
    private MatchItem itemOf(int lineIdx) {
        return lineIdx >= 0 && lineIdx + 1 < items.size() ? items.get(lineIdx + 1) : null;
    }

    private String takePath(int lineIdx) {
        return String.format("%splay-%d-%d.mp3", AppUtil.getVoiceDir(), playData.getPlayId(), lineIdx);
    }

    /** Runs a server call off the main thread; its result runs on it, a failure shows the error. */
    private void call(BooleanSupplier attempt, Runnable onSuccess) {
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public boolean attempt() {
                return attempt.getAsBoolean();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean result) {
                if (result) {
                    onSuccess.run();
                } else {
                    AppUtil.showToast(AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), ErrorMessages.getLocalizedError()));
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Other users' recordings of this play and the user's own last one (or the one handed over), and
     * the messages a share, a work or the square names.
     */
    private void loadMessages(UserPlayData userPlayData, GroupMessageItem myPlayMessage) {
        ArrayList<Integer> specified = new ArrayList<>();
        if (shareInfo != null && shareInfo.getMsgIds() != null) {
            specified.addAll(shareInfo.getMsgIds());
        }
        if (userPlayData != null) {
            specified.add(userPlayData.msgId);
        }
        ArrayList<GroupMessageItem> msgs = new ArrayList<>();
        ArrayList<GroupMessageItem> mine = new ArrayList<>();
        ArrayList<String> putUrls = new ArrayList<>();
        call(() -> {
            if (!presenter.fetchMyPlayPart(playData.getPlayId(), script.getCastRoles().size(), script.getLineCount(),
                    AppPreferences.getMatchStrategy(), DataRepository.getExcludeMsgIds(playData.getPlayId()),
                    new ArrayList<>(), true, msgs, mine, putUrls)) {
                return false;
            }
            group.setMessageData(msgs, mine, putUrls);
            List<Integer> missing = group.filterMissingMsgIds(specified);
            if (!missing.isEmpty() && !presenter.fetchSpecifiedMessages(playData.getPlayId(), missing, msgs)) {
                return false;
            }
            // The named messages come first, so they are the ones matched to their roles.
            msgs.sort((a, b) -> Boolean.compare(!specified.contains(a.msgId), !specified.contains(b.msgId)));
            group.setMessageList(msgs);
            return true;
        }, () -> {
            // Sending needs the user's message, which comes with these.
            findViewById(R.id.sendButton).setEnabled(true);
            putVoiceId = presenter.getNextUserVoiceId();
            if (myPlayMessage != null) {
                group.addMessage(myPlayMessage);
            }
            if (!group.hasCurrentMessage()) {
                group.setCurrentMessage(new GroupMessageItem(AppPreferences.getUserName(), presenter.getUserGender(),
                        0, presenter.getUserNumber(), presenter.getNextUserVoiceId(), "", 0, ""));
            } else if (group.getCurrentMsgId() > 0) {
                sentVoiceId = group.getCurrentRoleId();
                showOwnTakes();
            }
            // A shared role is the one the friend left to the user.
            Role shared = shareInfo == null ? null : script.getRoleById(shareInfo.getRoleIndex());
            pickRole(shared != null ? shared : myRole);
            if (!specified.isEmpty() || supportPlayWith) {
                showMatchDialog();
            }
        });
    }

    /** The user's sent lines: their role and voices, played from the online copies. */
    private void showOwnTakes() {
        for (MatchItem item : items) {
            if (group.hasVoiceLine(item.lineIdx)) {
                item.voiceUrl = group.getOnlineVoiceUrl(item.lineIdx);
                myRole = script.getRoleById(item.roleIndex);
            }
        }
    }

    private void pickRole(Role role) {
        if (role == null) {
            return;
        }
        for (Role r : script.getCastRoles()) {
            r.selected = r == role;
        }
        if (role != myRole) {
            group.clearVoices();
        }
        myRole = role;
        ArrayList<Integer> roleList = new ArrayList<>();
        roleList.add(-role.roleIdx);
        for (GroupMessageItem partner : partners.values()) {
            roleList.add(partner.msgId);
        }
        group.putRole(role.roleIdx, roleList);
        for (MatchItem item : items) {
            // The user's lines show on the right, as sent messages.
            item.visible = item.roleIndex != role.roleIdx;
            if (!item.visible && item.localVoicePath != null) {
                group.putVoiceLine(voiceLine(item));
            }
        }
        roleAdapter.notifyDataSetChanged();
        chatAdapter.notifyDataSetChanged();
    }

    private ArrayList<Number> voiceLine(MatchItem item) {
        ArrayList<Number> line = new ArrayList<>();
        line.add(item.lineIdx);
        line.add(item.duration);
        return line;
    }

    private void playLine(int position) {
        MatchItem item = chatAdapter.getMessage(position);
        if (item == null || item.lineIdx < 0) {
            return;
        }
        chatAdapter.setPlayingPosition(position);
        chatAdapter.setFocusedPosition(position);
        VoicePlayer.getInstance().playResolved(item.localVoicePath, item.voiceUrl, "", "", PLAY_CODE);
    }

    private void setPracticeMode(boolean practice) {
        practiceMode = practice;
        // Practice shows the focused line in romaji; a tapped break is highlighted and its text shown.
        chatAdapter.setShowRomaji(practice);
        if (practice && AppPreferences.hasPracticeHint()) {
            AppPreferences.decrementPracticeHint();
            AppUtil.showToast("练习模式：点句子里的一段，看它的读法");
        }
        if (practice && AppPreferences.hasPracticeShowRomajiHint()) {
            AppPreferences.decrementPracticeShowRomajiHint();
            AppUtil.showToast("点一句对白，显示它的罗马字");
        }
    }

    public void onEvent(EventModels.BreakPoint event) {
        if (practiceMode && chatAdapter.getMessage(event.position) != null) {
            chatAdapter.setHighlight(event.position, event.breakBlockIndex);
            AppUtil.showToast(chatAdapter.getBreakText(event.position, event.breakBlockIndex));
        }
    }

    // ---------------------------------------------------------------- playing with others

    /** The other roles, each with its recording in the given map. */
    private List<CastInfo> casts(Map<Integer, GroupMessageItem> byRole) {
        List<CastInfo> casts = new ArrayList<>();
        for (Role role : script.getCastRoles()) {
            if (role != myRole) {
                CastInfo cast = new CastInfo();
                cast.role = role;
                cast.message = byRole.get(role.roleIdx);
                cast.name = cast.message != null ? cast.message.userName : "";
                casts.add(cast);
            }
        }
        return casts;
    }

    private boolean voices(GroupMessageItem msg, Role role) {
        for (int line : role.lineIndexes) {
            if (voiceOf(msg.userId, line) == null) {
                return false;
            }
        }
        return true;
    }

    /** A user's recording of a line, from the messages loaded. */
    private MatchItem voiceOf(int userId, int lineIdx) {
        return group.getLineItem(String.format("user_id%d-line_idx-%d", userId, lineIdx));
    }

    private void showMatchDialog() {
        if (matchDialog == null) {
            matchDialog = new PlayMatchDialog(this);
            matchDialog.setShowNeutral(true);
            matchDialog.setCallback(new MatchCallback());
        }
        // Each other role gets the first recording that voices all its lines.
        for (Role role : script.getCastRoles()) {
            for (GroupMessageItem msg : group.getMessageList()) {
                if (role != myRole && !candidates.containsKey(role.roleIdx) && voices(msg, role)) {
                    candidates.put(role.roleIdx, msg);
                }
            }
        }
        List<Integer> excluded = new ArrayList<>();
        excluded.add(presenter.getUserNumber());
        matchDialog.showMatchDialog(casts(candidates), true, supportPlayWith, excluded);
    }

    /** Puts the partners' voices on their roles' lines; the others keep the standard audio. */
    private void applyPartners() {
        partners.clear();
        partners.putAll(candidates);
        if (myRole != null) {
            partners.remove(myRole.roleIdx);
        }
        ArrayList<Integer> matched = DataRepository.getExcludeMsgIds(playData.getPlayId());
        ArrayList<Long> times = DataRepository.getMsgIdsWithTimestamp(playData.getPlayId());
        for (MatchItem item : items) {
            GroupMessageItem partner = partners.get(item.roleIndex);
            if (item.lineIdx >= 0 && item.visible) {
                MatchItem voiced = partner == null ? null : voiceOf(partner.userId, item.lineIdx);
                item.voiceUrl = voiced != null ? voiced.voiceUrl : script.getLine(item.lineIdx).audioUrl;
                item.nickname = voiced != null ? voiced.nickname : null;
            }
        }
        // Matched once, a recording is left out of later matches.
        for (GroupMessageItem partner : partners.values()) {
            if (!matched.contains(partner.msgId)) {
                matched.add(partner.msgId);
                times.add(System.currentTimeMillis());
            }
        }
        DataRepository.saveUserPlayInfo(playData.getPlayId(), matched, times);
        pickRole(myRole);
    }

    private class MatchCallback implements PlayMatchDialog.Callback {
        @Override
        public String[] resolveAudioUrls(int position, CastInfo cast, boolean usePrivate) {
            MatchItem line = cast.message == null || cast.role.lineIndexes.isEmpty() ? null
                    : voiceOf(cast.getUserId(), cast.role.lineIndexes.get(0));
            return line == null ? new String[0] : new String[]{line.voiceUrl};
        }

        @Override
        public boolean isAudioReady() {
            return true;
        }

        // "换人": another user's recording for this role.
        @Override
        public void onCastSelected(int position, CastInfo cast) {
            ArrayList<Integer> excluded = new ArrayList<>(group.getMessageIds());
            ArrayList<GroupMessageItem> changed = new ArrayList<>();
            boolean follow = TRManager.MatchStrategy.FOLLOW.getKey().equals(AppPreferences.getMatchStrategy());
            call(() -> presenter.changePlayMessage(playData.getPlayId(), cast.getRoleId(), 0, follow, cast.message,
                    excluded, changed), () -> {
                if (changed.isEmpty()) {
                    AppUtil.showToast("没有可以换的人了");
                    return;
                }
                ArrayList<GroupMessageItem> msgs = new ArrayList<>(group.getMessageList());
                msgs.addAll(changed);
                group.setMessageList(msgs);
                candidates.put(cast.getRoleId(), changed.get(0));
                showMatchDialog();
            });
        }

        // The follow button: the partner's page, where they are followed.
        @Override
        public void onCastDeselected(int position, CastInfo cast) {
            startActivity(new Intent(ActivityPlayRoom.this, OthersActivity.class)
                    .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", String.valueOf(cast.getUserId()))
                    .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", String.valueOf(cast.getGender())));
        }

        @Override
        public void onStrategyChanged(TRManager.MatchStrategy strategy) {
            candidates.clear();
            loadMessages(null, null);
        }

        // "重新录制": the user's takes are dropped and recorded again.
        @Override
        public void onNeutralClick() {
            matchDialog.dismissDialog();
            group.clearVoices();
            for (MatchItem item : items) {
                item.localVoicePath = null;
            }
            pickRole(myRole);
        }

        @Override
        public void onPositiveClick() {
            applyPartners();
        }
    }

    // ---------------------------------------------------------------- recording and sending

    private class ChatListener implements PlayChatListAdapter.OnChatItemClickListener {
        @Override
        public void onSendErrorClick(RecyclerView.ViewHolder holder, int position) {
            send();
        }

        @Override
        public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public void onContentClick(RecyclerView.ViewHolder holder, int position) {
            playLine(position);
        }

        @Override
        public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public void onShowAllRoleClick(int position) {
            showMatchDialog();
        }

        // The cover's play button: the whole script from its first line.
        @Override
        public void onPlayClick() {
            playLine(1);
        }

        @Override
        public void onChangePlayer(int userId, CastInfo castInfo) {
            new MatchCallback().onCastSelected(0, castInfo);
        }

        @Override
        public void onFollowClick(int userId, CastInfo castInfo) {
            new MatchCallback().onCastDeselected(0, castInfo);
        }
    }

    /** Records the focused line when it is one of the user's role's, else the role's next unrecorded one. */
    private class RecordCallback implements RecordButtonController.RecordCallback {
        @Override
        public boolean isRecordingAllowed() {
            return myRole != null && PermissionHelper.hasAudioPermission(ActivityPlayRoom.this);
        }

        @Override
        public void onRecordUnavailable() {
            if (myRole == null) {
                AppUtil.showToast("请先选择角色");
            } else {
                PermissionHelper.requestAudioPermission(ActivityPlayRoom.this);
            }
        }

        @Override
        public void onRecordFinished() {
            MatchItem item = chatAdapter.getMessage(recordPosition);
            item.localVoicePath = takePath(item.lineIdx);
            item.uploadState = 0;
            group.putVoiceLine(voiceLine(item));
            chatAdapter.setRecordState(recordPosition, PlayChatListAdapter.RecordState.RECORD_END);
            // The next take goes to the next line, unless the user taps one.
            chatAdapter.setFocusedPosition(-1);
            chatAdapter.notifyItemChanged(recordPosition);
        }

        @Override
        public void onRecordReset() {
            chatAdapter.setRecordState(recordPosition, PlayChatListAdapter.RecordState.RECORDING);
        }

        @Override
        public void onRecordSaved() {
        }

        @Override
        public void onRecordTick(float seconds) {
        }

        @Override
        public String getOutputPath() {
            MatchItem focused = chatAdapter.getFocusedPosition() > 0 ? chatAdapter.getMessage(chatAdapter.getFocusedPosition()) : null;
            int line = focused != null && !focused.visible ? focused.lineIdx : -1;
            for (int idx : myRole.lineIndexes) {
                if (line < 0 && itemOf(idx).localVoicePath == null) {
                    line = idx;
                }
            }
            line = line < 0 ? myRole.lineIndexes.get(0) : line;
            recordPosition = line + 1;
            chatAdapter.setFocusedPosition(recordPosition);
            return takePath(line);
        }

        @Override
        public void onPressDown() {
            VoicePlayer.getInstance().reset();
        }

        @Override
        public void onPressUp() {
        }

        @Override
        public void onRecordCancelled() {
        }
    }

    /**
     * Uploads every take of the user's lines to its voice URL, then sends the work. A voice id
     * already sent is not used again, so that the new takes don't hide behind cached old ones: a
     * send after one gets a new id from the server first.
     */
    private void send() {
        List<MatchItem> takes = new ArrayList<>();
        for (MatchItem item : items) {
            if (item.lineIdx >= 0 && group.hasVoiceLine(item.lineIdx)) {
                takes.add(item);
            }
        }
        if (takes.isEmpty()) {
            AppUtil.showToast("请先录音");
            return;
        }
        boolean fresh = group.getCurrentRoleId() == sentVoiceId;
        call(() -> {
            // Lines sent before and not recorded again go up again under the new id too.
            for (MatchItem item : takes) {
                if (item.localVoicePath == null && !FileTransfer.downloadFile(item.voiceUrl, takePath(item.lineIdx))) {
                    return false;
                }
                item.localVoicePath = takePath(item.lineIdx);
            }
            return !fresh || presenter.freshCurrentVoiceUrl();
        }, () -> {
            group.getCurrentMessage().voiceId = presenter.getNextUserVoiceId();
            int[] left = {takes.size()};
            for (MatchItem item : takes) {
                item.uploadState = 1;
                // The line's upload place, or for another voice id the place its voice is read from.
                String url = group.getCurrentRoleId() == putVoiceId && item.lineIdx < group.getUrlList().size()
                        ? group.getUrlList().get(item.lineIdx) : group.getOnlineVoiceUrl(item.lineIdx);
                RemoteSyncPresenter.verifyDownloadedFile(url, item.localVoicePath, ok -> {
                    item.uploadState = ok ? 0 : 2;
                    chatAdapter.notifyItemChanged(items.indexOf(item));
                    if (--left[0] == 0) {
                        sendMessage(takes);
                    }
                });
            }
            chatAdapter.notifyDataSetChanged();
        });
    }

    private void sendMessage(List<MatchItem> takes) {
        for (MatchItem item : takes) {
            if (item.uploadState != 0) {
                AppUtil.showToast("上传失败，点击红点重新发送");
                return;
            }
        }
        List<Integer> msgId = new ArrayList<>();
        List<String> msgTime = new ArrayList<>();
        int voiceId = group.getCurrentRoleId();
        String msgData = group.toJsonString();
        call(() -> presenter.sendPlayMessage(playData.getPlayId(), voiceId, group.getCurrentMsgId(), msgData, true,
                likeDetail(new ArrayList<>()), msgId, msgTime), () -> {
            group.setCurrentMsgId(msgId.get(0));
            group.setCurrentMsgTime(msgTime.isEmpty() ? "" : msgTime.get(0));
            group.saveAll();
            sentVoiceId = voiceId;
            for (MatchItem item : takes) {
                item.voiceUrl = group.getOnlineVoiceUrl(item.lineIdx);
            }
            PlayDataBundle work = new PlayDataBundle();
            work.playData = playData;
            work.userPlayData = new UserPlayData(null, presenter.getUserNumber(), msgId.get(0), playData.getPlayId(), 4,
                    msgData, script.getTitle());
            EventBus.getDefault().post(new EventModels.PlayMessageHolder(work));
            AppUtil.showToast("发送成功");
        });
    }

    /** {msg_list: [{msg_id}, ...]}, the form the server takes likes in. */
    private static JSONObject likeDetail(List<GroupMessageItem> liked) {
        JSONArray list = new JSONArray();
        try {
            for (GroupMessageItem msg : liked) {
                list.put(new JSONObject().put("msg_id", msg.msgId));
            }
            return new JSONObject().put("msg_list", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the work as it plays: the user's message and the partners'. */
    private ArrayList<Integer> workMsgIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(group.getCurrentMsgId());
        for (GroupMessageItem partner : partners.values()) {
            ids.add(partner.msgId);
        }
        return ids;
    }

    // ---------------------------------------------------------------- sharing, rating, the video

    /** A role offered to a friend: the code brings them here with the user's recording of the others. */
    private void showShareRoles() {
        if (group.getCurrentMsgId() <= 0) {
            AppUtil.showToast("请先发送作品");
            return;
        }
        RecyclerView roles = new RecyclerView(this);
        roles.setLayoutManager(new LinearLayoutManager(this));
        MaterialDialog dialog = new MaterialDialog.Builder(this).title("邀请好友配").customView(roles, false).show();
        roles.setAdapter(new CastRoleShareAdapter(this, casts(partners), script.getCastRoles().size(), cast -> {
            dialog.dismiss();
            List<String> code = new ArrayList<>();
            call(() -> {
                try {
                    JSONObject share = new JSONObject().put("share_role_idx", cast.getRoleId())
                            .put("user_name", AppPreferences.getUserName())
                            .put("msg_id_list", new JSONArray(workMsgIds()));
                    return presenter.generateShareCode(playData.getPlayId(), share.toString(), code);
                } catch (JSONException e) {
                    return false;
                }
            }, () -> {
                AppUtil.copyToClipboard(code.get(0));
                AppUtil.showToast(String.format("邀请码%s已复制", code.get(0)));
            });
        }));
    }

    /** The partners' recordings to like. */
    private void showEvaluation() {
        ArrayList<GroupMessageItem> msgs = new ArrayList<>();
        ArrayList<Role> roles = new ArrayList<>();
        for (Map.Entry<Integer, GroupMessageItem> partner : partners.entrySet()) {
            roles.add(script.getRoleById(partner.getKey()));
            msgs.add(partner.getValue());
        }
        if (msgs.isEmpty()) {
            AppUtil.showToast("没有合配的人");
            return;
        }
        Map<Integer, GroupMessageItem> liked = new HashMap<>();
        RoleEvaluateAdapter adapter = new RoleEvaluateAdapter(this, msgs, roles);
        adapter.setSelectedItemMap(liked);
        GridView grid = new GridView(this);
        grid.setNumColumns(msgs.size());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (liked.remove(position) == null) {
                liked.put(position, msgs.get(position));
            }
            adapter.notifyDataSetChanged();
        });
        new MaterialDialog.Builder(this).title("为搭档点赞").customView(grid, false).positiveText("点赞")
                .onPositive((dialog, which) -> call(() -> presenter.likePlayMessage(playData.getPlayId(),
                        likeDetail(new ArrayList<>(liked.values())).toString()), () -> AppUtil.showToast("已点赞")))
                .show();
    }

    /**
     * The work as a video: one the server already holds is shared as it is; else the play's video
     * gets the user's takes mixed over its lines (MovieMaker) and the share screen uploads it.
     */
    private void makeVideo() {
        if (group.getCurrentMsgId() <= 0 || TextUtils.isEmpty(script.getVideoPath())) {
            AppUtil.showToast(group.getCurrentMsgId() <= 0 ? "请先发送作品" : "这个剧本没有视频");
            return;
        }
        VideoShareInfo info = new VideoShareInfo();
        info.setPlayData(playData);
        info.setCastList(casts(partners));
        info.setMsgIdList(workMsgIds());
        String video = PlayPresenter.getCachePath(script.getVideoPath());
        String bg = PlayPresenter.getCachePath(playData.getBgMusicUrl());
        call(() -> presenter.checkShareVideoStat(playData.getPlayId(), workMsgIds(), new ArrayList<>(),
                new ArrayList<>(), info)
                && (new File(video).exists() || FileTransfer.downloadFile(script.getVideoPath(), video))
                && (new File(bg).exists() || FileTransfer.downloadFile(playData.getBgMusicUrl(), bg)), () -> {
            if ("exist".equals(info.getVideoStat())) {
                openVideoShare(info, false);
                return;
            }
            ResourcePackage pkg = new ResourcePackage();
            pkg.packageId = String.format("play-%d-%d", playData.getPlayId(), group.getCurrentMsgId());
            pkg.videoPath = video;
            pkg.bgAudioPath = bg;
            pkg.audioSegments = new ArrayList<>();
            for (MatchItem item : items) {
                if (item.localVoicePath != null && group.hasVoiceLine(item.lineIdx)) {
                    AudioSegment segment = new AudioSegment();
                    segment.audioPath = item.localVoicePath;
                    // The script's times are "mm:ss.SSS"; MovieMaker's are "HH:mm:ss.SSS".
                    segment.startTime = "00:" + item.startTime;
                    segment.endTime = "00:" + item.endTime;
                    segment.limitTime = "";
                    pkg.audioSegments.add(segment);
                }
            }
            MovieMaker.getInstance().make(pkg, new MovieMaker.ProgressListener() {
                @Override
                public void onSuccess(String moviePath) {
                    info.setVideoPath(moviePath);
                    openVideoShare(info, true);
                }

                @Override
                public void onProgress(int total, int progress) {
                }

                @Override
                public void onError(int errorCode, String error) {
                    AppUtil.showToast(error);
                }
            });
        });
    }

    private void openVideoShare(VideoShareInfo info, boolean needUpload) {
        startActivity(new Intent(this, ActivityVideoShare.class)
                .putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO", info)
                .putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_TITLE", script.getTitle())
                .putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_COVER_URL", playData.getCoverUrl())
                .putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_NEED_UPLOAD", needUpload));
    }
}
