/*
 * Lists the users returned by PlayPresenter.loadReversedUserInfos under a fans title and opens a
 * user's profile from the list. The load result travels over the EventBus as a UserListHolder to
 * onEvent, which either hands the list to the adapter or shows the empty view. For that reason the
 * activity registers with the bus in onCreate before loading and unregisters in onDestroy. A
 * failed load shows a dialog that closes only through its button, and that button finishes the
 * activity; clipboard share checks from BaseActivity are enabled here.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.RoundingParams;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.adapter.UserInfoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;

import de.greenrobot.event.EventBus;

import app.network.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

public class FansActivity extends BaseActivity implements View.OnClickListener, UserInfoAdapter.OnItemClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private UserInfoAdapter adapter;
    private StickyHeaderDecoration itemDecoration;
    private Animation alphaAnimation;

    private List<UserInfoData> userList;
    private TextView toolbarTitle;
    private LinearLayout emptyView;
    private TextView emptyTextChinese;
    private TextView emptyTextJapanese;

    /**
     * The success path only posts the list and leaves all view updates to onEvent.
     */
    private void loadFans() {
        userList = new ArrayList<>();
        PlayPresenter.loadReversedUserInfos(this, new PlayPresenter.DataCallback<List<UserInfoData>>() {
            @Override
            public void onResult(boolean result, List<UserInfoData> userInfoModel) {
                if (result) {
                    EventBus.getDefault().post(new EventModels.UserListHolder(userInfoModel));
                } else {
                    // The error text and code are read from ErrorMessages right after the failure
                    // and combined by AppUtil into the dialog content.
                    String error = ErrorMessages.getLocalizedError();
                    int errorCode = ErrorMessages.getErrorCode();
                    (new MaterialDialog.Builder(FansActivity.this))
                            .title("通信错误，请稍后重试")
                            .content(AppUtil.buildErrorMessage(errorCode, error))
                            .negativeText("确定")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Closing the error dialog leaves the screen rather than
                                    // keeping an empty list.
                                    FansActivity.this.finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }
            }
        });
    }

    private void initViews() {
        emptyView = (LinearLayout)findViewById(R.id.empty_view);
        emptyTextChinese = (TextView)findViewById(R.id.empty_text_ch);
        emptyTextJapanese = (TextView)findViewById(R.id.empty_text_jp);

        emptyTextChinese.setText("孤独是暂时的，尽情享受当下。");
        emptyTextJapanese.setText("孤独は一時的で、今を存分に楽しむ。");
        // The empty view stays hidden until a response arrives, so it does not flash during
        // loading.
        emptyView.setVisibility(View.GONE);
        adapter = new UserInfoAdapter(this, userList, 10003);
        adapter.setOnItemClickListener(this);
        adapter.replaceData(userList);
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        recyclerView = (RecyclerView) findViewById(R.id.fans_recyclerview);
        // The sticky header decoration is built from the adapter, so it has to be created after
        // the adapter.
        itemDecoration = new StickyHeaderDecoration(adapter);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_action);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("粉丝");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The system title is hidden because the separate toolbar_title TextView shows the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The toolbar shadow view is visible only before Lollipop and hidden on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only taps on the item's count view react. The position is checked against userList, the
        // same list last given to the adapter, and entries without a user id are skipped.
        if (view.getId() == R.id.item_user_info_count) {
            if (position >= 0 && position < userList.size()) {
                UserInfoData userInfo = userList.get(position);
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
                    Intent intent = new Intent(FansActivity.this, OthersActivity.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", userInfo.getUserId());
                    // The target's user id and gender are what OthersActivity receives.
                    intent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", userInfo.getUserGender());
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The custom back button closes the screen just as the toolbar up arrow does.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_count);
        setShareCheckEnabled(true);
        // Registration comes before loadFans so that a posted user list always has a subscriber.
        EventBus.getDefault().register(this);
        initViews();
        loadFans();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces userList with the posted list, so onItemClick indexes the same data the adapter
     * shows. A null or empty list hides the RecyclerView and shows the empty view instead.
     */
    public void onEvent(EventModels.UserListHolder event) {
        userList = (List<UserInfoData>) event.users;
        if (userList != null && !userList.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setData(userList);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen, but the return value still comes from the superclass because
            // the switch only breaks.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
