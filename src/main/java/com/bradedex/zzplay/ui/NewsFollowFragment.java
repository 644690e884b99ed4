/*
 * Shows a scrolling list of play entries that pulls newer entries on refresh and older ones on
 * load more. Every load posts an EventModels.PlayMessageRefresh on the EventBus, and onEvent
 * applies it to the shared playItems list by event code: 1 fills the list and picks list or empty
 * view, 2 prepends, and 3 appends. loadLazily uses the adapter and refresh layout built in
 * initViews, so it relies on initViews having run first. It then empties the list and starts a
 * refresh, and onRefresh sees the empty list and loads the first page.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.LazyLoadFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewsFollowFragment extends LazyLoadFragment implements PlayListAdapter.ItemClickListener {

    private RecyclerView recyclerView;
    /**
     * Created and handed to the adapter in loadLazily and null before that, which is why the
     * listeners check it for null; onEvent changes it in place and then notifies the adapter.
     */
    private List<PlayDataBundle> playItems;
    private PlayListAdapter adapter;
    private LinearLayout emptyView;

    private SmartRefreshLayout refreshLayout;

    /**
     * The result is not applied here: it is posted as code 1, and onEvent updates the list and the
     * views.
     */
    private void loadFirstPage() {
        PlayPresenter.loadLatestPlays(new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
            @Override
            public void onResult(boolean noError, List<PlayDataBundle> playMessages) {
                // noError is not passed on, here or in the refresh load below. A failed load
                // therefore reaches onEvent the same way as an empty page.
                EventBus.getDefault().post(new EventModels.PlayMessageRefresh(1, playMessages));
            }
        });
    }

    private void initRecyclerView(View contentView) {
        emptyView = contentView.findViewById(R.id.empty_view);

        recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PlayListAdapter(getContext());
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

    }

    private void initRefresh(final View contentView) {

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // A non-empty list asks only for entries before its first item; an empty list
                // falls back to loading the first page, which comes back as code 1.
                if (playItems != null && !playItems.isEmpty()) {
                    PlayDataBundle playDataBundle = playItems.get(0);
                    // Without a head entry, or with a msgId of 0 or below, there is nothing to
                    // query from, so the refresh spinner is just stopped.
                    if (playDataBundle != null && playDataBundle.userPlayData != null && playDataBundle.userPlayData.msgId > 0) {
                         PlayPresenter.loadPlaysBeforeMsg(playDataBundle.userPlayData.msgId, new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
                            @Override
                            public void onResult(boolean noError, List<PlayDataBundle> playMessages) {
                                EventBus.getDefault().post(new EventModels.PlayMessageRefresh(2, playMessages));
                            }
                        });
                    } else {
                        refreshLayout.finishRefresh();
                    }
                } else {
                    loadFirstPage();
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                if (playItems != null && !playItems.isEmpty()) {
                    // Load more is anchored on the last entry: if the list ends at msgId 57,
                    // loadPlaysFromMinId(57, ...) is requested and its result is appended as code
                    // 3.
                    PlayDataBundle followDataBundle = playItems.get(playItems.size()-1);
                    if (followDataBundle != null && followDataBundle.userPlayData != null && followDataBundle.userPlayData.msgId > 0) {
                        PlayPresenter.loadPlaysFromMinId(followDataBundle.userPlayData.msgId, new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
                            @Override
                            public void onResult(boolean noError, List<PlayDataBundle> playMessages) {
                                // On failure the footer is closed as failed and no event is
                                // posted, so the list stays as it was.
                                if (!noError) {
                                    refreshLayout.finishLoadMore(false);
                                    return;
                                }
                                EventBus.getDefault().post(new EventModels.PlayMessageRefresh(3, playMessages));
                            }
                        });
                    } else {
                        refreshLayout.finishLoadMore();
                    }
                } else {
                    // An empty list gives no last msgId to anchor on, so the footer is only
                    // closed.
                    refreshLayout.finishLoadMore();
                }
            }
        });
    }

    @Override
    public void onItemClick2(View itemView, int position) {
        // Positions outside the current list are ignored.
        if (position < 0 || position >= playItems.size()) {
            return;
        }
        PlayDataBundle playDataBundle = playItems.get(position);
        if (playDataBundle != null && playDataBundle.playData != null) {
            // The square button opens the card square and any other clicked view opens the play
            // room; both pass the entry's userPlayData along with its playData.
            if (itemView.getId() == R.id.to_square_button) {
                ((MainActivity)getActivity()).openCardSquare(playDataBundle.playData, null, playDataBundle.userPlayData);
            } else {
                ((MainActivity)getActivity()).openPlayRoomWithShare(playDataBundle.playData, null, playDataBundle.userPlayData);
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_news_follow;
    }

    @Override
    public void initViews(View view) {
        initRecyclerView(view);
        initRefresh(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onEvent receives posts only between onCreate
        // and onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void loadLazily() {
        super.loadLazily();

        // Each lazy load starts from a new empty list, so the autoRefresh below takes the
        // empty-list branch of onRefresh and loads the first page.
        playItems = new ArrayList<>();
        adapter.setData(playItems);
        refreshLayout.autoRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /* Eventbus */
    public void onEvent(final EventModels.PlayMessageRefresh refreshModel) {
        // Code 1 appends to the current list and then decides visibility: after a failed or empty
        // first load the list holds 0 entries, so the empty view replaces the list.
        if (refreshModel.eventCode == 1) {
            refreshLayout.finishRefresh();

            List<PlayDataBundle> newMessages = refreshModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                playItems.addAll(refreshModel.playMessages);
            }

            if (playItems != null && !playItems.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (refreshModel.eventCode == 2) {
            // Code 2 prepends the whole batch in its own order: a list [A, B] with new entries [X,
            // Y] becomes [X, Y, A, B]. An empty batch only stops the spinner.
            refreshLayout.finishRefresh();

            List<PlayDataBundle> newMessages = refreshModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                playItems.addAll(0, refreshModel.playMessages);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (refreshModel.eventCode == 3) {

            List<PlayDataBundle> newMessages = refreshModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                // Only a non-empty page closes load more normally; a null or empty page marks the
                // list as having no more data.
                refreshLayout.finishLoadMore();
                playItems.addAll(refreshModel.playMessages);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
        }
    }
}
