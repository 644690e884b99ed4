/*
 * Pages through one stage index: positions below getPageCount are StagePageFragments, and a
 * special book gets one extra PracticeStageFragment at the end. For example, a page count of 3 in
 * a special book gives 4 pages, and position 3 is the practice page.
 */
package com.bradedex.zzplay.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradedex.zzplay.data.StudyHolder;

/**
 * fragment PagerAdapter of Stage page
 */
public class StagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
{
    public StagePagerAdapter(FragmentManager fm)
    {
        super(fm);
        this.stageIdx = 0;
    }

    @Override
    public int getCount()
    {
        if (StudyHolder.studyProgress.isSpecialBook())
        {
            return StudyHolder.studyProgress.getPageCount(stageIdx) + 1;
        }

        return StudyHolder.studyProgress.getPageCount(stageIdx);
    }

    @Override
    public Fragment getItem(int position)
    {
            // For a normal book every position is below the page count. In both branches stageIdx
            // is passed as the fragments' scene index.
            if (position < StudyHolder.studyProgress.getPageCount(stageIdx) )
                return StagePageFragment.newInstance(position, stageIdx);
            else
                return PracticeStageFragment.newInstance(position,stageIdx);
    }

    private int stageIdx = 0;
    /**
     * The adapter is not notified here; the new index applies the next time the count or items are
     * queried.
     */
    public void setStageIdx(int idx)
    {
        stageIdx = idx;
    }
}
