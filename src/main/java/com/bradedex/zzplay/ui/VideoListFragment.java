/*
 * Shows a feed of video shares that grows at both ends. Pull-to-refresh fetches shares around the
 * current first and last ones, load-more fetches shares older than the last one, and an empty list
 * falls back to fetching the latest set. Each PlayPresenter callback only posts a LikeResultEvent
 * tagged with a load type, and onEvent(LikeResultEvent) applies it to videoShares, the list given
 * to the adapter, then updates the refresh layout and the visible views. The loading flag and
 * lastLoadTime gate pull-to-refresh, so it does nothing while the first load is pending or within
 * one second of the last result. Other events patch single rows, refresh likes, control playback
 * or scroll to the top.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.ui.adapter.PlayVideoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoListFragment extends Fragment implements View.OnClickListener,
        PlayVideoAdapter.OnVideoActionListener {

    private PlayVideoAdapter adapter;
    /**
     * Set by loadInitialData and cleared only by a loadType 1 result; while true, onRefresh ends
     * the refresh without requesting anything.
     */
    private boolean loading = false;

    private List<VideoShareInfo> videoShares;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;

    private ViewGroup emptyView;
    private ViewGroup loadErrorView;
    private Button retryButton;

    public static final int PUBLIC_FULL_SCREEN_REQUEST_CODE = 1000;
    /**
     * onActivityResult matches only this value, so results for other request codes are ignored
     * here.
     */
    private static final int FULL_SCREEN_REQUEST_CODE = 1000;

    /**
     * Stamped whenever any LikeResultEvent arrives, successful or not; it starts at 0, so the
     * first refresh always passes the throttle.
     */
    private long lastLoadTime = 0L;
    /**
     * Example: a result at t=5000 ms and a pull at t=5800 gives 800, which is not above 1000, so
     * the pull is dropped. A pull at t=6001 gives 1001 and loads.
     */
    private boolean isLoadThrottleElapsed() {
        long current = System.currentTimeMillis();
        return (current - lastLoadTime) > 1000;
    }

    /**
     * With shares present, the first and last share ids bound the request, and a null entry counts
     * as id 0. A first id of 0 or less ends the refresh with no request. An empty or null list
     * switches to loadLatestVideos, so the result arrives as type 1 instead of type 2.
     */
    private void loadNewerVideos() {
        if(videoShares != null && !videoShares.isEmpty()) {
            VideoShareInfo firstVideo = videoShares.get(0);
            VideoShareInfo lastVideo = videoShares.get(videoShares.size() - 1);
            int firstId = firstVideo != null ? firstVideo.getShareId() : 0;
            int lastId = lastVideo != null ? lastVideo.getShareId() : 0;

            if(firstId > 0) {
                PlayPresenter.loadVideoSharesAround(firstId, lastId,
                        new PlayPresenter.Callback2<List<VideoShareInfo>, Map<Integer, Integer>>() {
                            @Override
                            public void onResult(boolean result, List<VideoShareInfo> resultList, Map<Integer, Integer> likeInfoMap) {
                                EventBus.getDefault().post(new EventModels.LikeResultEvent(result, 2, resultList, likeInfoMap));
                            }
                        });
            }
            else {
                refreshLayout.finishRefresh();
            }

        }
        else {
            loadLatestVideos();
        }
    }

    /**
     * Ignores the list's contents; the result becomes a type 1 event, which appends and also
     * clears the loading flag.
     */
    private void loadLatestVideos() {
        PlayPresenter.loadLatestVideoShares(
                new PlayPresenter.Callback2<List<VideoShareInfo>, Map<Integer, Integer>>() {
                    @Override
                    public void onResult(boolean result, List<VideoShareInfo> resultList, Map<Integer, Integer> likeInfoMap) {
                        EventBus.getDefault().post(new EventModels.LikeResultEvent(result, 1, resultList, likeInfoMap));
                    }
                });
    }

    /**
     * Linear scan that returns the first index whose share id matches, or -1 when there is no
     * match or the list is empty.
     */
    private int indexOfShareId(int shareId) {
        if(videoShares != null && videoShares.size() > 0) {
            for(int i=0; i<videoShares.size(); i++) {
                if(videoShares.get(i).getShareId() == shareId) return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOfShareId but matched on the share's video id; the VideoShareHolder
     * handler uses it.
     */
    private int indexOfVideoId(int shareVideoId) {
        if(videoShares != null && videoShares.size() > 0) {
            for(int i=0; i<videoShares.size(); i++) {
                if(videoShares.get(i).getShareVideoId() == shareVideoId) return i;
            }
        }
        return -1;
    }

    /**
     * Unlike the ranking fragment, each view creation starts with a fresh list that the new
     * adapter is built on.
     */
    private void initVideoList() {
        videoShares = new ArrayList<>();
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        loadErrorView = view.findViewById(R.id.load_error_view);
        loadErrorView.setVisibility(View.GONE);
        retryButton = view.findViewById(R.id.retryBtn);
        retryButton.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        adapter = new PlayVideoAdapter(getContext(), videoShares);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(adapter != null) {
                    adapter.checkPlayingVisibility(recyclerView);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        // Turning off over-scroll drag means the list edge does not stretch past its content.
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                // Ends the refresh at once while the first load is pending or the last result is
                // under a second old, so repeated pulls do not stack requests.
                if(loading || !isLoadThrottleElapsed()) {
                    refreshLayout.finishRefresh();
                }
                else {
                    loadNewerVideos();
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                // Paging is keyed on the last share's id as the minimum; an empty list or a last
                // id of 0 or less closes load-more with no request.
                if(videoShares == null || videoShares.isEmpty()) {
                    refreshLayout.finishLoadMore();
                }
                else {
                    VideoShareInfo lastShare = videoShares.get(videoShares.size()-1);
                    if(lastShare != null && lastShare.getShareId() > 0) {
                        PlayPresenter.loadVideoSharesByMinId(lastShare.getShareId(),
                                new PlayPresenter.Callback2<List<VideoShareInfo>, Map<Integer, Integer>>() {
                                    @Override
                                    public void onResult(boolean result, List<VideoShareInfo> resultList,
                                                  Map<Integer, Integer> likeInfoMap) {
                                        EventBus.getDefault().post(new EventModels.LikeResultEvent(
                                                result, 3, resultList, likeInfoMap));
                                    }
                                });
                    }
                    else {
                        refreshLayout.finishLoadMore();
                    }

                }
            }
        });
    }

    /**
     * The cast assumes getParentFragment() returns a VideoCenterFragment; any other type throws
     * ClassCastException. The load starts only if that fragment has neither loaded nor begun
     * loading, so a load in flight is not started twice.
     */
    private void loadInitialData() {
        boolean isApiLoaded = ((VideoCenterFragment)getParentFragment()).isDataLoaded();
        if(!isApiLoaded) {
            boolean isApiLoading = ((VideoCenterFragment)getParentFragment()).isLoading();
            // Setting loading first makes the onRefresh that autoRefresh triggers close itself
            // instead of sending its own request.
            loading = true;
            refreshLayout.autoRefresh();
            if(!isApiLoading) {
                ((VideoCenterFragment)getParentFragment()).loadVideoShareInfo();
            }
        }
    }

    /**
     * Each key is looked up as a share id and its value becomes that share's like count. Example:
     * {42: 7} with share 42 at index 3 sets item 3 to 7 likes. Keys with no matching share are
     * skipped. The caller must notify the adapter.
     */
    private void applyLikeInfo(Map<Integer, Integer> likeInfo) {
        boolean hasLikeInfo = likeInfo != null && likeInfo.size() != 0;
        if(hasLikeInfo) {
            Set<Integer> idSet = likeInfo.keySet();
            for(int videoId : idSet) {
                int videoIndex = indexOfShareId(videoId);
                if(videoIndex >= 0 && videoIndex < videoShares.size()) {
                    VideoShareInfo videoInfo = videoShares.get(videoIndex);
                    if(videoInfo != null) {
                        videoInfo.setLikeCount(likeInfo.get(videoId));
                    }
                }
            }

        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean fullScreenOpen = false;

    @Override
    public void onVideoProgress(String videoPath, int position, int duration,
                                boolean isPlaying) {
        Intent videoIntent = new Intent(getContext(), VideoFullScreenActivity.class);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_PATH", videoPath);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", position);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", duration);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", isPlaying);
        // Sends path, position, duration and play state as extras, so full-screen playback resumes
        // at the same point.
        startActivityForResult(videoIntent, FULL_SCREEN_REQUEST_CODE);
        fullScreenOpen = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == FULL_SCREEN_REQUEST_CODE) {
            // Cleared whatever the result code, so a cancelled full-screen activity also ends
            // pause-only mode.
            fullScreenOpen = false;
            // Reads back the same extra keys, with false and 0 as defaults; null data leaves the
            // adapter's playback untouched.
            if(data != null) {
                boolean isPlaying = data.getBooleanExtra(
                        "com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", false);
                int position = data.getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", 0);
                int duration = data.getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", 0);
                adapter.syncPlayback(isPlaying, position, duration);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onEnterPlayRoom(int position, VideoShareInfo info) {
        if(info != null && info.getPlayData() != null) {
            ((MainActivity)getActivity()).openPlayRoomWithShare(info.getPlayData(), null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_video_list, container, false);

        // The list must exist before initViews builds the adapter on it, and refreshLayout must
        // exist before loadInitialData calls autoRefresh.
        initVideoList();
        initViews(view);
        loadInitialData();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.retryBtn) {
            // Goes through onRefresh, so a retry is still subject to the loading flag and the
            // one-second throttle.
            refreshLayout.autoRefresh();
        }
    }
    // loadType: 1 = latest shares, 2 = newer shares on refresh, 3 = older shares on load more
    public void onEvent(EventModels.LikeResultEvent event) {
        // Stamped before the type is checked, so a result of any type restarts the one-second
        // throttle.
        lastLoadTime = System.currentTimeMillis();
        if(event.loadType == 1) {
            // Cleared whether or not the load succeeded, so a later pull can retry.
            loading = false;
            if(event.success) {
                refreshLayout.finishRefresh();
                if(event.shareList != null && !event.shareList.isEmpty()) {
                    // Appends to whatever is already in the list; when reached from
                    // loadNewerVideos the list was empty at request time.
                    videoShares.addAll(event.shareList);
                }
                if(videoShares != null && !videoShares.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    loadErrorView.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Success with nothing to show gives the empty view, while failure below gives
                    // the error view; the list is not cleared in either case.
                    recyclerView.setVisibility(View.GONE);
                    loadErrorView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            else {
                refreshLayout.finishRefresh(false);
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                loadErrorView.setVisibility(View.VISIBLE);
            }
        }
        else if(event.loadType == 2) {
            // Type 2 ends the refresh whatever its outcome, and only rebinds when shares or like
            // counts actually arrived.
            refreshLayout.finishRefresh();
            boolean dataChanged = false;
            if(event.shareList != null && !event.shareList.isEmpty()) {
                // Newer shares go in at the front, ahead of those already shown.
                videoShares.addAll(0, event.shareList);
                dataChanged = true;
            }
            if(event.likeInfoMap != null && event.likeInfoMap.size() > 0) {
                // Applied after the insert, so new shares at the front can also receive like
                // counts from the same map.
                applyLikeInfo(event.likeInfoMap);
                dataChanged = true;
            }
            if(adapter != null && dataChanged) {
                adapter.notifyDataSetChanged();
            }
        }
        else if(event.loadType == 3) {
            // Non-empty results are appended and end load-more. An empty failed result reports
            // failure, and an empty successful one marks no more data, after which load-more stops
            // asking.
            if(event.shareList != null && !event.shareList.isEmpty()) {
                refreshLayout.finishLoadMore();
                videoShares.addAll(event.shareList);
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(!event.success) {
                refreshLayout.finishLoadMore(false);
            }
            else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
        }
    }

    @Override
    public void onEnterPlaySquare(int position, VideoShareInfo info) {
        if(info != null && info.getPlayData() != null) {
            ((MainActivity)getActivity()).openCardSquareWithMsgIds(
                    info.getPlayData(), null, null, info.getMsgIdList());
        }
    }

    /**
     * Only action 2 is handled: with full screen open, playback is paused, otherwise it is
     * stopped.
     */
    public void onEvent(EventModels.ActionEvent event) {
        if(event.action == 2) {
            if(fullScreenOpen && adapter != null) {
                adapter.pausePlaying();
            }
            else if(adapter != null) {
                adapter.stopPlaying();
            }
        }
    }

    /**
     * Calls loadNewerVideos directly, skipping the loading and throttle checks that onRefresh
     * applies.
     */
    public void onEvent(EventModels.ShareEmptyEvent holder) {
        loadNewerVideos();
    }

    /**
     * Finds the row by share video id and copies the comment into its recommend reason, along with
     * the video code. Only that row is rebound; for example, a match at index 5 triggers
     * notifyItemChanged(5). A share with no match changes nothing.
     */
    public void onEvent(EventModels.VideoShareHolder holder) {
        VideoShareInfo currentVideo = holder.videoShareInfo;
        if(currentVideo != null && currentVideo != null) {
            int videoIndex = indexOfVideoId(currentVideo.getShareVideoId());
            if(videoIndex >= 0 && videoIndex < videoShares.size()) {
                VideoShareInfo videoInfo = videoShares.get(videoIndex);
                if(videoInfo != null) {
                    if (holder.videoShareInfo != null) {
                        videoInfo.setRecommendReason(holder.videoShareInfo.getComment());
                        videoInfo.setShareVideoCode(holder.videoShareInfo.getShareVideoCode());
                        adapter.notifyItemChanged(videoIndex);
                    }
                }
            }
        }
    }

    /**
     * Calls refreshCastLikes on each non-null share and rebinds every row if any were refreshed;
     * an empty list causes no rebind.
     */
    public void onEvent(EventModels.UserInfoList holder) {
        boolean changed = false;
        for(VideoShareInfo videoShare : videoShares) {
            if(videoShare != null) {
                videoShare.refreshCastLikes();
                changed = true;
            }
        }
        if(changed) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * On page 1 this fragment scrolls to the top only when the stored tab is 1, the counterpart of
     * the ranking fragment's tab 0.
     */
    public void onEvent(EventModels.PageHolder holder) {
        if(holder.page == 1) {
            int lastSelectedTab = AppPreferences.getVideoLastSelectedTab();
            if(lastSelectedTab == 1) {
                recyclerView.scrollToPosition(0);
            }
        }
    }
}
