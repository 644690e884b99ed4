/*
 * Shows a ranking list of video shares whose data the parent VideoCenterFragment loads and
 * delivers over EventBus, with the adapter set to ranking mode. onCreateView creates the list,
 * wires the views and adapter to it, then asks the parent to load if it has not yet. The
 * VideoListResult event refills the list in place and decides which of the list, the empty view or
 * the error view is shown. Tapping a video opens a full-screen activity for result, and the
 * returned play state is pushed back into the adapter.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.ui.adapter.PlayVideoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RankingListFragment extends Fragment implements View.OnClickListener,
        PlayVideoAdapter.OnVideoActionListener {

    private PlayVideoAdapter adapter;

    /**
     * Created once and handed to the adapter; every later update clears or fills this same object
     * and then notifies the adapter.
     */
    private List<VideoShareInfo> rankingShares;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;

    private ViewGroup emptyView;
    private ViewGroup loadErrorView;
    private Button retryButton;

    public static final int FULL_SCREEN_REQUEST_CODE = 1000;

    /**
     * The null check means a recreated view reuses the existing list instead of replacing it.
     */
    private void initRankingList() {
        if(rankingShares == null) {
            rankingShares = new ArrayList<>();
        }
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        // Neither pull-to-refresh nor load-more is available to the user; loadRanking enables
        // refresh only to show the spinner while the parent loads.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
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
        adapter = new PlayVideoAdapter(getContext(), rankingShares);
        adapter.setShowRanking(true);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // The cast holds for RecyclerView's default animator, which extends SimpleItemAnimator;
        // turning off change animations stops rebound rows from cross-fading.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        // Each scroll step lets the adapter re-check the playing item against what is now on
        // screen.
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

        // Once the refresh header finishes, refresh is disabled again, so the user cannot pull to
        // refresh after the spinner that loadRanking started.
        refreshLayout.setOnMultiPurposeListener(new com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener() {
            @Override
            public void onHeaderFinish(com.scwang.smartrefresh.layout.api.RefreshHeader refreshHeader, boolean success) {
                refreshLayout.setEnableRefresh(false);
            }
        });
    }

    /**
     * Casts the parent to VideoCenterFragment, so any other parent throws ClassCastException. If
     * the parent has not loaded, the spinner is shown, and a load starts only when none is already
     * running. The list is filled later by the VideoListResult event, not by this method. If the
     * parent reports loaded, nothing happens here.
     */
    private void loadRanking() {
        boolean isApiLoaded = ((VideoCenterFragment)getParentFragment()).isDataLoaded();
        if(!isApiLoaded) {
            boolean isApiLoading = ((VideoCenterFragment)getParentFragment()).isLoading();
            refreshLayout.setEnableRefresh(true);
            refreshLayout.autoRefresh();
            if(!isApiLoading) {
                ((VideoCenterFragment)getParentFragment()).loadVideoShareInfo();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True from the start of the full-screen activity until its result arrives;
     * onEvent(ActionEvent) reads it to pause rather than stop.
     */
    public boolean fullScreenOpen = false;

    /**
     * Passes the path, position, duration and play state as extras, so full-screen playback can
     * continue from where the list left it.
     */
    @Override
    public void onVideoProgress(String videoPath, int position, int duration,
                                boolean isPlaying) {
        Intent videoIntent = new Intent(getContext(), VideoFullScreenActivity.class);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_PATH", videoPath);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", position);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", duration);
        videoIntent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", isPlaying);
        startActivityForResult(videoIntent, FULL_SCREEN_REQUEST_CODE);
        fullScreenOpen = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == FULL_SCREEN_REQUEST_CODE) {
            // Cleared for any result code, including a cancelled activity.
            fullScreenOpen = false;
            // The same extra keys are read back, defaulting to false and 0; with no data the
            // adapter keeps its current state.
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
        View view = inflater.inflate(R.layout.fragment_play_video_ranking_list, container, false);

        // The order matters: the list must exist before the adapter is built around it, and the
        // views must exist before loadRanking uses refreshLayout.
        initRankingList();
        initViews(view);
        loadRanking();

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
            loadRanking();
        }
    }


    /**
     * On success the list is replaced, not appended. For example, a success with a null or empty
     * shareList clears the list and shows the empty view. On failure the error view is shown and
     * the list is left as it was.
     */
    public void onEvent(EventModels.VideoListResult holder) {
        if(holder.success) {
            refreshLayout.finishRefresh();
            refreshLayout.finishRefresh(1000);
            rankingShares.clear();
            loadErrorView.setVisibility(View.GONE);
            if(holder.shareList != null && !holder.shareList.isEmpty()) {
                rankingShares.addAll(holder.shareList);
            }
            if(rankingShares != null && !rankingShares.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else {
            refreshLayout.finishRefresh(false);
            refreshLayout.finishRefresh(1000, false);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadErrorView.setVisibility(View.VISIBLE);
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
     * Only action 2 is handled: playback is paused while full screen is open, and stopped
     * otherwise.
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
     * Calls refreshCastLikes on each non-null share and rebinds all rows if any were refreshed; an
     * empty list causes no rebind.
     */
    public void onEvent(EventModels.UserInfoList holder) {
        boolean changed = false;
        for(VideoShareInfo videoShare : rankingShares) {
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
     * On page 1 this fragment scrolls to the top only when the stored tab is 0; VideoListFragment
     * does the same for tab 1.
     */
    public void onEvent(EventModels.PageHolder holder) {
        if(holder.page == 1) {
            int lastSelectedTab = AppPreferences.getVideoLastSelectedTab();
            if(lastSelectedTab == 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }
}
