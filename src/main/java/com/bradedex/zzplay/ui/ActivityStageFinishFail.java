/*
 * Shows the screen after a failed stage and routes the user onward. onCreate reads the lesson,
 * scene, words mode and transition type from the Intent before initViews, because initViews uses
 * them to build the title and to bind the reveal views. It then decides teacherMode from the owned
 * book and lesson data. Clicks go through onClick, which opens comments, finishes with a
 * LessonCode event, closes with an optional circular reveal, or starts the video lesson. The share
 * flow fetches a topic once with TopicDownloadTask and keeps the topic and the typed text in
 * fields, so the share dialog restores them when it is shown again.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.software.shell.fab.ActionButton;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.presenter.UserSyncManager;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.SyncTask;
import com.bradedex.zzplay.ui.event.EventModels.LessonCode;

import de.greenrobot.event.EventBus;

import java.util.Random;


import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStageFinishFail extends AppCompatActivity implements OnClickListener{
	/**
	 * Makes the tag sound in onResume play only on the first resume after onCreate resets it, not
	 * again when the user returns from another activity.
	 */
	private boolean hasShownOnce;
	
	/**
	 * Chooses the colour scheme: 0 uses the fail2 drawables and colours, 1 uses fail1, and other
	 * values leave the layout defaults for buttons and image.
	 */
	protected int failType = 0;
	protected ImageView successImage;
	protected Button callLessonButton;
	protected ImageView redBotImage;

	protected ActionButton basementButton;
	protected ViewGroup contentLayout;
	private int transitionType; // 1: circular reveal on close, 2: scale-alpha exit

	private ViewPager finishPager;
	protected ViewGroup teacherGroup;
	protected ViewGroup learnAgainGroup;

	private ResultPagerAdapter pagerAdapter;
	private String topicText;
	private String weiboTopicLink;
	private String wechatTopicLink;
	/**
	 * Set once a topic download has succeeded, so later share requests skip the network fetch.
	 */
	private boolean topicLoaded;
	private int lessonId;
	/**
	 * Holds the trimmed text from the last share attempt so that a reopened dialog starts with it.
	 */
	private String shareText = "";
	protected TextView commentTextView;
	protected Button failShareButton;
	protected Button chooseOtherButton;
	protected Random random;
	private ShowcaseView showcaseView = null;
	/**
	 * 0 only when the book is owned and the scene's lesson has items; any other value hides the
	 * teacher group and makes openVideoLesson do nothing.
	 */
	private int teacherMode;
	private int sceneIndex;
	/**
	 * 2 or a lessonId of 0 gives the pager a fixed title instead of the scheduled lesson name.
	 */
	public int wordsMode;


	/**
	 * Collapses contentLayout in a circle onto the action button, then finishes with no window
	 * animation. Needs contentLayout and basementButton, which are bound only when
	 * canUseCircularReveal is true.
	 */
	private void animateCloseReveal() {
		int[] location = new int[2];
		contentLayout.getLocationOnScreen(location);
		int locationY = location[1];
		// Start radius is the layout diagonal, so the first frame covers every corner; a 1080x1920
		// layout gives about 2203 px.
		float finalRadius = (float) Math.hypot(contentLayout.getWidth(), contentLayout.getHeight());

		// shrink down to the 28dp action button
		float beginRadius = AppUtil.dpToPx(this, 28);

		basementButton.getLocationOnScreen(location);
		location[0] += basementButton.getWidth() / 2;
		location[1] += basementButton.getHeight() / 2;
		// Reveal centres are in the view's own coordinates, so the button centre's screen Y is
		// shifted by the layout's screen Y.
		location[1] -= locationY;

		Animator reveal = ViewAnimationUtils.createCircularReveal(contentLayout, location[0], location[1], finalRadius, beginRadius);

		reveal.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				contentLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				contentLayout.setVisibility(View.GONE);
				contentLayout.setElevation(0);
				// Zero transition after finish stops a window animation from replaying over the
				// reveal that just ran.
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Elevation will cause a shadow.
				contentLayout.setElevation(20);
				basementButton.show();
			}
		});

		reveal.setInterpolator(new LinearOutSlowInInterpolator());
		reveal.setDuration(350);
		reveal.start();
	}
	
	/**
	 * Marks the red bot hint as seen, then starts ActivityVideoLearn at item 0 of the scene's
	 * lesson, but only in teacherMode 0.
	 */
	private void openVideoLesson(){
		AppPreferences.setHintShown(true, "redBotImageView");
		redBotImage.setVisibility(View.INVISIBLE);
		
		if(teacherMode == 0){
			int goodGroupIdx = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
			// An index outside 0..lessonCount-1, including the negative result when no lesson
			// matches, only shows a toast and starts nothing.
			if(goodGroupIdx < 0 || goodGroupIdx >= SettingsHolder.getSettings().getLessonCount()){
				AppUtil.showToast("Invalid good_group_idx: " + goodGroupIdx);
				return;
			}
			
			int bookId = AppUtil.getBookId(AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName()));
			
			String event_key = String.format("SFF C VL %d %d", goodGroupIdx, bookId);
			AppUtil.onDebugEvent(event_key);
			
			Intent intent = new Intent(this, ActivityVideoLearn.class);
			intent.putExtra("com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX", goodGroupIdx);
			intent.putExtra("com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX", 0);
			startActivity(intent);
		}
	}
	/**
	 * Needs a network connection; without one a message dialog is shown and nothing else happens.
	 */
	private void onShareClicked(){
		if(!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())){
			AppHelper.showMessageDialog("您需要先联网", "", false, this);
			return;
		}
		
		if(topicLoaded){
			showShareDialog();
		}else{
			// The task opens the share dialog itself when it ends, on success or failure.
			TopicDownloadTask downloadTask = new TopicDownloadTask();
			downloadTask.execute();
		}
	}
	
	/**
	 * Finishes with no animation and posts a LessonCode event when lessonId is non-zero; with 0 no
	 * event is sent.
	 */
	private void finishAndNotify(){
		finish();
		overridePendingTransition(0, 0);
		
		if(lessonId != 0){
			EventBus.getDefault().post(new LessonCode(lessonId));
		}
	}	
	
	/**
	 * Reveal needs both the transition type from the Intent and API 21 or later, where
	 * ViewAnimationUtils.createCircularReveal exists.
	 */
	private boolean canUseCircularReveal() {
		return transitionType == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private void openComments(){
		Intent intent = new Intent(this, ActivityComment.class);
		startActivity(intent);	
	}

	private void setupListeners(){
		
	}
	
	private void loadConfig(){
		
	}
	
	/**
	 * Downloads the day's topic JSON in the background behind a blocking progress dialog and
	 * stores the result in the activity's topic fields.
	 */
	public class TopicDownloadTask extends AsyncTask<Integer, String, Boolean>{
		private String talkTopic;
		private String weiboLink;
		private String wechatLink;
		private ProgressDialog progressDialog = null;

		/**
		 * Built on the calling thread because the dialog needs the activity context; not
		 * cancelable, so the user waits until onPostExecute dismisses it.
		 */
		public TopicDownloadTask(){
			progressDialog = new ProgressDialog(ActivityStageFinishFail.this);
	        progressDialog.setMessage("服务器通信中...");
	        progressDialog.setCancelable(false);		
		}

		protected Boolean doInBackground(Integer... arg) {
			final String dailyTopicUrl = "http://203.0.113.10/app/public/today_json_topic.txt";		
			String tmpfile = AppHelper.createTempFilePath();
			
			if(!FileTransfer.downloadFile(dailyTopicUrl, tmpfile)){
				AppUtil.logDebug("Fail to download topic file");
				return false;
			}
			
			String jsonStr = AppUtil.readFileText(tmpfile);
			// The temp file is deleted before the emptiness check, so a failed read leaves no file
			// behind.
			AppHelper.deleteFile(tmpfile);
			if(TextUtils.isEmpty(jsonStr)){
				AppUtil.logDebug("read file fail");
				return false;
			}
			
			try{
				JSONObject json = new JSONObject(jsonStr);
				// getString throws JSONException when a key is missing, so all three keys must be
				// present for success.
				talkTopic = json.getString("talk_topic");
				weiboLink = json.getString("weibo_topic_link");
				wechatLink = json.getString("wechat_topic_link");
				return true;
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
		}

        @Override
        protected void onPostExecute(final Boolean succ) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // Only non-empty values replace earlier topic fields, so a partial answer keeps older
            // text and links.
            if(succ){
            	if(!TextUtils.isEmpty(talkTopic)){
            		topicText = talkTopic;
            	}
            	
            	if(!TextUtils.isEmpty(weiboLink)){
            		weiboTopicLink = weiboLink;
            	}
            	
            	if(!TextUtils.isEmpty(wechatLink)){
            		wechatTopicLink = wechatLink;
            	}
            	
            	topicLoaded = true;
            }else{
            	AppUtil.showToast("无法获得最新话题");
				final String error_str = ErrorMessages.getLocalizedError();
				final int error_code = ErrorMessages.getErrorCode();
				AppUtil.logDebug(String.format("通信错误，请稍候重试: %s", AppUtil.buildErrorMessage(error_code, error_str)));				
            }
            
            // Runs on failure too, so the dialog then shows whatever topic text was stored before,
            // possibly null.
            showShareDialog();
        }

        protected void onProgressUpdate(String... progress) {
        	int percentage = Integer.parseInt(progress[0]);
        	progressDialog.setProgress(percentage);
        }

		protected void onPreExecute(){
			if(progressDialog != null){
				progressDialog.show();
			}
		}
	}

	private void shareToWeibo(){
		
	}
	
	private void shareToWechat(){
		
	}
	
	/**
	 * Builds a non-cancelable share dialog on the current top activity; it closes only through the
	 * close button or a valid share.
	 */
	private void showShareDialog(){
		final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_topic_share);
		final TextView topicContentTextview = (TextView) dialog.findViewById(R.id.topicContentTextView);
		final EditText shareEditText = (EditText) dialog.findViewById(R.id.shareEditText);
		final TextView shareTitle = (TextView) dialog.findViewById(R.id.shareTitle);
		final TextView shareToWeiboButton = (TextView) dialog.findViewById(R.id.shareToWeiboButton);
		final TextView shareToWechatButton = (TextView) dialog.findViewById(R.id.shareToWechatButton);
		TextView btCancel = (TextView) dialog.findViewById(R.id.close_btn);	
		final TextView leftLengthTextView = (TextView) dialog.findViewById(R.id.leftLengthTextView);
		// Limit is counted on trimmed text: 125 characters show "125/120" in the error colour, and
		// a share tap then only shows a toast.
		final int maxShareLength = 120;
		
		int color = failType == 0 ? R.color.challenge_fail2_color:R.color.challenge_fail1_color;
		topicContentTextview.setTextColor(getResources().getColor(color));
		shareTitle.setTextColor(getResources().getColor(color));
		shareToWeiboButton.setTextColor(getResources().getColor(color));
		shareToWechatButton.setTextColor(getResources().getColor(color));
		topicContentTextview.setText(topicText);

		shareEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String tempstr = shareEditText.getText().toString().trim();
				int tempLength = tempstr.length();
				leftLengthTextView.setText(String.format("%d/%d", tempLength, maxShareLength));
				if(tempLength > maxShareLength){
					leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_error_color));	
				}else{
					leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_hint_color));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

            
			}

			@Override
			public void afterTextChanged(Editable s) {
				 
			}
		});
		
		// setText also fires the watcher; the explicit count below sets the counter and its colour
		// for the starting text either way.
		shareEditText.setText(shareText);
		int tempLength = shareEditText.getText().toString().trim().length();
		leftLengthTextView.setText(String.format("%d/%d", tempLength, maxShareLength));
		if(tempLength > maxShareLength){
			leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_error_color));	
		}else{
			leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_hint_color));
		}		
		
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				dialog.dismiss();								
			}
		});

		shareToWeiboButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saved before validation so rejected text is still restored the next time the
				// dialog opens.
				shareText = shareEditText.getText().toString().trim();

				if(TextUtils.isEmpty(shareText)){
					AppUtil.showToast("写下一些你想说的话吧。");
				}else if(shareText.length() > maxShareLength){
					AppUtil.showToast("太多了，简短些吧。");
				}else{
					dialog.dismiss();
					shareToWeibo();
				}
			}
		});
		
		shareToWechatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				shareText = shareEditText.getText().toString().trim();
				if(TextUtils.isEmpty(shareText)){
					AppUtil.showToast("写下一些你想说的话吧。");
				}else if(shareText.length() > maxShareLength){
					AppUtil.showToast("太多了，简短些吧。");
				}else{
					dialog.dismiss();
					shareToWechat();
				}
			}
		});
		
		// Without a cancel flag, back or an outside tap cannot close the dialog.
		dialog.setCancelable(false);
		dialog.show();	
		
		Analytics.getInstance().logEvent("z1_share_popup_share_dialog");
	}
	
	private void showLearnHintTip(){
		// Shown once per install: the flag is saved before display, so a failed showcase is not
		// retried.
		if(AppPreferences.isHintShown("hint_fail_learn_hint")){
			return;
		}
		AppPreferences.setHintShown(true, "hint_fail_learn_hint");
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            AppUtil.showToast("失败了，就要好好学习了~~");
		}else{
			// The showcase points at failShareButton, the button that finishes and posts the
			// lesson event.
			ShowcaseView.Builder sve = new ShowcaseView.Builder(this);
			sve.withMaterialShowcase();
			sve.setTarget(new ViewTarget(failShareButton));
			sve.setStyle(R.style.CustomShowcaseTheme2);
			sve.setContentTitle("失败了，就要好好学习了~~");
			sve.replaceEndButton(R.layout.showcase_button);
			showcaseView  = sve.build();
			showcaseView.setButtonText("了解");
			showcaseView.show();
		}
	}
	
	private void initViews(){
		successImage = (ImageView) findViewById(R.id.img_succ);
		
		callLessonButton = (Button) findViewById(R.id.stageCallLessonButton);
		callLessonButton.setOnClickListener(this);
		
		redBotImage = (ImageView) findViewById(R.id.redBotImageView);
		teacherGroup = (ViewGroup) findViewById(R.id.teacherGroup);
		learnAgainGroup = (ViewGroup) findViewById(R.id.learnAgainGroup);
		
		commentTextView = (TextView) findViewById(R.id.commentTextView);
		commentTextView.setOnClickListener(this);
		failShareButton = (Button) findViewById(R.id.failShareButton);
		chooseOtherButton = (Button) findViewById(R.id.chooseOtherStageButton);
		failShareButton.setOnClickListener(this);
		chooseOtherButton.setOnClickListener(this);
		
		String title;
		// Title must be computed after onCreate has set wordsMode and lessonId.
		if(wordsMode == 2 || lessonId == 0){
			title = "模拟关";
		}else{
			title = StudyHolder.getNoteBook().ScheduleLessonName(lessonId);
		}
		
		finishPager = (ViewPager) findViewById(R.id.finishPager);
		pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setResult(false, title, 0);
		finishPager.setAdapter(pagerAdapter);
		finishPager.setOffscreenPageLimit(1);
		final float density = getResources().getDisplayMetrics().density;
		
		// dp to px with rounding: at density 3 the margin is 6 px and the side padding 60 px.
		int pageMargin = (int) (2 * density + 0.5f);
		int pagePadding = (int) (20 * density + 0.5f);
		finishPager.setPadding(pagePadding, 0, pagePadding, 0);
		finishPager.setPageMargin(pageMargin);
		// Disabling clipToPadding lets neighbouring pages show in the 20 dp side padding.
		finishPager.setClipToPadding(false);
		finishPager.setCurrentItem(0);
		
		if(failType == 0){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				failShareButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail2_selector));
				chooseOtherButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail2_selector));
				callLessonButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail2_selector));
			}else{
				failShareButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail2_selector));
				chooseOtherButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail2_selector));
				callLessonButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail2_selector));
			}
			
			successImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_challenge_fail2_text));
		}else if(failType == 1){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				failShareButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail1_selector));
				chooseOtherButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail1_selector));
				callLessonButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.finish_button_fail1_selector));
			}else{
				failShareButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail1_selector));
				chooseOtherButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail1_selector));
				callLessonButton.setBackground(ContextCompat.getDrawable(this,R.drawable.finish_button_fail1_selector));
			}			
			
			successImage.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_challenge_fail1_text));
		}
		
		// The reveal views are bound only here; when the check fails they stay null and no code
		// path uses them.
		if(canUseCircularReveal()){
			contentLayout = (ViewGroup) findViewById(R.id.mainLayout);

			basementButton = (ActionButton) findViewById(R.id.shared_basementActionButton);
			basementButton.setVisibility(View.INVISIBLE);
			// Kept hidden until the reveal starts, where show() plays the scale_in animation.
			basementButton.hide();
			basementButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in));
		}
	}
	
	private void resetShownFlag(){
		hasShownOnce = false;
	}
	
	/**
	 * Logs a lesson event, then syncs only on the first share of the day; later shares get a
	 * reminder toast at most once ever.
	 */
	public void onShareRewarded(){
		Analytics.getInstance().trackLesson("z2_challenge_fail_share_lesson_distribute", lessonId);
		UserSyncManager presenter = PresenterHolder.getPresenter();
		
		if(!presenter.isDailyCheckToday()){	
			presenter.saveHeartDate();
			// Saving the heart date first marks today as used before the sync runs.
			new SyncTask().execute(5);
		}else{
			if(!AppPreferences.isHintShown("one_share_reward_tag")){
				AppPreferences.setHintShown(true, "one_share_reward_tag");
				AppUtil.showToast("一天只有一次分享挣金币的机会哦。");
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Type 2 swaps in a scale-alpha exit; type 1 closes through animateCloseReveal, which sets
		// a zero transition after this runs.
		if(transitionType == 2){
			overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
		}
	}

	/**
	 * Called when an activity returns a result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if(canUseCircularReveal()){
			animateCloseReveal();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.commentTextView:
				openComments();
				break;
			case R.id.failShareButton:
				finishAndNotify();
				break;
			case R.id.chooseOtherStageButton:
				if(canUseCircularReveal()){
					animateCloseReveal();
					break;
				}
				finish();
				break;
			case R.id.stageCallLessonButton:
				
				openVideoLesson();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stage_finish_fail_u2);
		
		// An idle study state means no notebook data, so the screen closes before reading extras
		// or touching StudyHolder.
		if(StudyHolder.isIdle()){
			finish();
			return;
		}
		
		int lesson = getIntent().getIntExtra("com.bradedex.zzplay.VAL_LESSON", 0);
		int scene_idx = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SCENE_IDX", 0);
		wordsMode = getIntent().getIntExtra("com.bradedex.zzplay.VAL_WORDS_MODE", 0);
		transitionType = getIntent().getIntExtra("com.bradedex.zzplay.VAL_ACTIVITY_TRANSITION_TYPE", 0);
		sceneIndex = scene_idx;
		lessonId = lesson;
		
		resetShownFlag();
		initViews();	
		loadConfig();
		setupListeners();
		
		Analytics.getInstance().logEvent("z2_fail_share_enter_scene");
		
		// Defaults to 1; only an owned book whose scene lesson has items switches it to 0.
		teacherMode = 1;
		
		String book_name = AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
		if(SettingsHolder.getSettings().isBookOwned(book_name)){
			int goodGroupIndex = SettingsHolder.getSettings().findLessonOfScene(sceneIndex);
			
			if(goodGroupIndex >= 0){
				if(SettingsHolder.getSettings().getLesson(goodGroupIndex).items.size() == 0){
					teacherMode = 1;
				}else{
					teacherMode = 0;
				}
			}
		}	
		
		// Red bot stays visible until openVideoLesson records the hint as shown.
		if(AppPreferences.isHintShown("redBotImageView")){
			redBotImage.setVisibility(View.INVISIBLE);
		}else{
			redBotImage.setVisibility(View.VISIBLE);
		}

		if(teacherMode == 0){
			teacherGroup.setVisibility(View.VISIBLE);
		}else{
			teacherGroup.setVisibility(View.GONE);
		}
		// This group is always hidden on this screen.
		learnAgainGroup.setVisibility(View.GONE);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}	

	@Override
	public void onPause() {
		super.onPause();
		Analytics.getInstance().onPagePause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onPageResume(this);
		
        // playTag(4) runs once per onCreate because resetShownFlag clears the flag there.
        if(!hasShownOnce){
			hasShownOnce = true;
			LibraryHolder.getLibrary().playTag(4);
		}
	}
}
