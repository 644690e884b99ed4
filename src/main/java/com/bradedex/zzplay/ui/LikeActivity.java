/*
 * Shows the list of users who liked the current user and opens a tapped user's profile. onCreate
 * registers on EventBus before loading, because a successful load comes back to this same activity
 * as a UserListHolder event. That event's handler swaps between the empty view and the list and
 * gives the data to the adapter. A failed load shows an error dialog whose only button closes the
 * activity. Item clicks index into likeDetails, so that field must hold the list the adapter
 * shows.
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
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.adapter.UserInfoAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;
import de.greenrobot.event.EventBus;
import app.network.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

public class LikeActivity extends BaseActivity implements View.OnClickListener, UserInfoAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private UserInfoAdapter adapter;
    private StickyHeaderDecoration adapterDecoration;
    private Animation actionAnimation;
    private TextView titleText;
    private String lastUserId;
    private List<LikeDetail> likeDetails;
    private LinearLayout emptyView;
    private TextView emptyTextJp;
    private TextView emptyTextCh;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_count);
        setShareCheckEnabled(true);
        // Must come before loadLikeDetails so that the UserListHolder event it posts is received.
        EventBus.getDefault().register(this);
        initViews();
        loadLikeDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Starts a fresh list, then asks PlayPresenter for the likes. Success posts the result on
     * EventBus instead of updating views here; failure shows the last error code and its localized
     * message.
     */
    private void loadLikeDetails() {
        likeDetails = new ArrayList<>();
        PlayPresenter.loadLikeDetails(this, new PlayPresenter.DataCallback<List<LikeDetail>>() {
            @Override
            public void onResult(boolean success, List<LikeDetail> likes) {
                if (success) {
                    EventBus.getDefault().post(new EventModels.UserListHolder(likes));
                } else {
                    String errorMessage = ErrorMessages.getLocalizedError();
                    int errorCode = ErrorMessages.getErrorCode();
                    // The dialog is not cancelable, so it ends only through its button, which
                    // finishes the activity.
                    new MaterialDialog.Builder(LikeActivity.this)
                            .title("通信错误，请稍后重试")
                            .content(AppUtil.buildErrorMessage(errorCode, errorMessage))
                            .negativeText("确定")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog materialDialog) {
                                    LikeActivity.this.finish();
                                }
                            })
                            .cancelable(false)
                            .show();
                }
            }
        });
    }

    private void initViews() {
        emptyView = findViewById(R.id.empty_view);
        emptyTextCh = findViewById(R.id.empty_text_ch);
        emptyTextJp = findViewById(R.id.empty_text_jp);

        emptyTextCh.setText("您只能看到新版用户给您的点赞");
        emptyTextJp.setText("");
        // Stays hidden until onEvent learns whether the result is empty.
        emptyView.setVisibility(View.GONE);

        adapter = new UserInfoAdapter(this, likeDetails, 10002);
        adapter.setOnItemClickListener(this);
        adapter.replaceData(likeDetails);
        new RoundingParams().setRoundAsCircle(true);

        recyclerView = findViewById(R.id.fans_recyclerview);
        adapterDecoration = new StickyHeaderDecoration(adapter);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(adapterDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        actionAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_action);

        titleText = (TextView) findViewById(R.id.toolbar_title);
        titleText.setText("获赞");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        // Shows the toolbar shadow view only before Lollipop; on later versions it stays hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbarShadow.setVisibility(View.VISIBLE);
        } else {
            toolbarShadow.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onItemClick(View v, int position) {
        // Only clicks on the row view, at a position inside likeDetails, open a profile. A null
        // entry or one without a user id is ignored, and the user id and gender are passed to
        // OthersActivity.
        if (v.getId() == R.id.item_user_info_count && position >= 0 && position < likeDetails.size()) {
            UserInfoData data = likeDetails.get(position);
            if (data == null || TextUtils.isEmpty(data.getUserId())) {
                return;
            }

            Intent intent = new Intent(this, OthersActivity.class);
            intent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", data.getUserId());
            intent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", data.getUserGender());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            default:
        }
    }

    /**
     * Receives the list posted by loadLikeDetails and replaces likeDetails, which keeps
     * onItemClick's indices aligned with the adapter data. A null or empty list hides the list and
     * shows the empty message; otherwise the adapter gets the new list.
     */
    public void onEvent(EventModels.UserListHolder event) {
        likeDetails = (List<LikeDetail>) event.users;
        if (likeDetails == null || likeDetails.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (adapter != null) adapter.setData(likeDetails);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen like the back button, and the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
