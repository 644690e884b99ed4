/*
 * Shows the user's gold balance, badges and treasure packages, and lets the user buy gold.
 * onCreate loads the badge and package lists, binds the views and shows the username and a default
 * avatar chosen by gender. When online it shows the current point and starts QueryTask to refresh
 * it through the presenter; offline it shows the stored point instead. Badges and packages are
 * inflated into two FlowLayouts whose clicks open dialogs, and picking a treasure quest builds an
 * Intent for ActivityTalkRoom. Buying gold runs through an amount dialog, then a pay-method
 * dialog, into pay(), and a PurchaseGoldB event adds the bought gold to the balance on screen.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.network.AppHelper;
import app.network.ErrorMessages;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.WxPayHolder;
import com.bradedex.play.module.BadgeMission;
import com.bradedex.play.module.BadgeMissions;
import com.bradedex.play.module.Quest;
import com.bradedex.play.module.QuestCache;
import com.bradedex.play.module.TreasureHelper;
import com.bradedex.play.module.TreasurePackage;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.tool.pay.AlipayHelper;
import com.bradedex.zzplay.ui.event.EventModels;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityMyPoint extends AppCompatActivity {
	/**
	 * Bound in initViews; onCreate writes either the live or the offline balance here, and onEvent
	 * and QueryTask later overwrite it.
	 */
	protected TextView pointNumberTextView;
	protected TextView usernameTextView;
	protected TextView purchasePointTextView;
	protected ImageView avatarImageView;
	protected FlowLayout honourPad;
	/**
	 * Holds one chip per treasure package; chips reuse the honour chip layout.
	 */
	protected FlowLayout treasurePad;
	protected TextView honourBlankHint;
	protected TextView treasureBlankHint;
	/**
	 * Created in initState before the views exist, but executed only from onCreate and only when
	 * the network is available, so at most one refresh runs per activity instance.
	 */
	protected QueryTask queryTask;

	/**
	 * Filled by loadData; onCreate checks it for null or empty to choose between the blank hint
	 * and the chips.
	 */
	private ArrayList<BadgeMission> honours;
	private ArrayList<TreasurePackage> treasurePackages;


	/**
	 * Checks the network first, because both pay paths need it. The list index of the chosen item
	 * (0, 1 or 2) is passed on unchanged, and pay() maps it to 60, 600 or 3000 gold.
	 */
	private void showBuyGoldDialog() {
		boolean networkAvailable = AppHelper.isNetworkAvailable(this);
		if (!networkAvailable) {
			AppUtil.showToast("\u8bf7\u5148\u8054\u7f51");
			return;
		}
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title("\u8d2d\u4e70\u91d1\u5e01");
		String[] stringArray = new String[]{"60\u91d1\u5e01 \uffe52.00", "600\u91d1\u5e01 \uffe59.90", "3000\u91d1\u5e01 \uffe544.90"};
		// Index 0 is preselected. The callback dismisses this dialog itself and passes the chosen
		// index to the pay-method dialog.
		builder.items(stringArray).itemsCallbackSingleChoice(0,new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				dialog.dismiss();
				showPayMethodDialog(which);
				return true;
			}
		}).positiveText("\u4ed8\u6b3e").negativeText("\u53d6\u6d88").neutralText("\u8054\u7cfb\u5ba2\u670d").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog materialDialog) {
				materialDialog.dismiss();
			}

			@Override
			public void onNeutral(MaterialDialog materialDialog) {
				// Stays on this dialog (autoDismiss is off) and opens the contact dialog with the
				// source tag "MP".
				AppUtil.showContactDialog(ActivityMyPoint.this, "MP");
			}

			@Override
			public void onPositive(MaterialDialog materialDialog) {
				materialDialog.dismiss();
			}

		}).autoDismiss(false).show();
	}


	/**
	 * Only package id 0 is acted on. Its quest id is handed to openVoiceRoom, and any other id
	 * returns without doing anything.
	 */
	private void openTreasure(int packageId, TreasurePackage.TreasureQuest treasureQuest) {
		if (packageId == 0) {
			openVoiceRoom(treasureQuest.questId);
		}

	}


	/**
	 * Adds one chip per mission to honourPad. The single layoutParams object is shared by every
	 * chip, giving each a wrap-content width, a 36dp height and 8dp right and bottom margins.
	 */
	private void showHonours(ArrayList<BadgeMission> badgeMissions) {
		ViewGroup.MarginLayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, AppUtil.dpToPx(ActivityMyPoint.this,36));
		layoutParams.rightMargin = AppUtil.dpToPx(ActivityMyPoint.this,8);
		layoutParams.bottomMargin = AppUtil.dpToPx(ActivityMyPoint.this,8);

		for (BadgeMission mission : badgeMissions) {
			String str = mission.missionName;
			final int level = mission.level;
			View inflate = LayoutInflater.from(this).inflate(R.layout.include_honour_ui, null, false);
			TextView textView = (TextView) inflate.findViewById(R.id.honourName_TextView);
			ImageView imageView = (ImageView) inflate.findViewById(R.id.honourLevel_ImageView);
			// The mission is stored as the view's tag so the shared click logic reads it back from
			// the clicked view rather than from the loop variable.
			inflate.setTag(mission);
			textView.setText(str);
			// Level 1 and level 2 get their own drawables, and any other value (for example 0 or
			// 3) falls through to the level-0 drawable.
			if (level == 1) {
				imageView.setImageResource(R.drawable.honour_level_1_drawable);
			} else if (level == 2) {
				imageView.setImageResource(R.drawable.honour_level_2_drawable);
			} else {
				imageView.setImageResource(R.drawable.honour_level_0_drawable);
			}
			inflate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final BadgeMission badgeMission = (BadgeMission) view.getTag();
					final int level = badgeMission.level;
					final String missionName = badgeMission.missionName;
					String hint = badgeMission.missionHint;
					showHonourDialog(missionName, level, hint);
				}
			});
			honourPad.addView(inflate, layoutParams);
		}
	}

	/**
	 * Mirrors showHonours but adds chips to treasurePad. Every package gets the level-2 drawable,
	 * and the click opens the package's quest list.
	 */
	private void showTreasurePackages(ArrayList<TreasurePackage> treasurePackages) {
		ViewGroup.MarginLayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, AppUtil.dpToPx(ActivityMyPoint.this,36));
		layoutParams.rightMargin = AppUtil.dpToPx(ActivityMyPoint.this,8);
		layoutParams.bottomMargin = AppUtil.dpToPx(ActivityMyPoint.this,8);

		for (int i = 0; i < treasurePackages.size(); i++) {
			final TreasurePackage treasurePackage = treasurePackages.get(i);
			View inflate = LayoutInflater.from(this).inflate(R.layout.include_honour_ui, null, false);
			TextView textView = (TextView) inflate.findViewById(R.id.honourName_TextView);
			ImageView imageView = (ImageView) inflate.findViewById(R.id.honourLevel_ImageView);
			textView.setText(treasurePackage.name);
			imageView.setImageResource(R.drawable.honour_level_2_drawable);
			inflate.setTag(treasurePackage);
			inflate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final TreasurePackage treasurePackage = (TreasurePackage) view.getTag();
					showTreasureDialog(treasurePackage, treasurePackage.name);
				}
			});
			treasurePad.addView(inflate, layoutParams);
		}
	}

	/**
	 * Prepends the fixed quest content base to a relative path. It is used for image paths after
	 * the first day and for voice files.
	 */
	private String buildResourceUrl(String path) {
		return String.format("%s%s", "http://content.example/quest/", path);
	}


	/**
	 * Returns null for a null quest, and also when no image is found. For example, with dayCnt 0
	 * the drawable named by getImageName is looked up, and a resource id of 0 (not found) falls
	 * through to null. With dayCnt 2, or a negative dayCnt, the image path is turned into a URL.
	 */
	private Uri getQuestUri(Quest quest, int dayCnt, int stepIndex) {
		if (quest == null) {
			return null;
		}
		// The first day's images are bundled drawables; later days are loaded by URL.
		if (dayCnt >= 0 && dayCnt < 1) {
			int drawableIdByName = AppUtil.getDrawableResId(quest.getImageName(dayCnt, stepIndex));
			if (drawableIdByName != 0) {
				return AppUtil.buildResUri(drawableIdByName);
			}
		} else {
			String resourceUrl = this.buildResourceUrl(quest.getImagePath(dayCnt, stepIndex));
			if (!TextUtils.isEmpty(resourceUrl)) {
				return Uri.parse(resourceUrl);
			}
		}
		return null;
	}

	/**
	 * Called from initState before any view exists; both lists are read later in onCreate.
	 */
	private void loadData() {
		honours = BadgeMissions.buildAllBadges();
		treasurePackages = TreasureHelper.loadTreasurePackages();
	}



	/**
	 * selectedGold is the amount index from the buy dialog, not a gold count. The adapter order
	 * fixes the meaning of index: 0 goes through WxPayHolder and 1 through AlipayHelper.
	 */
	private void showPayMethodDialog(int selectedGold) {
		MaterialSimpleListAdapter itemListAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
			@Override
			public void onMaterialListItemSelected(MaterialDialog materialDialog, int index, MaterialSimpleListItem item) {
				materialDialog.dismiss();
				// For index 0, the client app must be installed. If it is missing, a message
				// dialog is shown and pay() is not reached.
				if (index == 0 && !WXAPIFactory.createWXAPI(ActivityMyPoint.this, null).isWXAppInstalled()) {
					AppHelper.showMessageDialog("\u60a8\u8fd8\u672a\u5b89\u88c5\u5fae\u4fe1", "", false, ActivityMyPoint.this);
				} else if (index == 0 || index == 1) {
					pay(index, selectedGold);
				}

			}
		});
		itemListAdapter.add(new MaterialSimpleListItem.Builder(this).content("\u5fae\u4fe1\u652f\u4ed8").icon(R.drawable.ic_wxpay).build());
		itemListAdapter.add(new MaterialSimpleListItem.Builder(this).content("\u652f\u4ed8\u5b9d\u652f\u4ed8").icon(R.drawable.ic_alipay).build());
		new MaterialDialog.Builder(this).adapter(itemListAdapter, null).show();
	}


	/**
	 * payMethod 0 uses WxPayHolder and also passes this activity; payMethod 1 uses AlipayHelper.
	 * Within each, selectedGold 0, 1 and 2 map to 60, 600 and 3000 gold priced "2.00", "9.90" and
	 * "44.90". For example, (1, 1) starts an AlipayHelper payment of 600 gold for "9.90". Any
	 * other value for either argument starts nothing.
	 */
	private void pay(int payMethod, int selectedGold) {
		if (payMethod == 0) {
			if (selectedGold == 0) {
				WxPayHolder.getPayApi().startPay(60, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e7060\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u5e73\u4ef7\u5957\u9910\u300b", "2.00", 5, this);
			}

				else if (selectedGold == 1) {
				WxPayHolder.getPayApi().startPay(600, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e70600\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u666e\u901a\u5957\u9910\u300b", "9.90", 5, this);
			}
			else if (selectedGold == 2) {
				WxPayHolder.getPayApi().startPay(3000, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e703000\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u8c6a\u534e\u5957\u9910\u300b", "44.90", 5, this);
			}
		}

		if (payMethod == 1) {
			if (selectedGold == 0) {
				AlipayHelper.startPay(60, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e7060\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u5e73\u4ef7\u5957\u9910\u300b", "2.00", 5);
			}
			else if (selectedGold == 1) {
				AlipayHelper.startPay(600, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e70600\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u666e\u901a\u5957\u9910\u300b", "9.90", 5);
			}
			else if (selectedGold == 2) {
				AlipayHelper.startPay(3000, PresenterHolder.getPresenter().getUserNumber(), "\u8d2d\u4e703000\u91d1\u5e01\u300a\u6700\u6700\u65e5\u8bed\u91d1\u5e01\u8c6a\u534e\u5957\u9910\u300b", "44.90", 5);
			}
		}

	}


	/**
	 * The room always opens on day 0 at the first step index returned by getStepIndexes(0, 20).
	 * Title, theme, image, group tag and record length are all read for that day and step.
	 */
	private void openVoiceRoom(int questId) {
		int questDayCnt;
		int questStepIdx;
		// A quest missing from QuestCache aborts with a toast and no Intent is sent.
		Quest quest = QuestCache.getInstance().getQuest(questId);
		if (quest == null) {
			AppUtil.showToast("\u8bed\u97f3\u5ba4\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
			return;
		}
		questDayCnt = 0;
		questStepIdx = quest.getStepIndexes(questDayCnt, 20).get(0);
		String groupTag = String.format("%s%s", "", quest.getTalkGroupTag(questDayCnt, questStepIdx));
		String toolbarTitle = String.format("\u8bed\u97f3\u5ba4\uff1a%s", quest.getStepTitle(questDayCnt, questStepIdx));
		String theme = quest.getTheme(questDayCnt, questStepIdx);
		Uri questUri = getQuestUri(quest, questDayCnt, questStepIdx);
		int recordAverageLength = quest.getRecordAverageLength(questDayCnt, questStepIdx);
		Intent intent = new Intent(this, ActivityTalkRoom.class);
		intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_TYPE", 1);
		intent.putExtra("com.bradedex.zzplay.VAL_QUEST_ID", quest.getId());
		intent.putExtra("com.bradedex.zzplay.VAL_QUEST_DAY_CNT", questDayCnt);
		intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", questStepIdx);
		intent.putExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG", groupTag);
		intent.putExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE", toolbarTitle);
		intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_THEME", theme);
		intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_URI", questUri);
		intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", recordAverageLength);
		String voicePath = quest.getVoicePath(0, questStepIdx);
		// The voice URL extra is added only when the quest has a non-empty voice path, so the
		// receiver must handle its absence.
		if (!TextUtils.isEmpty(voicePath)) {
			intent.putExtra("com.bradedex.zzplay.VAL_VOICE_URL", buildResourceUrl(voicePath));
		}
		String contentType = quest.getContentType(questDayCnt, questStepIdx);
		// "video" sets content type 0 and attaches the play list, titled with the step theme when
		// it exists. "voice" sets type 1. Any other value adds no content-type extra at all.
		if (contentType.equals("video")) {
			VideoPlayList videoPlayList = quest.getVideoPlayList(0, questStepIdx, 0);
			if (videoPlayList != null) {
				videoPlayList.setTitle(quest.getTheme(0, questStepIdx));
			}
			intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", videoPlayList);
			intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE", 0);
		} else if (contentType.equals("voice")) {
			intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_CONTENT_TYPE", 1);
		}
		// Message type "text" maps to 1; every other value maps to 0.
		if (quest.getMessageType(questDayCnt, questStepIdx).equals("text")) {
			intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
		} else {
			intent.putExtra("com.bradedex.zzplay.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
		}
		startActivity(intent);
	}
	private void showHonourDialog(String title, int level, String message) {

		// The level name from BadgeMissions is put in front of the badge name to form the title.
		String dialogTitle = BadgeMissions.getLevelName(level) + title + "\u52cb\u7ae0";
		new MaterialDialog.Builder(this).title(dialogTitle).content(message).positiveText("OK").show();
	}
	/**
	 * Lists the package's quest names in their stored order, so the clicked position indexes
	 * straight back into quests.
	 */
	private void showTreasureDialog(final TreasurePackage treasurePackage, String title) {
		if (treasurePackage == null) {
			AppUtil.showToast("\u5b9d\u7269\u6253\u5f00\u5931\u8d25");
			return;
		}
		ArrayList<String> arrayList = new ArrayList<>();
		Iterator<TreasurePackage.TreasureQuest> it = treasurePackage.quests.iterator();
		while (it.hasNext()) {
			arrayList.add(it.next().name);
		}
		new MaterialDialog.Builder(this).title(title).items(arrayList).itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
				// The position from the dialog matches the index in treasurePackage.quests because
				// arrayList was built from that list in the same order.
				openTreasure(treasurePackage.id, treasurePackage.quests.get(position));
			}
		}).show();
	}


	/**
	 * Must run after setContentView and before onCreate touches any of these views. The toolbar
	 * becomes the action bar, and its up arrow is handled in onOptionsItemSelected.
	 */
	private void initViews() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));

		pointNumberTextView = (TextView) findViewById(R.id.userPointNumberTextView);
		usernameTextView = (TextView) findViewById(R.id.usernameTextView);
		avatarImageView = (ImageView) findViewById(R.id.userAvartarImageView);
		honourPad = (FlowLayout) findViewById(R.id.myHonourPad_FlowLayout);
		treasurePad = (FlowLayout) findViewById(R.id.myTreasurePad_FlowLayout);
		honourBlankHint = (TextView) findViewById(R.id.honourBlankHint_TextView);
		treasureBlankHint = (TextView) findViewById(R.id.treasureBlankHint_TextView);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle("\u6211\u7684\u5305\u88f9");
			ab.setDisplayHomeAsUpEnabled(true);
		}

		purchasePointTextView = (TextView) findViewById(R.id.purchasePointTextView);
		purchasePointTextView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuyGoldDialog();
			}
		});


	}

	/**
	 * The QueryTask is constructed here because its ProgressDialog needs the activity as a
	 * Context.
	 */
	private void initState() {

		queryTask = new QueryTask();

		loadData();

	}

	/**
	 * Refreshes the point total off the UI thread and then updates the balance label or shows an
	 * error dialog.
	 */
	public class QueryTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog progressDialog = null;

		public QueryTask() {
			progressDialog = new ProgressDialog(ActivityMyPoint.this);
			progressDialog.setMessage("\u670d\u52a1\u5668\u901a\u4fe1\u4e2d");
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {

		}


		@Override
		protected Boolean doInBackground(final String... params) {
			// refreshPoint's Boolean is unboxed in the retry check, and ErrorMessages holds the
			// code of the last failure.
			Boolean result = PresenterHolder.getPresenter().refreshPoint();
			// Retry once for error code 2.
			if (!result && ErrorMessages.getErrorCode() == 2) {
				result = PresenterHolder.getPresenter().refreshPoint();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				pointNumberTextView.setText(String.format("\u53ef\u7528\u91d1\u5e01\uff1a%d", PresenterHolder.getPresenter().getCurrentPoint()));
			} else {
				// The error text and code are taken from ErrorMessages after the last attempt, and
				// the dialog is shown on CiDaoApplication.getCurrentActivity().
				String str = ErrorMessages.getLocalizedError();
				int errCode = ErrorMessages.getErrorCode();
				AppHelper.showMessageDialog("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", AppUtil.buildErrorMessage(errCode, str), false, CiDaoApplication.getCurrentActivity());
			}
		}

	}

	/**
	 * Opens ActivityComment in mode 3, with an extra tagging the comment as a gold-purchase one.
	 */
	protected void openComment() {
		Intent intent = new Intent(this, ActivityComment.class);
		intent.putExtra("com.bradedex.zzplay.VAL_COMMENT_EXTRA", "GoldPurchase; ");
		intent.putExtra("com.bradedex.zzplay.VAL_COMMENT_MODE", 3);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_point_u2);

		// initState comes first, so honours and treasurePackages are loaded before the visibility
		// checks below.
		initState();
		initViews();

		usernameTextView.setText(PresenterHolder.getPresenter().getStoredUserName());
		int gender = PresenterHolder.getPresenter().getUserGender();
		// Gender 1 gets the male default avatar; any other value, including unknown, gets the
		// female one.
		if (gender == 1) {
			avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_male));
		} else {
			avatarImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_avatar_female));
		}
		// Online, the presenter's current point is shown at once and then refreshed by queryTask;
		// offline, the stored point is shown under a different label and no refresh runs.
		if(AppHelper.isNetworkAvailable(this)) {
			pointNumberTextView.setText(String.format("\u53ef\u7528\u91d1\u5e01\uff1a%d", PresenterHolder.getPresenter().getCurrentPoint()));
			queryTask.execute();
		} else {
			pointNumberTextView.setText(String.format("\u79bb\u7ebf\u91d1\u5e01\uff1a%d", PresenterHolder.getPresenter().getStoredPoint()));
		}
		if (honours != null && honours.size() > 0) {
			honourBlankHint.setVisibility(View.GONE);
			showHonours(honours);
		} else {
			honourBlankHint.setVisibility(View.VISIBLE);
		}
		if (treasurePackages != null && treasurePackages.size() > 0) {
			treasureBlankHint.setVisibility(View.GONE);
			showTreasurePackages(treasurePackages);

		} else{
			treasureBlankHint.setVisibility(View.VISIBLE);
		}

		// Unregistering first keeps the activity registered with EventBus at most once. onDestroy
		// unregisters it again.
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called through EventBus when a gold purchase event is posted. It adds goldNumber to the
	 * presenter's current point and redraws the live-balance label.
	 */
	public void onEvent(EventModels.PurchaseGoldB purchaseGold) {
		PresenterHolder.getPresenter().addCurrentPoint(purchaseGold.goldNumber);
		pointNumberTextView.setText(String.format("\u53ef\u7528\u91d1\u5e01\uff1a%d", PresenterHolder.getPresenter().getCurrentPoint()));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home id comes from the up arrow enabled in initViews; it closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the Analytics onResume call so each visit is reported as a session.
		Analytics.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.getInstance().onResume(this);
		// Records this activity as the top one each time it returns to the foreground.
		CiDaoApplication.setTopActivity(this);
	}
}
