/*
 * Shows the collected words of the notebook from NoteBookHolder in a list, and drives word
 * playback through a bound PlayerService. onCreate prepares the notebook, builds the list and play
 * controls, then starts and binds the service. Once the service connects, startPlayback either
 * matches the UI to a player that is already playing or paused, or hands a stopped player this
 * notebook with sorted LOOP defaults. The player reports back through the PlaybackListener
 * callbacks, which swap icons and titles, lock or unlock the list, and move the expanded row.
 * Selecting rows opens an action mode that disables the play controls until it ends; its delete
 * item removes the selected words after a confirmation dialog.
 */
package com.bradedex.zzplay.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.ServiceHolder;
import com.bradedex.zzplay.module.player.Player;
import com.bradedex.zzplay.module.player.PlayerService;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.ui.widget.WordListAdapter;

public class ActivityCollectBook extends AppCompatActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, Player.PlaybackListener {

    private ListView listView;

    /**
     * The same reference is passed to the adapter in initViews and to a stopped player in
     * startPlayback; onItemClick reads words from it by list position.
     */
    private NoteBook noteBook;
    private WordListAdapter wordAdapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use outside
     * startPlayback and the playback callbacks checks for null first.
     */
    private Player player;

    private FrameLayout playModeGroup;
    private ActionButton playOrPauseButton;
    private FrameLayout playSettingGroup;
    private ImageView playModeIcon;
    private ImageView playSettingIcon;

    /**
     * Non-null only while the selection action mode is open; onDestroyActionMode sets it back to
     * null, and toggleWordSelection uses it to decide whether to start or finish the mode.
     */
    private ActionMode actionMode = null;
    /**
     * Set from bindService's return value and again on connection; unbindPlayerService only
     * unbinds while it is true.
     */
    private boolean serviceBound;
    /**
     * Set in startActionMode and cleared in onDestroyActionMode; it routes item clicks to
     * selection and back presses to closing the mode.
     */
    protected boolean inActionMode;
    /**
     * Written by the adapter observer; when true, onCreateOptionsMenu leaves out the settings
     * menu.
     */
    private boolean isEmpty = false;

