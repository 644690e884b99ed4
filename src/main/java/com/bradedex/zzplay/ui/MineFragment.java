/*
 * Shows the signed-in user's own page: avatar, name and signature, like, follow and fans counts
 * with badges, and a list of works that switches between all own works and starred works. Fresh
 * data arrives through EventBus: requestPlayData and the load-more listener call PlayPresenter and
 * post events, and the onEvent handlers fill ownPlayItems and starPlayItems. refreshList then
 * copies the list chosen by tabIndex into playItems, which is the list handed to the adapter.
 * Counts are cached in AppPreferences and profile fields in PresenterHolder, so refreshCounts and
 * refreshUserInfo redraw from those stores rather than from event data. The item menu stars,
 * unstars or deletes a work through PlayPresenter, and the success callback edits the local lists
 * and notifies the adapter.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.itingchunyu.badgeview.BadgeTextView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.PlayPresenter.Callback3;
import com.bradedex.play.presenter.PlayPresenter.DataCallback;
import com.bradedex.play.presenter.PlayPresenter.ResultCallback;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.ClickThrottle;
import com.bradedex.zzplay.ui.adapter.PlayListAdapter;
import com.bradedex.zzplay.ui.event.EventModels.MessageSyncResult;
import com.bradedex.zzplay.ui.event.EventModels.PlayMessageHolder;
import com.bradedex.zzplay.ui.event.EventModels.PlayMessageId;
import com.bradedex.zzplay.ui.event.EventModels.PlayMessageLoadResult;
import com.bradedex.zzplay.ui.event.EventModels.UserInfoList;
import com.bradedex.zzplay.ui.widget.MaskImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks on its own header and tab views, and item clicks forwarded by PlayListAdapter
 * through onItemClick2.
 */
public class MineFragment extends Fragment implements View.OnClickListener, PlayListAdapter.ItemClickListener {

	private TextView likeCountView;
	private TextView followCountView;
	private TextView fansCountView;
	/**
	 * Both badges are built in code in initViews. One is attached to its count view only when the
	 * count rises above the stored last-seen value.
	 */
	private BadgeTextView likeBadge;
	private BadgeTextView fansBadge;
	private SimpleDraweeView avatarView;
	private TextView nameView;
	private TextView signView;
	private Toolbar toolbar;
	private TextView toolbarTitleView;
	private SimpleDraweeView toolbarImage;
	/**
	 * Null until the first offset callback. It records the last toolbar state that was applied, so
	 * each transition's view changes and animations run once per transition rather than on every
	 * scroll step.
	 */
	private CollapsingToolbarLayoutState collapseState;
	private RelativeLayout bodyBgView;

	/**
	 * The same drawable is the header background and the Palette source for the collapsed scrim
	 * colour, so initViews sets it before calling initToolbar.
	 */
	private int backgroundResId;

	private RelativeLayout allTabButton;
	private TextView allTabText;
	private RelativeLayout starTabButton;
	private TextView starTabText;

	private ImageView pagePrivacyButton;

	/**
	 * 0 selects all own works and 1 selects starred works. It chooses the source list in
	 * refreshList, the tab styling and the privacy button tag in switchTab, and the load-more
	 * state in updateRefreshState.
	 */
	private int tabIndex = 0;
	/**
	 * Set only when a load-more page comes back empty, and nothing in this class sets it back to
	 * false. updateRefreshState reapplies the no-more-data footer from it whenever tab 0 is shown
	 * again.
	 */
	private boolean noMoreData = false;

	private Animation alphaAnimation;
	private Animation titleInAnimation;
	private Animation titleOutAnimation;

	/**
	 * Request codes for startActivityForResult. onActivityResult matches on them alone and ignores
	 * resultCode, so a cancelled return also triggers the redraw.
	 */
	private static final int REQUEST_USER_INFO = 1000;
	private static final int REQUEST_FOLLOW = 1001;
	private static final int REQUEST_FANS = 1002;
	private static final int REQUEST_LIKE = 1003;
	private boolean isFirstShow = true;

	private SmartRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private PlayListAdapter adapter;
	private ViewGroup emptyView;
	private TextView emptyText;
	private ImageView emptyImage;

	private List<PlayDataBundle> ownPlayItems; // 自己创建的创作
	private List<PlayDataBundle> starPlayItems; // 自己的精选作品
	private List<PlayDataBundle> playItems; // 根据列表类型，填充在adapter中显示
	/**
	 * Message ids of starred works. This same list object is given to the adapter in initViews and
	 * is only ever edited in place (clear and addAll, add, remove), never reassigned.
	 */
	private List<Integer> starredIds;
	private UserProfile mineData;
	private LinearLayout backgroundLayout;
	private CollapsingToolbarLayout collapsingToolbar;
	private LinearLayout toolbarLayout;
	/**
	 * True only when the last sync result carried both a profile and a message list, even an empty
	 * one. loadDataIfNeeded fetches again when it is false.
	 */
	private boolean hasPlayData = false;
	/**
	 * Circular rounding used for the collapsed-toolbar avatar. refreshUserInfo builds its own
	 * local copy instead.
	 */
	private RoundingParams roundingParams;
	private List<UserInfoData> userInfoList;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with unregister in onDestroy, so the onEvent handlers receive events for the
		// fragment's whole life, including while it is hidden. Those handlers touch lists and
		// views that initViews creates.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine_new, container, false);

