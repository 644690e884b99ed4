package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.play.module.VideoPlayList;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.PermissionHelper;
import com.bradedex.player.tool.VoicePlayer2;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.ui.adapter.ChatListAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.record.RecordButtonController;
import com.bradedex.zzplay.ui.widget.record.RecordHintView;
import com.facebook.drawee.view.SimpleDraweeView;

import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.io.File;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * A quest's voice room: the group's voice messages for VAL_TALK_GROUP_TAG in a chat list
 * (ChatListAdapter), a tap plays one, and holding the record button posts the user's own voice
 * to the group. The theme line above the chat says what to talk about and plays the quest's
 * sample voice (VAL_VOICE_URL) when there is one. A quest's room (VAL_TALK_ROOM_TYPE 0, as
 * opposed to 1, a practice room) completes its quest step once the user's voice is posted.
 */
public class ActivityTalkRoom extends AppCompatActivity {
    // Playback code of the room's voices, apart from the other screens' codes.
    private static final int PLAY_CODE = 3;

    private final ArrayList<GroupMessageItem> messages = new ArrayList<>();
    private ChatListAdapter chatAdapter;
    private RecordButtonController recordController;
    private String talkGroupTag;
    private String voiceUrl;
    private String recordPath;
    private int roomType;
    private int questIdx;
    private int questStepIdx;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        talkGroupTag = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG");
        if (TextUtils.isEmpty(talkGroupTag)) {
            AppUtil.showToast("语音室初始化错误");
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE"));
        voiceUrl = getIntent().getStringExtra("com.bradedex.zzplay.VAL_VOICE_URL");
        roomType = getIntent().getIntExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", 0);
        questIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_IDX", -1);
        questStepIdx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", -1);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        TextView themeView = new TextView(this);
        themeView.setPadding(padding, padding, padding, padding);
        themeView.setText(getIntent().getStringExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME"));
        themeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(voiceUrl)) {
                    VoicePlayer2.getInstance().downloadAndPlayWithCode(voiceUrl, PLAY_CODE);
                }
            }
        });
        content.addView(themeView);
        addQuestMedia(content, padding);

        RecyclerView chatList = new RecyclerView(this);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatListAdapter(this, messages);
        chatAdapter.setItemClickListener(new ChatListAdapter.OnMessageActionListener() {
            @Override
            public void onNameClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                playMessage(position);
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
            }
        });
        chatList.setAdapter(chatAdapter);

        FrameLayout chatArea = new FrameLayout(this);
        chatArea.addView(chatList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RecordHintView hintView = new RecordHintView(this);
        chatArea.addView(hintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hintView.hideHint();
        content.addView(chatArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView recordButton = new TextView(this);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setPadding(padding, padding, padding, padding);
        recordButton.setText("按住说话");
        content.addView(recordButton);
        setContentView(content);

        recordController = new RecordButtonController(recordButton, hintView);
        recordController.setCallback(new RecordCallback());
        new LoadMessagesTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoicePlayer2.getInstance().reset();
    }

    @Override
    protected void onDestroy() {
        if (recordController != null) {
            recordController.release();
        }
        super.onDestroy();
    }

    /**
     * The quest's picture above the chat, and, for a video room, the way to its videos, opened as
     * the dialog rooms open theirs (ActivityTalkRoomDialog.openVideoPlaylist).
     */
    private void addQuestMedia(LinearLayout content, int padding) {
        Uri imageUri = getIntent().getParcelableExtra("com.bradedex.zzplay.VAL_IMAGE_URI");
        if (imageUri != null) {
            SimpleDraweeView imageView = new SimpleDraweeView(this);
            imageView.setImageURI(imageUri);
            content.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUtil.dpToPx(this, 160f)));
        }
        final VideoPlayList videoPlayList = getIntent().getParcelableExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST");
        if (videoPlayList != null) {
            TextView videoButton = new TextView(this);
            videoButton.setPadding(padding, padding, padding, padding);
            videoButton.setText("观看视频");
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityTalkRoom.this, ActivityDirectVideoFullscreen.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 2);
                    intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", videoPlayList);
                    // The player asks the server for a quest video's address with its quest.
                    if (questIdx >= 0) {
                        intent.putExtra("com.bradedex.zzplay.VAL_QUEST_LIST_POSITION", questIdx);
                    }
                    startActivity(intent);
                }
            });
            content.addView(videoButton);
        }
    }

    private void playMessage(int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }
        GroupMessageItem message = messages.get(position);
        // A text message (no voice length, ChatListAdapter) has nothing to play.
        if (message.voiceLength == 0) {
            return;
        }
        chatAdapter.selectPosition(position);
        chatAdapter.notifyItemChanged(position);
        VoicePlayer2.getInstance().downloadAndPlayWithCode(
                AppUtil.buildUserVoiceUrl(message.userId, message.voiceId), PLAY_CODE);
    }

    private class RecordCallback implements RecordButtonController.RecordCallback {
        @Override
        public boolean isRecordingAllowed() {
            return PermissionHelper.hasAudioPermission(ActivityTalkRoom.this);
        }

        @Override
        public void onRecordUnavailable() {
            PermissionHelper.requestAudioPermission(ActivityTalkRoom.this);
        }

        @Override
        public void onRecordFinished() {
            new PostVoiceTask(recordPath).execute();
        }

        @Override
        public void onRecordReset() {
        }

        @Override
        public void onRecordSaved() {
        }

        @Override
        public void onRecordTick(float seconds) {
        }

        // One file per voice id: the server hands out the id and its upload place with the
        // messages.
        @Override
        public String getOutputPath() {
            recordPath = String.format("%sgroup-%s-%d.mp3", AppUtil.getVoiceDir(), talkGroupTag,
                    PresenterHolder.getInstance().getNextUserVoiceId());
            return recordPath;
        }

        @Override
        public void onPressDown() {
            VoicePlayer2.getInstance().reset();
        }

        @Override
        public void onPressUp() {
        }

        @Override
        public void onRecordCancelled() {
        }
    }

    private class LoadMessagesTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<GroupMessageItem> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            return PresenterHolder.getInstance().getGroupMessages(talkGroupTag, loaded);
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            if (succ) {
                messages.clear();
                messages.addAll(loaded);
                chatAdapter.notifyDataSetChanged();
            } else {
                AppUtil.showToast(AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), ""));
            }
        }
    }

    /**
     * Uploads the take to the place the last load handed out, then tells the group about it under
     * that voice id, and reloads the messages to show it.
     */
    private class PostVoiceTask extends AsyncTask<Void, Void, Boolean> {
        private final String path;

        PostVoiceTask(String path) {
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                return false;
            }
            int seconds = AppUtil.getAudioDurationSeconds(path);
            return FileTransfer.uploadFile(PresenterHolder.getInstance().getNextUserVoiceUrl(), path)
                    && PresenterHolder.getInstance().postGroupVoice(
                    PresenterHolder.getInstance().getNextUserVoiceId(), seconds, talkGroupTag);
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            if (succ) {
                // The drawer's 每日剧场 opens the group last posted to; a quest's room also
                // completes its step, which the quest list does for type 20 whatever its state.
                AppPreferences.saveQuestTalkGroup(talkGroupTag);
                if (roomType == 0 && questIdx >= 0 && questStepIdx >= 0) {
                    // The post done marks the step (1 to 2, ItemPosition), so that completing it
                    // claims its reward from the server.
                    EventBus.getDefault().post(new EventModels.ItemPosition(questIdx, questStepIdx));
                    EventBus.getDefault().post(new EventModels.PositionPair(questIdx, questStepIdx));
                }
                new LoadMessagesTask().execute();
            } else {
                AppUtil.showToast("发送失败，请稍后重试");
            }
        }
    }
}