    /**
     * On connect, registers this activity as a playback listener before calling startPlayback, so
     * player events from then on reach this activity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBound = true;
            player = ((PlayerService.PlayerBinder) iBinder).getPlayer();
            player.addCallback(ActivityCollectBook.this);
            startPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            player = null;
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_book_u2);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Order matters: initViews hands the notebook to the adapter and reads its size, so the
        // notebook must be loaded first; the service starts last, so the connection callback finds
        // the views already in place.
        loadNoteBook();
        initViews();
        startPlayerService();
    }

    private void loadNoteBook() {
        noteBook = NoteBookHolder.getNoteBook();
        noteBook.RestartShowEnd();
        // The range 0 to Size() covers the whole notebook.
        noteBook.SortReverse(0, noteBook.Size(), 9);
        inActionMode = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The adapter observer calls supportInvalidateOptionsMenu after each data change, so this
        // is rebuilt when the list becomes empty or gains words again.
        if (!isEmpty) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.play_words_setting_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the settings dialog opens, the settings item falls through to the superclass; only
        // Up returns early, and it finishes the activity.
        switch (item.getItemId()) {
            case R.id.play_words_more_settings:
                showMoreSettingsDialog();
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {

        listView = (ListView) findViewById(R.id.collectListView);
        final ViewGroup emptyGroup = (ViewGroup) findViewById(R.id.emptyGroup);

        listView = (ListView) findViewById(R.id.collectListView);
        wordAdapter = new WordListAdapter(this, listView);
        wordAdapter.setNoteBook(noteBook);
        wordAdapter.setDisplayMode(1);
        listView.setAdapter(wordAdapter);
        listView.setOnItemClickListener(this);
        // A long press toggles selection even outside selection mode, which is how selection mode
        // is entered; returning true consumes the press, so no item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleWordSelection(position);
                return true;
            }
        });

        // Sets only the initial empty state; later changes come through the observer registered at
        // the end of this method.
        if (noteBook.Size() == 0) {
            emptyGroup.setVisibility(View.VISIBLE);
        } else {
            emptyGroup.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("生词本");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        // Before Lollipop there is no view elevation, so a separate view draws the toolbar shadow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }

        playModeGroup = (FrameLayout) findViewById(R.id.playModeGroup);
        playOrPauseButton = (ActionButton) findViewById(R.id.playOrPauseActionButton);
        playSettingGroup = (FrameLayout) findViewById(R.id.playSettingGroup);

        playModeIcon = (ImageView) findViewById(R.id.playModeIcon);
        playSettingIcon = (ImageView) findViewById(R.id.playSettingIcon);

        playModeGroup.setOnClickListener(this);
        playOrPauseButton.setOnClickListener(this);
        playSettingGroup.setOnClickListener(this);

        final View playControlGroupLine = findViewById(R.id.playControlGroupLine);
        final View playControlGroup = findViewById(R.id.playControlGroup);

        // Runs on each adapter data change. With words present it shows the play controls; with
        // none it closes selection mode, hides the controls and shows the empty group. For
        // example, when the count drops to 0, isEmpty becomes true and the menu invalidation below
        // removes the settings item.
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (wordAdapter.getCount() > 0) {
                    playControlGroupLine.setVisibility(View.VISIBLE);
                    playOrPauseButton.setVisibility(View.VISIBLE);
                    playControlGroup.setVisibility(View.VISIBLE);
                    emptyGroup.setVisibility(View.GONE);

                    isEmpty = false;
                } else {
                    finishActionMode();
                    playControlGroupLine.setVisibility(View.GONE);
                    playOrPauseButton.setVisibility(View.GONE);
                    playControlGroup.setVisibility(View.GONE);
                    emptyGroup.setVisibility(View.VISIBLE);

                    isEmpty = true;
                }

                ActivityCollectBook.this.supportInvalidateOptionsMenu();
            }
        };

        wordAdapter.registerDataSetObserver(observer);
    }

    /**
     * Does nothing before the service connects; otherwise it picks the title from the player's
     * sorted flag.
     */
    private void updateTitleForPlayMode() {
        if (player == null)
            return;

        if (player.isSorted()) {
            showTitle("生词本（顺序）");
        } else {
            showTitle("生词本（乱序）");
        }
    }

