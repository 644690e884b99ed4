/*
 * Lists the users the current user follows, asking PlayPresenter.loadUserInfoList for them by the
 * presenter's user number. onCreate registers with EventBus, builds the views and then calls
 * loadFollowers, in that order, so the activity is subscribed before the load can post its result.
 * On success the load posts an EventModels.UserInfoList built from DataRepository, which onEvent
 * receives to reverse the list, swap it into the adapter and choose between the list and the empty
 * view; on failure a non-cancelable dialog closes the activity. Tapping an item's count view opens
 * OthersActivity for that user, and onDestroy unregisters to pair with the registration.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ErrorMessages;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.RoundingParams;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.ui.adapter.UserInfoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FollowActivity extends BaseActivity implements View.OnClickListener,UserInfoAdapter.OnItemClickListener{

    private RecyclerView fansRecyclerView;
    private UserInfoAdapter adapter;
    private Animation alphaAnimation;
    private Toolbar toolbar;
    private StickyHeaderDecoration itemDecoration;
    /**
     * Replaced wholesale: loadFollowers creates a new list and onEvent swaps in the event's list;
     * onItemClick indexes into whichever is current, so it has to match what the adapter shows.
     */
    private List<UserInfoData> userList;
    private LinearLayout emptyView;
    private TextView emptyTextChinese;
    private TextView emptyTextJapanese;
    private TextView toolbarTitle;

    private void initViews() {

        emptyView = (LinearLayout) findViewById(R.id.empty_view);

        emptyTextChinese = (TextView) findViewById(R.id.empty_text_ch);
        emptyTextJapanese = (TextView) findViewById(R.id.empty_text_jp);

        emptyTextChinese.setText("关注的人不需要太多，几个足矣。");
        emptyTextJapanese.setText("フォローしている人が少なくても、十分です。");

        // The empty view starts hidden; onEvent decides between it and the list once data arrives.
        emptyView.setVisibility(View.GONE);

        adapter = new UserInfoAdapter(this,userList,10001);
        adapter.setOnItemClickListener(this);
        adapter.replaceData(userList);

        RoundingParams rp = new RoundingParams();
        rp.setRoundAsCircle(true);

        fansRecyclerView = (RecyclerView) findViewById(R.id.fans_recyclerview);

        itemDecoration = new StickyHeaderDecoration(adapter);
        fansRecyclerView.setAdapter(adapter);
        fansRecyclerView.addItemDecoration(itemDecoration);
        fansRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_action);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("关注");

        // 设置 ToolBar 为 ActionBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because toolbar_title carries the text; the up arrow
        // enabled below is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View actionBarShadow = findViewById(R.id.toolbar_shadow);
        actionBarShadow.setVisibility(View.GONE);
        // The toolbar shadow is shown only below Lollipop and stays hidden from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionBarShadow.setVisibility(View.VISIBLE);
        } else {
            actionBarShadow.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * The callback never updates the adapter directly; success is forwarded through EventBus to
     * onEvent.
     */
    private void loadFollowers() {
        userList = new ArrayList<>();

        PlayPresenter.loadUserInfoList(this, PresenterHolder.getPresenter().getUserNumber(), userList, new PlayPresenter.ResultCallback() {
            @Override
            public void onResult(boolean succ) {
                if (succ) {
                    EventBus.getDefault().post(new EventModels.UserInfoList(DataRepository.getAllUserInfos()));
                } else {
                    // Failure shows the code and localized text from ErrorMessages; the dialog
                    // cannot be dismissed by back or outside taps, and its only button closes the
                    // activity.
                    String error = ErrorMessages.getLocalizedError();
                    int errorCode = ErrorMessages.getErrorCode();
                    new MaterialDialog.Builder(FollowActivity.this)
                            .title("通信错误，请稍后重试")
                            .content(AppUtil.buildErrorMessage(errorCode, error))
                            .negativeText("确定")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only clicks on the count view inside an item act; the bounds check guards against a
        // position that no longer fits userList after a data swap.
        if(view.getId() == R.id.item_user_info_count){
            if((position >=0) && (position < userList.size())){
                UserInfoData userInfo = userList.get(position);
                // Users without an id are skipped, since OthersActivity is given the id and gender
                // as extras.
                if(userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())){

                    Intent i = new Intent(this,OthersActivity.class);
                    i.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID",userInfo.getUserId());
                    i.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER",userInfo.getUserGender());
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the back button is registered with this listener in initViews.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_count);
        setShareCheckEnabled(true);
        EventBus.getDefault().register(this);
        initViews();
        loadFollowers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Called by EventBus for UserInfoList events posted while registered, including the one
     * loadFollowers posts on success.
     */
    public void onEvent(EventModels.UserInfoList event) {
        userList = (List<UserInfoData>) event.users;
        // Reverses the event's list in place, so the order shown is the opposite of
        // DataRepository's: [A, B, C] is shown as C, B, A.
        Collections.reverse(userList);
        // An empty result hides the list and shows the empty-state text; the adapter keeps
        // whatever it held before.
        if (userList != null && !userList.isEmpty()) {
            fansRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (adapter != null) {
                adapter.setData(userList);
            }
        } else {
            fansRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen; the item is still passed on to the superclass.
        if(id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
