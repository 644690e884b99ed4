/*
 * Supplies the result pages, one more than the NoteBook's ShowSize; for example, a ShowSize of 4
 * gives 5 pages. Each page is a FinishPagerFragment built from its position and the result values
 * stored by setResult.
 */
package com.bradedex.zzplay.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradedex.zzplay.data.StudyHolder;

/**
 * fragment PagerAdapter for the learn result
 */

public class ResultPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
{
    public ResultPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }
    
    @Override
    public int getCount()
    {
        return (1 + StudyHolder.getNoteBook().ShowSize());
    }

    @Override
    public Fragment getItem(int position)
    {
        // The result values are read when the page is created, so setResult affects only pages
        // made after the call.
        return FinishPagerFragment.newInstance(position,isSucceeded, title ,cupStarLevel);
    }

    /**
     * These defaults are used when setResult has not been called.
     */
    private boolean isSucceeded =false;
    private String title = "";
    private int cupStarLevel = 0;
    public void setResult(boolean isSucceeded, String title, int cupStarLevel)
    {
        this.isSucceeded = isSucceeded;
        this.title = title;
        this.cupStarLevel = cupStarLevel;
    }
}