    /**
     * startService before bindService keeps the service running independently of the binding,
     * which is why onDestroy also calls stopService; BIND_AUTO_CREATE creates the service if
     * needed.
     */
    private void startPlayerService() {
        Intent serviceIntent = new Intent(this, PlayerService.class);
        startService(serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayerService() {
        // Any exception from unbindService, such as IllegalArgumentException for a connection that
        // is not registered, is printed and swallowed.
        try {
            if (serviceBound) {
                this.unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the three play controls only; onPlayStateChanged enables or disables the list
     * separately.
     */
    private void setControlsEnabled(boolean en) {
        playModeGroup.setEnabled(en);
        playOrPauseButton.setEnabled(en);
        playSettingGroup.setEnabled(en);
    }

    private void showTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Play controls stay disabled while words are selected. onDestroyActionMode re-enables
     * them.
     */
    private void startActionMode() {
        setControlsEnabled(false);
        inActionMode = true;
        wordAdapter.selectMode = true;
        // Stored so toggleWordSelection and finishActionMode can reach the mode; the callback sets
        // it back to null on destroy.
        actionMode = startSupportActionMode(new ActionModeCallback());
    }

    private void finishActionMode() {
        // finish() triggers onDestroyActionMode, which resets all selection state; with no open
        // mode this does nothing.
        if (actionMode != null)
            actionMode.finish();
    }


    /**
     * Runs on each service connection. A playing or paused player only has the UI matched to it
     * through the state codes, plus the current word when playing. Only a stopped player receives
     * this notebook, sorted order, LOOP mode and the stored sentence preference, and playback is
     * not started here.
     */
    private void startPlayback() {
        if (player.isPlaying()) {
            onPlayStateChanged(3);
            onWordChanged(player.getPlayingIndex(), player.getCurrentSegment());
        } else if (player.isPaused()) {
            onPlayStateChanged(2);
        } else {
            player.changeNoteBook(noteBook);
            player.setSorted(true);
            player.setPlayMode(Player.PlayMode.LOOP);
            player.setWordSplitEnabled(AppPreferences.isPlayWordsPlaySentence());
        }
    }

    private void showPlaySettingDialog() {
        PlayWordsSettingsDialog dialog = new PlayWordsSettingsDialog();
        dialog.setOnConfirmListener(new PlayWordsSettingsDialog.OnSettingsConfirmListener() {
            @Override
            public void onConfirm(int cycleInterval, int cycleTimes) {
                if (player != null) {
                    // Confirming switches to LIST mode with the interval scaled by 1000 (3 becomes
                    // 3000) and the chosen repeat count, then schedules playback right away.
                    player.setInterval(cycleInterval * 1000);
                    player.setRepeatCount(cycleTimes);
                    player.setPlayMode(Player.PlayMode.LIST);
                    player.scheduleNextPlayback();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), PlayWordsSettingsDialog.class.getName());
    }

    private void showMoreSettingsDialog() {
        // The checkbox starts from the stored preference; only the positive button stores the new
        // value and passes it to a connected player.
        boolean enablePlaySentence = AppPreferences.isPlayWordsPlaySentence();
        new MaterialDialog.Builder(this)
                .title("更多设置")
                .checkBoxPrompt("播放例句", enablePlaySentence, null)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        boolean enablePlaySentence = materialDialog.isPromptCheckBoxChecked();
                        AppPreferences.setPlayWordsPlaySentence(enablePlaySentence);
                        if (player != null) {
                            player.setWordSplitEnabled(enablePlaySentence);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onPlayModeChanged(Player.PlayMode mode) {
        if (mode == Player.PlayMode.LOOP) {
            updateTitleForPlayMode();
        } else if (mode == Player.PlayMode.LIST) {
            showTitle("生词听写");
        }

        resetListPosition();
    }

    @Override
    public void onSortChanged(boolean sorted) {
        if (sorted) {
            wordAdapter.notifyDataSetChanged();
            showTitle("生词本（顺序）");
            playModeIcon.setImageResource(R.drawable.ic_play_mode_loop);
        } else {
            wordAdapter.notifyDataSetChanged();
            showTitle("生词本（乱序）");
            playModeIcon.setImageResource(R.drawable.ic_play_mode_shuffle);
        }

        resetListPosition();
    }

    @Override
    public void onWordChanged(final int position, String text) {
        // Acts only when the playing row differs from the expanded one, so repeated reports for
        // the same word do not scroll again.
        if (wordAdapter.expandedPosition != position) {
            wordAdapter.expandedPosition = position;
            wordAdapter.notifyDataSetChanged();

            // The 500 ms delay gives the list time to redraw after the refresh. The scroll offset
            // is half the list height minus 250 when that stays positive: a height of 1200 gives
            // 350, while a height of 400 keeps 200 because 200 - 250 is negative.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int y = listView.getHeight() / 2;
                    if (y - 250 > 0) {
                        y -= 250;
                    }
                    listView.smoothScrollToPositionFromTop(position, y);
                }
            }, 500);
        }
    }

    @Override
    public void onPlayStateChanged(int state) {
        // 3: playing, 2: paused, 1: stopped
        boolean en = (state != 3);

        // While playing, the list ignores touches and hides its scrollbar; paused and stopped
        // re-enable both.
        listView.setEnabled(en);
        listView.setClickable(en);
        listView.setVerticalScrollBarEnabled(en);

        if (state == 3) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_pause);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST) {
                showTitle("生词听写");
            } else {
                showTitle("生词循环播放");
            }


            listView.setEnabled(false);
            listView.setVerticalScrollBarEnabled(false);

            // Playback and selection do not coexist: entering the playing state closes an open
            // selection.
            if (inActionMode) {
                finishActionMode();
            }
        } else if (state == 2) {
            playOrPauseButton.setImageSize(25);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_play);
            playModeGroup.setVisibility(View.GONE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_stop);

            if (player.getPlayMode() == Player.PlayMode.LIST) {
                showTitle("生词听写（暂停）");
            } else {
                showTitle("生词循环播放（暂停）");
            }

        } else if (state == 1) {
            // Stopped: the larger listen icon and the mode toggle return, and the setting control
            // shows the dictation icon again.
            playOrPauseButton.setImageSize(33);
            playOrPauseButton.setImageResource(R.drawable.ic_play_words_listen);
            playModeGroup.setVisibility(View.VISIBLE);
            playSettingIcon.setImageResource(R.drawable.ic_play_words_listen_to_write);

            // Stopping in LIST mode switches back to LOOP; otherwise the title and list position
            // are reset here directly.
            if (player.getPlayMode() == Player.PlayMode.LIST) {
                player.setPlayMode(Player.PlayMode.LOOP);
            } else {
                updateTitleForPlayMode();
                resetListPosition();
            }
        }
    }

    /**
     * -1 means no row is expanded. The scroll is posted, so it runs after the current message,
     * that is, after the refresh requested above.
     */
    private void resetListPosition() {
        if (wordAdapter.expandedPosition != -1) {
            wordAdapter.expandedPosition = -1;
            wordAdapter.notifyDataSetChanged();
        }

        if (listView.getCount() > 0) {
            listView.clearFocus();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.removeCallback(this);
            player.stopPlayback();
        }

        unbindPlayerService();
        stopService(new Intent(this, PlayerService.class));
    }


    @Override
    public void onBackPressed() {
        // In selection mode, back closes the mode instead of leaving the activity.
        if (inActionMode) {
            finishActionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onResume(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!inActionMode) {
            if (wordAdapter.expandedPosition == position) {
                wordAdapter.expandedPosition = -1;
            } else {
                wordAdapter.expandedPosition = position;
            }

            wordAdapter.notifyDataSetChanged();
            listView.invalidateViews();

            ServiceHolder.getService().recordWordClick(noteBook.ReadWord(position));

            if (player != null && !player.isStopped()) {
                player.setPlayingIndex(position);
            }

            if (position == (wordAdapter.getCount() - 1)) {
                if (listView != null)
                    listView.smoothScrollToPosition(wordAdapter.getCount() - 1);
            }
        } else {
            toggleWordSelection(position);
        }
    }

    /**
     * Starts the mode on the first selection and finishes it when the count returns to 0; while
     * open, the title shows the count, so 3 selected words show 选中3词.
     */
    private void toggleWordSelection(int position) {
        wordAdapter.toggleSelected(position);

        boolean hasSelection = wordAdapter.getSelectedCount() > 0;

        if (hasSelection && actionMode == null) {
            startActionMode();
        } else if (!hasSelection && actionMode != null) {
            finishActionMode();
        }

        if (actionMode != null) {
            String title = String.format("选中%d词", wordAdapter.getSelectedCount());
            actionMode.setTitle(title);
        }
    }

    @Override
    public void onClick(View view) {
        // Each control is ignored until the service connects. The play button pauses while playing
        // and otherwise calls scheduleNextPlayback. The setting control stops a playing or paused
        // session, and opens the settings dialog only when stopped.
        switch (view.getId()) {
            case R.id.playModeGroup:
                if (player != null) {
                    player.toggleSorted();
                }
                break;
            case R.id.playOrPauseActionButton:
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pausePlayback();
                    } else {
                        player.scheduleNextPlayback();
                    }

                }
                break;
            case R.id.playSettingGroup:
                if (player != null) {
                    if (player.isPlaying() || player.isPaused()) {
                        player.stopPlayback();
                    } else {
                        showPlaySettingDialog();
                    }
                }
                break;
        }
    }

    /**
     * onDestroyActionMode resets selection state and controls; onCreateActionMode inflates the
     * delete menu; onActionItemClicked handles the delete item.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            inActionMode = false;
            wordAdapter.selectMode = false;
            wordAdapter.clearSelection();
            actionMode = null;
            setControlsEnabled(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_word_deletion, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    confirmDeleteWords();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Asks for confirmation. onPositive deletes the selected words and then closes selection mode;
     * onNegative only dismisses.
     */
    public void confirmDeleteWords() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("删除生词");

        builder.negativeText("取消")
                .positiveText("删除")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // deleteSelected must run before finishActionMode, whose destroy callback
                        // clears the selection; in the reverse order nothing would remain selected
                        // to delete.
                        wordAdapter.deleteSelected();
                        finishActionMode();
                    }

                });

        // Back or an outside tap dismisses the dialog like cancel, leaving the selection and the
        // action mode as they were.
        builder.cancelable(true);

        MaterialDialog dialog = builder.build();

        dialog.show();
    }


}
