/*
 * Three-page introduction shown as swipeable fragments. The activity reports pause and resume to
 * Analytics and registers itself as the top activity on resume.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;

public class ActivityIntroGuide extends FragmentActivity {
    /**
     * Must match the number of cases handled in getItem.
     */
    private static final int PAGE_COUNT = 3;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_guide);
        pager = (ViewPager) findViewById(R.id.tutorPager);
        pagerAdapter= new IntroPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one built.
        pager.setOffscreenPageLimit(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests a garbage collection after the pages are torn down.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onActivityResume(this);
        CiDaoApplication.setTopActivity(this);
    }

    /**
     * A state adapter keeps only nearby fragments alive and saves the state of the others.
     */
    private class IntroPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {



            switch (position) {
                case 0:
                    return new IntroPageOneFragment();
                case 1:
                    return new IntroPageTwoFragment();
                case 2:
                    return new IntroPageThreeFragment();
                // Out-of-range positions fall back to the first page; getCount keeps them from
                // being requested.
                default:
                    return new IntroPageOneFragment();
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * Placeholder page. It must be created with arguments holding ARG_SECTION_NUMBER, because
     * getArguments returns null otherwise and the text lookup fails. Example: section 2 shows
     * "DUMMY 2".
     */
    public static class DummyFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab_dummy, container, false);
            Bundle args = getArguments();
            ((TextView) view.findViewById(android.R.id.text1)).setText(
                    String.format("DUMMY %d", args.getInt(ARG_SECTION_NUMBER)));
            return view;
        }
    }

}
