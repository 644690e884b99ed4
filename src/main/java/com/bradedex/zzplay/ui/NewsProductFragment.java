/*
 * Shows a list of play entries with pull-to-refresh turned off, filled first from PlayPresenter's
 * local list or its latest page and extended with older pages on load more. Every load posts an
 * EventModels.PlayMessageUpdate on the EventBus, and onEvent applies it to the shared playItems
 * list by code: 1 appends and picks list or empty view, 2 prepends, and 3 appends. A second
 * onEvent takes a single PlayMessageHolder entry and replaces the item with the same msgId or
 * inserts it at the top. Views and adapter come from initViews, which loadLazily relies on.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.LazyLoadFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewsProductFragment extends LazyLoadFragment implements PlayListAdapter.ItemClickListener{

    private RecyclerView recyclerView;
    private List<PlayDataBundle> playItems;
    private PlayListAdapter adapter;
    /**
     * Looked up from the same id in both initViews2 and initRefresh.
     */
    private RefreshLayout refreshLayout;
    private LinearLayout emptyView;

    private void initViews2(View view) {
        emptyView = view.findViewById(R.id.empty_view);
        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        // Refresh is disabled, so load more at the bottom is the only gesture that fetches data.
        refreshLayout.setEnableRefresh(false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PlayListAdapter(getContext());
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        Button recordButton = view.findViewById(R.id.btn_record);
        // The record button hands control to MainActivity's first tab.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).selectFirstTab();
            }
        });
    }

    private void initRefresh(final View contentView) { // 上拉加载更多
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                if (playItems != null && playItems.size() > 0) {
                    // Anchored on the last entry's msgId: a list ending at msgId 57 requests
                    // loadPlaysByMinId(57, ...) and its result arrives as code 3.
                    PlayDataBundle playDataBundle = playItems.get(playItems.size()-1);
                    if (playDataBundle != null && playDataBundle.userPlayData != null && playDataBundle.userPlayData.msgId > 0) {
                        PlayPresenter.loadPlaysByMinId(playDataBundle.userPlayData.msgId, new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
                            @Override
                            public void onResult(boolean noError, List<PlayDataBundle> playMessages) {
                                // On failure the footer is closed as failed and nothing is posted,
                                // so the list is unchanged.
                                if (!noError) {
                                    refreshLayout.finishLoadMore(false);
                                    return;
                                }
                                EventBus.getDefault().post(new EventModels.PlayMessageUpdate(3, playMessages));
                            }
                        });
                    } else {
                        refreshLayout.finishLoadMore();
                    }
                } else {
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
            // Unlike the follow list, null is passed for both extra arguments, so no userPlayData
            // goes along.
            if (itemView.getId() == R.id.to_square_button) {
                ((MainActivity)getActivity()).openCardSquare(playDataBundle.playData, null, null);
            } else {
                ((MainActivity)getActivity()).openPlayRoomWithShare(playDataBundle.playData, null, null);
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_news_product;
    }

    @Override
    public void initViews(View view) {
        initViews2(view);
        initRefresh(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void loadLazily() {
        super.loadLazily();

        // Each lazy load starts from a new empty list, so code 1 fills it from scratch.
        playItems = new ArrayList<>();
        adapter.setData(playItems);

        // When login is required, the local list is skipped. Otherwise a non-empty local list is
        // sent as code 1, and the first page is only loaded when that list is null or empty.
        if (((MainActivity)getActivity()).isLoginRequired()) {
            loadFirstPage();
        } else{
            List<PlayDataBundle> playMessages = PlayPresenter.getLocalPlayList();
            if ( playMessages != null && playMessages.size() > 0) {
                EventBus.getDefault().post(new EventModels.PlayMessageUpdate(1, playMessages));
            } else {
                loadFirstPage();
            }
        }
    }

    /**
     * Pull-to-refresh is off here, so the first page is loaded directly. It comes back as code 1,
     * which shows the list or, when nothing came, the empty view.
     */
    private void loadFirstPage() {
        PlayPresenter.loadLatestPlays(new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
            @Override
            public void onResult(boolean noError, List<PlayDataBundle> playMessages) {
                EventBus.getDefault().post(new EventModels.PlayMessageUpdate(1, playMessages));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /* Eventbus */
    public void onEvent(final EventModels.PlayMessageUpdate updateModel) {
        // Code 1 appends any entries and then decides visibility: with 0 entries the empty view
        // replaces the list.
        if (updateModel.eventCode == 1) {
            refreshLayout.finishRefresh();
            List<PlayDataBundle> newMessages = updateModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                playItems.addAll(updateModel.playMessages);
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
        } else if (updateModel.eventCode == 2) {
            refreshLayout.finishRefresh();

            List<PlayDataBundle> newMessages = updateModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                // The batch is prepended in its own order and reported as a range at 0: three new
                // entries give notifyItemRangeInserted(0, 3).
                playItems.addAll(0, updateModel.playMessages);;
                if (adapter != null) {
                    adapter.notifyItemRangeInserted(0, updateModel.playMessages.size());
                }
            }
        } else if (updateModel.eventCode == 3) {
            List<PlayDataBundle> newMessages = updateModel.playMessages;
            if (newMessages != null && !newMessages.isEmpty()) {
                // Only a non-empty page closes load more normally; a null or empty page marks the
                // list as having no more data.
                refreshLayout.finishLoadMore();
                // The old size is read before addAll so the range starts at the first new row: 10
                // rows plus 5 new give notifyItemRangeInserted(10, 5).
                int oldsize = playItems.size();
                playItems.addAll(updateModel.playMessages);
                if (adapter != null) {
                    adapter.notifyItemRangeInserted(oldsize, updateModel.playMessages.size());
                }
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
        }
    }

    public void onEvent(final EventModels.PlayMessageHolder messageUpdateModel) {
        if (messageUpdateModel.playMessage != null && playItems != null) {
            // An incoming entry without userPlayData is matched by msgId 0, so it replaces the
            // first list entry whose msgId is 0.
            int itemMsgId = 0;
            if (messageUpdateModel.playMessage.userPlayData != null) {
                itemMsgId = messageUpdateModel.playMessage.userPlayData.msgId;
            }
            // Linear scan: the first entry with a matching msgId is replaced in place, and the
            // method returns so nothing else changes.
            for (int i = 0; i < playItems.size(); ++i) {
                if (playItems.get(i).userPlayData != null && playItems.get(i).userPlayData.msgId ==itemMsgId) {
                    playItems.set(i, messageUpdateModel.playMessage);
                    if (adapter != null) {
                        adapter.notifyItemChanged(i);
                    }
                    return;
                }
            }

            // With no match the entry is added as the new top row.
            playItems.add(0, messageUpdateModel.playMessage);
            if (adapter != null) {
                adapter.notifyItemInserted(0);
            }
        }
    }
}
