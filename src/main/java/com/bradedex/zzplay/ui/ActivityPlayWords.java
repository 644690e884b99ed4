/*
 * Shows the current study notebook as a word list and drives a bound player service through it,
 * mirroring the player's mode, sort order, current word and play state in the toolbar title, list
 * and control buttons. onCreate closes the screen at once when StudyHolder is idle. Otherwise it
 * loads and filters the notebook, builds the views, then starts and binds the service. Once the
 * service connects, the player's state decides whether the UI is synced to an existing session or
 * the player is set up fresh. Long-pressing words enters a selection mode that disables the play
 * controls and lets chosen words be copied into the notebook held by NoteBookHolder.
 */
package com.bradedex.zzplay.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.module.player.Player;
import com.bradedex.zzplay.module.player.PlayerService;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.ServiceHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.widget.SelectableListAdapter;
import com.bradedex.zzplay.ui.widget.WordListAdapter2;
import app.network.AppHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityPlayWords extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, Player.PlaybackListener, SelectableListAdapter.SelectionListener {
    /**
     * Null until the service connects and again after it disconnects, so the click and dialog
     * handlers check it before use.
     */
    private Player player;
    private NoteBook noteBook;
    private WordListAdapter2 wordAdapter;

    private ListView playWordsListView;
    private FrameLayout playModeGroup;
    private ActionButton playOrPauseButton;
    private FrameLayout playSettingGroup;

    private ImageView playModeIcon;
    private ImageView playSettingIcon;

    /**
     * Set from bindService's return value and again on connect; unbindService is called only while
     * it is true.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            player = ((PlayerService.PlayerBinder) service).getPlayer();
            // The callback is registered before startPlaybackByState, so any state change the
            // fresh setup causes reaches this activity.
            player.addCallback(ActivityPlayWords.this);
            startPlaybackByState();
        }

        public void onServiceDisconnected(ComponentName name) {
            player = null;
            serviceBound = false;
        }
    };

    private void startAndBindPlayerService() {
        Intent srv = new Intent(this, PlayerService.class);
        // The service is started as well as bound, so unbinding alone does not end it; onDestroy
        // stops it explicitly.
        startService(srv);
        serviceBound = bindService(srv, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayerService() {
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
            }

            // If unbindService throws, this reset is skipped and the exception is only printed.
            serviceBound = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null exactly while the word-selection action mode is shown; PickWordsCallback clears it
     * when that mode ends.
     */
    private ActionMode actionMode = null;
    private boolean inSelectionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_words);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (StudyHolder.isIdle()) {
            // An idle study holder finishes the activity before any view, adapter or service is
            // set up.
            finish();
        } else {
            initData();
            initViews();
            startAndBindPlayerService();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_words_setting_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown runs only once a player was obtained; the callback is removed before stopping
        // so no later player events reach this activity.
        if (player != null) {
            player.removeCallback(this);
            player.stopPlayback();
            unbindPlayerService();

            Intent srv = new Intent(this, PlayerService.class);
            stopService(srv);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!inSelectionMode) {
            // A tap toggles the row: tapping row 4 while row 4 is expanded sets -1 to collapse it,
            // any other tap expands the tapped row.
            if (wordAdapter.expandedPosition == position) {
                wordAdapter.expandedPosition = -1;
            } else {
                wordAdapter.expandedPosition = position;
            }
            wordAdapter.notifyDataSetChanged();

            // The tapped word goes to the shared service holder whatever the playback state.
            ServiceHolder.getService().setCurrentWord(noteBook.ReadWord(position));
            // A stopped player keeps its own position, so a tap only expands the row.
            if (player != null && !player.isStopped()) {
                player.setPlayingIndex(position);
            }

            // Tapping the last row also scrolls it into view so its expanded content is not cut
            // off at the bottom.
            if (position == wordAdapter.getCount() - 1) {
                if (playWordsListView != null) {
                    playWordsListView.smoothScrollToPosition(wordAdapter.getCount() - 1);
                }
            }
        } else {
            // In selection mode a tap checks or unchecks the word instead of expanding it.
            toggleWordSelection(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.play_words_more_settings:
                showMoreSettingsDialog();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode mode) {
        // A LOOP title depends on the sort order, a LIST title is fixed; either way the list is
        // collapsed and scrolled to the top.
        if (mode == Player.PlayMode.LOOP) {
            updateLoopTitle();
        } else if (mode == Player.PlayMode.LIST) {
            setTitleText("单词听写");
        }

        resetListHighlight();
    }

    @Override
    public void onSortChanged(boolean mIsSorted) {
        // The sort flag swaps the title and the mode icon between the loop and shuffle images.
        if (mIsSorted) {
            wordAdapter.notifyDataSetChanged();
            setTitleText("单词一览（顺序）");
            playModeIcon.setImageResource(R.drawable.ic_play_mode_loop);
        } else {
            wordAdapter.notifyDataSetChanged();
            setTitleText("单词一览（乱序）");
            playModeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
        }

        resetListHighlight();
    }

    @Override
    public void onWordChanged(int wordIndex, String word) {
        // Acts only when the announced word differs from the expanded row, so repeated notices for
        // the same word do not rescroll.
        if (wordAdapter.expandedPosition != wordIndex) {
            wordAdapter.expandedPosition = wordIndex;
            wordAdapter.notifyDataSetChanged();

            final int index = wordIndex;
            // Scrolling waits 500 ms after the refresh, then aims the row about 250 px above
            // mid-list: a 1000 px list gives top 250, while a 400 px list gives 200 - 250 = -50,
            // which falls back to top 200.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int listViewHeight = playWordsListView.getHeight();
                    final int expandSize = 250;
                    int top = (listViewHeight / 2) - expandSize;
                    if (top <= 0) {
                        top = listViewHeight / 2;
                    }

                    playWordsListView.smoothScrollToPositionFromTop(index, top);
                }
            }, 500);
        }
    }

    // State codes: 3 = playing, 2 = paused, 1 = stopped
    @Override
    public void onPlayStateChanged(int state) {
        // The list is disabled only while playing (state 3), so the user cannot scroll or tap
        // words during playback.
        boolean enable = true;
        if (state != 3) {
            enable = true;
        } else {
            enable = false;
        }

        playWordsListView.setEnabled(enable);
        playWordsListView.setClickable(enable);
        playWordsListView.setVerticalScrollBarEnabled(enable);

        if (state == 3) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST) {
                setTitleText("单词听写");
            } else {
                setTitleText("单词循环播放");
            }

            playWordsListView.setEnabled(false);
            playWordsListView.setVerticalScrollBarEnabled(false);
        } else if (state == 2) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST) {
                setTitleText("单词听写（暂停）");
            } else {
                setTitleText("单词循环播放（暂停）");
            }
        } else if (state == 1) {
            playOrPauseButton.setImageSize(33);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
            playModeGroup.setVisibility(View.VISIBLE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);

            // Stopping from LIST mode switches the player back to LOOP; when already in LOOP, the
            // title and highlight are reset here directly.
            if (player.getPlayMode() == Player.PlayMode.LIST) {
                player.setPlayMode(Player.PlayMode.LOOP);
            } else {
                updateLoopTitle();
                resetListHighlight();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when no selection is active.
        if (inSelectionMode) {
            finishActionMode();
        } else {
            super.onBackPressed();
        }
    }

    private void initData() {
        initNoteBook();
    }

    private void initNoteBook() {
        noteBook = StudyHolder.getNoteBook();
        // The saved order list is applied before the lesson filter runs.
        loadBookAndSort();
        noteBook.AdvanceFilter("sort_lesson_in_number");
    }

    private void initViews() {
        Toolbar actionBar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionBar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("单词一览");
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        // The separate shadow view is shown only on versions before Lollipop.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }

        playWordsListView = findViewById(R.id.playWordsListView);
        playModeGroup = findViewById(R.id.playModeGroup);
        playOrPauseButton = findViewById(R.id.playOrPauseActionButton);
        playSettingGroup = findViewById(R.id.playSettingGroup);

        playModeIcon = findViewById(R.id.playModeIcon);
        playSettingIcon = findViewById(R.id.playSettingIcon);
        playModeGroup.setOnClickListener(this);
        playOrPauseButton.setOnClickListener(this);
        playSettingGroup.setOnClickListener(this);

        wordAdapter = new WordListAdapter2(this, playWordsListView);
        wordAdapter.setNoteBook(noteBook);
        // The adapter gets this activity as its selection listener, which is how onItemsSelected
        // is reached.
        wordAdapter.listener = this;
        playWordsListView.setAdapter(wordAdapter);
        playWordsListView.setOnItemClickListener(this);
        // A long press toggles selection even outside selection mode, which is how selection mode
        // is entered.
        playWordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleWordSelection(position);
                return true;
            }
        });
    }

    private void loadBookAndSort() {
        // The order-list path is built from the notebook's file base name; RetreatShowLevel runs
        // only if that file exists and SelectWithHashOrderList reports success.
        String orderListFile = AppUtil.getOrderListPath(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));
        if (AppHelper.fileExists(orderListFile) && StudyHolder.getNoteBook().SelectWithHashOrderList(orderListFile)) {
            StudyHolder.getNoteBook().RetreatShowLevel();
        }
    }

    private void updateLoopTitle() {
        // Can be reached before the service connects, when there is no player yet.
        if (player == null) {
            return;
        }

        if (player.isSorted()) {
            setTitleText("单词一览（顺序）");
        } else {
            setTitleText("单词一览（乱序）");
        }
    }

    private void startPlaybackByState() {
        // A service that is already playing or paused only has its state replayed to the UI; a
        // stopped one gets this notebook, sorted order, LOOP mode and the saved sentence
        // preference, without being started.
        if (player.isPlaying()) {
            onPlayStateChanged(3);
            // Replaying the current word also expands and scrolls to it.
            onWordChanged(player.getPlayingIndex(), player.getCurrentWord());
        } else if (player.isPaused()) {
            onPlayStateChanged(2);
        } else {
            player.setNoteBook(noteBook);
            player.setSorted(true);
            player.setPlayMode(Player.PlayMode.LOOP);
            player.setWordSplitEnabled(AppPreferences.isPlayWordsPlaySentence());
        }
    }

    private void toggleWordSelection(int itemIndex) {
        wordAdapter.toggleItemChecked(itemIndex);
        // The first checked word starts selection mode and unchecking the last one ends it; in
        // between the title shows the count, for example 3 selected words.
        boolean hasCheckedItems = wordAdapter.getSelectedCount() > 0;
        if (hasCheckedItems && actionMode == null) {
            startSelectionMode();
        } else if (!hasCheckedItems && actionMode != null) {
            finishActionMode();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.format("选中%d词", wordAdapter.getSelectedCount()));
        }
    }

    /**
     * Disables the three play controls while words are being selected.
     */
    private void setControlsEnabled(boolean enabled) {
        playModeGroup.setEnabled(enabled);
        playOrPauseButton.setEnabled(enabled);
        playSettingGroup.setEnabled(enabled);
    }

    private void setTitleText(String title) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The checkbox starts from the saved preference. Confirming stores the new value and applies
     * it to a connected player, while dismissing changes nothing.
     */
    private void showMoreSettingsDialog() {
        new MaterialDialog.Builder(this)
                .title("更多设置")
                .checkBoxPrompt("播放例句", AppPreferences.isPlayWordsPlaySentence(), null)
                .positiveText("确定").onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                boolean playSentence = dialog.isPromptCheckBoxChecked();
                AppPreferences.setPlayWordsPlaySentence(playSentence);
                if (player != null) {
                    player.setWordSplitEnabled(playSentence);
                }
            }
        }).show();

    }

    private void showAddWordDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("添加单词到生词本");
        builder.negativeText("取消");
        builder.positiveText("添加");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // After submitting, the action mode is finished, which clears the selection
                // through PickWordsCallback.
                wordAdapter.submitSelection();
                finishActionMode();
            }
        });

        builder.cancelable(true);
        builder.build().show();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void resetListHighlight() {
        // The adapter is refreshed only when a row was expanded; the scroll to the top is posted
        // so it runs after pending layout.
        if (wordAdapter.expandedPosition != -1) {
            wordAdapter.expandedPosition = -1;
            wordAdapter.notifyDataSetChanged();
        }

        if (playWordsListView.getCount() > 0) {
            playWordsListView.clearFocus();
            playWordsListView.post(new Runnable() {
                @Override
                public void run() {
                    playWordsListView.smoothScrollToPosition(0);
                }
            });
        }
    }

    private void startSelectionMode() {
        // Flags are set before the action mode starts, so taps during it already go to
        // toggleWordSelection.
        setControlsEnabled(false);
        inSelectionMode = true;
        wordAdapter.selectionMode = true;
        actionMode = startSupportActionMode(new PickWordsCallback());
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onItemsSelected(ArrayList<Integer> items) {
        // Indices are handled from highest to lowest: [2, 7, 5] becomes [7, 5, 2]. Any index at or
        // beyond the source notebook's ShowSize is skipped.
        Collections.sort(items);
        Collections.reverse(items);
        NoteBook nb = NoteBookHolder.getNoteBook();
        NoteBook orgNb = StudyHolder.getNoteBook();
        final int oldSize = nb.Size();
        for (int i = 0; i < items.size(); i ++) {
            int index = items.get(i);
            if (index < orgNb.ShowSize()) {
                nb.Add(orgNb.ReadWord(index), orgNb.ReadDecryptExplain(index));
            }
        }

        // The notebook is saved only when its size grew, so a batch that adds nothing writes
        // nothing.
        if (nb.Size() > oldSize) {
            nb.RestartShowEnd();
            nb.jBookSave();
        }

        // The toast counts every selected index, including any skipped above.
        AppUtil.showToast(String.format("已加入%d词到生词本", items.size()));
    }

    @Override
    public void onItemsRemoved(ArrayList<Integer> items) {

    }

    private class PickWordsCallback implements ActionMode.Callback {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the action mode ends (back, the done button or finishActionMode), the
            // selection state is reset and the controls are re-enabled.
            inSelectionMode = false;
            wordAdapter.selectionMode = false;
            wordAdapter.clearSelection();
            actionMode = null;

            setControlsEnabled(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);

            // Hides the second item of the inflated menu and leaves the rest visible.
            for (int i = 0; i < menu.size(); i ++) {
                if (i == 1) {
                    menu.getItem(i).setVisible(false);
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged on each prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int menuId = item.getItemId();
            // Only the add item is handled here; any other item returns false.
            if (menuId == R.id.menu_add) {
                showAddWordDialog();
            } else {
                return false;
            }

            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playModeGroup:
                if (player != null) {
                    player.switchPlayMode();
                }
                break;
            case R.id.playOrPauseActionButton:
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pausePlayback();
                    } else  {
                        // From pause or from stop alike, the same call moves playback on.
                        player.scheduleNextPlayback();
                    }
                }
                break;
            case R.id.playSettingGroup:
                if (player != null) {
                    // The settings button stops an active session; only a stopped player opens the
                    // settings dialog.
                    if (player.isPlaying() || player.isPaused()) {
                        player.stopPlayback();
                    } else {
                        showPlaySettingDialog();
                    }
                }
                break;
        }
    }

    private void showPlaySettingDialog() {
        PlayWordsSettingsDialog dlg = new PlayWordsSettingsDialog();
        dlg.setOnConfirmListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener() {
            @Override
            public void onConfirm(int playInterval, int repeat) {
                if (player != null) {
                    // The confirmed interval is multiplied by 1000, so an interval of 3 becomes
                    // 3000, then the player switches to LIST mode and starts.
                    player.setInterval(playInterval * 1000);
                    player.setRepeatCount(repeat);
                    player.setPlayMode(Player.PlayMode.LIST);
                    player.scheduleNextPlayback();
                }
            }
        });

        dlg.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
    }
}
