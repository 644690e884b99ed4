/*
 * Shows a list of the words in the notebook of one study scene, optionally narrowed to a single
 * lesson. onCreate closes the screen when StudyHolder is idle. Otherwise it reads the scene and
 * lesson from the intent, schedules and filters the shared StudyHolder notebook, and binds it to a
 * WordListAdapter2. A plain tap expands a row and plays its word. A long press enters a
 * multi-select mode shown as a contextual action bar, from which selected words can be added to
 * the NoteBookHolder notebook or removed. The inSelectionMode flag, the adapter's selectionMode
 * flag and the actionMode field form one shared state, and every path that enters or leaves
 * selection sets all three.
 */
package com.bradedex.zzplay.ui;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.ServiceHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.SelectableListAdapter;
import com.bradedex.zzplay.ui.widget.WordListAdapter2;
import app.network.AppHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ActivitySceneWords extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
        SelectableListAdapter.SelectionListener {

    /**
     * Renders the shared StudyHolder notebook and holds the expanded row and the selection flags;
     * its listener is this activity.
     */
    protected WordListAdapter2 wordAdapter;
	/**
	 * Comes from the VAL_SCENE_IDX intent extra and defaults to scene 0.
	 */
	private int sceneIndex = 0;
    private int lessonIndex = 0;                //默认显示全部课程
	protected ListView wordListView;

    /**
     * Decides whether a tap toggles a check mark or expands and plays the word.
     */
    private boolean inSelectionMode;
    /**
     * Non-null only while the contextual bar is shown; selectWord tests it for null to decide
     * whether to start or stop the bar.
     */
    private ActionMode actionMode = null;

    @Override
	public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when no selection is active.
        if (inSelectionMode) {
            stopActionMode();
        } else {
            super.onBackPressed(); // normal behavior
        }
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_words);
		
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The return keeps scheduling and initViews from running on a screen that is already
		// finishing.
		if (StudyHolder.isIdle() == true) {
			finish();
			return;
		}

        // Resetting before reading the extras means a missing extra leaves scene 0 and lesson 0,
        // which lists all lessons.
        resetState();
		sceneIndex = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
        lessonIndex = getIntent().getIntExtra("com.bradedex.zzplay.VAL_LESSON", 0);

		//应用课程筛选过滤器
        scheduleLessons();

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * A lessonIndex of 0 or less schedules every lesson of the scene; otherwise only that lesson,
     * e.g. 3 gives {3}. getLessonIds must hold at least getPageCount entries.
     */
    private void scheduleLessons() {
        int[] lesson_list;
        if (lessonIndex <= 0 ) {  //显示全部课程
            int lesson_count = StudyHolder.studyProgress.getPageCount(sceneIndex);
            ArrayList<Integer> lessons = StudyHolder.studyProgress.getLessonIds(sceneIndex);

            lesson_list = new int[lesson_count];
            for (int idx=0; idx<lesson_count; ++idx)
                lesson_list[idx] = lessons.get(idx);
        } else {
            lesson_list = new int[1];
            lesson_list[0] = lessonIndex;
        }
        // The seed from AppPreferences is passed to ScheduleAct along with the lesson ids.
        int seed = AppPreferences.getZeroValue();

        NoteBook book = StudyHolder.getNoteBook();
        book.ScheduleAct(lesson_list, seed);
        // Sorting covers the whole shown range 0..ShowSize. The order-list filter then runs on the
        // scheduled, sorted book, and the named AdvanceFilter is applied last.
        book.Sort(0, book.ShowSize(), 1);

        applyBookFilter();
        book.AdvanceFilter("sort_lesson_in_number");
    }

    private void applyBookFilter() {
        // The book file's base name selects the order-list path. Nothing changes unless that path
        // exists and SelectWithHashOrderList returns true, in which case the show level is
        // retreated.
        String book_name = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
        String scanFolder = AppUtil.getOrderListPath(book_name);
        if (AppHelper.fileExists(scanFolder)) {
            if (StudyHolder.getNoteBook().SelectWithHashOrderList(scanFolder)) {
                StudyHolder.getNoteBook().RetreatShowLevel();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself as the top activity on every resume, so the application
        // tracks whichever screen came back last.
        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onActivityPause(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this screen.
            case android.R.id.home:
            finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void resetState() {
        sceneIndex = 0;
        lessonIndex = 0;
        inSelectionMode = false;
    }

    private void initViews() {
        wordListView = (ListView) findViewById(R.id.contentListView);
        // The adapter gets the same notebook that was scheduled above, so a list position is also
        // the index that ReadWord uses.
        wordAdapter = new WordListAdapter2(this, wordListView);
        wordAdapter.setNoteBook(StudyHolder.getNoteBook());
        wordAdapter.listener = this;
        wordListView.setAdapter(wordAdapter);
        wordListView.setOnItemClickListener(this);
        // A long press always toggles the row and returns true, which consumes the event so no
        // click follows it.
        wordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectWord(i);
                return true;
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("单词一览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        // The toolbar shadow view is shown only below Lollipop.
        shadow.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        if (!inSelectionMode) {
            // Only one row can be expanded at a time. For example, tapping row 4 expands it, and
            // tapping row 4 again sets the expanded position back to -1.
            if (wordAdapter.expandedPosition == position) {
                wordAdapter.expandedPosition = -1;
            } else {
                wordAdapter.expandedPosition = position;
            }
            wordAdapter.notifyDataSetChanged();
            wordListView.invalidateViews();

            NoteBook book = StudyHolder.getNoteBook();
            // Each plain tap also plays the word at that position through the shared service.
            ServiceHolder.getService().playWord(book.ReadWord(position));
        } else {
            selectWord(position);
        }
    }

    private void selectWord(int position) {
        // After the toggle, the checked count decides the bar: the first check starts it and
        // unchecking the last stops it. For example, with rows 2 and 5 checked the title reads
        // 选中2词.
        wordAdapter.toggleItemChecked(position);

        boolean hasCheckedItems = wordAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null)
            startActionMode();
        else if (!hasCheckedItems && actionMode != null)
            stopActionMode();

        if (actionMode != null) {
            String title = String.format("选中%d词", wordAdapter.getSelectedCount());

            actionMode.setTitle(title);
        }
    }

    @Override
    public void onItemsSelected(ArrayList<Integer> indexList) {
        // The indices are sorted in descending order, so [5,1,3] becomes [5,3,1].
        Collections.sort(indexList);
        Collections.reverse(indexList);
        int[] indexArray = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            indexArray[i] = indexList.get(i);
        }

        NoteBook newWordBook = NoteBookHolder.getNoteBook();
        NoteBook sceneBook = StudyHolder.getNoteBook();
        int oldSize = newWordBook.Size();
        for (int i = 0; i < indexList.size(); i++) {
            int index = indexList.get(i);
            // Indices at or beyond the scene book's ShowSize are skipped. Each word is copied
            // together with its decrypted explanation.
            if (index < sceneBook.ShowSize()) {
                newWordBook.Add(sceneBook.ReadWord(index), sceneBook.ReadDecryptExplain(index));
            }
        }
        // The new-word book is reset and saved only when at least one word was actually added.
        if (newWordBook.Size() > oldSize) {
            newWordBook.RestartShowEnd();
            newWordBook.jBookSave();
        }
        // The toast reports the number of indices passed in.
        AppUtil.showToast(String.format("已加入%d词到生词本", indexList.size()));
    }

    /**
     * Removal callbacks from the adapter are ignored here.
     */
    @Override
    public void onItemsRemoved(ArrayList<Integer> indexList) {

    }


    private void startActionMode() {
        // inSelectionMode and the adapter's selectionMode are always set together.
        inSelectionMode = true;
        wordAdapter.selectionMode = true;
        actionMode = startSupportActionMode(new ActionModeCallback());
    }

    /**
     * actionMode.finish triggers onDestroyActionMode, which repeats this reset. The field is
     * nulled afterwards so the next check starts a new bar.
     */
    private void stopActionMode() {
        inSelectionMode = false;
        wordAdapter.selectionMode = false;
        wordAdapter.clearSelection();
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }


    public void showAddDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        wordAdapter.getSelectedCount();

        builder.content("添加单词到生词本");
        builder.negativeText("取消").
                positiveText("添加").
                callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        // submitSelection must run before stopActionMode, because stopActionMode
                        // clears the adapter's selection.
                        wordAdapter.submitSelection();
                        stopActionMode();   //总是结束选择模式
                    }
                });
        builder.cancelable(true);
        builder.build().show();
    }

    public void showDeleteDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.content("删除单词").
                positiveText("删除").
                negativeText("取消").
                callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        // Removal is submitted before the selection is cleared, and the list is
                        // refreshed afterwards to show the new contents.
                        wordAdapter.submitRemoval();
                        stopActionMode();
                        wordAdapter.notifyDataSetChanged();
                    }
                });
        builder.cancelable(true);
        builder.build().show();
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.pick_word_selection_menu, menu);
            // Hides the item at index 1 of the inflated menu and leaves every other item visible.
            for (int i=0; i<menu.size(); ++i) {
                if (i == 1)
                    menu.getItem(i).setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_add:
                    showAddDialog();
                    return true;
                case R.id.menu_delete:
                    showDeleteDialog();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the bar closes, including the bar's own close button, so the three
            // selection flags never drift apart.
            inSelectionMode = false;
            wordAdapter.selectionMode = false;
            wordAdapter.clearSelection();
            ActivitySceneWords.this.actionMode = null;
        }
    }

}
