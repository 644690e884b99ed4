/*
 * Shows a two-page tabbed pager, a ranking list and a latest list, and fetches the data both pages
 * show. onCreateView builds the child fragments first, then wires the pager, the tab strip and
 * their listeners, and restores the last tab saved in AppPreferences. loadVideoShareInfo fetches
 * both lists in one request and hands them out through EventBus instead of calling the child
 * fragments, while loading and dataLoaded track its progress for callers. Page changes, hiding and
 * pausing each post ActionEvent(2).
 */
package com.bradedex.zzplay.ui;

import android.os.Build;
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
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoCenterFragment extends Fragment {
    /**
     * Child pages in tab order, rebuilt on each onCreateView before the pager adapter reads them.
     */
    private List<Fragment> fragments;

    private boolean loading = false;
    private boolean dataLoaded = false;

    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(new RankingListFragment());
        fragments.add(new VideoListFragment());
    }

    private void initViews(View rootView) {
        // The shadow view ends up visible only below Lollipop and hidden from Lollipop on.
        final View toolbarShadow = rootView.findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabLayout);
        ViewPager videoViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        FragmentManager fragmentManager = getChildFragmentManager();
        VideoFragmentPageAdapter pageAdapter = new VideoFragmentPageAdapter(fragmentManager);
        videoViewPager.setAdapter(pageAdapter);
        // Titles pair by index with fragments: the ranking-list title goes with
        // RankingListFragment, the latest-works title with VideoListFragment.
        String[] titles = new String[]{"排行榜", "最新作品"};
        slidingTabLayout.setViewPager(videoViewPager, titles);
        slidingTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tapping a tab and swiping both save the position, so the restore below sees
                // either kind of change.
                AppPreferences.setVideoLastSelectedTab(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        videoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int offsetPixel) {
            }

            @Override
            public void onPageSelected(int position) {
                AppPreferences.setVideoLastSelectedTab(position);
                // Page changes post the same ActionEvent(2) that onHiddenChanged and onPause post.
                EventBus.getDefault().post(new EventModels.ActionEvent(2));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The saved tab is restored after both listeners are attached, so any page change this
        // causes goes through the same handlers.
        slidingTabLayout.setCurrentTab(AppPreferences.getVideoLastSelectedTab());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadVideoShareInfo() {
        // Only dataLoaded guards the fetch. After one successful result, later calls do nothing; a
        // failed fetch leaves it false, so the next call tries again.
        if (!dataLoaded) {
            loading = true;
            PlayPresenter.loadVideoRankAndLatest(new PlayPresenter.DataCallback<Map<String, List<VideoShareInfo>>>() {
                @Override
                public void onResult(boolean succeeded, Map<String, List<VideoShareInfo>> result) {
                    loading = false;
                    List<VideoShareInfo> rankInfoList = null;
                    List<VideoShareInfo> latestInfoList = null;
                    // Success with a null or empty map still marks the data loaded and posts both
                    // events with null lists. For example, a map holding only rank_video_list
                    // gives the ranking event its list and the latest event null.
                    if (succeeded) {
                        if (result != null && result.size() > 0) {
                            rankInfoList = result.get("rank_video_list");
                            latestInfoList = result.get("latest_video_list");
                        }
                        dataLoaded = true;
                        // The rank list goes out as VideoListResult and the latest list as
                        // LikeResultEvent, so subscribers tell the two apart by event type.
                        EventBus.getDefault().post(new EventModels.VideoListResult(true, rankInfoList));
                        EventBus.getDefault().post(new EventModels.LikeResultEvent(true, 1, latestInfoList));
                    } else {
                        // Failure posts both event types with false and a null list, and
                        // dataLoaded stays false.
                        EventBus.getDefault().post(new EventModels.VideoListResult(false, null));
                        EventBus.getDefault().post(new EventModels.LikeResultEvent(false, 1, null));
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_center, container, false);
        initFragments();
        initViews(rootView);

        return rootView;
    }

    /**
     * Serves the prebuilt fragments by position; getItem returns the same instances each time and
     * never creates new ones.
     */
    class VideoFragmentPageAdapter extends FragmentPagerAdapter {

        public VideoFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * isDataLoaded and isLoading expose the flags loadVideoShareInfo sets; loading is true only
     * between the request and its callback.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Posted on both hiding and showing, since the hidden flag is not checked.
        super.onHiddenChanged(hidden);
        EventBus.getDefault().post(new EventModels.ActionEvent(2));
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().post(new EventModels.ActionEvent(2));
    }
}
