/*
 * Lets the user build the word list for a study session from the notebook in StudyHolder, and
 * returns RESULT_OK once the list is confirmed. The user first picks a source through a chain of
 * dialogs: pick mode, then scene, then lesson or random 15. setStat resets and filters the shared
 * noteBook for the chosen category, and applyModeSort then sorts it and refreshes the current
 * adapter. Both adapters and every action here read and mutate that same noteBook in place.
 * Long-press selection runs through a support ActionMode, and confirmPick stores the chosen words
 * in StudyHolder.studyProgress.pickedWords.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.ServiceHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.expandtabview.filter.DropDownMenu;
import com.bradedex.zzplay.module.expandtabview.filter.FilterTabAdapter;
import com.bradedex.zzplay.module.expandtabview.filter.listener.OnFilterDoneListener;
import com.bradedex.zzplay.module.expandtabview.filter.state.FilterState;
import com.bradedex.zzplay.module.quiz.ConfigListener;
import com.bradedex.zzplay.module.quiz.QuizConfig;
import com.bradedex.zzplay.module.quiz.QuizListener;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.SelectableListAdapter;
import com.bradedex.zzplay.ui.widget.WordListAdapter;
import com.bradedex.zzplay.ui.widget.WordListAdapter2;
import app.network.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives list taps, FAB and backdrop clicks, adapter callbacks for added or removed selections
 * (onItemsSelected, onItemsRemoved), drop-down show and hide events (onShow, onFinish,
 * onFilterDone) and quiz config results (onConfigChanged).
 */
