/*
 * Shows a vertical list of play cards and routes taps, deletions and EventBus events to the list,
 * its adapter and other screens. onCreate registers for events, onCreateView builds the card list
 * and then the adapter around it, and onResume starts a network sync when the list is empty or
 * older than thirty minutes. A successful sync comes back as a PlayMessageList event, which
 * reloads the cards from PlayPresenter. Other events insert cards at the top, swap a card's
 * record, remove or add adapter items, scroll to the top, control video playback or open detail
 * screens. playCards and isFullScreen are the state shared across these paths.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.ShareInfo;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.player.tool.ClickThrottle;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;
import com.bradedex.zzplay.ui.adapter.PlayVideoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListFragment extends Fragment
implements PlayListAdapter.ItemClickListener, PlayListAdapter.FullScreenListener {

    private RecyclerView recyclerView;
    private PlayListAdapter adapter;
    /**
     * Cards shown in the list, with the newest at index 0; in play mode, adapter positions are
     * shifted from these indexes by the adapter's local item count.
     */
    private List<PlayDataBundle> playCards;
    /**
     * Decoration built around the adapter and added to the RecyclerView in initRecyclerView.
     */
    private StickyHeaderDecoration swipeHelper;
    /**
     * Share entries whose cast likes are refreshed on each UserInfoList event; the list starts
     * empty in initRecyclerView.
     */
    private List<VideoShareInfo> shareInfos;
    private PlayVideoAdapter adapterHelper;
    /**
     * True from the launch of the full-screen player until its result returns; while it is set,
     * ActionEvent stops the video instead of pausing it.
     */
    public boolean isFullScreen = false;

    /**
     * Request code for the full-screen player; onActivityResult restores playback only for this
     * code.
     */
    public static final int REQUEST_FULL_SCREEN = 1000;

    /**
     * New messages go in front, so playCards index 0 holds the newest. The adapter offset starts
     * at getLocalItemCount because adapter positions count the local cards ahead of the play cards.
     */
    private void addMessagesAtTop(List<PlayDataBundle> messages) {
        playCards.addAll(0, messages);
        adapter.notifyItemRangeInserted(adapter.getLocalItemCount(), messages.size());

        // The list scrolls to the new top only while the fragment is visible.
        if (isVisible()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void confirmDeleteCard(int position) {
        // An out-of-range position gives a null target, so the dialog still shows but confirming
        // does nothing.
        final PlayDataBundle target = position >= 0 && position < playCards.size() ? playCards.get(position) : null;
        new MaterialDialog.Builder(getActivity())
                .content("是否删除该卡片")
                .positiveText("删除卡片")
                .negativeText("取消")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The card is found again by its record id, since a reload while the dialog
                        // is open makes new card objects.
                        if (target == null || target.playMeta == null) return;
                        PlayRecord homePageData = target.playMeta;
                        // The record is deleted from storage first, then the first in-memory card
                        // with the same record id is dropped, then the record's share code is
                        // removed.
                        DataRepository.deleteHomePage(homePageData);
                        for (int i = 0; i < playCards.size(); i++) {
                            PlayRecord meta = playCards.get(i).playMeta;
                            if (meta != null && meta.getId().equals(homePageData.getId())) {
                                playCards.remove(i);
                                break;
                            }
                        }
                        AppPreferences.removeShareCode(homePageData.getShareCode());
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Replaces all cards with the presenter's current list; a null list leaves the cards
     * unchanged, while an empty list clears them.
     */
    private void refreshFromCache() {
        List<PlayDataBundle> streams = PlayPresenter.getPlayList();
        if (streams != null) {
            playCards.clear();
            playCards.addAll(streams);
            adapter.notifyDataSetChanged();
        }
    }

    private void fetchPlayListIfStale() {
        // A refresh is needed when there are no cards or the last request is more than 1800000 ms
        // (30 minutes) old; a request made 31 minutes ago triggers a new sync.
        boolean needRefresh = playCards == null || playCards.isEmpty();
        needRefresh = needRefresh || (System.currentTimeMillis() - AppPreferences.getRequestHomePlayDataTime() > 1800000L);
        if (needRefresh) {
            PlayPresenter.syncDailyPlays(new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
                @Override
                public void onResult(boolean success, List<PlayDataBundle> data) {
                    // The time is stored whether or not the sync succeeded, so after a failed sync
                    // the next try waits 30 minutes unless the list is empty.
                    AppPreferences.setRequestHomePlayDataTime(System.currentTimeMillis());
                    if (success) {
                        // The result is posted as an event; this fragment's PlayMessageList
                        // handler then reloads from PlayPresenter rather than using data directly.
                        EventBus.getDefault().post(new EventModels.PlayMessageList(data));
                    }
                }
            });
        }
    }

    private void loadPlayList() {
        // initRecyclerView hands this list to the adapter, so it must be built first; onCreateView
        // keeps that order.
        playCards =  new ArrayList<>();

        importHomePlayList();
        List<PlayDataBundle> streams = PlayPresenter.getPlayList();

        // Hot plays are used only when the presenter's play list is null or empty; if both are
        // empty, the list starts with no cards.
        if (streams != null && streams.size() > 0) {
            playCards.addAll(streams);
        } else {
            List<PlayDataBundle> datas = PlayPresenter.getHotPlays();
            if (datas != null && datas.size() > 0) {
                playCards.addAll(datas);
            }
        }
    }

    private void initRecyclerView(View rootView) {
        recyclerView  = (RecyclerView) rootView. findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        shareInfos = new ArrayList<>();
        adapter = new PlayListAdapter(getContext(), recyclerView, 1);
        adapter.setItemClickListener(this);
        adapter.setFullScreenListener(this);
        swipeHelper = new StickyHeaderDecoration(adapter);
        adapter.setData(playCards);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(swipeHelper);

         ((androidx.recyclerview.widget.SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Every scroll callback attaches the RecyclerView to the adapter again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(adapter != null) {
                    adapter.attachRecyclerView(recyclerView);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
    }

    private void importHomePlayList(){
        // Seeding runs only while the first-load flag is set.
        if (!AppPreferences.isFirstLoadPresetPlayDataState()) {
            return;
        }

        String plist = AppUtil.readRawResource(R.raw.home_area);
        try {
            JSONObject joList = new JSONObject(plist);
            JSONArray jdList = joList.getJSONArray("home_play_list");
            for (int i = 0; i < jdList.length(); i++) {
                JSONObject jd = jdList.getJSONObject(i);
                // load home play
                PlayData playData = new PlayData();
                playData.setPlayId(jd.getInt("play_id"));
                playData.setPlayKey(jd.getString("play_key"));
                playData.setPlayDisplayData(jd.getString("play_display_data"));
                // Each preset play is stored, then a home page record tagged "hot" and dated today
                // as yyyyMMdd points to it by play id.
                DataRepository.savePlay(playData);
                // record as homePage card
                PlayRecord homePage = new PlayRecord();
                homePage.setPlayId(playData.getPlayId());
                homePage.setTimestamp(AppUtil.formatDate("yyyyMMdd"));
                homePage.setTag("hot");
                DataRepository.saveHomePage(homePage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag is cleared even after a JSON error, so entries saved before the failing one
        // stay and the import is not retried.
        AppPreferences.setFirstLoadPresetPlayDataState(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Staleness is checked every time onResume runs, not only once at creation.
        fetchPlayListIfStale();
    }

    @Override
    public void onFullScreen(String uri, int position, int duration, boolean isPlaying) {
        // Passes the uri, playback position, duration and playing state to the full-screen
        // activity; onActivityResult reads the same keys back.
        Intent intent = new Intent(getContext(), VideoFullScreenActivity.class);
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_PATH", uri);
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", position);
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", duration);
        intent.putExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", isPlaying);
        startActivityForResult(intent, REQUEST_FULL_SCREEN);
        isFullScreen = true;
    }

    @Override
    public void onItemClick2(View view, int position) {
        if (!ClickThrottle.canClick()) return;
        // In play mode, adapter positions count local items ahead of the cards: with 2 local
        // items, adapter position 5 is playCards index 3.
        int listPosition = adapter.isPlayMode() ? position - adapter.getLocalItemCount() : position;
        switch (view.getId()) {
            case R.id.enterPlayRoomBtn: {
                if (listPosition >= 0 && listPosition < playCards.size()) {
                    PlayDataBundle vis = playCards.get(listPosition);
                    PlayData playData = vis.playData;
                    PlayRecord meta = vis.playMeta;
                    // The room and square buttons act only for cards whose record is tagged
                    // "share_zzv"; other cards ignore these taps.
                    if (meta != null &&
                            "share_zzv".equals(meta.getTag())) {
                        ((MainActivity) getActivity()).openPlayRoomWithShare(playData, null, null);
                    }
                }
                break;
            }
            case R.id.enterPlaySquareBtn:
                if (listPosition >= 0 && listPosition < playCards.size()) {
                    PlayDataBundle vis = playCards.get(listPosition);
                    PlayData playData = vis.playData;
                    PlayRecord meta = vis.playMeta;
                    if (meta != null &&
                            "share_zzv".equals(meta.getTag())) {
                        ((MainActivity) getActivity()).openCardSquareWithMsgIds(playData, null, null, vis.playMeta.getMsgIdList());
                    }
                }
                break;
            case R.id.iv_closeBtn:
                // confirmDeleteCard does its own range check, so listPosition is passed on
                // unchecked.
                confirmDeleteCard(listPosition);
                break;
            default: {
                if (listPosition >= 0 && listPosition < playCards.size()) {
                    PlayDataBundle vis = playCards.get(listPosition);
                    PlayData playData = vis.playData;
                    PlayRecord meta = vis.playMeta;
                    ShareInfo linkShare = null;
                    // The share info is null when the card has no record; to_square_button opens
                    // the card square, and any other id opens the play room.
                    if (meta != null) linkShare = meta.getShareInfo();
                    if(view.getId() == R.id.to_square_button) {
                        ((MainActivity) getActivity()).openCardSquare(playData, linkShare, null);
                    } else {
                        ((MainActivity) getActivity()).openPlayRoomWithShare(playData, linkShare, null);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the full-screen request is handled here; results for request 6 from the
        // TypedPayload handler go only to super.
        if (requestCode == REQUEST_FULL_SCREEN) {
            isFullScreen = false;
            if (data != null) {
                // Missing extras default to not playing and 0.
                boolean isPlaying = data.getBooleanExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_IS_PLAYING", false);
                int position = data.getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_POSITION", 0);
                int duration = data.getIntExtra("com.bradedex.zzplay.VAL_FULL_SCREEN_DURATION", 0);
                adapter.updatePlayback(isPlaying, position, duration);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEvent handlers run only between the two
        // calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play, container, false);

        loadPlayList();
        initRecyclerView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event's list is only checked for content; the cards themselves are reloaded from the
     * presenter.
     */
    public void onEvent(EventModels.PlayMessageList event){
        if( event == null ) return;
        List<PlayDataBundle> messages = event.playMessages;
        if( messages == null || messages.isEmpty() ) return;
        refreshFromCache();
    }

    public void onEvent(EventModels.PlayMessageBox event){
        if ( null != event.playMessage ){
            List<PlayDataBundle> messages = new ArrayList<>();
            messages.add(event.playMessage);
            addMessagesAtTop(messages);
        }
    }

    public void onEvent(EventModels.HomePageHolder event) {
        if ( null == event.homePageData ) {
            return;
        }
        // There is no break, so every card with a matching record id gets the new record and is
        // redrawn, its index shifted by the local item count in play mode.
        for(int i = 0; i < playCards.size(); i++ ){
            PlayDataBundle card = playCards.get(i);
            if( null == card ) continue;
            PlayRecord meta = card.playMeta;
            if (  null == meta || !meta.getId().equals(event.homePageData.getId())) {
                continue;
            }
            card.playMeta = event.homePageData;
            adapter.notifyItemChanged(adapter.isPlayMode() ? i + adapter.getLocalItemCount() : i);
        }
    }

    public void onEvent(EventModels.PageHolder event) {
        if (event.page == 0 ) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void onEvent(final EventModels.PlaySkipEvent event) {
        recyclerView.scrollToPosition(0);
    }

    public void onEvent(final EventModels.UserInfoList event) {
        boolean hasUpdate = false;
        // Null entries are skipped, and the adapter is redrawn only when at least one entry was
        // refreshed.
        for (VideoShareInfo share : shareInfos) {
            if (share != null) {
                share.refreshCastLikes();
                hasUpdate = true;
            }
        }

        if (hasUpdate) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onEvent(EventModels.ActionEvent event) {
        // While full screen, the adapter's video is stopped; otherwise the current one is paused.
        // A null adapter does nothing in either case.
        if (event.action == 2) {
            if (isFullScreen) {
                if (null != adapter) {
                    adapter.stopVideo();
                    return;
                }
            }
            if (null != adapter) adapter.pauseCurrentVideo();
        }
    }

    public void onEvent(EventModels.ItemTypeHolder event) {
        // This handler also receives the ItemTypeHolder that the TypedPayload handler posts for
        // expired messages, so the adapter removes that card.
        adapter.onEventRemoveItem(event);
    }

    public void onEvent(EventModels.TypedPayload event) {
        // Types 15 and 18 share one path and type 19 has another; both first reject expired
        // messages by showing a toast and posting an ItemTypeHolder carrying the type and note.
        if (event.type == 15
                || event.type == 18) {
            if(null == event.json) return;
            String lastValidDay = event.json.optString("last_valid_day");
            if (!CustomCardUtil.isLastValidDayNotPassed(lastValidDay)) {
                AppUtil.showToast("消息已过期");
                EventModels.ItemTypeHolder holder = new EventModels.ItemTypeHolder(event.type);
                holder.text = event.note;
                EventBus.getDefault().post(holder);
                return;
            }

            String msgType = event.json.optString("msg_type");
            // optString gives "" for a missing key, so equals never sees null; only "image_list"
            // opens the intro screen.
            if (msgType.equals("image_list")) {
                Intent intent = new Intent(getContext(), ActivityClassIntro.class);
                intent.putExtra("com.bradedex.zzplay.VAL_MSG_DETAIL", event.json.optString("msg_detail"));
                intent.putExtra("com.bradedex.zzplay.VAL_SMALL_CARD_TAG", event.note);
                intent.putExtra("com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE", event.type);
                startActivityForResult(intent, 6);
            }
        } else if (event.type == 19) {
            if(null == event.json) return;
            String lastValidDay = event.json.optString("last_valid_day");
            if (!CustomCardUtil.isLastValidDayNotPassed(lastValidDay)) {
                AppUtil.showToast("消息已过期");
                EventModels.ItemTypeHolder holder = new EventModels.ItemTypeHolder(event.type);
                holder.text = event.note;
                EventBus.getDefault().post(holder);
                return;
            }

            String msgType = event.json.optString("msg_type");
            if (msgType.equals("url")) {
                // The user number is copied to the clipboard as a decimal string before the web
                // page opens.
                int code = PresenterHolder.getPresenter().getUserNumber();
                AppUtil.copyToClipboard(String.format("%d", code));
                Intent intent = new Intent(getContext(), ActivityWebPage.class);
                intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", event.title);
                intent.putExtra("com.bradedex.zzplay.VAL_SURVEY_URL", event.json.optString("page_url"));
                startActivityForResult(intent, 6);
            }
        }
    }

    public void onEvent(EventModels.JsonHolder event) {
        try {
            JSONObject object = event.json;
            String extraTag = object.optString("card_tag");
            String cardType = object.optString("card_type");
            String title = object.optString("main_title");
            String subTitle = object.optString("sub_title");
            EventModels.ItemDetail detail = new EventModels.ItemDetail();
            detail.type = CustomCardUtil.cardTypeToItemType(cardType);
            detail.title = title;
            detail.subtitle = subTitle;
            // getJSONObject throws when "extraData" is missing or not an object; the catch then
            // logs the error and no card is added, as also happens when json is null.
            detail.json =  object.getJSONObject("extraData");
            detail.note = extraTag;
            adapter.onEventAddItem(detail);
        } catch (Exception e  ) {
            AppUtil.logDebug("Unexpected: extras is not a valid json" + e.getMessage());
        }
    }
}
