/*
 * Lists the items of one lesson, chosen by groupIndex, from the CourseInfo held by SettingsHolder,
 * under a single sticky, expandable header. Each row shows which item is playing, which items are
 * locked and which still need downloading. newInstance stores the lesson and starting item indexes
 * as arguments, and onCreate reads them and registers with the default EventBus. onCreateView then
 * builds the adapter and scrolls to the starting item. Item taps play nothing here; they post
 * events naming the position, while ItemIndexA events move the playing mark and DoneMarker events
 * force a redraw until onDestroy unregisters.
 */
package com.bradedex.zzplay.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.zzplay.R;
import com.bradedex.play.module.CourseInfo;
import com.bradedex.play.module.Good;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoLearnListFragment extends Fragment
		implements
			AdapterView.OnItemClickListener,
			StickyListHeadersListView.OnHeaderClickListener {

	/**
	 * Index of the lesson (Good) within the CourseInfo from SettingsHolder. It is set once from
	 * the arguments and read by every adapter call.
	 */
	protected int groupIndex = 0;
	private VideoLearnAdapter adapter;
	private ExpandableStickyListHeadersListView headerListView;
	/**
	 * Position of the item marked as playing. ItemIndexA events replace it, and the non-static
	 * adapter reads it directly on each redraw.
	 */
	protected int itemIndex = 0;
	public static final String GROUP_INDEX_ARG = "FragmentVideoLearnList.good_group_index";
	public static final String ITEM_INDEX_ARG = "FragmentVideoLearnList.good_item_index";

	private void setupList(View rootView) {

		adapter = new VideoLearnAdapter(getActivity());
		headerListView = (ExpandableStickyListHeadersListView) rootView
				.findViewById(R.id.headerList);
		headerListView.setAdapter(adapter);
		headerListView.setOnItemClickListener(this);
		headerListView.setOnHeaderClickListener(this);
		// Must run before the loop below, because isHeaderExpanded reads the array it creates.
		// Every state starts false, so the loop collapses each header id from 0 to lessonCount -
		// 1.
		adapter.initExpandedStates();
		// expand or collapse each existing header programmatically.
		for (int i = 0; i < adapter.getHeaderCount(); i++) {
			if (adapter.isHeaderExpanded (i) == true) {
				headerListView.expand (i);
			} else {
				headerListView.collapse (i);
			}
		}
		// 初始进入，选中的是itemIndex
		headerListView.setSelection(itemIndex);

	}

	public static VideoLearnListFragment newInstance(int goodIndex,
			int fileIndex) {
		VideoLearnListFragment f = new VideoLearnListFragment();
		Bundle b = new Bundle();
		b.putInt(GROUP_INDEX_ARG, goodIndex);
		b.putInt(ITEM_INDEX_ARG, fileIndex);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the two indexes stored by newInstance; Bundle.getInt gives 0 for a missing key.
		groupIndex = getArguments().getInt(GROUP_INDEX_ARG);
		itemIndex = getArguments().getInt(ITEM_INDEX_ARG);
		EventBus.getDefault().register (this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_video_learn_list, container, false);
		setupList(v);
		return v;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	/**
	 * Moves the playing mark. The null check covers events that arrive after onCreate registers
	 * but before onCreateView builds the adapter.
	 */
	public void onEvent(EventModels.ItemIndexA ev) {
		itemIndex = ev.index;
		if(adapter == null)
			return;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Posts ItemIndexC for a playable item or ItemIndexB for a locked one. It uses the same
	 * isItemAccessible test as getView, so the click agrees with the drawn lock state.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Good lesson = SettingsHolder.getSettings().getLesson(groupIndex);
		int goodId = lesson.goodId;
		int tryType = lesson.tryType;
		
		// 是否可以学习
		if (AppUtil.isItemAccessible(groupIndex, position, PresenterHolder.getPresenter ().hasGood (goodId), tryType) == true) {
			EventModels.ItemIndexC eb = new EventModels.ItemIndexC(position);
			EventBus.getDefault().post(eb);
		} else {
			EventModels.ItemIndexB eb = new EventModels.ItemIndexB(position);
			EventBus.getDefault().post(eb);
		}

	}
	/**
	 * getHeaderId always returns 0, so headerId is 0 here and the int cast is exact. The stored
	 * state is flipped first and the list then follows it.
	 */
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		adapter.toggleHeader(headerId);
		if (adapter.isHeaderExpanded((int) headerId) == true) {
			headerListView.expand(headerId);
		} else {
			headerListView.collapse(headerId);
		}
	}

	/**
	 * Draws one header and the items of the lesson at groupIndex. expandedStates maps a header id
	 * to its expanded state.
	 */
	public class VideoLearnAdapter extends BaseAdapter
			implements StickyListHeadersAdapter {

		private LayoutInflater inflater;
		private CourseInfo courseInfo;

		private SparseBooleanArray expandedStates;

		public VideoLearnAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			loadLessonGroups();
		}

		private boolean loadLessonGroups() {
			courseInfo = SettingsHolder.getSettings();
			return true;
		}

		public int getHeaderCount() {
			return courseInfo.getLessonCount();
		}

		public void initExpandedStates() {
			expandedStates = new SparseBooleanArray();
			for (int i = 0 ; i < courseInfo.getLessonCount(); i++) {
				expandedStates.put(i, false);
			}

		}

		@Override
		public View getHeaderView(int position, View convertView,
								  ViewGroup parent) {
			LessonHeaderViewHolder holder;
			if (convertView == null) {
				holder = new LessonHeaderViewHolder();
				convertView = inflater.inflate(
						R.layout.li_video_learn_list_lesson, parent, false);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.sceneNameTextView);
				convertView.setTag(holder);
			} else {
				holder = (LessonHeaderViewHolder) convertView.getTag();
			}
			// Uses groupIndex, not position, because there is a single header. A lesson named A
			// with title B shows "A：B"; an empty or null title shows just A.
			Good lesson = courseInfo.getLesson(groupIndex);
			String text = !TextUtils.isEmpty(lesson.goodTitle) ? String
					.format("%s：%s", lesson.goodName, lesson.goodTitle)
					: lesson.goodName;
			holder.titleView.setText(text);
			return convertView;
		}

		/**
		 * SparseBooleanArray.get returns false for a key never put, so unknown ids read as
		 * collapsed. expandedStates stays null until initExpandedStates runs.
		 */
		public boolean isHeaderExpanded (int position) {
			return expandedStates.get(position);
		}

		public void toggleHeader (long headerId) {
			expandedStates.put ((int)headerId, !expandedStates.get ((int)headerId));
		}

		@Override
		public int getCount() {
			// A null lesson gives an empty list instead of failing on the size call.
			if (courseInfo.getLesson(groupIndex) == null) {
				return 0;
			}
			return courseInfo.getLesson(groupIndex).items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every view state is set in both branches, because a recycled row keeps whatever its
		 * previous item set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LessonItemViewHolder holder;
			if (convertView == null) {
				holder = new LessonItemViewHolder();
				convertView = inflater.inflate(
						R.layout.li_video_learn_list_item, parent, false);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.videoNameTextView);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.videoTimeTextView);
				holder.bottomLine = convertView.findViewById(R.id.bottomLine);
				holder.leftLine = convertView.findViewById(R.id.leftLine);
                holder.headerNextLine = convertView.findViewById(R.id.headerNextLine);
				holder.cloudDownloadIcon = (ImageView) convertView
                        .findViewById(R.id.cloudDownloadImageView);
				holder.lockIcon = (ImageView) convertView
						.findViewById(R.id.videoLockImageView);
				holder.playStatIcon = (ImageView) convertView
						.findViewById(R.id.playStatImageView);
				convertView.setTag(holder);
			} else {
				holder = (LessonItemViewHolder) convertView.getTag();
			}
			int goodIndex = groupIndex;
			Good good = courseInfo.getLesson(goodIndex);
			int goodId = good.goodId; // 获得good的id
			int tryType = good.tryType;
			
			// 课程的播放状态
			int result = itemIndex;
			boolean isPlaying = position == result?true:false;
			// 判断一个课程中的第一集、最后一集、中间
			boolean isFirstItem = position == 0 ? true : false;
			boolean isLastItem = position == (good.items.size() - 1)?true:false;
			// For 5 items, first is 0, last is 4 and middle is 5 / 2 = 2. For a single item all
			// three are position 0, so a one-item lesson never shows the lock, which also needs a
			// non-first row.
			boolean isMiddleItem = position == (good.items.size() / 2)?true:false;
			
			// 课程是否可以学习
			boolean isAccessible = AppUtil.isItemAccessible(goodIndex, position, PresenterHolder.getPresenter ().hasGood (goodId), tryType);
			// 课程是否已下载得到本地
			boolean isLocal = good.items.get (position).visible;
			// 是否显示下载标志
			boolean isShowDownloadFlag = false;
			// A locked item is never highlighted as playing, even when itemIndex points at it.
			if(isAccessible == false) {
				isPlaying = false;
			}
			// The download mark replaces the duration only for rows that are not local, not first
			// and not accessible.
			if(isLocal == false && isFirstItem == false && isAccessible == false) {
				isShowDownloadFlag = true;
			}
			
			// 设置前面的材料条
			if(isFirstItem == true) {
				holder.leftLine.setVisibility(View.INVISIBLE);
			} else if(isAccessible == false) {
				holder.leftLine.setVisibility(View.VISIBLE);
			} else {
				holder.leftLine.setVisibility(View.INVISIBLE);
			}
			
			// 设置中间锁的图标
			if(isAccessible == false && isMiddleItem == true && isFirstItem == false) { // 不能播放且锁在中间且不是第一条
				holder.lockIcon.setVisibility(View.VISIBLE);
			} else {
				holder.lockIcon.setVisibility(View.INVISIBLE);
			}
			
			if(isShowDownloadFlag == true) {
				holder.cloudDownloadIcon.setVisibility(View.VISIBLE); // 显示下载
				holder.timeView.setVisibility(View.INVISIBLE); // 隐藏时长
			} else {
				holder.cloudDownloadIcon.setVisibility(View.INVISIBLE); // 隐藏下载
				holder.timeView.setVisibility(View.VISIBLE); // 显示时长
			}
			
			// 设置下面的材料条属于列表内还是列表之间
			if(isLastItem == true) {
				holder.bottomLine.setVisibility(View.INVISIBLE);
                holder.headerNextLine.setVisibility(View.VISIBLE);
			} else {
				holder.bottomLine.setVisibility(View.VISIBLE);
                holder.headerNextLine.setVisibility(View.INVISIBLE);
			}

			holder.timeView.setText(good.items.get(position).duration);
			holder.titleView.setText(good.items.get(position).itemName);

			if (isPlaying) {
				holder.playStatIcon.setVisibility(View.VISIBLE);
				holder.titleView.setTextColor(getActivity()
						.getResources()
						.getColor(R.color.zz_main_color));
				holder.timeView.setTextColor(getActivity()
						.getResources()
						.getColor(R.color.zz_main_color));
			} else {
				holder.playStatIcon.setVisibility(View.INVISIBLE);
				holder.titleView.setTextColor(getActivity()
						.getResources ()
						.getColor(R.color.video_list_text_color));
				holder.timeView.setTextColor(getActivity()
						.getResources ()
						.getColor(R.color.video_list_text_color));
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Every item falls under one header with id 0.
			return 0;
		}

		/**
		 * Caches the row's child views through setTag, so getView searches the layout only when it
		 * inflates a new row.
		 */
		class LessonItemViewHolder {
			TextView titleView;
			TextView timeView;
			View bottomLine;
			View leftLine;
            View headerNextLine;
			ImageView cloudDownloadIcon;
			ImageView lockIcon;
			ImageView playStatIcon;
		}

		class LessonHeaderViewHolder {
			TextView titleView;
		}

	}

	// 刷新列表显示
    public void onEvent(final EventModels.DoneMarker ev) {
    	// Skips until onCreateView has built the adapter. After that it redraws, so the
    	// accessibility and download marks are computed again.
    	if(adapter == null)
    		return;
		adapter.notifyDataSetChanged();
    }

}