		// Must come before initRefresh, which attaches its listener to the refreshLayout found
		// here.
		initViews(view);
		initRefresh(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch only redraws from the cached stores. No result data is read from the
		// returned Intent.
		if (requestCode == REQUEST_USER_INFO) {
			refreshUserInfo();
		}
		if (requestCode == REQUEST_FOLLOW) {
			refreshCounts();
		}
		if (requestCode == REQUEST_FANS) {
			refreshCounts();
			// Sets the fans baseline to the current count so that updateFansBadge hides the badge.
			// For example, with 12 fans and a baseline of 10 the badge is shown; after this line
			// the baseline is 12, 12 < 12 is false, and the badge becomes GONE.
			AppPreferences.setLastFollowCount(AppPreferences.getLikeFansCount());
			updateFansBadge(AppPreferences.getLikeFansCount());
		}
		if (requestCode == REQUEST_LIKE) {
			refreshCounts();
			// Same as the fans case, for likes: the current like count becomes the new baseline,
			// which clears the like badge.
			AppPreferences.setLastLikeCount(AppPreferences.getLikeUserCount());
			updateLikeBadge(AppPreferences.getLikeUserCount());
		}
	}

	/**
	 * 接收个人信息及作品数据的同步结果
	 * 
	 * @param event
	 */
	public void onEvent(MessageSyncResult event) {
		// Computed before the null checks below. A failed or partial sync leaves this false, so
		// the next time the page is shown it fetches again.
		hasPlayData = event.myInfo != null && event.messages != null;

		if (event.myInfo != null) {
			mineData = event.myInfo;
			// These profile fields are kept in PresenterHolder because refreshUserInfo, switchTab
			// and onClick read them from there, not from mineData.
			PresenterHolder.getInstance().setStoredUserName(mineData.getUserName());
			PresenterHolder.getInstance().setStoredGender(mineData.getUserGender());
			PresenterHolder.getInstance().setStoredSign(mineData.getUserSlogan());
			PresenterHolder.getInstance().setStoredOpenLevel(mineData.getOpenLevel());

			// The counts arrive as strings. parseInt throws NumberFormatException for a null or
			// non-numeric value, and that exception propagates out of this handler.
			int likeCount = Integer.parseInt(mineData.getLikeCount());
			// The count is stored before updateLikeBadge runs because, when no baseline exists
			// yet, that method seeds the baseline from this stored value.
			AppPreferences.setLikeUserCount(likeCount);
			updateLikeBadge(likeCount);

			int fansCount = Integer.parseInt(mineData.getFansCount());
			AppPreferences.setLikeFansCount(fansCount);
			updateFansBadge(fansCount);

			int followCount = Integer.parseInt(mineData.getFollowCount());
			AppPreferences.setFollowCount(followCount);
			// Runs after all the stores are written, so name, signature, all three counts
			// (including the follow count just saved) and the privacy button reflect the new
			// profile.
			refreshUserInfo();
			starredIds.clear();
			starredIds.addAll(mineData.getBadgeIds());
		}
		// A null or empty list keeps whatever was already loaded, so an empty result never clears
		// the page.
		if (event.messages != null && !event.messages.isEmpty()) {
			ownPlayItems.clear();
			ownPlayItems.addAll(event.messages);
		}

		if (event.extraMessages != null && !event.extraMessages.isEmpty()) {
			starPlayItems.clear();
			starPlayItems.addAll(event.extraMessages);
		}

		// Always rebuilds the visible list, even when neither list changed.
		refreshList();

	}

