/*
 * Builds the two-column word-source picker for a quiz and writes each pick into the shared
 * QuizConfig and FilterState singletons. At construction it copies the unlocked scenes from
 * StudyHolder.studyProgress into ClassInfo entries. buildView calls initFilters to reset the
 * DoubleListView to four left categories, the first listing those class names, and then attaches
 * click listeners. Picking a class swaps the left column's first item for that class's stage list.
 * Picking a stage or a word-book option stores the choice, fills the FilterState titles and calls
 * notifyDone.
 */
package com.bradedex.zzplay.module.expandtabview.filter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.expandtabview.filter.adapter.ExpandTabAdapter;
import com.bradedex.zzplay.module.expandtabview.filter.adapter.FilterListAdapter;
import com.bradedex.zzplay.module.expandtabview.filter.model.FilterItem;
import com.bradedex.zzplay.module.expandtabview.filter.state.FilterState;
import com.bradedex.zzplay.module.expandtabview.filter.listener.OnFilterDoneListener;
import com.bradedex.zzplay.module.expandtabview.filter.util.FilterUtils;
import com.bradedex.zzplay.module.quiz.ClassInfo;
import com.bradedex.zzplay.module.quiz.ConfigListener;
import com.bradedex.zzplay.module.quiz.QuizConfig;
import com.bradedex.zzplay.module.expandtabview.filter.typeview.DoubleListView;
import com.bradedex.zzplay.module.expandtabview.filter.view.FilterCheckedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选词筛选的选项详情适配器：左侧为选词类别，右侧为对应的课程、关卡或范围。
 */
public class FilterTabAdapter implements ExpandTabAdapter
{
    /**
     * Holds only unlocked scenes, in scene order, so a class's row in the right column equals its
     * index here; the right-click handler relies on this through classUnits.get(position).
     */
    private List<ClassInfo> classUnits = new ArrayList<>();

    private final Context context;
    private final String[] titles;

    /**
     * The QuizConfig singleton, so every write made here is seen by any other code reading
     * QuizConfig.getInstance().
     */
    public QuizConfig selection = QuizConfig.getInstance();
    private OnFilterDoneListener doneListener;
    private FilterListAdapter<FilterItem> itemAdapter;
    private FilterListAdapter<String> stringAdapter;

    /**
     * When false, left clicks still return the category's options but change no state, and right
     * clicks do nothing.
     */
    private boolean clickable = true;
    private ConfigListener listener;

    public FilterTabAdapter(Context context, String[] titles, OnFilterDoneListener onFilterDoneListener)
    {
        this.context = context;
        this.titles = titles;
        doneListener = onFilterDoneListener;
        classUnits = loadClassUnits();
    }

    /**
     * Walks every scene index from 0 to getSceneCount()-1 and skips locked ones. For example, five
     * scenes with only 0 and 2 unlocked give two entries, so right-column row 1 maps to scene 2,
     * not scene 1.
     */
    private List<ClassInfo> loadClassUnits()
    {
        List<ClassInfo> classes= new ArrayList<>();
        int classAmount = StudyHolder.studyProgress.getSceneCount();
        for (int i = 0 ; i < classAmount ; i++){
            if(StudyHolder.studyProgress.isUnlocked(i)){
                ClassInfo unlock = new ClassInfo();
                unlock.setClassName(StudyHolder.studyProgress.getSceneName(i));
                ArrayList<Integer> stages = StudyHolder.studyProgress.getLessonIds(i);
                unlock.setStages(stages);
                Log.i("pickwords","getClasses unlock.getClassName"+unlock.getClassName());
                for (int n = 0 ; n< stages.size() ; n++)
                    Log.i("pickwords","getClasses unlock.stage"+unlock.getStages().get(n));
                classes.add(unlock);
            }
        }
        return classes;
    }

    /**
     * For a finished pick, the selection goes to the ConfigListener first, so setListener must
     * have been called by then. The done listener, if any, always gets position 0 and empty
     * strings.
     */
    private void notifyDone(boolean isDone)
    {
        if (isDone)
            listener.onConfigChanged(selection);

        if (doneListener != null)
        {
            doneListener.onFilterDone(0, "", "", isDone);
        }
    }

    /**
     * Writes all five fields together so a right kind or stage left from an earlier pick is always
     * overwritten; stage 0 is used when no specific stage applies.
     */
    private void updateSelection(String left, String right, int leftPosition, int rightPosition, int stage)
    {
        selection.setLeftKind(left);
        selection.setRightKind(right);
        selection.setLeftKindPosition(leftPosition);
        selection.setRightKindPosition(rightPosition);
        selection.setRightKindStage(stage);
    }
    
    /**
     * Position and container are ignored: every tab gets the same filterView, reset by buildView.
     */
    @Override
    public View createView(int position, FrameLayout parentContainer)
    {
        return buildView();
    }

    @Override
    public String getTitle(int position)
    {
        return titles[position];
    }

    @Override
    public int getCount()
    {
        return titles.length;
    }

