/*
 * The card square: every user's dubbing of one play as cards (SquareCardAdapter over get_play_msg_list),
 * the user's own card first, then the given messages, the followed users' and the board, under sticky
 * headers. In select mode the user picks one message for each role and enters the room to dub with them.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.play.presenter.DialogPresenter;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.ShareInfo;
import com.bradedex.zzplay.ui.adapter.SquareCardAdapter;
import com.bradedex.zzplay.ui.widget.RecyclerTouchListener;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

public class CardSquareActivity extends BaseActivity implements SquareCardAdapter.OnItemClickListener,
        RecyclerTouchListener.OnItemClickListener, View.OnClickListener {

    public static final String VAL_PLAY_DATA = "com.bradedex.zzplay.VAL_PLAY_DATA";
    public static final String VAL_SHARE_INFO = "com.bradedex.zzplay.VAL_SHARE_INFO";
    public static final String VAL_USER_PLAY_DATA = "com.bradedex.zzplay.VAL_USER_PLAY_DATA";
    public static final String VAL_SPECAIL_MSG_ID_LIST = "com.bradedex.zzplay.VAL_SPECAIL_MSG_ID_LIST";

    private PlayData playData;
    private ShareInfo shareInfo;
    private UserPlayData userPlayData;
    private ArrayList<Integer> msgIds;
    private DialogPresenter script;
    private SquareCardAdapter adapter;
    // The adapter keeps this list itself; the presenter's own list is emptied once its callback returns.
    private final ArrayList<GroupMessageItem> messages = new ArrayList<>();
    private StickyHeaderDecoration decoration;
    private SmartRefreshLayout refreshLayout;
    private TextView selectButton;
    private View playWithButton;
    private boolean selectMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_square);
        Intent intent = getIntent();
        playData = intent.getParcelableExtra(VAL_PLAY_DATA);
        shareInfo = intent.getParcelableExtra(VAL_SHARE_INFO);
        userPlayData = intent.getParcelableExtra(VAL_USER_PLAY_DATA);
        msgIds = intent.getIntegerArrayListExtra(VAL_SPECAIL_MSG_ID_LIST);
        if (msgIds == null && userPlayData != null) {
            // A work opened from someone's page is shown among the given messages.
            msgIds = new ArrayList<>(Arrays.asList(userPlayData.msgId));
        }

        // DialogPresenter names no encrypted script of its own, so the square reads the json.dat that
        // openCardSquare downloaded, with the play's key.
        script = new DialogPresenter(playData.getBaseUrl(), playData.getPlayKey());
        try {
            String text = AppUtil.readFileText(PlayPresenter.getCachePath(playData.getJsonUrl()));
            script.parseData(new JSONObject(DialogPresenter.decrypt(text, playData.getPlayKey())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.toolbar_title)).setText(playData.getTitle());
        selectButton = findViewById(R.id.card_square_select_btn);
        selectButton.setOnClickListener(this);
        playWithButton = findViewById(R.id.card_square_play_with_btn);
        playWithButton.setOnClickListener(this);
        playWithButton.setVisibility(View.GONE);

        adapter = new SquareCardAdapter(this, script);
        adapter.setOnItemClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        decoration = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(decoration);
        RecyclerTouchListener touchListener = new RecyclerTouchListener(recyclerView, decoration);
        touchListener.setOnItemClickListener(this);
        recyclerView.addOnItemTouchListener(touchListener);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(layout -> loadMore());
        loadMessages();
    }

    private void loadMessages() {
        PlayPresenter.loadGroupMessages(this, true, playData.getPlayId(), "need_follow", msgIds, 0, "",
                (success, list) -> {
                    messages.clear();
                    messages.addAll(list);
                    if (messages.isEmpty() || !"mine".equals(messages.get(0).cardType)) {
                        // Position 0 is always the user's own card; before a first recording it offers
                        // to start one.
                        messages.add(0, new GroupMessageItem(AppPreferences.getUserName(),
                                PresenterHolder.getPresenter().getUserGender(), 0,
                                PresenterHolder.getPresenter().getUserNumber(), 0, "", 0, 0, null, 0, "mine"));
                    }
                    int firstFollow = AppPreferences.getCardSquareFirstFollow();
                    if (AppPreferences.getCardSquareFollowCount() == 0 && firstFollow <= messages.size()) {
                        // The followed users' group keeps one row, a card saying nobody is followed.
                        messages.add(firstFollow, new GroupMessageItem("", 0, 0, 0, 0, "", 0, 0, null, 0,
                                "empty_follow"));
                    }
                    adapter.setMessages(messages);
                    if (!success) {
                        AppUtil.showToast("通信错误，请稍后重试");
                    }
                });
    }

    /** The next page of the board goes on after its last card. */
    private void loadMore() {
        GroupMessageItem last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        if (last == null || !"board".equals(last.cardType)) {
            refreshLayout.finishLoadMoreWithNoMoreData();
            return;
        }
        PlayPresenter.loadGroupMessages(this, false, playData.getPlayId(), "drap_up", null, last.msgId,
                last.msgTime, (success, list) -> {
                    if (!success) {
                        refreshLayout.finishLoadMore(false);
                        AppUtil.showToast("通信错误，请稍后重试");
                        return;
                    }
                    if (list.isEmpty()) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                        return;
                    }
                    int start = messages.size();
                    messages.addAll(list);
                    adapter.notifyItemRangeInserted(start, list.size());
                    refreshLayout.finishLoadMore();
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.card_square_select_btn) {
            setSelectMode(!selectMode);
        } else if (v.getId() == R.id.card_square_play_with_btn) {
            if (adapter.getSelectedCount() == 0) {
                AppUtil.showToast("请选择一起配音的作品");
                return;
            }
            ShareInfo selected = new ShareInfo();
            selected.setMsgIds(adapter.getSelectedMessageIds());
            selected.setMsgItems(new ArrayList<>(adapter.getSelectedMessages()));
            openPlayRoom(playData, selected, userPlayData, null, true, false);
        }
    }

    private void setSelectMode(boolean on) {
        selectMode = on;
        adapter.flagged = on;
        adapter.initSelection();
        adapter.setSelectMode(on);
        selectButton.setText(on ? "取消" : "选择");
        playWithButton.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }
        GroupMessageItem item = messages.get(position);
        if (selectMode) {
            // Only a sent work can be picked; the own card before a first recording holds none.
            if (item.msgId > 0) {
                toggleSelection(position);
            }
        } else if (position == 0) {
            openPlayRoomWithMessage(playData, shareInfo, userPlayData, item.msgId > 0 ? item : null);
        } else if (view.getId() == R.id.item_card_user_view && item.userId > 0) {
            Intent page = new Intent(this, OthersActivity.class);
            page.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", String.valueOf(item.userId));
            page.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", String.valueOf(item.gender));
            startActivity(page);
        }
    }

    /**
     * One message per role: a selected message takes the first role no message holds, and once every
     * role holds one no further message can be selected; deselecting frees its role.
     */
    void toggleSelection(int position) {
        int[] roles = adapter.selectedIndexes;
        int held = adapter.indexOfValue(roles, position);
        if (held >= 0) {
            roles[held] = -1;
        } else {
            int free = adapter.indexOfValue(roles, -1);
            if (free < 0) {
                AppUtil.showToast("每个角色只能选一个作品");
                return;
            }
            roles[free] = position;
        }
        adapter.toggleSelected(position);
        adapter.selectPosition(position);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The followed users' header folds and unfolds their cards.
        if (id == SquareCardAdapter.MESSAGE_TYPE_FINISHED) {
            boolean hidden = !AppPreferences.isCardSquareHidden();
            AppPreferences.setCardSquareHidden(hidden);
            decoration.clearHeaderCache();
            adapter.setHidden(hidden);
        }
    }
}
