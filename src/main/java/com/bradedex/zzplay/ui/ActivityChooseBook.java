/*
 * Lets the user pick a word book from a grid, then opens it for study or offers to download its
 * voice pack. onCreate builds a CbkBookList and fills a CollectionView with a one-item hint group
 * followed by one item per book. The activity is also the view's ItemRenderer, so bindHeader draws
 * each tile. Taps on tiles come back as DataIndex events on EventBus, which move the selection
 * marker and update selectedIndex. The choose button then calls loadBook in the mode passed by the
 * intent, which updates the shared StudyHolder and presenter state, posts marker events and either
 * finishes the screen or shows a download or repair dialog.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.CollectionView;
import com.bradedex.zzplay.ui.widget.ItemRenderer;

import app.network.AppHelper;
import app.network.CbkBookList;
import de.greenrobot.event.EventBus;

import java.util.Locale;

public class ActivityChooseBook extends Activity implements ItemRenderer {
	/**
	 * Bundle key under which onSaveInstanceState stores selectedIndex and onCreate reads it back.
	 */
	protected static final String chooseBookIndexKey = "ActivityChooseBook.CHOOSE_BOOK_INDEX";
    /**
     * Group id of the hint group; the book group uses the next id, 101, and bindHeader and
     * createHeaderView tell the two apart by comparing with this value.
     */
    private static final int hintGroupId = 100;

	protected CollectionView notebookCollectionView;
	protected Button chooseButton;
	/**
	 * Position of the chosen book in bookList. It starts at 0, can be restored from saved state,
	 * and changes only through onEvent(DataIndex) or the current-book match in mode 1. It is not
	 * checked against the list size until the choose button is pressed.
	 */
	private int selectedIndex;
	/**
	 * Cover drawables matched to books by position: book 0 gets the first and book 18 the last,
	 * and bindHeader sets no cover for any later book.
	 */
	private int[] coverImageIds;
    /**
     * Mode read from the intent extra, 0 when absent; onCreate acts on value 1, and
     * onChooseClicked on values 1 and 2.
     */
    protected int chooseBookStat;
    protected CbkBookList bookList;

	// description is "title|subtitle"; without a subtitle the book name is used as title
	public static String chooseTitle(String des, String bookname)
	{
		// des must not be null. Example: "Basic|Level 1" splits into two parts and gives "Basic",
		// while "Basic" or "A|B|C" gives bookname. "Basic|" also gives bookname, because
		// String.split drops trailing empty parts.
		String[] parts = des.split("\\|");
		if(parts.length == 2){
			return parts[0];
		}
		else
			return bookname;
	}
	/**
	 * Uses the same split as chooseTitle, so a subtitle is returned only when chooseTitle took the
	 * first part as title; otherwise the result is an empty string.
	 */
	public static String getSubtitle(String des) {
		String[] parts = des.split("\\|");
		if (parts.length == 2) {
			return parts[1];
		} else
			return "";
	}

	/**
	 * Back presses and outside taps cannot cancel this dialog, so only its buttons close it. The
	 * positive button sets the repair flag and restarts the app. The negative button only
	 * dismisses, which through the dismiss listener still ends this screen.
	 */
	private void showRepairDialog(String errorMessage) {
		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
		dialogBuilder.content(errorMessage);
		dialogBuilder.negativeText("退出")
				.positiveText("尝试修复")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						AppUtil.showToast("重启软件，尝试修复中");
						AppPreferences.setNeedDataRepair(true);
						exitApp();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				});
		dialogBuilder.cancelable(false);
		MaterialDialog repairDialog = dialogBuilder.build();
		repairDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// all dismiss of repair dialog will lead to finish()
				finish();
			}
		});
		repairDialog.show();
	}
	/**
	 * The column count comes from a resource, so it can differ by screen configuration. Item
	 * values are book positions 0..count-1, which bindHeader receives as its index; the hint group
	 * holds only the placeholder -1.
	 */
	private CollectionView.CollectionData buildCollectionData(){
        int colNum = getResources().getInteger(R.integer.explore_2nd_level_grid_columns);
        AppUtil.logDebug(String.format("cols %d", colNum));
		CollectionView.CollectionData cd = new CollectionView.CollectionData();
        CollectionView.CollectionGroup hint = new CollectionView.CollectionGroup(hintGroupId)
                .setColumns(1).setShowHeader(false).setHeaderLabel("");
        hint.addItem(-1); // no row data. show a hint instead
        cd.addGroup(hint);
        CollectionView.CollectionGroup recentGroup  = new CollectionView.CollectionGroup(hintGroupId+1)
                .setColumns(colNum).setShowHeader(false).setHeaderLabel("");
		for(int i=0;i<bookList.getCount();i++)
			recentGroup.addItem(i);
        cd.addGroup(recentGroup);
		return cd;
		
	}

	/**
	 * Prepares bookList before any count or name is read. onCreate calls it right after creating
	 * the list, and the other methods rely on the list it leaves.
	 */
	private void loadBooks(){
        bookList.refreshAll();
        bookList.scanLocalFiles();
        bookList.mergeEntries();
        bookList.markRecent();
        bookList.filterByKeyword("Book");
	}

	/**
	 * finish comes first, so this screen is already closing when AppUtil.restartApp runs.
	 */
	private void exitApp(){
		finish();
		AppUtil.restartApp();
	}

	/**
	 * Example for the guard: a selectedIndex of 5 restored from saved state with only 3 books now
	 * listed shows the error dialog instead of reaching loadBook.
	 */
	private void onChooseClicked(){
        if(bookList.getCount() == 0
            || selectedIndex >= bookList.getCount()) {
            AppHelper.showMessageDialog("出错啦！", "词库数据错误",
                    false, this);
            return;
        }
		int index = selectedIndex;
		// Mode 1 loads the book with the pack check. Mode 2 loads it and opens the main screen.
		// Any other mode does nothing.
		switch(chooseBookStat){
		case 1:
			loadBook(index, true);
			break;
        case 2:
            loadBook(index, false);
            // loadBook finishes this screen once the book is open; otherwise its repair dialog
            // stays.
            if (isFinishing()) {
                startActivity(new Intent(this, ActivityMainU1.class));
            }
        default:
			break;
		}
	}

    @Override
    public void bindView(Context context, View view, int groupId, String key) {
        // text1 may be absent from the inflated layout, in which case the key is not shown.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(key);
        }
    }

    @Override
    public View newView(Context context, ViewGroup parent) {

        // attachToRoot is false, so the caller is responsible for adding the returned view to
        // parent.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_item_explore_header, parent, false);
    }

    /**
     * The pack dialog appears only when checkPack is set, the presenter is not a guest, the pack
     * is not ready and the network is up; in every other case allowPlay stays true. The book below
     * is loaded whether or not the dialog was shown, and allowPlay only decides whether the screen
     * finishes right away.
     */
    public void loadBook(final int index, boolean checkPack){
        boolean allowPlay = true;
        if (checkPack
                && !PresenterHolder.getPresenter().isGuest()
                && !bookList.isPackReady(index, 1)) {
            // offer to download the offline voice pack when the network is available
            if (AppHelper.isNetworkAvailable(this)) {
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
                String bookDes = bookList.getFilteredDescription(index);
                String packName = bookList.getFilteredKey(index, 1);
                String packSize = bookList.getFilteredValue(index, 1);
                String msg = String.format("下载离线语音可离线使用，需下载%s", packName);
                if(!TextUtils.isEmpty(packSize))
                    msg = String.format("下载离线语音可离线使用，需下载%s（%s）", packName, packSize);

                dialogBuilder.content(msg);

                // The roles are crossed here: the negative button starts the download through
                // downloadBook, and the positive button just closes the screen.
                dialogBuilder.negativeText("立即下载")
                        .positiveText("回头再说")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                                downloadBook(index);
                            }
                        });
                // Unlike the repair dialog, this one can be cancelled, and cancelling it also
                // finishes the screen.
                dialogBuilder.cancelable(true);
                MaterialDialog pd = dialogBuilder.build();
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                pd.show();
                // Stops the finish() at the end of a successful load, so the screen and its dialog
                // stay visible.
                allowPlay = false;
            }
        }
        EventBus.getDefault().post(new EventModels.MenuMarker());
        String bookName = bookList.getName(index);
        // The path is the storage root, then the book name, then ".cbk"; a book named N5 becomes
        // <root>N5.cbk.
        String bookRootPath = AppHelper.getStorageRootDir() + bookName + ".cbk";
        String bookInfPath = AppUtil.getNbkIfoPath(bookRootPath);

        // An empty info path leads to the second repair dialog rather than a read attempt.
        if (bookInfPath.length() > 0) {
            boolean isRightFile = AppUtil.isNoteBookEncoded(StudyHolder.getNoteBook(),
                    bookRootPath, bookInfPath);
            if (isRightFile) {
                // studyProgress is updated with the notebook first, because the tone library and
                // the presenter both read getBookName() right after.
                StudyHolder.studyProgress.loadScenes(StudyHolder.getNoteBook());
                StudyHolder.getToneLib().openToneLib(StudyHolder.studyProgress.getBookName());

                // Stored through getFileBaseName, the same helper onCreate uses when matching the
                // open book in mode 1, so the two names compare alike.
                AppPreferences
                        .setLastNotebookName(AppHelper.getFileBaseName(bookName));
                PresenterHolder.getPresenter().pickFirstUnfinishedQuest(
                        StudyHolder.studyProgress.getBookName());

                // broadcast marker
                EventBus.getDefault().post(new EventModels.GridMarker());
                EventBus.getDefault().post(new EventModels.TapMarker());
                EventBus.getDefault().post(new EventModels.ErrorMarker());

                // While the pack dialog shows, the screen stays open until that dialog finishes
                // it.
                if(allowPlay)
                    finish();
            } else {
                showRepairDialog("词库读取错误，请重装软件或联系客服");
            }
        } else {
            showRepairDialog("加密库读取失败，请重装软件或联系客服");
        }
    }

    public void downloadBook(int index) {
        // Only posts the pack URL; a subscriber to UrlHolderB acts on it, and this screen is left
        // as it is.
        String packUrl = bookList.getFilteredPath(index, 1);
        EventBus.getDefault().post(new EventModels.UrlHolderB(packUrl));
    }

    /**
     * EventBus delivers to public onEvent methods by parameter type once onCreate has registered
     * this screen; lets other components close it.
     */
    public void onEvent(EventModels.ChooseBookClose event) {
        finish();
    }

    @Override
    public void bindHeader(Context context, View view, int groupId, int headerId, final int index, Object data) {
        // The hint item has no book behind it, so only its title locale is set.
        if(groupId == hintGroupId){
            AppUtil.setTextLocaleSafe((TextView) view.findViewById(R.id.choose_notebook_title), Locale.JAPANESE);
            return;
        }
        // Skips positions beyond the current list size, leaving the view unbound.
        if(index >= bookList.getCount())
            return;
        RelativeLayout itemGroupView = (RelativeLayout)view.findViewById(R.id.itemGroup);
        View bgView = view.findViewById(R.id.selectCoverView);
        TextView name = (TextView)view.findViewById(R.id.notebookNameTextView);
        TextView price = (TextView)view.findViewById(R.id.notebookDescriptionTextView);
        SimpleDraweeView bgImg = (SimpleDraweeView)view.findViewById(R.id.notebookBackgroundImageView);
        ImageView coverImg = (ImageView)view.findViewById(R.id.checkMakeImageView);
        View darkView = view.findViewById(R.id.darkerView);
        // tags let onEvent(DataIndex) find the selection views again
        final String coverCheckTag = String.format("n%d-checkMakeImageView", index);
        final String bgCheckTag = String.format("n%d-selectCoverView", index);
        coverImg.setTag(coverCheckTag);
        bgView.setTag(bgCheckTag);
        // From Lollipop on, the dark overlay takes the tap. On older versions the overlay is made
        // non-clickable and the whole item group handles the tap instead. Both paths post the same
        // DataIndex event.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            darkView.setClickable(true);
            darkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventModels.DataIndex(index));
                }
            });
        }
        else{
            darkView.setClickable(false);
            itemGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new EventModels.DataIndex(index));
                }
            });
        }
        if(index < coverImageIds.length)
            bgImg.setImageURI(AppUtil.buildResUri(coverImageIds[index]));
        String msg = bookList.getName(index);
        String bookDes = bookList.getDescription(index);
        String title = chooseTitle(bookDes, msg);
        String subTitle = getSubtitle(bookDes);
        name.setText(title);
        price.setText(subTitle);
        // Set in both branches so a view that is bound again shows a marker only for the current
        // selectedIndex.
        if(selectedIndex!=index){
            coverImg.setVisibility(View.INVISIBLE);
            bgView.setVisibility(View.INVISIBLE);
        }
        else{
            coverImg.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.VISIBLE);
        }

        // Below Honeycomb the overlay is removed from layout entirely.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            darkView.setVisibility(View.GONE);
        }
    }
	/**
	 * Order in onCreate: restore the selection, load the list, stop early on an empty list, match
	 * the current book in mode 1, then attach the adapter and register for events. The early
	 * return skips the adapter and the EventBus registration.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_book_u2);
		
		Intent intent=getIntent();
        // A missing extra gives mode 0, in which the choose button does nothing.
        chooseBookStat = intent.getIntExtra("com.bradedex.zzplay.VAL_CHOOSE_BOOK_STAT", 0);

		coverImageIds = new int[]{R.drawable.ic_book_image1,
				R.drawable.ic_book_image4,
				R.drawable.ic_book_image2,
				R.drawable.ic_book_image5,
				R.drawable.ic_book_image3,
				R.drawable.ic_book_image6,
                R.drawable.ic_book_image7,
				R.drawable.ic_book_image_xb1,
                R.drawable.ic_book_image_xb2,
                R.drawable.ic_book_image_xb3,
                R.drawable.ic_book_image_xb4,
                R.drawable.ic_book_image_n5,
                R.drawable.ic_book_image_n4,
                R.drawable.ic_book_image_n3,
                R.drawable.ic_book_image_n2,
                R.drawable.ic_book_image_n1,
                R.drawable.ic_book_image_n3e,
                R.drawable.ic_book_image_n2e,
                R.drawable.ic_book_image_n1e
		};


		selectedIndex = 0;
		if(savedInstanceState!=null)
			selectedIndex = savedInstanceState.getInt(chooseBookIndexKey);
		
		chooseButton = (Button)findViewById(R.id.chooseButton);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChooseClicked();
			}
		});

		bookList = new CbkBookList();
		loadBooks();

        if(bookList.getCount() == 0){
            AppHelper.showMessageDialog("出错啦！", "找不到词库列表",
                    false, this);
            return;
        }

        // Overrides any restored selection; if no name matches, the restored or default index
        // stays.
        if(chooseBookStat == 1){
            // select the currently opened book
            String bookname = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
            for(int i=0;i<bookList.getCount();i++){
                if(bookList.getName(i).equals(bookname)){
                    selectedIndex = i;
                    break;
                }
            }
        }

		CollectionView.CollectionData cd = bookList.getCount() == 0 ? new CollectionView.CollectionData()
                : buildCollectionData();
		notebookCollectionView = (CollectionView)findViewById(R.id.notebookCollectionView);
		notebookCollectionView.setCollectionAdapter(this);
		notebookCollectionView.updateData(cd, true);

		// Registered only after the collection view has its adapter and data; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the bus stops delivering to a destroyed
		// screen.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        Analytics.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        Analytics.getInstance().onResume(this);
		// Records this screen as the application's top activity each time it comes to the front.
		CiDaoApplication.setTopActivity(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before calling super, so the selection is in the bundle that onCreate reads after
		// recreation.
		outState.putInt(chooseBookIndexKey, selectedIndex);
		
		super.onSaveInstanceState(outState);
	}

    @Override
    public View createHeaderView(Context context, int groupId, ViewGroup container) {
        // Group 100 gets the hint layout; every other group gets the book tile layout.
        int layoutId = groupId == hintGroupId? R.layout.item_choose_notebook_hint
                :  R.layout.item_choose_notebook;
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutId, container, false);
    }
    /**
     * Looks up the old and new marker views by the tags that bindHeader set. A view that is not
     * found returns null and is skipped, and bindHeader sets it from selectedIndex when it is
     * bound. Example: moving from 0 to 2 shows the "n2-" markers and hides the "n0-" ones. An
     * out-of-range index or the same index is ignored.
     */
    public void onEvent(EventModels.DataIndex event) {
        int index = event.index;
        if(index >= bookList.getCount() || index == selectedIndex)
            return;
        String lastCoverCheckTag = String.format("n%d-checkMakeImageView", selectedIndex);
        String lastBgCheckTag = String.format("n%d-selectCoverView", selectedIndex);
        String latestCoverCheckTag = String.format("n%d-checkMakeImageView", index);
        String latestBgCheckTag = String.format("n%d-selectCoverView", index);
        ImageView lastCover = (ImageView) notebookCollectionView.findViewWithTag(lastCoverCheckTag);
        View lastBg = notebookCollectionView.findViewWithTag(lastBgCheckTag);
        ImageView latestCover = (ImageView) notebookCollectionView.findViewWithTag(latestCoverCheckTag);
        View latestBg = notebookCollectionView.findViewWithTag(latestBgCheckTag);
        if(latestCover!=null)
            latestCover.setVisibility(View.VISIBLE);
        if(latestBg!=null)
            latestBg.setVisibility(View.VISIBLE);
        if(lastCover!=null)
            lastCover.setVisibility(View.INVISIBLE);
        if(lastBg!=null)
            lastBg.setVisibility(View.INVISIBLE);
        selectedIndex = index;
    }

}
