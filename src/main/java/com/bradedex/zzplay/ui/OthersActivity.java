/*
 * Shows another user's profile page. onCreate reads the target id and gender from the intent,
 * builds the views and the collapsing toolbar, then asks PlayPresenter for the profile and the
 * plays. The profile callback fills the header and uses the open level to choose which plays to
 * show. That callback and the load-more listener both pass their pages through onEvent, which
 * appends them to the shared playList that the adapter displays. The follow button runs a
 * RetryingTask that calls the presenter, then updates the stored follow ids and the saved
 * UserInfoData, and posts the new list on EventBus.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.player.tool.ClickThrottle;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import app.network.AppHelper;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile screen for another user: header counts, avatar, follow toggle and a paged list of that
 * user's plays, each page handed to onEvent as a PlayMessageResult.
 */
public class OthersActivity extends BaseActivity implements View.OnClickListener, PlayListAdapter.ItemClickListener {
    /**
     * Id of the profile being shown, or 0 when the intent carries no id string. It is used for the
     * avatar URI, the play requests and the follow calls.
     */
    private int targetUserId;
    private Toolbar toolbar;
    private ImageView followButton;
    private LinearLayout backgroundLayout;
    private LinearLayout bodyBgView;
    /**
     * Last app-bar state seen by the offset listener. It starts as null, so the first offset
     * callback always sets it.
     */
    private CollapsingToolbarLayoutState collapseState;

    private TextView toolbarTitle;
    private LinearLayout toolbarLayout;
    private SimpleDraweeView toolbarImage;
    private FrameLayout backButton;

    private CollapsingToolbarLayout collapsingToolbar;
    private RecyclerView recyclerView;
    private PlayListAdapter adapter;
    private SmartRefreshLayout refreshLayout;

    private TextView likeCountView;
    private TextView followCountView;
    private TextView fansCountView;
    private SimpleDraweeView avatarView;
    private TextView nameView;
    private TextView signView;
    private TextView tabTitleView;
    private LinearLayout emptyView;
    private TextView emptyText;

    /**
     * Drawable id of the header background. initViews sets it before initToolbar decodes it for
     * the Palette.
     */
    private int backgroundRes;
    /**
     * Gender code used to build the avatar URI. It is 0 when the intent has no gender, 1 when the
     * value is not a number, and it is replaced by the profile's gender once that loads.
     */
    private int gender;

    /**
     * Last profile returned by loadUserPlays.
     */
    private UserProfile userData;
    /**
     * Stored row for the target user. toggleFollow fills it when following, or reads it back from
     * the repository when unfollowing.
     */
    private UserInfoData userInfo;
    /**
     * Passed to the adapter by reference in initViews, so appending here and then calling
     * notifyDataSetChanged is how the list updates. Its last item supplies the msgId cursor for
     * load-more.
     */
    private List<PlayDataBundle> playList;
    private Animation alphaAnimation;
    private Animation titleInAnimation;
    private Animation titleOutAnimation;
    /**
     * Holds the action the next tap performs, not the current relation. True means the follow icon
     * is shown and a tap will follow; false means the unfollow icon is shown and a tap will
     * unfollow.
     */
    private Boolean following = Boolean.FALSE;

    /**
     * Shared through the static helpers. It is built on the first show with the given context and
     * reset to null on dismiss, so the next show creates a new dialog.
     */
    public static ProgressDialog progressDialog;

    private static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    private void initData() {
        // Must run before initViews, which hands this same list to the adapter.
        playList = new ArrayList<>();
    }