public class ActivityPickWords extends AppCompatActivity 
         implements AdapterView.OnItemClickListener, View.OnClickListener, SelectableListAdapter.SelectionListener,
            OnFilterDoneListener, QuizListener, ConfigListener{
	
	/**
	 * Category codes stored in currentStat and dispatched on by setStat, applyModeSort,
	 * onItemsRemoved and onItemsSelected; each must stay distinct.
	 */
	private static final int STAT_DEFAULT = 0;
	private static final int STAT_NOTEBOOK = 1;
	private static final int STAT_IMPORTANT = 2;
	private static final int STAT_DELETED  = 3;
	private static final int STAT_APPEAR   = 4;
	private static final int STAT_RECENT_WRONG   = 5;
	private static final int STAT_ALL   = 6;
	private static final int STAT_BY_LESSON   = 7;
	private static final int STAT_SELECTED    = 8; 
	private static final int STAT_REVIEW    = 9; 
	
	
     // UI Components
    protected ViewGroup emptyGroup;
    protected TextView centerText;
	protected ActionButton pickButton;
	protected ListView listView;
	protected WordListAdapter wordAdapter;
    protected WordListAdapter2 checkedAdapter;
	
	/**
	 * Assigned only at the end of setStat, so while setStat's switch runs it still holds the
	 * previous category.
	 */
	private int currentStat; // current word list category
	
	/**
	 * Chooses between checkedAdapter (true) and wordAdapter (false); change it only through
	 * switchAdapter so the ListView adapter stays in step.
	 */
	private boolean statMode; // true if the checked adapter is shown, else the word adapter
	/**
	 * True from startSelectionMode until exitSelectionMode; a tap then toggles selection instead
	 * of expanding a row, and confirmPick returns only the selected words.
	 */
	private boolean inSelection; // true if user is selecting words
	/**
	 * Becomes false once a source has been chosen in a pick dialog; onBackPressed then resets the
	 * screen instead of leaving it.
	 */
	private boolean firstStep; 
	private NoteBook noteBook;
	/**
	 * Scene used by STAT_BY_LESSON for its title, scheduleScene and showLessonPicker; both of the
	 * latter return early when it is not below getSceneCount().
	 */
	private int sceneIndex;
	
	private boolean initialized;
	
	private static final boolean FLAG_TRUE = true;
	private static final boolean FLAG_FALSE = false;
	private static final int DEFAULT_INDEX = 0;
	
	boolean isKanaBook;
	
	private DropDownMenu dropDownMenu;
	private FilterTabAdapter filterAdapter;
	private View dropDownBg;
		
	private Animation hideAnim;
	private Animation showAnim;
	
	private View shadowView;
	
	/**
	 * Label of the only root tab in the filter drop-down built by setupFilterMenu.
	 */
	private static final String DEFAULT_DROP_ITEM = "选择单词";
	
	/**
	 * Scene indexes that are unlocked, rebuilt by initState; for example, with four scenes where
	 * only 0 and 2 are unlocked it holds [0, 2], and the scene picker's second entry then selects
	 * scene 2.
	 */
	private ArrayList<Integer> selectedClassIndexes = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pick_words);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// With no study in progress, the activity closes before any view or field is set up, which
		// is why onDestroy checks dropDownMenu for null.
		if(StudyHolder.isIdle()){
			finish();
			return;
		}
		
		// init mode
		initState();
		// State must come before initViews, which reads statMode, firstStep and noteBook; setStat
		// comes after because it needs the adapters and the action bar.
		clearPickLog();
		
		// setup views
        initViews();

		// apply initial word list category
		setStat(currentStat);
	}
	
	/**
	 * Also run from onBackPressed to return to the entry state, so it must reset every field that
	 * the pick dialogs change.
	 */
	private void initState() {
		noteBook = StudyHolder.getNoteBook();
		isKanaBook = false;
		initialized = false;
		currentStat = STAT_BY_LESSON; // default stat pick by lesson
		
		// A non-empty pickedWords list from an earlier confirmPick makes the screen open on those
		// words instead of the lesson view.
		if ( StudyHolder.studyProgress.pickedWords.size() != 0){
			currentStat = STAT_SELECTED; // words were picked before
		}
		
		firstStep = true;		
		statMode = true;		
		inSelection = false;
		
		sceneIndex = 0;
		int class_count = StudyHolder.studyProgress.getSceneCount();
		selectedClassIndexes = new ArrayList<Integer>();
		// Only unlocked scenes are offered in showSelectedClassPicker.
		for( int i=0; i < class_count; i++){
			if (StudyHolder.studyProgress.isUnlocked(i)){
				selectedClassIndexes.add(i);
			}
		}
		
 		checkKanaBook();
	}

	private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("选词强化");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
		// filter menu drop down animation
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_to_zero);
        hideAnim.setDuration(300);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_to_one);
        showAnim.setDuration(300);
        dropDownBg = findViewById(R.id.dropDownMenu_bg);

        // DropDownMenu
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        dropDownMenu.setDropDownMenuShownListener(this);
        dropDownMenu.setDropDownEnable(true);

        // views for empty list
        emptyGroup =  (ViewGroup) findViewById(R.id.emptyGroup);
        centerText = (TextView) findViewById(R.id.centerTextView);
        
        pickButton = (ActionButton) findViewById(R.id.pickWordsActionButton);
        pickButton.setOnClickListener(this);
        
        // Tapping the dimmed backdrop behind the open drop-down closes the menu.
        dropDownBg.setOnClickListener(this);
        
		listView = (ListView) findViewById(R.id.contentListView);
        // Both adapters share the same noteBook and report selection results back here through
        // listener.
        checkedAdapter = new WordListAdapter2(this, listView);
        checkedAdapter.setNoteBook(noteBook);
        checkedAdapter.listener= this;
		wordAdapter =new WordListAdapter(this, listView);
		wordAdapter.setNoteBook(noteBook);
		wordAdapter.setDisplayMode(0);
		wordAdapter.listener = this;
		if(isStatMode()){
			listView.setAdapter(checkedAdapter);
		}else{
			listView.setAdapter(wordAdapter);
		}
		
        setupFilterMenu();

		listView.setOnItemClickListener(this);
		// Long press enters selection mode and disables the drop-down until exitSelectionMode
		// re-enables it; returning true consumes the event so onItemClick does not also fire.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
				dropDownMenu.setDropDownEnable(false);
				handleSelectionAt(position);
				return true;
			}
			
		});
		
		// shadow view
		shadowView = findViewById(R.id.toolbar_shadow);
		shadowView.setVisibility(View.VISIBLE);
		
		updateConfirmIcon(firstStep);
	}	
	
	/**
	 * Message 0 re-enables filter clicks; onFinish posts it after 300 ms, matching the hide
	 * animation duration.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) { 
			if(msg.what == 0){
				filterAdapter.setClickable(true);
			}
		} 			
	};
	
	/**
	 * Trail of the user's dialog choices joined by dashes; choosing "A" then "B" gives "-A-B". It
	 * is sent by reportPickChoice and cleared in onCreate and on the back-press reset.
	 */
	private String pickLog = "";
	
	private void appendPickLog(String item){
		pickLog = pickLog + "-" + item;		
	}
	
	/**
	 * Reassigns the ListView adapter only when the requested mode differs from the current one.
	 */
	private void switchAdapter(boolean to_stat_mode){
		if((isStatMode() && to_stat_mode) || (!isStatMode() && !to_stat_mode) ){
			return;
		}else {
			statMode = to_stat_mode;
			if (to_stat_mode){
				listView.setAdapter(checkedAdapter);
			}
			else {
				listView.setAdapter(wordAdapter);
			}
		}		
	}
	
	private void setActionBarTitle(String title){
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle(title);
		}
	}
	
	private ActionMode actionMode  = null;
	
	/**
	 * Sets the select flag only on the adapter in use; the started ActionMode shows the
	 * SelectionCallback menu.
	 */
	private void startSelectionMode() {
		inSelection= true;
		updateConfirmIcon(false);
		if (isStatMode()){
			checkedAdapter.selectionMode = true;
		}else {
			wordAdapter.selectMode = true;
		}
		actionMode = startSupportActionMode(new SelectionCallback());
	}
	
	private void refreshAdapter() {
		if(isStatMode()){
			listView.setAdapter(checkedAdapter);
			checkedAdapter.notifyDataSetChanged();
		}else{
			listView.setAdapter(wordAdapter);
			wordAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Re-sorts the current category and refreshes the list.
	 */
	private void clearAndRefresh() {
		doNothing();
		applyModeSort();
	}

	private void refreshWordList() {
		List<String> files = new ArrayList<String>();
		for(int i=0; i<noteBook.ShowSize(); i++){
			files.add(noteBook.ReadWord(i));
		}
		applyModeSort();
		
	}

	/**
	 * Update data source to recent stat
	 */

    private void setStat(int stat) {
    	String title = "";
        switch(stat){
        	case STAT_NOTEBOOK:
        		switchAdapter(true);
        		showNotebookWords();
        		title = "生词本";
        		break;        	
            case STAT_IMPORTANT:
            	showImportantWords();
            	title = "重点单词";
            	break;
            case STAT_DELETED:
            	switchAdapter(true);
            	showDeletedWords();
            	title = "被删除单词";
            	break;
            case STAT_APPEAR:
            	switchAdapter(false);
            	showAppearWords();
            	// Hides soft-deleted words after the appear-time filter has been applied.
            	noteBook.ToggleDeletedWords(false);
            	title = "出现单词";
            	break;
            case STAT_RECENT_WRONG:
            	switchAdapter(false);
            	showWrongWords();
            	noteBook.ToggleDeletedWords(false);
            	title = "最近错词";
            	break;
            case STAT_ALL:
            	switchAdapter(true);
            	showAllWords();
            	noteBook.ToggleDeletedWords(false);
            	title = "所有单词";
            	break;            	
            case STAT_REVIEW:
            	switchAdapter(true);
            	showReviewWords();
            	title = "推荐复习";
            	break;
            case STAT_BY_LESSON:
            	// The lesson view's title starts from the name of the current scene.
            	title = StudyHolder.studyProgress.getSceneName(sceneIndex);
            	title += ": " + "所有单词"; 
            	switchAdapter(true);
            	
            	showSceneWords();
            	noteBook.ToggleDeletedWords(false);
            	break;  
            case STAT_DEFAULT:
            	noteBook.SelectString(10, "C", false);
            	// falls through to the saved words
            case STAT_SELECTED:
            	switchAdapter(true);
            	selectSavedWords();
            	title = "已选单词";            	
            	break;
        }	
        setActionBarTitle(title);
        
        // Must be assigned before applyModeSort, whose switch reads currentStat.
        currentStat = stat;
        applyModeSort(); // apply word mode to selected word list
         
    }

    private void showWrongWords() {
    	// Every show* helper starts from resetFilter so that filters from the previous category do
    	// not stack.
    	resetFilter();
    	// Advanced filter key passed to the notebook, followed by a report to QuestSyncPresenter.
    	noteBook.AdvanceFilter("blank_wrong_time_exclude");
    	QuestSyncPresenter.markElementSeen(2006);		
	}

	private void showAllWords() {
    	resetFilter();
		selectBookOrderIfExists();
	}

	private void showAppearWords() {
		// exclude empty appear time words
    	resetFilter();
    	noteBook.AdvanceFilter("blank_appear_time_exclude");
	}

	private void showDeletedWords() {
    	resetFilter();
    	noteBook.ToggleDeletedWords(true);
	}

	private void showImportantWords() {
    	resetFilter();
    	doNothing();
	}
	
	private void showReviewWords() {
    	resetFilter();
    	noteBook.ToggleDeletedWords(false);
    	noteBook.AdvanceFilter("simple_review_select");
	}
    
    /**
     * Restores the full shown range of noteBook before any category-specific narrowing.
     */
    private void resetFilter() {
    	noteBook.RestartShowEnd();
    	noteBook.SelectString(10, "C", false);
    }
    
    private void doNothing() {
    }
    
    /**
     * With no saved picks, the list stays at the reset view; otherwise noteBook is narrowed to the
     * saved words through ListPicker.
     */
    private void selectSavedWords() {
    	resetFilter();
    	if ( StudyHolder.studyProgress.pickedWords.size() > 0 ){
    		String[] ss = new String[ StudyHolder.studyProgress.pickedWords.size()];
    		noteBook.ListPicker(
    				StudyHolder.studyProgress.pickedWords.toArray(ss), 
    				true);
    	}
	}

    /**
     * Narrows the study notebook to the words in the collect file given by
     * AppUtil.getCollectFilePath.
     */
    private void showNotebookWords() {
    	resetFilter();
		String fileName = AppUtil.getCollectFilePath();
		noteBook.NoteBookPathPicker(fileName, true);
		QuestSyncPresenter.markElementSeen(2008);
	}
    
    /**
     * sceneIndex must be set before setStat, because the lesson case reads it for the title and
     * for scheduleScene.
     */
    private void selectScene(int index) {
    	sceneIndex = index;
    	setStat(STAT_BY_LESSON);
    }
    
	/**
	 * Passes the first getPageCount lesson ids of the current scene, with the stored zero value,
	 * to ScheduleAct; for example, a page count of 3 and ids [12, 13, 14, 15] give days {12, 13,
	 * 14}. ids must hold at least that many entries, or ids.get throws.
	 */
	private void scheduleScene(){
    	int count = sceneIndex;
    	// An out-of-range scene leaves noteBook as it was.
    	if (count >= StudyHolder.studyProgress.getSceneCount()){
    		return;
    	}
    	
    	int count1 = StudyHolder.studyProgress.getPageCount(count);
    	ArrayList<Integer> ids = StudyHolder.studyProgress.getLessonIds(count); 
    	int[] days = new int[count1];
    	for (int i=0; i<count1; i++){
    		days[i] = ids.get(i);
    	}
    	
    	int current_zero_time = AppPreferences.getZeroValue();
    	
		noteBook.RestartShowEnd();
		noteBook.SelectString(10, "C", false);
    	noteBook.ScheduleAct(days, current_zero_time);    	
	}

	private void showSceneWords() {
		scheduleScene();
		selectBookOrderIfExists();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dropDownMenu_bg:
			dropDownMenu.close();
			break;
		case R.id.pickWordsActionButton:
			confirmPick();
			break;
		}		
	}
	
    /**
     * Sends the accumulated pickLog as a single analytics event.
     */
    private void reportPickChoice(){
    	Analytics.getInstance().logEvent("ztk_pick_word_choice", pickLog);
    }

    /**
     * Undoes startSelectionMode on the current adapter, clears its selection, re-enables the
     * drop-down that the long press disabled, and finishes any open ActionMode.
     */
    private void exitSelectionMode() {
		inSelection = false;
		updateConfirmIcon(firstStep);
		if(isStatMode()){
			checkedAdapter.selectionMode = false;
			checkedAdapter.clearSelection();
		}else{
			wordAdapter.selectMode = false;
			wordAdapter.clearSelection();
		}
		dropDownMenu.setDropDownEnable(true);
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

    /**
     * Add and delete menu for selection mode; any way the mode is destroyed goes through
     * exitSelectionMode.
     */
    private class SelectionCallback implements ActionMode.Callback {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	exitSelectionMode();
			if (isStatMode()){
				checkedAdapter.clearSelection();
			}else {
				wordAdapter.clearSelection();
			}
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.pick_word_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu needs no update after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add:
                	showAddToNotebookDialog();
                    return true;
                case R.id.menu_delete:
                	showRemoveDialog();
                    return true;
            }
            return false;
        }
    }
	
	/**
	 * Handles item selection of word list.
	 */
	private void handleSelectionAt(int position) {
		// update selected status
		boolean hasSelection = false;
		if (isStatMode()){
			checkedAdapter.toggleItemChecked(position);
			hasSelection = checkedAdapter.getSelectedCount() > 0;
		}else {
			wordAdapter.toggleSelected(position);
			hasSelection = wordAdapter.getSelectedCount() > 0;
		}
        // expand selection mode when there's at least 1 selected word
        // exit selection mode when no selected word
        if (hasSelection && actionMode == null) {
            // expand selection mode
            startSelectionMode();
            
        } else if (!hasSelection && actionMode != null) {
            // exit selection mode
            exitSelectionMode();
        }
        if (actionMode != null) {

        	if (isStatMode()){
        		String title = String.format("选中%d词", checkedAdapter.getSelectedCount());
        		actionMode.setTitle(title);
        	}else{
        		String title = String.format("选中%d词", wordAdapter.getSelectedCount());
        		actionMode.setTitle(title);
        	} 

        }
	}
	
	/**
	 * Without selection, a tap expands a row, and tapping the same row again collapses it (-1
	 * means none expanded); position also indexes noteBook for the word-click record, so adapter
	 * rows must follow noteBook's shown order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// handle individual word view clicked event, expand word explaination item
		if(!inSelection){
			// in normal mode, clicked word item will expand or collapse
			if (isStatMode()){
				if (checkedAdapter.expandedPosition == position) {
					checkedAdapter.expandedPosition = -1;
				} else {
					checkedAdapter.expandedPosition = position;
				}
				checkedAdapter.notifyDataSetChanged();
			}else{
	            if (wordAdapter.expandedPosition == position) {
	            	wordAdapter.expandedPosition = -1;
	            } else {
	            	wordAdapter.expandedPosition = position;
	            }
	            wordAdapter.notifyDataSetChanged();	
	        	
			}
			// Forces visible rows to rebind so the expanded state is drawn at once.
			listView.invalidateViews();
			ServiceHolder.getService().recordWordClick(noteBook.ReadWord(position));
		} else {
			handleSelectionAt(position);
		}
	}

	private boolean isStatMode(){
		return statMode;
	}

	/**
	 * Moves the list to its first row only when the list has rows.
	 */
	private void scrollToTop() {
		if (listView != null && listView.getAdapter().getCount() > 0) {
			listView.setSelection(0);
		}
	}

	/**
	 * Finish ActivityPickWords activity, pass all listed words to ActivityPlay for
	 * learning.
	 */
	private void confirmPick() {
		ArrayList<String> items = new ArrayList<String>();
		if (inSelection){ // in selection mode, only return selected words
			ArrayList<Integer> positionCollection;
			if(isStatMode()){
				// Stat mode gives selected ids, while word mode gives selected positions; both are
				// used as noteBook indexes.
				positionCollection = checkedAdapter.getSelectedIds(); 
			}else{
				positionCollection = wordAdapter.getSelectedPositions();
			}
			
	        for (int i = 0; i < positionCollection.size(); i++) {
	            int index = positionCollection.get(i);
	            if (index < noteBook.Size()) {
	                items.add(noteBook.ReadWord(index));
	            }
	        }
	        appendPickLog("手选");		
			finishWithWords(items);
			QuestSyncPresenter.markElementSeen(2007);
		}else{ // not in select mode, return all words in list
			for (int i=0; i<noteBook.ShowSize(); i++){
				items.add(noteBook.ReadWord(i));
			}
			finishWithWords(items);
		}
		
	}
	
	/**
	 * More than 300 words only shows a toast and keeps the screen open; for example, 301 words are
	 * refused and 300 are accepted. On success noteBook is narrowed to the words, and they are
	 * saved so the next initState starts in STAT_SELECTED.
	 */
	private void finishWithWords(ArrayList<String> words) {
		if(words.size() > 300){
			AppUtil.showToast("一次最多背300个单词");
			return;
		}
		String[] arrays = new String[words.size()];
		arrays = words.toArray(arrays);
		noteBook.ListPicker(arrays, true);
		
		StudyHolder.studyProgress.pickedWords = words;
		reportPickChoice();
		
		setResult(RESULT_OK, new Intent());
		finish();		
	}

	/**
	 * Inflates the pick-words menu but hides every item each time it is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pick_words_menu, menu);
		// hide all items
		for(int i=0; i<menu.size(); i++){
			menu.getItem(i).setVisible(false);
		}
		return true;
	}

	/**
	 * The home arrow closes without a result; the pick-list item restarts the dialog chain at its
	 * first step.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_pick_list: // in pick word list
			firstStep = true;
			updateConfirmIcon(true);
			showPickModeDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Uses the saved order list named after the book's base name, and calls RetreatShowLevel only
	 * when SelectWithHashOrderList reports success.
	 */
	private void selectBookOrderIfExists(){
		String bookName = StudyHolder.getNoteBook().GetBookName();
		String fileName = AppUtil.getOrderListPath(AppHelper.getFileBaseName(bookName));
		if (AppHelper.fileExists(fileName) ){
			if (noteBook.SelectWithHashOrderList(fileName)){
				noteBook.RetreatShowLevel();
			}
		}    	
	}
	
	/**
	 * Indexes are sorted descending, so [5, 1, 9] becomes [9, 5, 1], before being handed to the
	 * notebook.
	 */
	@Override
	public void onItemsRemoved(ArrayList<Integer> ids) {
		Collections.sort(ids);
		Collections.reverse(ids);
		int [] idxs = new int[ids.size()];
		for(int i=0; i<ids.size(); i++){
			idxs[i] = ids.get(i);
		}
		switch(currentStat){
			// In the deleted view the remove dialog offers restore, and SoftDelete gets true; the
			// list is then kept on deleted words and the book is saved.
			case STAT_DELETED:
				noteBook.SoftDelete(idxs, true);
				noteBook.ToggleDeletedWords(true);
				noteBook.jBookSave();
				break;
			// Words are read from the study noteBook by index and erased by text from the separate
			// holder notebook; setStat then rebuilds the notebook view.
			case STAT_NOTEBOOK:
				Collections.sort(ids);
				NoteBook notebook = NoteBookHolder.getNoteBook();
				notebook.RestartShowEnd();
				for(Integer id : ids){
					notebook.EraseWord(noteBook.ReadWord(id));
				}
				notebook.jBookSave();
				setStat(STAT_NOTEBOOK);
				break;
			case STAT_DEFAULT:
			case STAT_IMPORTANT:
			case STAT_APPEAR:
			case STAT_RECENT_WRONG:
			case STAT_ALL:
			case STAT_BY_LESSON:
			case STAT_SELECTED:
			case STAT_REVIEW:
				noteBook.SoftDelete(idxs, false);
				noteBook.ToggleDeletedWords(false);
				noteBook.jBookSave();
				break;
				
		}
	}

	
	/**
	 * The positive button hands the selection to the current adapter and then leaves selection
	 * mode; cancelling keeps the selection.
	 */
	public void showAddToNotebookDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		int selectedCount = isStatMode() ?
				checkedAdapter.getSelectedCount() : wordAdapter.getSelectedCount(); 
		builder.content("添加单词到生词本"); 

		builder.negativeText("取消")
			.positiveText("添加")
			.callback(new MaterialDialog.ButtonCallback(){

				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
				
				}

				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.dismiss();
					if(isStatMode()){
						checkedAdapter.submitSelection();
					}else{
						wordAdapter.collectSelected();
					}
					exitSelectionMode();
				}
		});
		
		builder.cancelable(true);
		MaterialDialog dialog = builder.build();
		dialog.show();
	}
	
	public void showRemoveDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		// The deleted view offers to restore instead of delete, which matches the true flag
		// onItemsRemoved passes for that category.
		if(currentStat != STAT_DELETED){
			builder.content( "删除单词")
				.positiveText("删除");
		}else{
			builder.content( "恢复单词")
				.positiveText("恢复");
		}

		builder.negativeText("取消")
		.callback(new MaterialDialog.ButtonCallback(){

			@Override
			public void onNegative(MaterialDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
				if(isStatMode()){
					checkedAdapter.submitRemoval();
				}else{
					wordAdapter.uncollectSelected();
				}
				exitSelectionMode();
				// Row indexes may have changed, so the expanded row is collapsed and the empty
				// state re-checked.
				refreshAfterChange();
			}
		});
		
		builder.cancelable(true);
		MaterialDialog dialog = builder.build();
		dialog.show();
	}
	
	/**
	 * Collapses any expanded row, updates the empty view, and toggles the FAB only when its
	 * visibility must change: hidden for an empty list, shown otherwise.
	 */
	private void refreshAfterChange() {
		if(isStatMode()){
			checkedAdapter.expandedPosition = -1;
			checkedAdapter.notifyDataSetChanged();	
		}else{
			wordAdapter.expandedPosition = -1;
            wordAdapter.notifyDataSetChanged();	
		}
		updateEmptyState();
		
        if (noteBook.ShowSize() == 0 && pickButton.getVisibility() == View.VISIBLE){
        	pickButton.hide();
        }else if(noteBook.ShowSize() > 0 && pickButton.getVisibility() != View.VISIBLE){
        	pickButton.show();
        }
	}

	
	/**
	 * The empty-view text reuses the current action-bar title; setStat sets that title before
	 * applyModeSort calls here, so it names the category just chosen.
	 */
	private void updateEmptyState() {
		boolean isEmpty = noteBook.ShowSize() == 0;
		if (isEmpty) {
			emptyGroup.setVisibility(View.VISIBLE);
		}else{
			emptyGroup.setVisibility(View.GONE);
		}
    	ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
	    	String title = (String) actionBar.getTitle();
	    	
			centerText.setText(title + "...没有哦");
		}
	}
	
	@Override
	public void onItemsSelected(ArrayList<Integer> positionCollection) {
		
		// Same descending order as onItemsRemoved, e.g. [5, 1, 9] becomes [9, 5, 1].
		Collections.sort(positionCollection);	
		Collections.reverse(positionCollection);		
		
        int [] idxs = new int[positionCollection.size()];
        for(int i=0; i<positionCollection.size(); i++){
            idxs[i] = positionCollection.get(i);
        }
        switch (currentStat) {
        case STAT_ALL:
        case STAT_IMPORTANT:
        case STAT_APPEAR:
        case STAT_RECENT_WRONG:
        case STAT_BY_LESSON:
        case STAT_DELETED:
        case STAT_SELECTED:
        case STAT_REVIEW:
        // Every category except STAT_NOTEBOOK adds to the holder notebook; in the notebook view
        // nothing happens here.
        case STAT_DEFAULT:
				{
					// add selected words to notebook
					NoteBook book = NoteBookHolder.getNoteBook();
					// The size before adding is kept so the book is saved only when it grew.
					int position_count = book.Size();
					for (int i = 0; i < positionCollection.size(); i++) {
						int position = positionCollection.get(i);						
						// Positions past the shown range are skipped.
						if (position < noteBook.ShowSize()) {
							book.Add(noteBook.ReadWord(position), noteBook.ReadDecryptExplain(position));
						}
					}
					if (book.Size() > position_count) {
						book.RestartShowEnd();
						book.jBookSave();
					}
					// The toast counts every requested position, including skipped ones.
					AppUtil.showToast(String.format("已加入%d词到生词本", positionCollection.size()));
				}
			break;
        }

	}

	public void updateConfirmIcon(boolean isFirstStep) {
		pickButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
	}
	
	/**
	 * The result only changes the label of the first entry in showPickModeDialog.
	 */
	private void checkKanaBook(){
		if( !AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName())
				.equals("日语五十音")) {
			isKanaBook = false;
		}else {
			isKanaBook = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().onPause(this);
	}
	
	/**
	 * Back first leaves selection mode; after a source was picked, it resets to the initial
	 * category instead of leaving; only on the first step does it close the activity.
	 */
	@Override
	public void onBackPressed() {
		if (inSelection){		
			exitSelectionMode();
		}
		else if( !firstStep ){			
			switchAdapter(true);
			initState(); 
			setStat(currentStat);
			updateConfirmIcon(firstStep);
			clearPickLog();
		}else{
			super.onBackPressed();
		}		
	}
	
    private void refreshOptionsMenu(){
    	invalidateOptionsMenu();
	}
	
    private void clearPickLog(){
    	pickLog = "";
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dropDownMenu is null when onCreate finished early; the FilterState singleton is reset so
		// a later visit starts without the old filter.
		if(dropDownMenu != null){
			dropDownMenu.release(ActivityPickWords.this);
		}
		FilterState.getInstance().reset();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CiDaoApplication.setTopActivity(this);
		Analytics.getInstance().onResume(this);
	}
	
	/**
	 * Shows the long-press hint at most once, tracked through a preference key, and only when the
	 * list has words.
	 */
	private void showAddHint(){
		if ( (!AppPreferences.isHintShown("hint_list_long_click") ) &&
				noteBook.ShowSize()>0 ){
			AppPreferences.setHintShown(true, "hint_list_long_click");
			AppUtil.showToast("长按单词，可以手选哦");
		}
	}
	
	/**
	 * Converts dp to pixels with the display density; for example, 321 dp at density 2.0 gives 642
	 * px.
	 */
	private int dpToPx(float dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}

	/**
	 * Called when the drop-down closes: fades out the backdrop and restores the toolbar shadow.
	 */
	@Override
	public void onFinish() {
    	FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) dropDownMenu.getLayoutParams();
    	p.width = FrameLayout.LayoutParams.MATCH_PARENT;
    	dropDownMenu.setLayoutParams(p);
		
		dropDownBg.setAnimation(hideAnim);
		dropDownBg.setVisibility( View.GONE);
		
		// block filter clicks until the hide animation is over
		filterAdapter.setClickable(false);
		
		shadowView.setVisibility(View.VISIBLE);
		// The 300 ms delay matches hideAnim's duration from initViews, after which messageHandler
		// re-enables filter clicks.
		Message message = messageHandler.obtainMessage(0); 
		messageHandler.sendMessageDelayed(message, 300);
	}

	/**
	 * Called when the drop-down opens: rebuilds the filters, sizes the menu to 321 dp and fades in
	 * the backdrop while hiding the toolbar shadow.
	 */
	@Override
	public void onShow() {
    	filterAdapter.initFilters();
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) dropDownMenu.getLayoutParams();
		p.width = FrameLayout.LayoutParams.MATCH_PARENT;
		p.height = dpToPx(321);
		dropDownMenu.setLayoutParams(p);
		dropDownMenu.setBackgroundColor(getResources().getColor(R.color.transparent));
		dropDownBg.setAnimation(showAnim);
		dropDownBg.setVisibility(View.VISIBLE);
		shadowView.setVisibility(View.GONE);
	}
    
	/**
	 * The adapter is created once and reused on later calls, with this activity as its listener.
	 */
	public void setupFilterMenu(){
    	String[] filterRootItems = {DEFAULT_DROP_ITEM};
    	if (filterAdapter == null){
    		filterAdapter = new FilterTabAdapter(this, filterRootItems, this);
    	}
		filterAdapter.setListener(this);    		

    	dropDownMenu.setMenuAdapter(filterAdapter);
		
	}
	 
	/**
	 * The menu closes only on enter; the title shows the current adapter's count, and the tab
	 * indicator is taken from the FilterState singleton.
	 */
	@Override
	public void onFilterDone(int position, String positionTitle, String urlValue, boolean enter) {
		if (enter) {
			dropDownMenu.close();
		}
		String s = isStatMode() ? 
				String.format("共计%d词", checkedAdapter.getCount()): 
				String.format("共计%d词", wordAdapter.getCount());
		setActionBarTitle(s);
		dropDownMenu.setPositionIndicatorText(FilterState.getInstance().indicatorPosition,
				FilterState.getInstance().displayTitle);
	}

	@Override
	public void onConfigChanged(QuizConfig result) {
		// The left kind picks the source. For lessons, a right-kind stage of 0 selects the scene
		// at that position, and any other stage is scheduled as a single lesson id. For the other
		// sources, right position 0 keeps 15 words.
		String leftKind = result.getLeftKind();
		switch (leftKind) {
		case "按课选择":
			int choiceIdx=result.getRightKindPosition();
			if ( result.getRightKindStage() == 0){
				selectScene(choiceIdx);
			}else{
				scheduleLesson(result.getRightKindStage());
			}
			break;
		case "生词本":
			setStat(STAT_NOTEBOOK);
			if (result.getRightKindPosition() == 0 ){
				shuffleAndSelect(15);
			}
			break;
		case "最近错词":
			setStat(STAT_RECENT_WRONG);
			if (result.getRightKindPosition() == 0 ){
				selectFirstWords(15);
			}		
			break;
		case "被删除单词":
			setStat(STAT_DELETED);
			if (result.getRightKindPosition() == 0 ){
				shuffleAndSelect(15);
			}		
			break;
		default:
			break;
		}
		listView.setSelection(0);
	}
	
	/**
	 * Like scheduleScene but for one lesson id, so id 42 gives days {42}; it also hides deleted
	 * words, and it leaves currentStat unchanged.
	 */
	private void scheduleLesson(final int zcnt){
    	int count = zcnt;
    	int []days={0};
    	days[0] = count;   
    	int current_zero_time = AppPreferences.getZeroValue();
    	
		noteBook.RestartShowEnd();
		noteBook.SelectString(10, "C", false);
    	noteBook.ScheduleAct(days, current_zero_time);
    	noteBook.ToggleDeletedWords(false);
    	
		ArrayList<String> items = new ArrayList<String>();
		for(int i=0; i<noteBook.ShowSize(); i++){
			items.add(noteBook.ReadWord(i));
		}	
		applyModeSort();
	}
	
	/**
	 * Shuffling first makes the first amount words a random sample.
	 */
	private void shuffleAndSelect(int amount){
		noteBook.BookShuffle();
		selectFirstWords(amount);
	}
	
	/**
	 * Narrows noteBook with an expression built from amount, so 15 gives "<= 15" on column 0, then
	 * sorts and refreshes.
	 */
	private void selectFirstWords(int amount){
		noteBook.SelectItem(0, String.format("<= %d", amount), true);
		ArrayList<String> items = new ArrayList<String>();
		for(int i=0; i<amount; i++){
			if (i>=noteBook.ShowSize()){
				break;
				}
			items.add(noteBook.ReadWord(i));
		}	
		applyModeSort();
	}
	
	/**
	 * Chooses the sort for currentStat and always ends with refreshAfterChange. STAT_APPEAR sets
	 * wordAdapter's display mode to 2, and only STAT_RECENT_WRONG sets it back to 0.
	 */
	private void applyModeSort(){
		switch(currentStat){
		case STAT_ALL:
		case STAT_BY_LESSON:
		case STAT_NOTEBOOK:
		case STAT_SELECTED:
		case STAT_IMPORTANT:
		case STAT_DELETED:
		case STAT_REVIEW:
			noteBook.AdvanceFilter("sort_lesson_in_number");
			break;
			
		case STAT_APPEAR:
			noteBook.AdvanceFilter("desc_sort_appear_time");
			wordAdapter.setDisplayMode(2);
			break;
			
		case STAT_RECENT_WRONG:
			// Sorts the whole shown range, from 0 to ShowSize(), in reverse on column 8.
			noteBook.SortReverse(0, noteBook.ShowSize(), 8);
			wordAdapter.setDisplayMode(0);
			break;
			
		case STAT_DEFAULT:
			break;
			
		default:
			break;
		}
		refreshAfterChange();
		
	}
	/**
	 * Entries by position: 0 opens the scene picker, 1 to 3 load notebook, recent-wrong or deleted
	 * words and offer random 15, and 4 loads review words. The first label depends on isKanaBook.
	 */
	private void showPickModeDialog(){
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    	if (!isKanaBook){
    		builder.items(new String[] {"按课选择","生词本","最近错词","被删除单词","推荐复习"});
    	}else {
    		builder.items(new String[] {"按区选择","生词本","最近错词","被删除单词","推荐复习"});
    	}
    	
        builder
        	.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dlg, View view, int which, CharSequence text) {
                            switch(which){
                            	case 0:
                            		showSelectedClassPicker();  
                            		break;
                            	case 1:
                        			setStat(STAT_NOTEBOOK);
                        			showRandomPickDialog();
                            		firstStep = false;
                               		updateConfirmIcon(firstStep);

                            		break;
                            	case 2:
                            		setStat(STAT_RECENT_WRONG);
                            		showRandomPickDialog();
                            		firstStep = false;
                               		updateConfirmIcon(firstStep);
                            		break;
                            	case 3:
                            		setStat(STAT_DELETED);
                            		firstStep = false;
                               		updateConfirmIcon(firstStep);
                            		showRandomPickDialog();
                            		break;
                            	case 4: 
                            		setStat(STAT_REVIEW);
                            		firstStep = false;
                               		updateConfirmIcon(firstStep);
                            		break;
                            }
                            // No hint here for position 0, whose lesson picker shows it later, or
                            // for position 2; any choice is still added to pickLog.
                            if(which != 0 && which != 2){
                            	showAddHint();
                            }
                            appendPickLog(text.toString());
                }
            });

        builder.show(); 		
	}

	/**
	 * Does nothing when no scene is unlocked; a chosen position indexes selectedClassIndexes, then
	 * the lesson picker opens.
	 */
	protected void showSelectedClassPicker() {
		if ( selectedClassIndexes == null || selectedClassIndexes.size() <=0){
			return;
		}
		List<String> text = new ArrayList<String>();
		for (int i=0; i<selectedClassIndexes.size(); i++){
			int cls_i = selectedClassIndexes.get(i);
			if (cls_i < StudyHolder.studyProgress.getSceneCount()){
				text.add(StudyHolder.studyProgress.getSceneName(cls_i)); 
			}
		}
		String [] items = text.toArray(new String[text.size()]);
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		builder.items(items );
		
        builder
        	.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dlg, View view, int which, CharSequence text) {

                		selectScene(selectedClassIndexes.get(which));
                    
                        firstStep = false;
                        updateConfirmIcon(firstStep);
                        	
                        showLessonPicker();
                        appendPickLog(text.toString());
                }
            });

        builder.show(); 		
		
	}

	/**
	 * Only for the lesson view with a valid scene. It lists the first getPageCount lesson names
	 * and a final select-all entry. For example, 3 lessons give four entries, and picking index 1
	 * schedules ids.get(1). An index not below ids.size() schedules nothing and keeps the
	 * scene-wide list.
	 */
	protected void showLessonPicker() {
		if ( currentStat != STAT_BY_LESSON ){
			return; }
    	int count = sceneIndex;
    	if (count >= StudyHolder.studyProgress.getSceneCount()){
    		return;
    	}
    	
    	List<String> text = new ArrayList<String>();
		int count1 = StudyHolder.studyProgress.getPageCount(count);
		String name = "";
		final ArrayList<Integer> ids = StudyHolder.studyProgress.getLessonIds(count); 
		for( int i=0; i<count1; i++){
			int id = ids.get(i);
			name = noteBook.ScheduleLessonName(id);
			text.add(name);
		}
		text.add("全部选择");    	
		String [] items = text.toArray(new String[text.size()]);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		builder.items(items );
		
        builder
        	.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dlg, View view, int which, CharSequence text) {
                        if ( which < ids.size()){
                        	int id = ids.get(which);
                        	scheduleLesson(id);
                        }
                        showAddHint();
                        appendPickLog(text.toString());
                }
            });

        builder.show(); 			
	}
	
	/**
	 * Offered only when more than 15 words are shown. The first entry keeps 15 words, taken in the
	 * current sorted order for recent-wrong and shuffled for the others. The second entry keeps
	 * all.
	 */
	private void showRandomPickDialog(){
		if ( noteBook.ShowSize() <= 15 ) {
			return;
		}

    	MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    	if (currentStat == STAT_RECENT_WRONG){
    		builder.items(new String[] {"最近出错的15个单词","全部选择"});
    	}else {
    		builder.items(new String[] {"随机选择15个单词","全部选择"});
    	}

        builder
        	.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dlg, View view, int which, CharSequence text) {
                	if ( which == 0 ) {
                		if ( currentStat != STAT_RECENT_WRONG ){
                			shuffleAndSelect(15); 
                		} else {
                			selectFirstWords(15);
                		}
                		showAddHint();
                	}
                    appendPickLog(text.toString());
                }
            });

        builder.show(); 


	}

}
