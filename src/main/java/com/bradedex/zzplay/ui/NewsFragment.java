/*
 * Hosts two child list fragments in a ViewPager with a sliding tab strip. It saves the selected
 * index to AppPreferences whenever a tab or page is selected and reopens that index when the view
 * is built.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    /**
     * Index order is tab order: index 0 is NewsProductFragment and index 1 is NewsFollowFragment,
     * matching the two titles passed to the tab strip.
     */
    private List<Fragment> fragments;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    private void initFragments() {
        // Rebuilt with new instances on each onCreateView.
        fragments = new ArrayList<>();
        fragments.add(new NewsProductFragment());
        fragments.add(new NewsFollowFragment());
    }

    private void initTabs(View view) {
        View shadow = view.findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The shadow view is shown only below API 21 (Lollipop) and stays hidden from API 21 up.
        if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }

        SlidingTabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager contentViewPager = view.findViewById(R.id.viewPager);

        // The child manager is used because the pages are nested inside this fragment.
        final FragmentManager fragmentManager = getChildFragmentManager();
        contentViewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // The title array must match the fragments list in length and order, since titles map to
        // pages by index.
        tabLayout.setViewPager(contentViewPager, new String[]{
                "作品", "关注"
        });
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int position) {
            }

            @Override
            public void onTabSelect(int position) {
                // Tapping a tab reports here and swiping reports in onPageSelected below, so both
                // write the same index.
                AppPreferences.setNewLastSelectedTabIdx(position);
            }
        });
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                AppPreferences.setNewLastSelectedTabIdx(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs after the adapter and titles are set, so the saved index selects an existing page.
        tabLayout.setCurrentTab(AppPreferences.getNewLastSelectedTab());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        initFragments();
        initTabs(view);

        return view;
    }
}