	/**
	 * 比较缓存点击数与服务器返回点击数，执行显示或不显示点击视图
	 * 
	 * @param clickCount
	 */
	private void updateLikeBadge(int clickCount) {
		int lastCount = AppPreferences.getLastLikeCount();

		// A negative stored value means no baseline has been recorded yet. The first call only
		// seeds the baseline with the current count and leaves the badge as it is, so the first
		// sync never shows a badge.
		if (lastCount < 0) {
			AppPreferences.setLastLikeCount(AppPreferences.getLikeUserCount());
		} else {
			// For example, with a baseline of 5 and a server count of 7, 5 < 7 is true and the
			// badge appears with a count of 0 and fixed padding. With a count of 5 or fewer the
			// badge is hidden.
			if (lastCount < clickCount) {
				likeBadge.setTargetView(likeCountView);
				likeBadge.setBadgeCount(0).setmDefaultRightPadding(0).setmDefaultTopPadding(5);
				likeBadge.setVisibility(View.VISIBLE);
			} else {
				likeBadge.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 比较缓存粉丝数与服务器返回粉丝数，执行显示或不显示粉丝视图
	 * 
	 * @param fansCount
	 */
	private void updateFansBadge(int fansCount) {
		// The fans baseline is kept under the LastFollowCount preference, which onActivityResult
		// also writes for REQUEST_FANS. Otherwise this follows the same rules as updateLikeBadge.
		int lastCount = AppPreferences.getLastFollowCount();

		if (lastCount < 0) {
			AppPreferences.setLastFollowCount(AppPreferences.getLikeFansCount());
		} else {
			if (lastCount < fansCount) {
				fansBadge.setTargetView(fansCountView);
				fansBadge.setBadgeCount(0).setmDefaultRightPadding(0).setmDefaultTopPadding(5);
				fansBadge.setVisibility(View.VISIBLE);
			} else {
				fansBadge.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 接收关注列表，更新关注数
	 * 
	 * @param event
	 */
	public void onEvent(UserInfoList event) {
		// The follow count is taken as the size of the received list, not from the profile.
		AppPreferences.setFollowCount(event.users.size());
		refreshCounts();
	}

	/**
	 * 页面显示回调
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		/* 即将显示 */
		if (!hidden) {
			// Only ever written here. No logic in this class reads it.
			isFirstShow = false;

			/*
			 * 先以缓存数据展示计数，需要时再拉取数据。
			 */
			refreshCounts();

			// Counts are drawn from the cache first; the network is used only when the cached
			// state is incomplete.
			loadDataIfNeeded();
		}
	}

	/**
	 * 第一次显示或者没拉取成功过数据，触发数据拉取请求
	 */
	private void loadDataIfNeeded() {
		// Once a sync has delivered both profile and messages, showing the page again reuses them
		// and sends no request.
		if (!hasPlayData || mineData == null) {
			requestPlayData();
		}
	}

	/**
	 * 向服务器拉取个人信息及创作内容
	 */
	private void requestPlayData() {

		// The success flag is not checked. Whatever three values come back are posted as one
		// MessageSyncResult, so onEvent(MessageSyncResult) is the single place that applies them,
		// and it treats null fields as absent.
		PlayPresenter.loadUserPlays(getActivity(), false, PresenterHolder.getInstance().getUserNumber(), new Callback3<UserProfile, List<PlayDataBundle>, List<PlayDataBundle>>() {

			@Override
			public void onResult(boolean success, UserProfile myInfo, List<PlayDataBundle> messages, List<PlayDataBundle> extraMessages) {

				EventBus.getDefault().post(new MessageSyncResult(myInfo, messages, extraMessages));
			}

		});
	}

	private void initViews(View view) {
		likeBadge = new BadgeTextView(getActivity());
		fansBadge = new BadgeTextView(getActivity());
		roundingParams = new RoundingParams();
		roundingParams.setRoundAsCircle(true);
		// Must be set before initToolbar, which decodes this drawable for Palette.
		backgroundResId = R.drawable.mine_bg_top;

		emptyView = (ViewGroup) view.findViewById(R.id.empty_view);
		// Hidden until refreshList decides whether the current list is empty.
		emptyView.setVisibility(View.GONE);
		emptyText = (TextView) view.findViewById(R.id.empty_text);
		emptyImage = (ImageView) view.findViewById(R.id.empty_image);

		backgroundLayout = (LinearLayout) view.findViewById(R.id.ming_background);
		backgroundLayout.setBackground(getResources().getDrawable(backgroundResId));

		bodyBgView = (RelativeLayout) view.findViewById(R.id.mine_body_bg_view);

		initToolbar(view);

		refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
		// Pull-down refresh is turned off. Only the load-more at the bottom of the list is used.
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setEnableOverScrollDrag(false);

		recyclerView = (RecyclerView) view.findViewById(R.id.mine_listview);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
		nameView = (TextView) view.findViewById(R.id.tv_name);
		signView = (TextView) view.findViewById(R.id.user_sign);

		ViewGroup likeLayout = (ViewGroup) view.findViewById(R.id.ll_likeCount);
		ViewGroup followLayout = (ViewGroup) view.findViewById(R.id.ll_followCount);
		ViewGroup fansLayout = (ViewGroup) view.findViewById(R.id.ll_fansCount);
		likeCountView = (TextView) view.findViewById(R.id.tv_likeCount);
		followCountView = (TextView) view.findViewById(R.id.tv_followCount);
		fansCountView = (TextView) view.findViewById(R.id.tv_fansCount);

		View settingsLayout = view.findViewById(R.id.item_settings);
		View feedbackLayout = view.findViewById(R.id.item_feedback);
		MaskImageView userInfoLayout = (MaskImageView) view.findViewById(R.id.item_user_info);

		alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_action);
		titleInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.title_in);
		titleOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.title_out);

		userInfoLayout.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		likeLayout.setOnClickListener(this);
		followLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		settingsLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);

		allTabButton = (RelativeLayout) view.findViewById(R.id.tab_all_button);
		allTabText = (TextView) view.findViewById(R.id.tab_all_tv);
		starTabButton = (RelativeLayout) view.findViewById(R.id.tab_star_button);
		starTabText = (TextView) view.findViewById(R.id.tab_star_tv);
		pagePrivacyButton = (ImageView) view.findViewById(R.id.personal_page_btn);

		allTabButton.setOnClickListener(this);
		starTabButton.setOnClickListener(this);
		pagePrivacyButton.setOnClickListener(this);

		// The lists exist only from here on. The onEvent handlers and click paths assume they are
		// non-null, and playItems and starredIds are handed to the adapter right after.
		playItems = new ArrayList<PlayDataBundle>();
		ownPlayItems = new ArrayList<PlayDataBundle>();
		starPlayItems = new ArrayList<PlayDataBundle>();
		starredIds = new ArrayList<Integer>();

		adapter = new PlayListAdapter(getContext());
		adapter.setData(playItems);
		adapter.setMsgIdList(starredIds);
		adapter.setItemClickListener(this);
		recyclerView.setAdapter(adapter);

		// Draws the header from cached values before any network data arrives. Its switchTab call
		// also sets the initial tab styling and privacy button.
		refreshUserInfo();
	}

	/**
	 * Removes the id from starredIds and the first matching entry of each source list. playItems
	 * is left alone, so callers update the shown list themselves.
	 */
	private void removeWorkById(int id) {
		if (starredIds.contains(id)) {
			// Boxing selects remove(Object). remove(3) would instead drop whatever sits at index
			// 3.
			starredIds.remove(Integer.valueOf(id));
		}

		for (int i = 0; i < ownPlayItems.size(); i++) {
			// Each item must have non-null userPlayData here, or this comparison throws.
			if (ownPlayItems.get(i).userPlayData.msgId == id) {
				ownPlayItems.remove(i);
				break;
			}
		}

		for (int i = 0; i < starPlayItems.size(); i++) {
			if (starPlayItems.get(i).userPlayData.msgId == id) {
				starPlayItems.remove(i);
				break;
			}
		}
	}

	private void initRefresh(final View view) {
		// 加载更多
		refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {

			@Override
			public void onLoadMore(@NonNull com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
				// With nothing loaded there is no cursor to page from, so the footer is finished
				// at once.
				if (ownPlayItems == null || ownPlayItems.isEmpty()) {
					refreshLayout.finishLoadMore();
				} else {
					// The last own item's msgId is the cursor for the next page. The insertion
					// code in onEvent(PlayMessageHolder) places newer, higher ids nearer the
					// front.
					PlayDataBundle lastItem = ownPlayItems.get(ownPlayItems.size() - 1);

					if (lastItem != null && lastItem.userPlayData != null && lastItem.userPlayData.msgId > 0) {
						// This always pages own works. switchTab puts tab 1 into the no-more-data
						// state, so this path serves the all-works list.
						PlayPresenter.loadMorePlays(lastItem.userPlayData.msgId, new DataCallback<List<PlayDataBundle>>() {

							@Override
							public void onResult(boolean success, List<PlayDataBundle> loadedMsgList) {
								if (!success) {
									// On failure the footer is finished as unsuccessful, and
									// nothing is posted.
									refreshLayout.finishLoadMore(false);
									return;
								}
								// Code 3 marks a load-more page. onEvent(PlayMessageLoadResult)
								// then finishes the footer, appends the page, or records that no
								// more data is left.
								EventBus.getDefault().post(new PlayMessageLoadResult(3, loadedMsgList));
							}

						});
					} else {
						// A missing or non-positive id cannot serve as a cursor, so loading just
						// stops.
						refreshLayout.finishLoadMore();
					}
				}
			}
		});

	}

