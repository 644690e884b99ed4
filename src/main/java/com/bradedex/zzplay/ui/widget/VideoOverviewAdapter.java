/*
 * Lists every step of every lesson in a course as one flat ListView, with a sticky header per
 * lesson. The course data comes once from SettingsHolder at construction, and the CourseInfo
 * methods map each flat position to its lesson index, used as header id, and to its step within
 * that lesson. Each header shows the lesson title and an arrow taken from expandedStates, which
 * stays null until initExpandedStates runs, so that call must come before headers are drawn or
 * toggled. Each row's lines and icons depend on whether the step is first, middle or last in its
 * lesson, and on whether AppUtil reports it accessible.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.play.module.CourseInfo;
import com.bradedex.play.module.Good;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoOverviewAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    private CourseInfo groupData;

    private SparseBooleanArray expandedStates;

    public VideoOverviewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        loadData();
    }

    private boolean loadData() {
        groupData = SettingsHolder.getSettings();
        return true;
    }

    public int getItemCountInGroup(int groupIndex) {
        return groupData.getLesson(groupIndex).items.size();
    }

    /**
     * An item index at or past the lesson's step count yields an empty string.
     */
    public String getItemText(int groupIndex, int itemIndex) {
        Good good = groupData.getLesson(groupIndex);
        if (itemIndex >= good.items.size()) {
            return "";
        } else {
            return good.items.get(itemIndex).itemName;
        }
    }

    @Override
    public int getCount() {
        return groupData.countAllSteps();
    }

    /**
     * Items are just their boxed positions; the rows read groupData directly instead.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The lesson index doubles as the header id and as the key into expandedStates.
     */
    @Override
    public long getHeaderId(int position) {
        return groupData.getLessonIndexOf(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        VideoHeaderViewHolder holder;
        // Views are inflated once and their children cached in a tag holder, which a recycled view
        // reuses.
        if (convertView == null) {
            holder = new VideoHeaderViewHolder();
            convertView = inflater.inflate(R.layout.li_video_overview_header, parent, false);
            holder.headerTitleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_IV);
            convertView.setTag(holder);
        } else {
            holder = (VideoHeaderViewHolder) convertView.getTag();
        }
        long headerId = getHeaderId(position);
        // A lesson with no entry reads as collapsed, because SparseBooleanArray returns false for
        // missing keys.
        boolean isExpanded = expandedStates.get((int) headerId);
        if (isExpanded) {
            holder.arrowIcon.setImageResource(R.drawable.ic_arrow_down);
        } else {
            holder.arrowIcon.setImageResource(R.drawable.ic_arrow_up);
        }
        holder.headerTitleView.setText(getHeaderTitle((int)headerId));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoItemViewHolder holder;
        if (convertView == null) {
            holder = new VideoItemViewHolder();
            convertView = inflater.inflate(R.layout.li_video_overview_item, parent, false);
            holder.videoNameView = (TextView) convertView.findViewById(R.id.videoNameTextView);
            holder.videoTimeView = (TextView) convertView.findViewById(R.id.videoTimeTextView);
            holder.bottomLine = convertView.findViewById(R.id.bottomLine);
            holder.leftLine = convertView.findViewById(R.id.leftLine);
            holder.headerNextLine = convertView.findViewById(R.id.headerNextLine);
            holder.cloudDownloadIcon = (ImageView)convertView.findViewById(R.id.cloudDownloadImageView);
            holder.lockIcon = (ImageView)convertView.findViewById(R.id.videoLockImageView);
            convertView.setTag(holder);
        } else {
            holder = (VideoItemViewHolder) convertView.getTag();
        }
        int lessonIndex = groupData.getLessonIndexOf(position);
        int stepIndex = groupData.getStepInLesson(position);

        Good lesson = groupData.getLesson(lessonIndex);
        int lessonId = lesson.goodId;

        int tryType = lesson.tryType;
        // The middle step is at half the step count, rounded down: step 2 for both 5 steps and 4
        // steps, and step 0 for 1 step. Since step 0 is also the first step, a one-step lesson
        // never shows the lock.
        boolean isFirstStepInLesson = stepIndex == 0;
        boolean isLastStepInLesson = (stepIndex ==  lesson.items.size() - 1);
        boolean isMiddleStepInLesson = (stepIndex ==  lesson.items.size() / 2);

        // Access depends on the step's place in the course, on whether the presenter's hasGood
        // holds for the lesson id, and on the lesson's tryType.
        boolean stepAccessible = AppUtil.isItemAccessible(lessonIndex, stepIndex,
                PresenterHolder.getPresenter().hasGood(lessonId), tryType);

        // 第一道线的显示.
        if(isFirstStepInLesson) {
            // The left line marks inaccessible steps after the first. Every branch sets visibility
            // because convertView may be recycled from another row.
            holder.leftLine.setVisibility(View.INVISIBLE);
        }else if(!stepAccessible) {
            holder.leftLine.setVisibility(View.VISIBLE);
        } else {
            holder.leftLine.setVisibility(View.INVISIBLE);
        }

        boolean displayLockIcon = false;
        if(!stepAccessible && isMiddleStepInLesson && !isFirstStepInLesson) {
            displayLockIcon = true;
        }
        holder.lockIcon.setVisibility(displayLockIcon?View.VISIBLE:View.INVISIBLE);

        // On inaccessible steps after the first whose item is not flagged visible, the download
        // icon takes the place of the duration.
        boolean displayDownloadIcon = !lesson.items.get(stepIndex).visible && !isFirstStepInLesson && !stepAccessible?true:false;
        if (displayDownloadIcon) {
            holder.cloudDownloadIcon.setVisibility(View.VISIBLE);
            holder.videoTimeView.setVisibility(View.INVISIBLE);
        } else {
            holder.cloudDownloadIcon.setVisibility(View.INVISIBLE);
            holder.videoTimeView.setVisibility(View.VISIBLE);
        }

        // 第二道线显示.
        if(isLastStepInLesson) {
            // The last step of a lesson swaps its bottom line for the line leading into the next
            // header. A one-step lesson counts as both first and last.
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.headerNextLine.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.headerNextLine.setVisibility(View.INVISIBLE);
        }
        holder.videoTimeView.setText(lesson.items.get(stepIndex).duration);
        holder.videoNameView.setText(lesson.items.get(stepIndex).itemName);

        return convertView;
    }

    class VideoHeaderViewHolder {
        TextView headerTitleView;
        ImageView arrowIcon;

    }

    class VideoItemViewHolder {
        TextView videoNameView;
        TextView videoTimeView;
        View bottomLine;
        View leftLine;
        View headerNextLine;
        ImageView cloudDownloadIcon;
        ImageView lockIcon;
    }


    public int getHeaderCount() {
        return groupData.getLessonCount();
    }
    /**
     * Creates a fresh map with every lesson collapsed, discarding earlier toggles; it needs
     * groupData loaded, which the constructor already does.
     */
    public void initExpandedStates() {
        expandedStates = new SparseBooleanArray();
        for (int i = 0; i < groupData.getLessonCount(); i++) {
            expandedStates.put(i, false);
        }
    }

    public boolean isHeaderExpanded(int position) {
        return expandedStates.get(position);
    }

    /**
     * Flips one header's state; an id never stored reads as false, so toggling it makes it
     * expanded.
     */
    public void toggleHeader(long headerId) {
        expandedStates.put((int) headerId, !expandedStates.get((int) headerId));
    }

    /**
     * Joins name and title with a full-width colon when the title is non-empty; otherwise returns
     * only the name.
     */
    public String getHeaderTitle(int position) {
        Good good = groupData.getLesson(position);
         if(!TextUtils.isEmpty(good.goodTitle)) {
             return String.format("%s：%s",
                 good.goodName,
                 good.goodTitle);
         } else {
             return good.goodName;
         }
    }

}
