/*
 * Shows a single course's teacher voice reviews and lets the user play them, subscribe, or learn
 * how to send a voice. onCreate binds the views, fixes the course id and starts LoadMessagesTask.
 * That task fills the message and question lists off the UI thread and hands them to
 * onMessagesLoaded. updateUserType then sorts the user into one of four UserType cases, and
 * updateViewState either rebuilds the list or shows an empty hint. While the activity is alive it
 * is registered on EventBus: incoming JSON payloads become new messages, purchase events re-check
 * the subscription, and play events update the playing item and the review-history flags.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.play.module.GoodInfoHolder;
import com.bradedex.play.module.MessageItem;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.SimpleVoicePlayer;
import com.bradedex.player.tool.TeacherReviewManager;
import com.bradedex.zzplay.ui.adapter.TeacherReviewAdapter;
import com.bradedex.zzplay.ui.event.EventModels;

import java.io.File;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import app.network.AppHelper;
import app.network.ErrorMessages;

import org.json.JSONObject;

public class ActivityTeacherReview extends AppCompatActivity {
    private LinearLayoutManager layoutManager;
    /**
     * Each constant is one combination of the two booleans computed in updateUserType, and
     * updateViewState switches on it to pick the layout.
     */
    public enum UserType
    {
        // 未订阅且无点评
        NotSubscribeAndNotExistReview,

        // 已订阅但无点评
        SubscribeAndNotExistReview,

        // 已订阅且有点评
        SubscribeAndExistReview,

        // 未订阅但有点评
        NotSubscribeAndExistReview
    }
    /**
     * Stays null until updateUserType runs, which first happens after a successful load.
     */
    UserType userType;
    /**
     * Set in initData and then used as the good id for hasGood, for matching PurchaseGood events
     * and for showDetail.
     */
    int courseId;

    TeacherReviewAdapter reviewAdapter;
    RecyclerView listView;

    TextView subscribeButton;
    TextView remindTextView;

    /**
     * The same list reference is handed to each new TeacherReviewAdapter, and adapter positions
     * are used to index into it in onImageClick and the PlayProgress handler.
     */
    ArrayList<GroupMessageItem> messages;
    /**
     * Entries are matched to messages by msgId, not by position, when an image is tapped.
     */
    ArrayList<MessageItem> questInfos;

    ProgressDialog progressDialog;

    /**
     * Set by playMessage from whether the sender is a system user, and PlayProgress events are
     * ignored while it is false.
     */
    boolean isMine = false;

    /**
     * Loads both lists in the background behind the inherited progress dialog, then reports
     * success or the stored error on the UI thread.
     */
    public class LoadMessagesTask extends ProgressTask {
        private ArrayList<GroupMessageItem> loadedMessages;
        private ArrayList<MessageItem> loadedInfos;
        public LoadMessagesTask(final String progressMessage) {
            super(progressMessage);
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // The presenter fills these lists as output parameters, and its boolean return alone
            // decides success.
            loadedMessages = new ArrayList<GroupMessageItem>();
            loadedInfos = new ArrayList<>();
            boolean succ = PresenterHolder.getPresenter().getGroupTeacherEvalMsgs(loadedMessages, loadedInfos);
            // retry once when the last error code is 2
            if (!succ
                    && ErrorMessages.getErrorCode() == 2) {
                succ = PresenterHolder.getPresenter().getGroupTeacherEvalMsgs(loadedMessages, loadedInfos);
            }
            return succ;
        }

        @Override
        protected void onPostExecute(final Boolean succ) {
            // The superclass dismisses the progress dialog before the result is handled.
            super.onPostExecute(succ);
            if (succ) {
                onMessagesLoaded(loadedMessages, loadedInfos);
            } else {
                // The error is read from ErrorMessages static state, so it reflects the last
                // failed call.
                String errorTitle = ErrorMessages.getLocalizedError();
                int errorCode = ErrorMessages.getErrorCode();
                showLoadError(errorCode, errorTitle);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public void showLoadError(final int error_code, final String error_description) {
        AppHelper.showMessageDialog("通信错误，请稍候重试",
                AppUtil.buildErrorMessage(error_code, error_description),
                false, ActivityTeacherReview.this);
    }


    /**
     * The order matters: both lists must be replaced before updateUserType counts messages, and
     * updateViewState switches on the type it sets.
     */
    public void onMessagesLoaded(ArrayList<GroupMessageItem> msgItems, ArrayList<MessageItem> infoItemList) {
        messages = msgItems;
        questInfos = infoItemList;
        updateUserType();
        updateViewState();
    }

    public void playRemoteVoice(int user_id, int user_voice_id, int voice_code) {
        String url = AppUtil.buildUserVoiceUrl(user_id, user_voice_id);
        playVoiceWithCode(url, voice_code);
    }

    /**
     * An empty URL does nothing. A cached file plays directly, and otherwise the voice is
     * downloaded only when an application context exists and the network is up; if not, a toast is
     * shown.
     */
    private void playVoiceWithCode(final String voice_url, final int voice_code) {
        if (!TextUtils.isEmpty(voice_url)) {
            File file = new File(SimpleVoicePlayer.getCachePath(voice_url));
            if (file.exists()) {
                SimpleVoicePlayer.getInstance().playWithCode(file.getAbsolutePath(), voice_code);
            } else {
                if (CiDaoApplication.getAppContext() != null
                        && AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                    SimpleVoicePlayer.getInstance().downloadAndPlayWithCode(voice_url, voice_code);
                } else {
                    AppUtil.showToast("检测到当前无网络连接");
                }
            }
        }
    }

    /**
     * Same cache-then-download path as playVoiceWithCode, but it always uses code 0, checks the
     * network against this activity and downloads through the event-posting variant.
     */
    private void playVoice(final String voice_url) {
        if (!TextUtils.isEmpty(voice_url)) {
            File file = new File(SimpleVoicePlayer.getCachePath(voice_url));
            if (file.exists()) {
                SimpleVoicePlayer.getInstance().playWithCode(file.getAbsolutePath(), 0);
            } else {
                if (!AppHelper.isNetworkAvailable(ActivityTeacherReview.this)) {
                    AppUtil.showToast("检测到当前无网络连接");
                } else {
                    SimpleVoicePlayer.getInstance().downloadAndPlayWithEvent(voice_url,
                                    0, true);
                }
            }
        }
    }

    private void bindViews() {
        subscribeButton = (TextView) findViewById(R.id.subscribe_button);
        remindTextView = (TextView) findViewById(R.id.remind_TextView);

        listView = (RecyclerView) findViewById(R.id.teacherReview_listView);
        // Creating the dialog here is what lets the null check in showProgress pass.
        progressDialog = new ProgressDialog(ActivityTeacherReview.this);
    }

    private void initData() {
        if (messages == null) {
            messages = new ArrayList<>();
        }

        courseId = 215;
        GoodInfoHolder.getInstance().reset(courseId);
    }

    /**
     * Builds a new layout manager and a new adapter with fresh listeners on every call, so each
     * updateViewState pass replaces the previous adapter.
     */
    private void setupList(boolean isSubscribe, boolean isExistReview) {
        layoutManager = new LinearLayoutManager(ActivityTeacherReview.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // The layout manager is attached even when there are no messages to show.
        if (messages == null) {
            return;
        }
        reviewAdapter = new TeacherReviewAdapter(ActivityTeacherReview.this, messages, questInfos, isSubscribe, isExistReview);
        reviewAdapter.setMaxLimit(60);
        reviewAdapter.setSubscribeListener(new TeacherReviewAdapter.SubscribeListener() {
            @Override
            public void onSubscribeClick() {
                subscribeTeacher();
            }
        });

        reviewAdapter.setItemClickListener(new TeacherReviewAdapter.ItemClickListener() {

            @Override
            public void onMessageClick(RecyclerView.ViewHolder holer, int position) {
                // Only voice rows react. Tapping a new row marks it playing before playMessage
                // runs, and tapping the row that is already playing stops the player and clears
                // the mark.
                if (holer instanceof TeacherReviewAdapter.VoiceViewHolder) {
                    if (reviewAdapter.getPlayingPosition() != position) {
                        reviewAdapter.setPlayingPosition(position);
                        GroupMessageItem messageItem=reviewAdapter.getMessage(position);
                        playMessage(messageItem);
                    } else {
                        stopPlayback();
                        reviewAdapter.clearPlayingItem();
                    }
                }
            }

            @Override
            public void onMessageLongClick(RecyclerView.ViewHolder holer, int position) {

            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holer, int position) {

            }

            @Override
            public void onNameClick(RecyclerView.ViewHolder holer, int position) {

            }

            @Override
            public void onImageClick(RecyclerView.ViewHolder holer, int position) {
                // Bounds-checks the position, then plays the voicePath of the first question entry
                // whose msgId matches; if nothing matches, nothing happens.
                if (messages != null && position < messages.size()) {
                    GroupMessageItem messageItem = messages.get(position);
                    if(questInfos!=null && questInfos.size()>0) {
                        for (MessageItem item: questInfos) {
                            if (item.msgId == messageItem.msgId) {
                                String voice_url = String.format("%s%s", "http://media.example/quest/", item.voicePath);
                                toggleVoicePlayback(voice_url, position);
                                break;
                            }
                        }
                    }
                }
            }
        });
        listView.setAdapter(reviewAdapter);
        // Scrolls to the newest message, and the size check avoids scrolling to position -1 on an
        // empty list.
        if (messages.size() != 0) {
            listView.scrollToPosition(messages.size() - 1);
        }
        reviewAdapter.setFirstItemTopMargin(AppUtil.dpToPx(ActivityTeacherReview.this, 11.0f));
        final RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        // Turning off change animations stops playing-state item updates from cross-fading.
        if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * true is the not-subscribed case, whose button opens the subscription; false is the
     * subscribed-but-empty case, whose button explains how to send a voice. remindTextView is
     * assumed bound whenever subscribeButton is.
     */
    private void setupEmptyHint(boolean flage) {
        if (subscribeButton != null) {
            if (flage) {
                subscribeButton.setText("立即订阅老师指导");
                remindTextView.setText("还没有收到老师点评哦~");
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subscribeTeacher();
                    }
                });
            } else {
                subscribeButton.setText("如何发送语音");
                remindTextView.setText("您还没发送过语音噢~");
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSendVoiceHelp();
                    }
                });
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and starts a fresh load with its own
     * dialog.
     */
    public void freshMessage(View view) {
        LoadMessagesTask loadMessagesTask = new LoadMessagesTask("加载数据中...");
        loadMessagesTask.execute();
    }

    /**
     * Base task that shows a dialog in onPreExecute and dismisses it in onPostExecute, so
     * subclasses must call super in both.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {

        private String message;

        /**
         * Constructor
         * @param progressMessage A message describing the background work.
         */
        public ProgressTask(final String progressMessage) {
            this.message = progressMessage;
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A null message runs the task without any dialog.
            if (message != null) {
                showProgress(message);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_review);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("老师消息");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views and the dialog are bound before the task starts, so results arriving on the UI
        // thread find them set.
        bindViews();
        initData();

        LoadMessagesTask loadMessagesTask = new LoadMessagesTask("加载数据中...");
        loadMessagesTask.execute();

        // This EventBus dispatches each posted event to the public onEvent method whose parameter
        // type matches it.
        EventBus.getDefault().register(ActivityTeacherReview.this);
    }

    /**
     * Clears the playing highlight when the player reports a stop.
     */
    public void onEvent(final EventModels.StopCodeEvent event) {
        if (reviewAdapter != null) {
            reviewAdapter.clearPlayingItem();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int menuId = menuItem.getItemId();
        switch (menuId) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        // Returns true for every item, so unmatched items count as handled too.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing voice when the screen leaves the foreground.
        if (SimpleVoicePlayer.getInstance().isPlaying()) {
            SimpleVoicePlayer.getInstance().reset();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters to match the registration in onCreate.
        EventBus.getDefault().unregister(ActivityTeacherReview.this);
        super.onDestroy();
    }

    /**
     * Resets the player and refreshes the adapter's playing row first, then records isMine. It
     * plays from voicePath when that is set, and otherwise from a URL built from the user and
     * voice ids, both with code 3.
     */
    public void playMessage(GroupMessageItem msg) {
        if (msg == null) {
            return;
        }
        SimpleVoicePlayer.getInstance().reset();
        stopAdapterPlayback();
        isMine = AppUtil.isSystemUser(msg.userId);

        if (!TextUtils.isEmpty(msg.voicePath)) {
            String voice_url = String.format("%s%s", "http://media.example/", msg.voicePath);
            playVoiceWithCode(voice_url, 3);
        } else {
            playRemoteVoice(msg.userId, msg.voiceId, 3);
        }
    }

    /**
     * Removes the playing message from review history and refreshes the list, then scans the
     * system-user messages for any that are still in history. For example, if A and B are both in
     * history, playing A leaves B, so the flag stays true; playing B afterwards sets it false and
     * clears the badge.
     */
    public void onEvent(final EventModels.PlayProgress event) {
        if (!isMine) {
            return;
        }
        int pos = reviewAdapter.getPlayingPosition();
        int dot = messages.get(pos).msgId;
        // "%d" here and "%s" below both give the decimal form of the int msgId, so the history
        // keys match.
        String id = String.format("%d", dot);
        if (AppPreferences.isReviewHistory(id)) {
            AppPreferences.removeReviewHistory(id);
            reviewAdapter.notifyDataSetChanged();
        }
        boolean isNny = false;
        for (GroupMessageItem item : messages) {
            if (AppUtil.isSystemUser(item.userId)) {
                isNny = AppPreferences.isReviewHistory(String.format("%s", item.msgId));
                if (isNny) {
                    break;
                }
            }
        }
        AppPreferences.setContainReviewHistory(isNny);
        if (!isNny) {
            AppUtil.clearBadge(getApplicationContext());
        }
    }

    /**
     * Each call replaces the field with a new non-cancelable dialog.
     */
    private void showProgress(final String remind) {
        if (progressDialog == null) {
            return;
        }
        progressDialog = new ProgressDialog(ActivityTeacherReview.this);
        progressDialog.setMessage(remind);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Events for any other good id are ignored.
     */
    public void onEvent(EventModels.PurchaseGood event) {
        if (event.goodId == courseId) {
            AppUtil.showToast("老师点评已订阅成功。");
            refreshSubscription();
        }
    }

    /**
     * A null list leaves the previous type in place. For example, three messages without owning
     * the course gives NotSubscribeAndExistReview.
     */
    private void updateUserType() {
        if (messages != null) {
            boolean isExistReview = messages.size() > 0;
            boolean isSubscribe = PresenterHolder.getPresenter().hasGood(courseId);
            if (isExistReview && isSubscribe) {
                userType = UserType.SubscribeAndExistReview;
            } else if (isExistReview && !isSubscribe) {
                userType = UserType.NotSubscribeAndExistReview;
            } else if (!isExistReview && isSubscribe) {
                userType = UserType.SubscribeAndNotExistReview;
            } else if (!isExistReview && !isSubscribe) {
                userType = UserType.NotSubscribeAndNotExistReview;
            }
        }
    }

    private void refreshSubscription() {
        updateUserType();
        updateViewState();
    }

    /**
     * Only the three cases that call setupList rebuild the adapter. In the subscribed-but-empty
     * case the adapter is built even though the list is hidden, so it exists when the first
     * message arrives.
     */
    private void updateViewState() {
        switch (userType) {
            case SubscribeAndExistReview:
                listView.setVisibility(View.VISIBLE);
                setupList(true, true);
                break;
            case SubscribeAndNotExistReview:
                listView.setVisibility(View.GONE);
                setupList(true, false);
                setupEmptyHint(false);
                break;
            case NotSubscribeAndExistReview:
                listView.setVisibility(View.VISIBLE);
                setupList(false, true);
                break;
            case NotSubscribeAndNotExistReview:
                listView.setVisibility(View.GONE);
                setupEmptyHint(true);
                break;
            default:
                break;
        }
    }

    private void subscribeTeacher() {
        TeacherReviewManager.getInstance().showDetail(courseId, ActivityTeacherReview.this);
    }

    /**
     * Clears the cached audio, adds the message and rebuilds the view only when the type changes.
     * For example, a first review moves SubscribeAndNotExistReview to SubscribeAndExistReview and
     * shows the list, while later reviews go through the adapter alone.
     */
    private void handleNewMessage(GroupMessageItem newMsg) {
        if (newMsg != null) {
            openMessageLink(newMsg);
            addMessage(newMsg);
            UserType oldType = userType;
            updateUserType();
            if (userType != null && userType != oldType) {
                updateViewState();
            }
        }
    }

    /**
     * Builds a message from the payload. Missing keys become 0 from optInt or "" from optString,
     * and eval_time is passed in the text position.
     */
    public void onEvent(EventModels.JsonPayload event) {
        JSONObject reply = event.json;
        if (reply != null) {
            // user_id is read and then discarded.
            reply.optInt("user_id");
            int teacherId = reply.optInt("teacher_id");
            String word = reply.optString("eval_time");
            int msgId = reply.optInt("msg_id");
            int voiceLength = reply.optInt("voice_length");
            String voicePath = reply.optString("eval_path");

            String userName = AppUtil.getTeacherName(teacherId);
            int faceId = AppUtil.getTeacherResId(teacherId);

            GroupMessageItem item = new GroupMessageItem(userName, faceId, msgId, teacherId, 0, word, voiceLength, voicePath, 1);
            handleNewMessage(item);
        }
    }

    /**
     * Ignores null and always scrolls to the bottom afterwards.
     */
    private void addMessage(GroupMessageItem msg) {
        if (msg == null) {
            return;
        }
        // The adapter drops a message while its list is empty, so the first one goes to the list.
        if (reviewAdapter != null && messages != null && messages.size() > 0) {
            reviewAdapter.addMessage(msg);
        } else if (messages != null) {
            messages.add(msg);
        }
        scrollToBottom();
    }
    /**
     * Does nothing until an adapter exists and the list has at least one message.
     */
    public void scrollToBottom() {
        if (listView != null && reviewAdapter != null) {
            if (messages != null && messages.size() > 0) {
                listView.scrollToPosition(messages.size() - 1);
            }
        }
    }

    /**
     * Deleting the cached file for this path makes the next play of that path download it again
     * instead of reusing an old copy.
     */
    private void openMessageLink(GroupMessageItem msg) {
        if (msg == null) {
            return;
        }
        String voice_url = String.format("%s%s", "http://media.example/", msg.voicePath);
        SimpleVoicePlayer.deleteCache(voice_url);
    }

    /**
     * Dereferences reviewAdapter without a check, so it relies on playMessage being reached from
     * the adapter's own listener.
     */
    private void stopAdapterPlayback() {
        reviewAdapter.refreshPlayingItem();
    }
    private void stopPlayback() {
        SimpleVoicePlayer.getInstance().reset();
    }

    /**
     * Stops the player only when code 0 is playing and the tapped row is the adapter's selected
     * index. Otherwise it starts the voice and selects the row, which is separate from the playing
     * position used by voice rows.
     */
    private void toggleVoicePlayback(final String voice_url, final int messagePosition) {
        boolean isSamePosition = reviewAdapter != null && reviewAdapter.getSelectedIndex() == messagePosition;
        if (SimpleVoicePlayer.getInstance().isPlayingCode(0) && isSamePosition) {
            SimpleVoicePlayer.getInstance().reset();
        } else {
            playVoice(voice_url);
            if (reviewAdapter != null) {
                reviewAdapter.setSelectedIndex(messagePosition);
            }
        }
    }

    /**
     * Shows a cancelable dialog with the steps for sending a voice, closed by its positive button.
     */
    private void showSendVoiceHelp()
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        final String message = String.format("打开日语五十音 → 我的任务 → 添加开口说任务 → 进入语音室 → 发送语音");
        builder.title("如何发送语音？");
        builder.content(message);
        builder.positiveText("知道了").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }
}