	private void initToolbar(View view) {
		toolbarImage = (SimpleDraweeView) view.findViewById(R.id.toolbar_image);
		collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.mine_collapsing);
		toolbar = (Toolbar) view.findViewById(R.id.mine_toolbar);
		toolbarTitleView = (TextView) view.findViewById(R.id.toolbar_title);
		toolbarLayout = (LinearLayout) view.findViewById(R.id.toolbar_ly);

		// The header bitmap is decoded and analysed synchronously on the calling thread to pick
		// the colour the bar shows when collapsed.
		Palette mP = Palette.from(BitmapFactory.decodeResource(getResources(), backgroundResId)).generate();

		Palette.Swatch vibrant = mP.getVibrantSwatch();

		// getVibrantSwatch returns null when the image has no vibrant colour. Then the dark
		// vibrant colour is used, with white as the default when that is also missing.
		if (vibrant == null) {
			collapsingToolbar.setContentScrimColor(mP.getDarkVibrantColor(getResources().getColor(R.color.white)));
		} else {
			collapsingToolbar.setContentScrimColor(vibrant.getRgb());
		}

		AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbarlayout);
		// Offset 0 means fully expanded, and a magnitude of at least the total scroll range means
		// collapsed. For example, with a range of 400, an offset of -400 is COLLAPSED and -150 is
		// INTERNEDIATE. The callback fires on every step, so the state checks keep each branch to
		// one run per transition.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (verticalOffset == 0) {
					if (collapseState != CollapsingToolbarLayoutState.EXPANDED) {
						collapseState = CollapsingToolbarLayoutState.EXPANDED;
						toolbar.setVisibility(View.GONE);
					}
				} else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
					if (collapseState != CollapsingToolbarLayoutState.COLLAPSED) {
						collapseState = CollapsingToolbarLayoutState.COLLAPSED;

						// The title copies the header name as it reads at the moment of collapse.
						toolbarTitleView.setText(nameView.getText());

						// The hierarchy and avatar are rebuilt on every collapse, so a changed
						// user number or gender in PresenterHolder is picked up.
						GenericDraweeHierarchy headerHierarchy = new GenericDraweeHierarchyBuilder(getActivity().getResources())
						        .setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.list_item_default_avatar))
						        .setRoundingParams(roundingParams)
						        .setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color)))
						        .build();
						toolbarImage.setHierarchy(headerHierarchy);
						toolbarImage.setImageURI(AvatarHelper.getAvatarUriForUser(
								PresenterHolder.getInstance().getUserNumber(),
								PresenterHolder.getInstance().getUserGender()));

						toolbarLayout.startAnimation(titleInAnimation);
						toolbarLayout.setVisibility(View.VISIBLE);
						toolbar.setVisibility(View.VISIBLE);
					}
				} else {
					if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE) {
						// Leaving COLLAPSED plays the title-out animation and hides the title row.
						// Entering the middle from EXPANDED only records the state. The toolbar
						// itself is hidden again only at full expansion.
						if (collapseState == CollapsingToolbarLayoutState.COLLAPSED) {
							toolbarLayout.startAnimation(titleOutAnimation);
							toolbarLayout.setVisibility(View.GONE);
							toolbar.setNavigationIcon(null);
						}
						collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;
					}
				}
			}
		});
	}

	public void onEvent(PlayMessageLoadResult event) {
		// Code 1 replaces own works, keeping the old list when the result is empty, and redraws.
		// Code 3 is a load-more page. Other codes are ignored.
		if (event.eventCode == 1) {
			if (event.playMessages != null && !event.playMessages.isEmpty()) {
				ownPlayItems.clear();
				ownPlayItems.addAll(event.playMessages);
			}
			refreshList();
		} else if (event.eventCode == 3) {
			if (event.playMessages != null && !event.playMessages.isEmpty()) {
				refreshLayout.finishLoadMore();
				// Pages are appended to own works whichever tab is showing, and refreshList
				// redraws the current tab.
				ownPlayItems.addAll(event.playMessages);
				refreshList();
			} else {
				// Remembered so that updateRefreshState puts the footer back into this state after
				// a tab switch.
				noMoreData = true;
				refreshLayout.finishLoadMoreWithNoMoreData();
			}
		}
	}

	public void onEvent(PlayMessageHolder event) {
		if (event.playMessage == null) {
			return;
		}

		int theIndex = -1;
		boolean isNew = true;
		// Stays 0 when the message carries no userPlayData.
		int msgId = 0;
		if (event.playMessage.userPlayData != null) {
			msgId = event.playMessage.userPlayData.msgId;
		}
		// An existing entry with the same msgId is replaced where it stands, which turns the event
		// into an update.
		for (int i = 0; i < ownPlayItems.size(); i++) {
			UserPlayData userPlayData = ownPlayItems.get(i).userPlayData;
			if (userPlayData != null && userPlayData.msgId == msgId) {
				ownPlayItems.set(i, event.playMessage);
				theIndex = i;
				isNew = false;
				break;
			}
		}
		// 新创建的条目，插入到第一个msg id比它小的条目之前
		if (isNew) {
			if (ownPlayItems.size() != 0) {
				// For example, own ids [9, 7, 4] and a new id 8: 8 > 9 is false, 8 > 7 is true, so
				// it is inserted at index 1, giving [9, 8, 7, 4].
				for (int i = 0; i < ownPlayItems.size(); i++) {
					UserPlayData itemPlayData = ownPlayItems.get(i).userPlayData;
					if (itemPlayData != null && msgId > itemPlayData.msgId) {
						theIndex = i;
						ownPlayItems.add(i, event.playMessage);
						break;
					}
				}
			} else {
				// An empty list just takes the item at index 0.
				theIndex = 0;
				ownPlayItems.add(event.playMessage);
			}
		}

		// Only the all-works tab is redrawn, and only when the item was placed. The notify call
		// then targets the single changed row instead of the whole list.
		if (tabIndex == 0 && theIndex != -1) {
			playItems.clear();
			playItems.addAll(ownPlayItems);

			if (adapter != null) {
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				if (isNew) {
					adapter.notifyItemInserted(theIndex);
				} else {
					adapter.notifyItemChanged(theIndex);
				}
			}
		}
	}

	public void onEvent(PlayMessageId event) {
		// The source lists and starredIds are cleaned first; then the first matching row in the
		// shown list is removed.
		removeWorkById(event.msgId);

		for (int i = 0; i < playItems.size(); i++) {
			if (playItems.get(i).userPlayData.msgId == event.msgId) {
				playItems.remove(i);
				break;
			}
		}

		// An empty list switches to the empty view. Otherwise the whole list is rebound.
		if (playItems.size() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_avatar:
		case R.id.item_user_info:
			// The editor is filled from the PresenterHolder cache. On return, onActivityResult
			// calls refreshUserInfo.
			intent = new Intent(getContext(), UserInfoActivity.class);
			intent.putExtra("user_name", PresenterHolder.getInstance().getStoredUserName());
			intent.putExtra("user_slogan", PresenterHolder.getInstance().getStoredUserSign());
			intent.putExtra("user_gender", PresenterHolder.getInstance().getUserGender());
			intent.putExtra("user_id", PresenterHolder.getInstance().getUserId());
			startActivityForResult(intent, REQUEST_USER_INFO);
			break;
		case R.id.item_settings:
			startActivity(new Intent(getContext(), SettingsActivity.class));
			break;
		case R.id.item_feedback:
			startActivity(new Intent(getContext(), FeedbackActivity.class));
			break;
		case R.id.ll_followCount:
			startActivityForResult(new Intent(getContext(), FollowActivity.class), REQUEST_FOLLOW);
			break;
		case R.id.ll_fansCount:
			startActivityForResult(new Intent(getContext(), FansActivity.class), REQUEST_FANS);
			break;
		case R.id.ll_likeCount:
			startActivityForResult(new Intent(getContext(), LikeActivity.class), REQUEST_LIKE);
			break;
		case R.id.tab_all_button:
			// switchTab sets tabIndex, the styling and the privacy tag; refreshList then swaps the
			// rows to the chosen list.
			switchTab(0);
			refreshList();
			break;
		case R.id.tab_star_button:
			switchTab(1);
			refreshList();
			break;
		case R.id.personal_page_btn:
			// switchTab always stores an Integer 0, 1 or 2 here: the open level that confirming
			// the dialog will request.
			int tag = (int) v.getTag();

			showPrivacyDialog(tag);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a fresh circular avatar hierarchy on every call, then loads the avatar URI derived
	 * from user number and gender.
	 */
	private void refreshUserInfo() {
		GenericDraweeHierarchy headerHierarchy = null;

		RoundingParams roundingParams = new RoundingParams();
		roundingParams.setRoundAsCircle(true);

		headerHierarchy = new GenericDraweeHierarchyBuilder(getActivity().getResources())
		        .setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.list_item_default_avatar))
				.setRoundingParams(roundingParams)
		        .setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color)))
		        .build();

		avatarView.setHierarchy(headerHierarchy);
		avatarView.setImageURI(AvatarHelper.getAvatarUriForUser(
				PresenterHolder.getInstance().getUserNumber(),
				PresenterHolder.getInstance().getUserGender()));

		nameView.setText(PresenterHolder.getInstance().getStoredUserName());
		signView.setText(PresenterHolder.getInstance().getStoredUserSign());
		refreshCounts();
		// Reapplying the current tab keeps the privacy button in line with the stored open level.
		switchTab(tabIndex);
	}

	private static enum CollapsingToolbarLayoutState {
		/**
		 * The values are used as they are spelt. INTERNEDIATE covers every offset between fully
		 * expanded and fully collapsed.
		 */
		EXPANDED, COLLAPSED, INTERNEDIATE
	}

	public static MineFragment newInstance() {
		MineFragment fragment = new MineFragment();
		return fragment;
	}

	/**
	 * Reads only AppPreferences, so it can run before any network data arrives.
	 */
	private void refreshCounts() {
		followCountView.setText(String.valueOf(AppPreferences.getFollowCount()));
		likeCountView.setText(String.valueOf(AppPreferences.getLikeUserCount()));
		fansCountView.setText(String.valueOf(AppPreferences.getLikeFansCount()));
	}

	private void switchTab(int tab) {
		tabIndex = tab;
		// Open level 0, 1 or 2. The tag set below is the level to request next. An open icon
		// appears when the current tab matches the active level, and tapping it then offers 0.
		// Otherwise the tag offers this tab's level: 1 for tab 0, 2 for tab 1. Other values leave
		// the icon and tag unchanged.
		int privacy = PresenterHolder.getInstance().getStoredOpenLevel();
		if (tab == 0) {
			allTabText.setTextColor(getResources().getColor(R.color.black));
			allTabText.setTypeface(Typeface.DEFAULT_BOLD);
			starTabText.setTextColor(getResources().getColor(R.color.privacy_text_color));
			starTabText.setTypeface(Typeface.DEFAULT);

			emptyText.setText("点击卡片录制你的第一个作品~");
			emptyImage.setImageResource(R.drawable.mine_all_list_empty_hint_bg);
		} else {
			allTabText.setTextColor(getResources().getColor(R.color.privacy_text_color));
			allTabText.setTypeface(Typeface.DEFAULT);
			starTabText.setTextColor(getResources().getColor(R.color.black));
			starTabText.setTypeface(Typeface.DEFAULT_BOLD);

			emptyText.setText("点击作品卡片右上角，即可添加至精选~");
			emptyImage.setImageResource(R.drawable.mine_star_list_empty_hint_bg);
		}

		if (privacy == 0) {
			pagePrivacyButton.setImageResource(R.drawable.zzplay_close_home_page);

			if (tab == 0) {
				pagePrivacyButton.setTag(1);
			} else {
				pagePrivacyButton.setTag(2);
			}
		} else if (privacy == 1) {
			if (tab == 0) {
				pagePrivacyButton.setImageResource(R.drawable.zzplay_open_home_page);
				pagePrivacyButton.setTag(0);
			} else {
				pagePrivacyButton.setImageResource(R.drawable.zzplay_close_home_page);
				pagePrivacyButton.setTag(2);
			}
		} else if (privacy == 2) {
			if (tab == 0) {
				pagePrivacyButton.setImageResource(R.drawable.zzplay_close_home_page);
				pagePrivacyButton.setTag(1);
			} else {
				pagePrivacyButton.setImageResource(R.drawable.zzplay_open_home_page);
				pagePrivacyButton.setTag(0);
			}
		}

		// Runs last, so the footer matches the tab that was just selected.
		updateRefreshState();
	}

	/**
	 * 按当前列表类型及是否已无更多数据，设置加载更多的状态
	 */
	private void updateRefreshState() {
		// Tab 1 is never paged. Starred works come only from the sync result and from star
		// toggles, so its footer always shows no more data.
		if (tabIndex == 0) {
			if (noMoreData) {
				refreshLayout.finishLoadMoreWithNoMoreData();
			} else {
				refreshLayout.setNoMoreData(false);
			}
		} else if (tabIndex == 1) {
			refreshLayout.finishLoadMoreWithNoMoreData();
		}
	}

	/**
	 * 刷新列表，将对应数据的作品显示在adapter中
	 */
	private void refreshList() {
		// playItems is cleared and refilled in place, never replaced, since the adapter was given
		// this object.
		playItems.clear();

		if (tabIndex == 0) {
			playItems.addAll(ownPlayItems);
		} else if (tabIndex == 1) {
			playItems.addAll(starPlayItems);
		}

		// The adapter is notified only when there are rows to show. An empty list just swaps in
		// the empty view.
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

	}

	private void showPrivacyDialog(final int tag) {
		String content = "";
		String confirm = "";

		// 0 is the close prompt, 1 shows published works, and any other value shows starred works.
		if (tag == 0) {
			content = "关闭展示，粉丝将看不到你的作品。";
			confirm = "关闭";
		} else if (tag == 1) {
			content = "向粉丝展示你发布的作品。";
			confirm = "展示";
		} else {
			content = "向粉丝展示你精选的作品。";
			confirm = "展示";
		}

		new MaterialDialog.Builder(getActivity())
		        .content(content)
				.positiveText(confirm)
				.negativeText("取消")
				.negativeColor(getResources().getColor(R.color.negative_text_color))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// On success, the new level is stored and switchTab reruns to redraw the
						// icon and tag. A failure changes nothing.
						PlayPresenter.setHomePagePrivacy(getActivity(), true, tag, new ResultCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									if (tag == 0) {
										AppUtil.showToast("已关闭主页");
									} else if (tag == 1) {
										AppUtil.showToast("已开启展示发布作品");
									} else if (tag == 2) {
										AppUtil.showToast("已开启展示精选作品");
									}

									PresenterHolder.getInstance().setStoredOpenLevel(tag);
									switchTab(tabIndex);
								}
							}
						});
					}
				}).show();
	}

	/**
	 * 处理对列表中条目的点击
	 * 
	 * @param position
	 */
	@Override
	public void onItemClick2(View view, int position) {
		// The throttle is checked before anything else, so rapid repeated taps are dropped.
		if (!ClickThrottle.canClick()) {
			return;
		}
		// Guards against a position that no longer matches playItems after the list changed.
		if (position < 0 || position >= playItems.size()) {
			return;
		}

		PlayDataBundle dataBundle = playItems.get(position);
		if (dataBundle == null || dataBundle.playData == null) {
			return;
		}

		// Dispatches on which child view was tapped: the square button, the more button, or any
		// other part of the row, which opens playback. The host activity must be a MainActivity
		// for the casts below.
		if (view.getId() == R.id.to_square_button) {
			((MainActivity) getActivity()).openCardSquare(dataBundle.playData, null, null);
		} else if (view.getId() == R.id.iv_moreBtn) {
			showItemMenu(position);
		} else {
			((MainActivity) getActivity()).openPlayRoomWithShare(dataBundle.playData, null, null);
		}
	}

	/**
	 * 展示条目更多选项
	 * 
	 * @param position
	 */
	private void showItemMenu(final int position) {
		// The item is captured when the menu opens, but toggleStar looks playItems up again by
		// position once a choice is made.
		final PlayDataBundle item = playItems.get(position);

		List<String> menuItems = new ArrayList<String>();
		// The star option is offered only for items whose msgType is 4.
		if (item.userPlayData.msgType == 4) {
			if (starredIds.contains(item.userPlayData.msgId)) {
				menuItems.add("移出精选");
			} else {
				menuItems.add("加入精选");
			}
		}
		menuItems.add("删除作品");

		new MaterialDialog.Builder(getActivity())
				.items(menuItems)
				.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						// The choice is recognised by its label. Any entry other than delete is
						// the star toggle, whose label depends on the current state.
						if (text.equals("删除作品")) {
							showDeleteDialog(item);
						} else {
							toggleStar(position);
						}
					}
				}).cancelable(true)
				.show();
	}

	/**
	 * 切换条目精选状态
	 * 
	 * @param position
	 */
	private void toggleStar(final int position) {
		final PlayDataBundle item = playItems.get(position);
		// The requested new state: true to star, false to unstar.
		final boolean stared = !starredIds.contains(item.userPlayData.msgId);
		PlayPresenter.setStarred(getActivity(), true, item.userPlayData.msgId, stared, new DataCallback<Integer>() {

			@Override
			public void onResult(boolean success, Integer resultCode) {
				if (success) {
					// Result code 1 shows the limit toast and leaves the local lists unchanged.
					if (resultCode == 1) {
						AppUtil.showToast("精选作品数量达到上限~");
					} else {
						if (stared) {
							AppUtil.showToast("作品已加入精选~");

							if (!starredIds.contains(item.userPlayData.msgId)) {
								starredIds.add(item.userPlayData.msgId);
							}
							if (starPlayItems.size() != 0) {
								// Keeps starred works in descending msgId order. Example: ids [9,
								// 5, 2] and a new id 6: 6 < 2 and 6 < 5 fail, 6 < 9 holds, so it
								// goes to index 1, giving [9, 6, 5, 2]. A new id 10 fails every
								// test and is added at the front when i reaches 0.
								for (int i = starPlayItems.size() - 1; i >= 0; i--) {
									PlayDataBundle dataBundle = starPlayItems.get(i);
									if (item.userPlayData.msgId < dataBundle.userPlayData.msgId) {
										starPlayItems.add(i + 1, item);
										break;
									} else if (i == 0) {
										starPlayItems.add(0, item);
									}
								}
							} else {
								starPlayItems.add(item);
							}
						} else {
							AppUtil.showToast("作品已移出精选~");

							if (starredIds.contains(item.userPlayData.msgId)) {
								starredIds.remove(Integer.valueOf(item.userPlayData.msgId));
							}

							for (int i = 0; i < starPlayItems.size(); i++) {
								PlayDataBundle dataBundle = starPlayItems.get(i);
								if (dataBundle.userPlayData.msgId == item.userPlayData.msgId) {
									starPlayItems.remove(dataBundle);
									break;
								}
							}
						}
						if (adapter != null) {
							
							// On tab 0 the row is redrawn to show its new star state. On tab 1 an
							// unstarred row leaves the shown list.
							if (tabIndex == 0) {
								adapter.notifyItemChanged(position);
							} else if (tabIndex == 1) {
								if (!stared) {
									playItems.remove(position);
									if (playItems.size() == 0) {
										recyclerView.setVisibility(View.GONE);
										emptyView.setVisibility(View.VISIBLE);
									} else {
										adapter.notifyItemRemoved(position);
									}
								}
							}
						}
					}
				}
			}

		});
	}

	private void showDeleteDialog(final PlayDataBundle item) {
		new MaterialDialog.Builder(getActivity())
				.content("是否删除该作品")
				.positiveText("删除")
				.negativeText("再想想")
				.negativeColor(getResources().getColor(R.color.negative_text_color))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// The server delete runs first. The local lists change only on success.
						PlayPresenter.deletePlay(getActivity(), true, item.playData.getPlayId(), item.userPlayData.reservedInt2, item.userPlayData.msgId,
								new ResultCallback() {

									@Override
									public void onResult(boolean success) {
										if (success) {
											removeWorkById(item.userPlayData.msgId);

											// After a tab switch or a reload the shown row is another
											// object: the current tab's list is then built again.
											int index = playItems.indexOf(item);
											if (index >= 0) {
												playItems.remove(index);
											} else {
												refreshList();
											}

											// An emptied list is rebound, then replaced by the
											// empty view.
											if (playItems.size() == 0) {
												if (adapter != null) {
													adapter.notifyDataSetChanged();
												}
												recyclerView.setVisibility(View.GONE);
												emptyView.setVisibility(View.VISIBLE);
											} else {
												// When the row was not found, refreshList has
												// already rebuilt and rebound the list, so there is
												// no single row to remove.
												if (adapter != null && index >= 0) {
													adapter.notifyItemRemoved(index);
												}
											}
											// The local video cache for this work is cleared only
											// after the server confirms the delete.
											AppUtil.deleteVideoCache(item.playData.getPlayId(), item.userPlayData.msgId);
										}
									}

								});
					}
				}).show();
	}
}