    @Override
    public int getItemType(int positon)
    {
        return 0;
    }

    DoubleListView<FilterItem, Integer, String> filterView;
    /**
     * initFilters must run first, because it creates filterView on first use and resets its lists
     * before the listeners are attached.
     */
    public View buildView()
    {
        initFilters();
        final List<List<String>> currentValues = new ArrayList<List<String>>();
        filterView.setOnLeftItemClickListener(new DoubleListView.OnLeftItemClickListener<FilterItem, Integer, String>()
        {
            @Override
            public List<String> onLeftItemClick(FilterItem parent, int position)
            {
                // The clicked category's options are returned whether or not clickable is set.
                List<String> nextData = parent.options;
                if (clickable)
                {
                    // Only a change of category resets the selection, so clicking the current
                    // category again keeps its chosen right kind and stage.
                    if (selection.getLeftKindPosition() != position)
                        updateSelection(parent.name, "", position, 0, 0);
                    // An empty option list makes the category itself the choice: FilterState gets
                    // selectMode 1 and the category name, but notifyDone is not called here.
                    if (FilterUtils.isEmpty(nextData))
                    {
                        FilterState.getInstance().leftTitle = parent.name;
                        FilterState.getInstance().rightTitle = "";
                        FilterState.getInstance().selectMode = 1;
                        FilterState.getInstance().displayTitle = parent.name;
                    }
                }
                return nextData;
            }
        }).setOnRightItemClickListener(new DoubleListView.OnRightItemClickListener<FilterItem, Integer, String>()
        {
            @Override
            public void onRightItemClick(FilterItem parent, int position, String string)
            {
                if (clickable)
                {
                    // First level: parent is the original class category, string a class name and
                    // position its index in classUnits.
                    if (parent.name.equals("按课选择"))
                    {
                        // 选中某一课后，右侧改为该课的关卡列表
                        List<FilterItem> filter = new ArrayList<>();
                        // Renames the first left item after the class and lists its stages. For
                        // example, stages [3, 4] give options 全部选择, 第3关 and 第4关. The other three
                        // categories are rebuilt unchanged so they stay reachable.
                        FilterItem categroyItem = new FilterItem();
                        categroyItem.name = "按课选择 - " + string;
                        List<String> categroyStagelist = new ArrayList<>();
                        categroyStagelist.add("全部选择");
                        for (int n =0; n < classUnits.get(position).getStages().size(); n++)
                            categroyStagelist.add("第" + String.valueOf(classUnits.get(position).getStages().get(n)) + "关");
                        categroyItem.options = categroyStagelist;
                        filter.add(categroyItem);

                        FilterItem wordbookItem = new FilterItem();
                        wordbookItem.name = "生词本";
                        List<String> wordbookStagelist = new ArrayList<>();
                        wordbookStagelist.add("随机选择15个单词");
                        wordbookStagelist.add("全部选择");
                        wordbookItem.options = wordbookStagelist;
                        filter.add(wordbookItem);

                        FilterItem wrongItem = new FilterItem();
                        wrongItem.name = "最近错词";
                        List<String> wrongStagelist = new ArrayList<>();
                        wrongStagelist.add("最近出错的15个单词");
                        wrongStagelist.add("全部选择");
                        wrongItem.options = wrongStagelist;
                        filter.add(wrongItem);

                        FilterItem deletedItem = new FilterItem();
                        deletedItem.name = "被删除单词";
                        List<String> deletedStagelist = new ArrayList<>();
                        deletedStagelist.add("随机选择15个单词");
                        deletedStagelist.add("全部选择");
                        deletedItem.options = deletedStagelist;
                        filter.add(deletedItem);

                        // Stores the class name as right kind and its classUnits index as right
                        // position; the stage stays 0 until one is picked.
                        updateSelection("按课选择", string, 0, position, 0);
                        // leftKindPosition was just set to 0, so the renamed class item is
                        // highlighted and its stage list is shown with row 0 marked.
                        filterView.setLeftList(filter, selection.leftKindPosition);
                        filterView.setRightList(filter.get(0).options, 0);
                    }
                    else if (parent.name.trim().contains("按课选择 - 第"))
                    {
                        // right still holds the class name stored on the previous click, so
                        // classTitle reads like "<class> - 第3关".
                        String right = selection.getRightKind();
                        String classTitle = right + " - " + string;

                        // 从“第N关”中取出关卡号
                        String numberString = string;
                        // Removes every non-digit, so 第12关 becomes 12. 全部选择 leaves an empty
                        // string, which throws and is caught, so stageChoice stays 0.
                        Pattern p = Pattern.compile("[^0-9]");
                        Matcher m = p.matcher(numberString);
                        int stageChoice = 0;
                        try {
                            stageChoice = Integer.parseInt(m.replaceAll("").trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        Log.i("pickwords", "stageNumber = " + stageChoice);

                        // Keeps the class position from the earlier click; only the stage changes.
                        updateSelection("按课选择", right, 0, selection.getRightKindPosition(), stageChoice);
                        FilterState.getInstance().leftTitle = parent.name;
                        FilterState.getInstance().rightTitle = string;
                        FilterState.getInstance().selectMode = 0;
                        FilterState.getInstance().displayTitle = classTitle;
                        notifyDone(true);
                    }
                    else
                    {
                        // The left positions written here are fixed codes per category (生词本 2,
                        // 最近错词 3, 被删除单词 1), not the rows 1, 2 and 3 the items occupy. The right
                        // position is the option row: 0 for the 15-word pick and 1 for 全部选择. Any
                        // other name leaves the selection untouched but still updates FilterState
                        // and notifies.
                        switch (parent.name.trim())
                        {
                            case "生词本":
                                updateSelection("生词本", string, 2, position, 0);
                                break;
                            case "最近错词":
                                updateSelection("最近错词", string, 3, position, 0);
                                break;
                            case "被删除单词":
                                updateSelection("被删除单词", string, 1, position, 0);
                                break;
                        }

                        FilterState.getInstance().leftTitle = parent.name;
                        FilterState.getInstance().rightTitle = string;
                        FilterState.getInstance().selectMode = 0;
                        // Yields, for example, "生词本 - 全部选择".
                        FilterState.getInstance().displayTitle = parent.name + " - " + string;
                        notifyDone(true);
                    }
                }
            }
        });

        return filterView;
    }

    /**
     * 初始化两级listView的适配器和默认数据
     */
    public void initFilters()
    {
        // The adapters are created once with no data and reused on every rebuild; the lists are
        // supplied later through filterView.
        if (itemAdapter == null)
        {
            itemAdapter = new FilterListAdapter<FilterItem>(null, context)
            {
                @Override
                public String provideText(FilterItem filterType)
                {
                    return filterType.name;
                }

                @Override
                protected void initCheckedTextView(FilterCheckedTextView textView)
                {
                }
            };
        }
        if (stringAdapter == null)
        {
            stringAdapter = new FilterListAdapter<String>(null, context)
            {
                @Override
                protected void initCheckedTextView(FilterCheckedTextView convertView)
                {
                    // Only right-column rows get a white background; left rows keep the view's
                    // default.
                    convertView.setBackgroundResource(android.R.color.white);
                }

                @Override
                public String provideText(String item)
                {
                    return item;
                }
            };
        }
        // Every rebuild resets the selection to the first category with no class or stage,
        // discarding any earlier pick held in QuizConfig.
        updateSelection("按课选择", "", 0, 0, 0);
        List<FilterItem> initList = new ArrayList<>();
        FilterItem kindItem = new FilterItem();
        kindItem.name = "按课选择";
        List<String> stagelist = new ArrayList<>();
        // If no scene is unlocked, the first category has no options, so clicking it takes the
        // empty-options branch with selectMode 1.
        for (int i = 0; i < classUnits.size(); i++)
        {
            stagelist.add(classUnits.get(i).getClassName());
        }
        kindItem.options = stagelist;
        initList.add(kindItem);

        FilterItem wordbookItem = new FilterItem();
        wordbookItem.name = "生词本";
        List<String> wordbookList = new ArrayList<>();
        wordbookList.add("随机选择15个单词");
        wordbookList.add("全部选择");
        wordbookItem.options = wordbookList;
        initList.add(wordbookItem);

        FilterItem wrongItem = new FilterItem();
        wrongItem.name = "最近错词";
        List<String> wrongList = new ArrayList<>();
        wrongList.add("最近出错的15个单词");
        wrongList.add("全部选择");
        wrongItem.options = wrongList;
        initList.add(wrongItem);

        FilterItem deletedItem = new FilterItem();
        deletedItem.name = "被删除单词";
        List<String> deletedList = new ArrayList<>();
        deletedList.add("随机选择15个单词");
        deletedList.add("全部选择");
        deletedItem.options = deletedList;
        initList.add(deletedItem);

        // The view is created once; reset runs before the adapters and lists are set again.
        if (filterView == null)
            filterView = new DoubleListView<>(context);
        filterView.reset();
        filterView.setLeftAdapter(itemAdapter);
        filterView.setRightAdapter(stringAdapter);
        // Row 0 on the left is selected, and its class names fill the right column.
        filterView.setLeftList(initList, 0);
        filterView.setRightList(initList.get(0).options, 0);

        // FilterState is set to match the reset selection, with selectMode 0.
        FilterState.getInstance().leftTitle = "按课选择";
        FilterState.getInstance().rightTitle = "";
        FilterState.getInstance().selectMode = 0;
        FilterState.getInstance().displayTitle = "按课选择";
    }

    /**
     * Lets callers lock the picker; the flag is read on every click, so the change takes effect
     * immediately.
     */
    public void setClickable(boolean clickable)
    {
        this.clickable = clickable;
    }

    /**
     * Must be set before a final pick, since notifyDone(true) calls this listener directly.
     */
    public void setListener(ConfigListener listener)
    {
        this.listener = listener;
    }
}