    private void initToolbar() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.mine_collapsing);
        toolbar = (Toolbar) findViewById(R.id.mine_toolbar);

        toolbarImage = (SimpleDraweeView) findViewById(R.id.toolbar_image);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        backButton = (FrameLayout) findViewById(R.id.btn_back);
        toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_ly);

        backButton.setOnClickListener(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Derives the scrim colour from the header image. It uses the vibrant swatch's RGB when
        // Palette finds one, otherwise the dark vibrant colour, falling back to white if that is
        // missing too.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), backgroundRes);
        Palette p = Palette.from(bitmap).generate();
        Palette.Swatch s = p.getVibrantSwatch();
        if (s == null) {
            collapsingToolbar.setContentScrimColor(p.getDarkVibrantColor(getResources().getColor(R.color.white)));
        } else {
            collapsingToolbar.setContentScrimColor(s.getRgb());
        }

        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbarlayout);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and reaches minus the total
                // scroll range when fully collapsed. With a range of 300, an offset of -300 counts
                // as collapsed and -150 as intermediate. Each branch acts only on a change of
                // state, so repeated callbacks within the same band do nothing.
                if (verticalOffset == 0) {
                    if (collapseState != CollapsingToolbarLayoutState.EXPANDED)
                        collapseState = CollapsingToolbarLayoutState.EXPANDED;
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    if (collapseState != CollapsingToolbarLayoutState.COLLAPSED) {
                        collapseState = CollapsingToolbarLayoutState.COLLAPSED;
                        // On reaching COLLAPSED, copies the header name into the toolbar, loads
                        // the round avatar into the small toolbar image and animates the title row
                        // in.
                        toolbarTitle.setText(nameView.getText());
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                                .setPlaceholderImage(getResources().getDrawable(R.drawable.list_item_default_avatar))
                                .setRoundingParams(roundingParams)
                                .setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color)))
                                .build();
                        toolbarImage.setHierarchy(hierarchy);
                        toolbarImage.setImageURI(AvatarHelper.getAvatarUriForUser(targetUserId, gender));
                        toolbarLayout.startAnimation(titleInAnimation);
                        toolbarLayout.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE) {
                        // Leaving COLLAPSED hides the title row. Going from EXPANDED to
                        // intermediate only changes the state, and the toolbar view itself is
                        // never hidden again.
                        if (collapseState == CollapsingToolbarLayoutState.COLLAPSED) {
                            toolbarLayout.startAnimation(titleOutAnimation);
                            toolbarLayout.setVisibility(View.GONE);
                        }
                        collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;
                    }
                }
            }
        });
    }

    /**
     * Circle rounding shared by both avatar hierarchies. It must be created in initViews before
     * initToolbar and loadAvatar run, or they would receive null.
     */
    RoundingParams roundingParams;

    private void initViews() {
        backgroundRes = R.drawable.mine_bg_top;
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) findViewById(R.id.empty_text);
        backgroundLayout = (LinearLayout) findViewById(R.id.ming_background);
        backgroundLayout.setBackground(getResources().getDrawable(backgroundRes));

        bodyBgView = (LinearLayout) findViewById(R.id.mine_body_bg_view);

        followButton = (ImageView) this.findViewById(R.id.unfollow_btn);

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        // Pull-to-refresh is turned off; only the bottom load-more wired in initRefresh is used.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScrollDrag(false);

        followButton.setOnClickListener(this);

        likeCountView = (TextView) findViewById(R.id.tv_likeCount);
        followCountView = (TextView) findViewById(R.id.tv_followCount);
        fansCountView = (TextView) findViewById(R.id.tv_fansCount);
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        signView = (TextView) findViewById(R.id.user_sign);
        tabTitleView = (TextView) findViewById(R.id.others_tab_title);

        roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);

        alphaAnimation = AnimationUtils.loadAnimation(OthersActivity.this, R.anim.alpha_action);
        titleInAnimation = AnimationUtils.loadAnimation(OthersActivity.this, R.anim.title_in);
        titleOutAnimation = AnimationUtils.loadAnimation(OthersActivity.this, R.anim.title_out);

        recyclerView = (RecyclerView) findViewById(R.id.mine_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlayListAdapter(this);
        adapter.setItemClickListener(this);
        // The adapter shares this list, so appends made in onEvent show up after
        // notifyDataSetChanged.
        adapter.setData(playList);
        // The adapter reads the starred ids on the user's own works: none are marked here.
        adapter.setMsgIdList(new ArrayList<Integer>());
        recyclerView.setAdapter(adapter);

        // Runs after the fields these calls read (backgroundRes, the animations, roundingParams
        // and avatarView) are all set above.
        initToolbar();
        initRefresh();
        loadAvatar(targetUserId, gender);
        updateFollowButton(targetUserId);
    }

    /**
     * Hides the button on the viewer's own profile. Otherwise the icon comes from the ids stored
     * in AppPreferences: a followed id shows the unfollow icon with following false, and any other
     * id shows the follow icon with following true.
     */
    private void updateFollowButton(int target_id) {
        if (target_id == PresenterHolder.getPresenter().getUserNumber()) {
            followButton.setVisibility(View.GONE);
        } else {
            List<Integer> followId = new ArrayList<>();
            followId = AppPreferences.getFollowUserIds();
            if (followId.contains(target_id)) {
                followButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.unfollow_btn));
                following = false;
            } else {
                followButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.follow_btn));
                following = true;
            }
        }
    }

    /**
     * One request returns the profile, the user's plays and the starred plays. The callback reads
     * only whether the profile is null, not the boolean result.
     */
    private void loadUserData() {

        PlayPresenter.loadUserPlays(this, true, targetUserId, new PlayPresenter.Callback3<UserProfile, List<PlayDataBundle>, List<PlayDataBundle>>() {
            @Override
            public void onResult(boolean result, UserProfile resultData, List<PlayDataBundle> playMessageList, List<PlayDataBundle> starPlayMessageList) {
                // A fresh local list, separate from the field, collects this page. onEvent then
                // appends it to the shared list.
                List<PlayDataBundle> playList = new ArrayList<>();
                if (resultData != null) {
                    userData = resultData;
                    likeCountView.setText(resultData.getLikeCount());
                    followCountView.setText(resultData.getFollowCount());
                    fansCountView.setText(resultData.getFansCount());
                    nameView.setText(resultData.getUserName());
                    signView.setText(resultData.getUserSlogan());

                    // Reloads the avatar only when the server's gender differs from the intent's,
                    // because the URI depends on it.
                    if (resultData.getUserGender() != gender) {
                        gender = resultData.getUserGender();
                        loadAvatar(targetUserId, gender);
                    }
                    // The open level chooses the content. Level 0 adds no plays, so the empty view
                    // shows the closed message. Level 1 adds all plays. Level 2 adds only starred
                    // plays under the featured tab and ends load-more with no more data. Any other
                    // level leaves the list empty and the texts unchanged.
                    switch (resultData.getOpenLevel()) {
                        case 0: {
                            tabTitleView.setText("全部");
                            emptyText.setText("TA关闭了主页~");
                            break;
                        }
                        case 1: {
                            tabTitleView.setText("全部");
                            emptyText.setText("TA还没有作品想要展出~");
                            playList.addAll(playMessageList);
                            break;
                        }
                        case 2: {
                            tabTitleView.setText("精选");
                            emptyText.setText("TA还没有作品想要展出~");
                            refreshLayout.finishLoadMoreWithNoMoreData();

                            playList.addAll(starPlayMessageList);
                            break;
                        }
                    }
                }

                // Handed on even when resultData is null, so the empty view still appears. Handed to
                // this screen alone: another user's page open below it would add these plays too.
                onEvent(new EventModels.PlayMessageResult(1, playList));
            }
        });
    }

    /**
     * Builds a new hierarchy each time, with the default avatar placeholder, circle rounding and a
     * coloured background, then sets the URI derived from the id and gender.
     */
    private void loadAvatar(int userId, int gender) {
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setPlaceholderImage(getResources().getDrawable(R.drawable.list_item_default_avatar))
                .setRoundingParams(roundingParams)
                .setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color)))
                .build();
        avatarView.setHierarchy(hierarchy);
        avatarView.setImageURI(AvatarHelper.getAvatarUriForUser(userId, gender));
    }

    /**
     * Paging is keyed on the last play in the list. A next page is requested only when that item
     * has userPlayData with a msgId above 0; otherwise the spinner just stops. For example, a last
     * msgId of 1520 calls loadUserPlayHistory with targetUserId, 0 and 1520.
     */
    private void initRefresh() {
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                if (playList != null && !playList.isEmpty()) {
                    PlayDataBundle last = playList.get(playList.size() - 1);
                    if (last != null && last.userPlayData != null && last.userPlayData.msgId > 0) {
                        PlayPresenter.loadUserPlayHistory(targetUserId, 0, last.userPlayData.msgId, new PlayPresenter.DataCallback<List<PlayDataBundle>>() {
                            @Override
                            public void onResult(boolean result, List<PlayDataBundle> resultList) {
                                // A failed request ends the spinner as failed. A successful one
                                // goes to onEvent with code 3, which appends the page or ends
                                // paging when the page is empty.
                                if (!result) {
                                    refreshLayout.finishLoadMore(false);
                                    return;
                                }
                                onEvent(new EventModels.PlayMessageResult(3, resultList));
                            }
                        });
                    } else
                        refreshLayout.finishLoadMore();
                } else
                    refreshLayout.finishLoadMore();
            }
        });

    }

    /**
     * Reuses an existing dialog and only changes its message. It cannot be cancelled, so the user
     * waits for the follow request to finish.
     */
    private static void showProgressDialog(Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void onItemClick2(View view, int pos) {
        if (!ClickThrottle.canClick())
            return;
        if (pos >= 0 && pos < playList.size()) {
            PlayDataBundle info = playList.get(pos);
            if (info != null && info.playData != null)
                if (view.getId() == R.id.to_square_button) {
                    openCardSquare(info.playData, null, info.userPlayData);
                } else {
                    openPlayRoomWithShare(info.playData, null, info.userPlayData);
                }
        }
    }

    public void toggleFollow() {
        // Copies the id and the pending action into finals, so a later change to following does
        // not alter the request already under way.
        final int targetId = targetUserId;
        final boolean follow = following;
        (new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {
                String message = follow?"正在关注该演员，请稍等...":"正在取消关注，请稍等...";
                showProgressDialog(OthersActivity.this, message);
            }

            @Override
            public boolean attempt() {
                try {
                    // Waits one second before the call. An interrupt is printed and the call still
                    // goes ahead.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean ok = PresenterHolder.getPresenter().followUser(targetId, follow);
                // On failure with error code 2, the follow call is made once more; any other code
                // returns the failure.
                if (!ok && ErrorMessages.getErrorCode() == 2) {
                    ok = PresenterHolder.getPresenter().followUser(targetId, follow);
                }
                return ok;
            }

            @Override
            public void onResult(boolean result) {
                dismissProgressDialog();

                if (result) {
                    // After a follow, stores the id and saves the user row, building one from the
                    // id, the shown name and the gender when none is held. It then posts every
                    // stored row on EventBus and switches the button to unfollow.
                    if (follow) {
                        AppPreferences.addFollowUser(targetId);
                        if(userInfo != null) {
                            DataRepository.saveUserInfo(userInfo);
                        }else {
                            userInfo = new UserInfoData();
                            userInfo.setMyUserId(PresenterHolder.getPresenter().getUserNumber());
                            userInfo.setUserId(Integer.toString(targetId));
                            userInfo.setUserName(nameView.getText().toString());
                            userInfo.setUserGender(Integer.toString(gender));
                            DataRepository.saveUserInfo(userInfo);
                        }
                        EventBus.getDefault().post(new EventModels.UserInfoList(DataRepository.getAllUserInfos()));
                        followButton.setImageDrawable(ContextCompat.getDrawable(OthersActivity.this, R.drawable.unfollow_btn));
                        following = false;
                        Toast.makeText(OthersActivity.this,"已关注",Toast.LENGTH_LONG).show();
                    } else {
                        // After an unfollow, removes the id, keeps the stored row in userInfo so a
                        // later follow in this screen can save it again, deletes it from the
                        // repository and posts the updated list.
                        AppPreferences.removeFollowUser(targetId);
                        userInfo = DataRepository.getUserInfoById(targetId);
                        DataRepository.deleteUserInfo(DataRepository.getUserInfoById(targetId));
                        EventBus.getDefault().post(new EventModels.UserInfoList(DataRepository.getAllUserInfos()));
                        followButton.setImageDrawable(ContextCompat.getDrawable(OthersActivity.this, R.drawable.follow_btn));
                        following = true;
                        Toast.makeText(OthersActivity.this,"取关成功",Toast.LENGTH_LONG).show();
                    }
                } else {
                    // On failure, shows a dialog on the current activity with the error code and
                    // localized message. The button and stored ids keep their state.
                    String message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), message), false, CiDaoApplication.getCurrentActivity());
                }
            }
        })).execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.unfollow_btn) {
            // Plays the tap animation, then starts the toggle.
            view.startAnimation(alphaAnimation);
            toggleFollow();
        } else if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);

        // Registers for EventBus before any loading starts; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // get data bundle
        String targetId_s = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID");
        // An absent id string gives 0.
        this.targetUserId = (targetId_s != null) ? Integer.parseInt(targetId_s) : 0;
        String gender_s = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER");
        // Gender stays 0 when the extra is missing or empty.
        if (!TextUtils.isEmpty(gender_s)) {
            try {
                this.gender = Integer.parseInt(gender_s);
            } catch (NumberFormatException ex) {
                this.gender = 1;
            }
        }

        // Order matters: the list must exist before initViews binds it to the adapter, and
        // loadUserData comes last because its callback writes to the views built there.
        initData();
        initViews();
        loadUserData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Code 1 appends the first page and switches between the list and the empty view, refreshing
     * the adapter when there are items. Code 3 appends a load-more page, or ends paging with no
     * more data when the page is null or empty. Any other code is ignored.
     */
    public void onEvent(EventModels.PlayMessageResult event) {
        // 1: first page of plays, 3: next page from load-more
        if (event.eventCode == 1) {
            if (event.playMessages != null && !event.playMessages.isEmpty()) {
                playList.addAll(event.playMessages);
            }
            // Tests the whole list rather than just this page, since playList may already hold
            // items.
            if (playList == null || playList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (event.eventCode == 3) {
            if (event.playMessages != null && !event.playMessages.isEmpty()) {
                // Ends the spinner normally so paging can continue.
                refreshLayout.finishLoadMore();
                playList.addAll(event.playMessages);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in initToolbar closes the screen, just like the back button.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * App-bar states tracked by the offset listener: fully open, fully closed, and anything in
     * between.
     */
    private enum CollapsingToolbarLayoutState {
        EXPANDED,
        COLLAPSED,
        INTERNEDIATE
    }

}
