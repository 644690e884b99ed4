/*
 * Shows the video packages sold under one total good id and walks the user from a package's detail
 * dialog to payment. Non-presale packages go through a pay-order dialog and GoodPurchaseTask.
 * Presale goods first load class data in LoadGoodInfoTask and then use a class-choice dialog and
 * ClassPurchaseTask. Each task calls the presenter on a background thread, retries once when the
 * error code is 2, and then hands off to the WeChat or Alipay helper on the UI thread. The dialogs
 * and tasks share payType, selectedPosition, selectedClassKey and packagesByKey. A PurchaseKeyB
 * event from EventBus ends the flow: it serves the bought goods, posts GoodKey and finishes the
 * activity.
 */
package com.bradedex.zzplay.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.software.shell.fab.ActionButton;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.WxPayHolder;
import com.bradedex.play.module.CourseSection;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.play.module.LessonGoodManager.VideoPackage;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.tool.pay.AlipayHelper;
import com.bradedex.zzplay.ui.event.EventModels;

import app.network.AppHelper;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with EventBus from onCreate to onDestroy so that onEvent can receive purchase
 * results, and acts as click listener for the consult button.
 */
public class ActivityVideoPackage extends AppCompatActivity implements View.OnClickListener {
	/**
	 * The pay dialogs and tasks compare payType against these two values only; any other value
	 * makes the purchase buttons start nothing.
	 */
	private static final int PAY_TYPE_WX = 0;
	private static final int PAY_TYPE_ALI = 1;

	/**
	 * Loaded once in onCreate before initViews, which passes this same list object to the adapter;
	 * a change made through adapter.packages is also seen here.
	 */
	private List<LessonGoodManager.VideoPackage> videoPackages;
	/**
	 * Index into videoPackages of the package being bought, or -1 for none; onEvent uses a value
	 * of 0 or more to choose finishWithClassKey, which indexes the list with it.
	 */
	private int selectedPosition = -1;
	/**
	 * Comes from the intent extra in onCreate, with 0 when the extra is absent.
	 */
	private int totalGoodId = 0;
	private boolean refreshed = false;
	/**
	 * Written only by the class spinner listener and used as the key into packagesByKey when a
	 * class purchase starts; it is empty when nothing is selected.
	 */
	String selectedClassKey = "";
	//当前选中的支付方式, 默认是alipay
	int payType = PAY_TYPE_ALI;
	
    private ListView packageListView;
    private VideoPackageAdapter adapter;
    private ActionButton conversationButton;

    /**
     * Maps class key to its CourseSection. LoadGoodInfoTask rebuilds it on the background thread,
     * and the class dialog and ClassPurchaseTask read it later on the UI thread; if two classes
     * share a key, the later one in the list wins.
     */
    Map<String, CourseSection> packagesByKey;
	/**
	 * Goods that are not presale are ignored, so this only ever starts a task for presale goods.
	 */
	private void loadGoodInfo(int goodId) {
		if (!LessonGoodManager.isPresaleGood(goodId)) { return; }

		LoadGoodInfoTask loadGoodInfoTask = new LoadGoodInfoTask();
		loadGoodInfoTask.execute(goodId);
	}

	/**
	 * Fetches the class list and the user's class info for one good, then shows either the class
	 * pay dialog or a class info dialog, or an error dialog if the call failed.
	 */
	public class LoadGoodInfoTask extends AsyncTask<Integer, String, Boolean> {
		boolean succeeded = true;
		int goodId = 0;
		private ProgressDialog progressDialog = null;

		ArrayList<CourseSection> classList = new ArrayList<>();
		Map<String, String> goodInfo = new HashMap<>();

		public LoadGoodInfoTask() {
			// The dialog is not cancelable, so the user cannot leave it while the request is
			// running; onPostExecute closes it whatever the result.
			progressDialog = new ProgressDialog(ActivityVideoPackage.this);
			progressDialog.setMessage("服务器通信中");
			progressDialog.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			goodId = params[0];
			// Each run starts with fresh containers, which the presenter fills as out-parameters
			// alongside its boolean result.
			classList = new ArrayList<>();
			goodInfo = new HashMap<>();

			succeeded = PresenterHolder.getPresenter().loadClassGoodInfo(goodId, classList, goodInfo);
			if (!succeeded) {
				int errorCode =  ErrorMessages.getErrorCode();

				//错误码为2时重试一次.
				if (errorCode == 2) {
					succeeded = PresenterHolder.getPresenter().loadClassGoodInfo(goodId, classList, goodInfo);
				}
			}
			// Built here on the worker thread from the returned classes so that the UI-thread
			// callbacks can look a class up by key without searching the list.
			packagesByKey = new HashMap<>();
			for (int i = 0; i < classList.size(); i++) {
				packagesByKey.put(classList.get(i).classKey, classList.get(i));
			}
			return succeeded;
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog!=null){
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			AppUtil.dismissDialogSafely(progressDialog);
			// Tests the field set in doInBackground, which holds the same value that was passed in
			// as success.
			if (succeeded) {
				String goodPrice = goodInfo.get("good_price");
				String goodName = goodInfo.get("good_name");
				//未开通用户
				if(goodInfo.size() == 2) {
					showClassPayDialog(goodId, goodPrice, goodName, classList);
				}
				else {
					// In this branch goodInfo also carries the user's class key and open time, so
					// the user already holds a class and is shown its details instead of a pay
					// dialog.
					String classKey = goodInfo.get("class_key");
					String openTime = goodInfo.get("user_class_open_time");
					// Both dates are yyyyMMdd digits read as integers, which compare in calendar
					// order because the year digits dominate, then the month, then the day. The
					// test is strictly greater, so on the opening day itself the class still
					// counts as not yet open here.
					String today = DateFormat.format("yyyyMMdd", new Date()).toString();
					boolean alreadyOpen = Integer.parseInt(today) > Integer.parseInt(openTime);
					CourseSection course = packagesByKey.get(classKey);
					// A key that is absent from the current class list leads to the off-sale
					// message, which still shows the open time.
					if (course == null) {
						showClassInfoDialog(goodId, classKey, "课程已下架", String.format("该的课程已经不再销售。课程于%s开课。",openTime));
					}
					else {
						String className = course.subjectName;
						if (alreadyOpen) {
							showClassInfoDialog(goodId, classKey, "微信课堂", String.format("%s%s已于%s开课。要在微信中好好学习哦。", goodName, className, openTime));
						}
						else {
							showClassInfoDialog(goodId, classKey, "微信课堂", String.format("%s%s将于%s开课。请尽快加以上微信上课。", goodName, className, openTime));
						}
					}
				}
			}
			else {
				// On failure, code 100 shows an update prompt; every other code shows a generic
				// dialog whose detail combines the code with the localized error.
				String errorInfo = ErrorMessages.getLocalizedError();
				int errorCode =  ErrorMessages.getErrorCode();
				if (errorCode == 100) {
					AppHelper.showUpdateDialog("商品已下架，请升级到最新版再购买",
							"", ActivityVideoPackage.this);
				}
				else {
					AppHelper.showMessageDialog("通信错误，请稍候重试",
							AppUtil.buildErrorMessage(errorCode, errorInfo)
									, false, ActivityVideoPackage.this);
				}
			}
		}
	}

	private void showPayOrderDialogAt(int dialogPosition) {
		showPayOrderDialog(dialogPosition);
	}

	/**
	 * With canPurchase true this starts the chosen payment using the package's latest price and
	 * the user number; the WeChat call also receives this activity. With canPurchase false no
	 * payment starts: the activity finishes with an empty class key and two purchase events carry
	 * the good id.
	 */
	private void startPayment(LessonGoodManager.VideoPackage selectedPackage, boolean canPurchase, int payType) {
		if (canPurchase) {
			if (payType == PAY_TYPE_WX) {
				AppUtil.onDebugEvent(String.format("VP start wxpay"));
				WxPayHolder.getPayApi().buyPackage(selectedPackage.goodId, PresenterHolder.getPresenter().getUserNumber(), selectedPackage.goodName, selectedPackage.latestPrice, this);
			} else if (payType == PAY_TYPE_ALI) {
				AppUtil.onDebugEvent(String.format("VP start alipay"));
				AlipayHelper.buyPackage(selectedPackage.goodId, PresenterHolder.getPresenter().getUserNumber(), selectedPackage.goodName, selectedPackage.latestPrice);
			}
		} else {
			// finishWithClassKey indexes videoPackages with selectedPosition, so the caller must
			// have set it; GoodPurchaseTask does so just before calling here.
			int selectedGoodId = selectedPackage.goodId;
			finishWithClassKey("");
			EventBus.getDefault().post(new EventModels.PurchaseKeyC(selectedGoodId));
			EventBus.getDefault().post(new EventModels.PurchaseKey(selectedGoodId));
		}
	}

	/**
	 * Pay-order dialog for the package at dialogPosition, which must be a valid index into
	 * videoPackages; the adapter's click guard checks this before the detail dialog opens.
	 */
	private void showPayOrderDialog(final int dialogPosition) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_pay_order);

		final TextView goodName = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
		final TextView goodPrice = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
		final RelativeLayout alipayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
		final RelativeLayout wxpayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
		final ImageView aliCheckedIcon = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
		final ImageView wxCheckedIcon = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
		final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
		final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

		LessonGoodManager.VideoPackage selectedPackage = videoPackages.get(dialogPosition);
		goodName.setText(selectedPackage.goodName);
		goodPrice.setText(String.format("¥%s", selectedPackage.latestPrice));

		// The check icons start from the current payType, which the dismiss listener resets, so
		// each new dialog opens with Alipay selected.
		if (payType == PAY_TYPE_ALI) {
			wxCheckedIcon.setVisibility(View.GONE);
			aliCheckedIcon.setVisibility(View.VISIBLE);
		}
		else if (payType == PAY_TYPE_WX) {
			aliCheckedIcon.setVisibility(View.GONE);
			wxCheckedIcon.setVisibility(View.VISIBLE);
		}

		alipayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payType = PAY_TYPE_ALI;
				wxCheckedIcon.setVisibility(View.GONE);
				aliCheckedIcon.setVisibility(View.VISIBLE);
			}
		});
		wxpayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payType = PAY_TYPE_WX;
				aliCheckedIcon.setVisibility(View.GONE);
				wxCheckedIcon.setVisibility(View.VISIBLE);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also stops the holder's library, matching the cancel buttons of the other
				// dialogs.
				payType = PAY_TYPE_ALI;
				dialog.dismiss();
				LibraryHolder.getLibrary().stop();
			}
		});
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task below receives payType in its constructor and keeps its own copy,
				// because the dismiss listener resets the field to Alipay.
				dialog.dismiss();
				if(payType == PAY_TYPE_WX){
					// WeChat pay needs the WeChat app; if it is missing, the dialog is already
					// gone and no task starts.
					IWXAPI msgApi = WXAPIFactory.createWXAPI(ActivityVideoPackage.this, null);
					if(!msgApi.isWXAppInstalled()){
						AppHelper.showMessageDialog("您还未安装微信", "",false,ActivityVideoPackage.this);
						return;
					}
				}
				if (payType == PAY_TYPE_WX) {
					AppUtil.onDebugEvent(String.format("VP try wxpay %d", videoPackages.get(dialogPosition).goodId));
				} else if (payType == PAY_TYPE_ALI) {
					AppUtil.onDebugEvent(String.format("VP try alipay %d", videoPackages.get(dialogPosition).goodId));
				}

				if (payType == PAY_TYPE_WX || payType == PAY_TYPE_ALI) {
					// Cleared while the request runs; GoodPurchaseTask sets it back to this
					// position only after the presenter call succeeds.
					selectedPosition = -1;
					int goodId = videoPackages.get(dialogPosition).goodId;
					new GoodPurchaseTask(payType).execute(goodId, dialogPosition);
				}
			}
		});
		// The dialog is not cancelable, so it closes only through cancel or purchase, and both
		// paths reset payType through this listener.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				payType = PAY_TYPE_ALI;
			}
		});
		dialog.show();
	}

	/**
	 * Class-choice pay dialog for a presale good. An empty class list shows a no-classes message
	 * instead, so the code below can assume at least one class.
	 */
	private void showClassPayDialog(final int goodId, final String price, final String goodName, final ArrayList<CourseSection> classList){
		if(classList.size()==0){
			AppHelper.showMessageDialog("最近一周内暂无开班计划。如有需求请联系小助手。", "", false, ActivityVideoPackage.this);
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_class_pay_order);

		final TextView openTimeTextView = (TextView) dialog.findViewById(R.id.openTimeTextView);
		final TextView goodNameTextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
		final TextView priceTextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
		final RelativeLayout alipayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
		final RelativeLayout wxpayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
		final ImageView aliCheckedIcon = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
		final ImageView wxCheckedIcon = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
		final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
		final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

		goodNameTextView.setText(goodName);
		Spinner timeSpinner = (Spinner) dialog.findViewById(R.id.classTimeSpinner);
		// Spinner items are added in classList order, one per class, so a spinner position is also
		// an index into classList.
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, R.layout.class_time_spinner_item){};
		spinAdapter.setDropDownViewResource(R.layout.spinner_item);
		int defaultIndex = -1;
		// Full classes and classes whose opening day has been reached get a suffix. The default is
		// the first class that is neither. For example, with [full, open, open] defaultIndex
		// becomes 1; if every class is full or started it falls back to 0.
		for(int i=0;i<classList.size();i++){
			CourseSection course = classList.get(i);
			String today = DateFormat.format("yyyyMMdd", new Date()).toString();
			if(course.isFull()){
				spinAdapter.add(course.subjectName + "-已招满");
			}
			else if(Integer.parseInt(today) >= Integer.parseInt(course.openTime)){
				spinAdapter.add(course.subjectName + "-已开课");
			}
			else{
				spinAdapter.add(course.subjectName);
				if(defaultIndex == -1){
					defaultIndex = i;
				}
			}
		}
		if(defaultIndex==-1){
			defaultIndex = 0;
		}
		timeSpinner.setAdapter(spinAdapter);
		timeSpinner.setSelection(defaultIndex);

		// Fills the open time and price from the default class; selectedClassKey is set only by
		// the spinner listener below.
		final CourseSection currentCourse = classList.get(defaultIndex);
		openTimeTextView.setText(currentCourse.openTime);
		priceTextView.setText(String.format("¥%s", currentCourse.price));
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guards against positions beyond classList, since only classList entries back the
				// spinner items.
				if(position<classList.size()) {
					CourseSection course = classList.get(position);
					priceTextView.setText(String.format("¥%s", course.price));
					openTimeTextView.setText(course.openTime);
					selectedClassKey = course.classKey;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedClassKey = "";
			}
		});

		if (payType == PAY_TYPE_ALI) {
			wxCheckedIcon.setVisibility(View.GONE);
			aliCheckedIcon.setVisibility(View.VISIBLE);
		}
		else if (payType == PAY_TYPE_WX) {
			aliCheckedIcon.setVisibility(View.GONE);
			wxCheckedIcon.setVisibility(View.VISIBLE);
		}

		alipayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payType = PAY_TYPE_ALI;
				wxCheckedIcon.setVisibility(View.GONE);
				aliCheckedIcon.setVisibility(View.VISIBLE);
			}
		});
		wxpayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payType = PAY_TYPE_WX;
				aliCheckedIcon.setVisibility(View.GONE);
				wxCheckedIcon.setVisibility(View.VISIBLE);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payType = PAY_TYPE_ALI;
				dialog.dismiss();
				LibraryHolder.getLibrary().stop();
			}
		});
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fullness and opening day are checked again at purchase time. Each failed check
				// returns before dismiss, so the dialog stays open and the user can pick another
				// class.
				String today = DateFormat.format("yyyyMMdd", new Date()).toString();
				CourseSection course = packagesByKey.get(selectedClassKey);
				if(course.isFull()){
					AppHelper.showMessageDialog("该班级已报满。", "", false, ActivityVideoPackage.this);
					return;
				}
				if(Integer.parseInt(today) >= Integer.parseInt(course.openTime)){
					AppHelper.showMessageDialog("该班级已开课。", "", false, ActivityVideoPackage.this);
					return;
				}

				dialog.dismiss();
				AppUtil.onDebugEvent(String.format("CLASS pop pay choice"));
				if(payType == PAY_TYPE_WX){
					IWXAPI msgApi = WXAPIFactory.createWXAPI(ActivityVideoPackage.this, null);
					if(!msgApi.isWXAppInstalled()){
						AppHelper.showMessageDialog("您还未安装微信", "",false,ActivityVideoPackage.this);
						return;
					}
				}
				if (payType == PAY_TYPE_WX) {
					AppUtil.onDebugEvent(String.format("CLASS try wxpay %d", goodId));
				} else if (payType == PAY_TYPE_ALI) {
					AppUtil.onDebugEvent(String.format("CLASS try alipay %d", goodId));
				}

				if (payType == PAY_TYPE_WX || payType == PAY_TYPE_ALI) {
					// The task gets the key and pay type at construction; price and goodName are
					// set on it before execute because onPostExecute passes them to the payment
					// helpers.
					ClassPurchaseTask task = new ClassPurchaseTask(selectedClassKey, payType);
					task.price = course.price;
					task.goodName = goodName;
					task.execute(goodId);
				}
			}
		});
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				payType = PAY_TYPE_ALI;
			}
		});
		dialog.show();
	}

	/**
	 * Asks the presenter whether the user should buy the class and whether it is full. If the call
	 * succeeds and the class is not full, it starts the chosen payment for the class; a full class
	 * shows a pick-another message.
	 */
	public class ClassPurchaseTask extends AsyncTask<Integer, String, Boolean> {
		/**
		 * Overwritten from the presenter's out-parameter in doInBackground.
		 */
		boolean classFull = true;
		int goodId = 0;
		public String classKey;
		String goodName;
		String price = "999999.99";
		private ProgressDialog progressDialog = null;
		int payType = PAY_TYPE_WX;


		public ClassPurchaseTask(String classKey, int payType) {
			this.payType = payType;
			this.classKey = classKey;
			progressDialog = new ProgressDialog(ActivityVideoPackage.this);
			progressDialog.setMessage("服务器通信中");
			progressDialog.setCancelable(false);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean succeeded = true;
			goodId = params[0];

			// One-element array used as an out-parameter for the class-full flag.
			boolean[] classFullPointer = new boolean[1];
			succeeded = PresenterHolder.getPresenter().shouldUserPurchaseClass(goodId, classKey, classFullPointer);
			if (!succeeded) {
				int errorCode =  ErrorMessages.getErrorCode();

				//错误码为2时重试一次.
				if (errorCode == 2) {
					succeeded = PresenterHolder.getPresenter().shouldUserPurchaseClass(goodId, classKey, classFullPointer);
				}
			}
			classFull = classFullPointer[0];
			return succeeded;
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog!=null){
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			AppUtil.dismissDialogSafely(progressDialog);
			if (success) {
				if (!classFull) {
					// Looks the class up again by key so the payment gets its key and open time.
					CourseSection course = packagesByKey.get(classKey);
					if (payType == PAY_TYPE_WX) {
						String openTime = course.openTime;
						// WeChat payment takes the activity in addition to the class, name, open
						// time, good id, user number and price.
						WxPayHolder.getPayApi().buyClass(course.classKey, goodName, openTime, goodId, PresenterHolder.getPresenter().getUserNumber(),price, ActivityVideoPackage.this);
					} else if (payType == PAY_TYPE_ALI) {
						AlipayHelper.buyClass(course.classKey, goodName, course.openTime, goodId, PresenterHolder.getPresenter().getUserNumber(), price);
					}
				} else {
					AppHelper.showMessageDialog("班级刚刚报满，请选择其他班级吧。", "", false,ActivityVideoPackage.this);
				}
			}
			else {
				String errorInfo = ErrorMessages.getLocalizedError();
				int errorCode =  ErrorMessages.getErrorCode();
				if (errorCode == 100) {
					AppHelper.showUpdateDialog("商品已下架，请升级到最新版再购买",
							"", ActivityVideoPackage.this);
				}
				else {
					AppHelper.showMessageDialog("通信错误，请稍候重试",
							AppUtil.buildErrorMessage(errorCode, errorInfo)
							, false, ActivityVideoPackage.this);
				}
			}
		}
	}

	/**
	 * Detail dialog for one package. Presale goods continue to the class flow and all others to
	 * the pay-order dialog.
	 */
	private void showGoodDetailDialog(final int dialogPosition) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_good_detail);

		final ImageView goodBackground = (ImageView) dialog.findViewById(R.id.goodBackground_ImageView);
		final ImageView goodPrice = (ImageView) dialog.findViewById(R.id.goodPrice_ImageView);
		final ImageView goodHotLabel = (ImageView) dialog.findViewById(R.id.goodHotLabel_ImageView);
		final ImageView playAudio = (ImageView) dialog.findViewById(R.id.playAudio_ImageView);
		final LinearLayout goodDescriptionArea = (LinearLayout) dialog.findViewById(R.id.goodDescriptionArea);
		final TextView goodIncludeInfo = (TextView) dialog.findViewById(R.id.goodIncludeInfo_TextView);
		final TextView goodDescription = (TextView) dialog.findViewById(R.id.goodDescription_TextView);
		final TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
		final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
		final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

		final VideoPackage video = videoPackages.get(dialogPosition);
		final int goodId = video.goodId;

		// Presale goods relabel the purchase button because its click loads class info instead of
		// opening the pay-order dialog.
		if(LessonGoodManager.isPresaleGood(goodId)) {
			purchaseButton.setText("选班");
		}

		goodPrice.setImageResource(LessonGoodManager.getGoodPriceImageRes(goodId));
		// The price image's layout height is set to the value returned by
		// LessonGoodManager.getGoodTipResId.
		goodPrice.getLayoutParams().height = LessonGoodManager.getGoodTipResId(video.goodId,false, getBaseContext());

		// A presale tag takes priority over a hot tag, and an item with neither has no label.
		if (LessonGoodManager.hasPresaleTag(video.tag)) {
			goodHotLabel.setImageResource(R.drawable.ic_presale);
			goodHotLabel.setVisibility(View.VISIBLE);
		} else if (LessonGoodManager.hasHotTag(video.tag)) {
			goodHotLabel.setImageResource(R.drawable.ic_hot);
			goodHotLabel.setVisibility(View.VISIBLE);
		} else {
			goodHotLabel.setVisibility(View.GONE);
		}
		final int imageResId = LessonGoodManager.getGoodIconRes(goodId);
		// For playable goods, tapping the image plays the good's videos and tapping the
		// description opens the sale detail. On Lollipop and later the icon is wrapped in a ripple
		// using the pressed color.
		if(LessonGoodManager.isPlayableGood(goodId)) {
			playAudio.setVisibility(View.VISIBLE);
			goodBackground.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LessonGoodManager.playGoodVideos(goodId,ActivityVideoPackage.this);
				}
			});
			goodDescriptionArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtil.showSaleClassDetailDialog(video.goodId,ActivityVideoPackage.this);
				}
			});
			if(VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
				Drawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)), ContextCompat.getDrawable(this, imageResId), null);
				goodBackground.setImageDrawable(rippleDrawable);
			}
			else{
				goodBackground.setImageResource(imageResId);
			}
		}
		else {
			playAudio.setVisibility(View.GONE);
			goodIncludeInfo.setVisibility(View.VISIBLE);
			// Listeners are cleared so that taps on goods that cannot be played do nothing.
			goodBackground.setOnClickListener(null);
			goodDescriptionArea.setOnClickListener(null);
			goodBackground.setImageResource(imageResId);
		}
		// Both branches show the include text; the package-tag branch passes it through
		// String.format first.
		if(LessonGoodManager.hasPackageGoodTag(video.tag)) {
			goodIncludeInfo.setVisibility(View.VISIBLE);
			goodIncludeInfo.setText(String.format("%s", video.include));
		}
		else {
			goodIncludeInfo.setVisibility(View.VISIBLE);
			goodIncludeInfo.setText(video.include);
		}
		goodDescription.setText(video.description);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				LibraryHolder.getLibrary().stop();
			}
		});
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.showContactDialog(ActivityVideoPackage.this, "VP");
			}
		});
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// For presale goods the position is recorded before loading, so that a later
				// PurchaseKeyB event finishes with this package through finishWithClassKey.
				if(LessonGoodManager.isPresaleGood(goodId)){
					selectedPosition = dialogPosition;
					loadGoodInfo(goodId);
				}
				else {
					showPayOrderDialogAt(dialogPosition);
				}
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Checks whether class sales are open for a good. When the check succeeds and the flag is set,
	 * it replaces the first list entry with the first package of good 199, then always refreshes
	 * the list.
	 */
	public class RefreshPurchaseTask extends AsyncTask<Integer, String, Boolean> {
		boolean flagged = false;
		int goodId = 0;
		private ProgressDialog progressDialog = null;

		public RefreshPurchaseTask() {
			progressDialog = new ProgressDialog(ActivityVideoPackage.this);
			progressDialog.setMessage("服务器通信中");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			goodId = params[0];
			boolean succeeded = true;
			// One-element array that the presenter sets as its out-parameter.
			boolean[] paramsPointer = {false};
			succeeded = PresenterHolder.getPresenter().isClassSaleOpen(goodId, paramsPointer);

			if (!succeeded) {
				int errorCode =  ErrorMessages.getErrorCode();

				//错误码为2时重试一次.
				if (errorCode == 2) {
					succeeded = PresenterHolder.getPresenter().isClassSaleOpen(goodId, paramsPointer);
				}
			}
			flagged = paramsPointer[0];
			return succeeded;
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog!=null){
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			AppUtil.dismissDialogSafely(progressDialog);
			refreshed = true;
			if (success && flagged) {
				List<LessonGoodManager.VideoPackage> newPackage = LessonGoodManager.getInstance().getPackagesForGood(199);
				if (newPackage.size() > 0) {
					VideoPackage newVideo = newPackage.get(0);
					// adapter.packages is the same list as videoPackages, so the replacement also
					// changes what the detail and pay dialogs read at position 0.
					adapter.packages.set(0, newVideo);
				}
			}
			// Runs on success and on failure, so the list redraws either way.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Confirms a package purchase with the presenter using the good id and list position passed to
	 * execute, then starts payment or finishes through startPayment.
	 */
	public class GoodPurchaseTask extends AsyncTask<Integer, String, Boolean> {
		boolean canPurchase = true;
		int goodId = 0;
		int goodIdCopy = 0;
		private ProgressDialog progressDialog = null;
		//默认为微信支付
		int payType = PAY_TYPE_WX;

		int position = 0;

		public GoodPurchaseTask(int payType) {
			this.payType = payType;
			progressDialog = new ProgressDialog(ActivityVideoPackage.this);
			progressDialog.setMessage("服务器通信中");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			goodId = params[0];
			// The second parameter is the list position and must be a valid index into
			// videoPackages, because the price is read from that entry.
			position = params[1];

			goodIdCopy = goodId;
			String price = videoPackages.get(position).latestPrice;

			boolean succeeded = true;
			boolean[] paramsPointer = {false};
			// Sends goodIdCopy and goodId, which hold the same value, along with the package's
			// latest price; paramsPointer returns whether payment should start.
			succeeded = PresenterHolder.getPresenter().confirmPurchase(goodIdCopy, goodId, price, paramsPointer);

			if (!succeeded) {
				int errorCode =  ErrorMessages.getErrorCode();

				//错误码为2时重试一次.
				if (errorCode == 2) {
					succeeded = PresenterHolder.getPresenter().confirmPurchase(goodIdCopy, goodId, price, paramsPointer);
				}
			}
			canPurchase = paramsPointer[0];
			return succeeded;
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog!=null){
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			AppUtil.dismissDialogSafely(progressDialog);
			if (success) {
				// Set before startPayment because its non-payment path calls finishWithClassKey,
				// which indexes videoPackages with selectedPosition.
				selectedPosition = position;
				startPayment(videoPackages.get(position), canPurchase, payType);
			}
			else {
				String errorInfo = ErrorMessages.getLocalizedError();
				int errorCode =  ErrorMessages.getErrorCode();
				if (errorCode == 100) {
					AppHelper.showUpdateDialog("商品已下架，请升级到最新版再购买",
							"", ActivityVideoPackage.this);
				}
				else {
					AppHelper.showMessageDialog("通信错误，请稍候重试",
							AppUtil.buildErrorMessage(errorCode, errorInfo)
							, false, ActivityVideoPackage.this);
				}
			}
		}

	}

	/**
	 * 加载背景图片, 5.0以下使用fresco,5.0以上直接使用图片
	 */
	private void loadBackground(SimpleDraweeView backgroundDraweeView, int imageResId){
		if(VERSION.SDK_INT >=VERSION_CODES.LOLLIPOP) {
			backgroundDraweeView.setImageDrawable(ContextCompat.getDrawable(this, imageResId));
		}
		else{
			backgroundDraweeView.setImageURI(AppUtil.buildResUri(imageResId));
		}
	}

	/**
	 * List adapter with one row per package. Tapping a row's background opens the detail dialog
	 * for the position stored in that view's tag.
	 */
	class VideoPackageAdapter extends BaseAdapter {
		private Context context;

		public List<VideoPackage> packages;

		public VideoPackageAdapter(Context context, List<VideoPackage> packages) {
			this.context = context;
			this.packages = packages;
			// One listener is shared by all rows; it reads the position from the tag and ignores
			// positions outside the current list.
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (position < 0 || position >= getCount()) { return; }
					showGoodDetailDialog(position);
				}
			};
		}

		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is simply the position.
			return position;
		}



		/**
		 * Cached child views for a row, stored as the row's tag so that recycled rows skip
		 * findViewById.
		 */
		class ViewHolder{
			SimpleDraweeView background;
			View topSpace;
			TextView purchaseHint;
			ImageView priceImage;
			ImageView hotLabel;
		}

		/**
		 * Listener for view in this adapter.
		 */
		private View.OnClickListener clickListener;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_video_package_list, parent, false);
				holder.topSpace = convertView.findViewById(R.id.topSpace_View);
				holder.purchaseHint = (TextView) convertView.findViewById(R.id.purchaseHint_TextView);
				holder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
				holder.priceImage = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
				holder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows keep their old visibility, so everything is hidden first. Then
			// position 0 gets the top spacer, position 1 the purchase hint, and tagged items their
			// label.
			holder.topSpace.setVisibility(View.GONE);
			holder.purchaseHint.setVisibility(View.GONE);
			holder.hotLabel.setVisibility(View.GONE);
			if (position == 0) {
				holder.topSpace.setVisibility(View.VISIBLE);
			}
			if (position == 1) {
				holder.purchaseHint.setVisibility(View.VISIBLE);
			}
			VideoPackage video = packages.get(position);
			if (LessonGoodManager.hasPresaleTag(video.tag)) {
				holder.hotLabel.setImageResource(R.drawable.ic_presale);
				holder.hotLabel.setVisibility(View.VISIBLE);
			} else if (LessonGoodManager.hasHotTag(video.tag)) {
				holder.hotLabel.setImageResource(R.drawable.ic_hot);
				holder.hotLabel.setVisibility(View.VISIBLE);
			}

			int goodId = video.goodId;
			int imageResId = LessonGoodManager.getGoodIconRes(goodId);
			loadBackground(holder.background,imageResId);
			holder.priceImage.setImageResource(LessonGoodManager.getGoodPriceImageRes(goodId));
			holder.priceImage.getLayoutParams().height = LessonGoodManager.getGoodTipResId(goodId, false, getBaseContext());

			// The tag carries the position to the shared click listener.
			holder.background.setTag(position);
			holder.background.setOnClickListener(clickListener);
			return convertView;
		}

	}

	/**
	 * Must run before initViews, since the adapter is built from this list.
	 */
	private void loadVideoPackages() {
		videoPackages = LessonGoodManager.getInstance().loadPackageList(totalGoodId);
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("购买课程");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The toolbar shadow view is visible only below Lollipop.
		View shadow = findViewById(R.id.toolbar_shadow);
		shadow.setVisibility(View.GONE);
		if(VERSION.SDK_INT< VERSION_CODES.LOLLIPOP){
			shadow.setVisibility(View.VISIBLE);
		}else{
			shadow.setVisibility(View.GONE);
		}

		packageListView = (ListView) findViewById(R.id.videoPackage_listView);
		adapter = new VideoPackageAdapter(this, videoPackages);
		packageListView.setAdapter(adapter);

		conversationButton = (ActionButton) findViewById(R.id.conversationActionButton);
		conversationButton.setOnClickListener(this);
	}

	/**
	 * Offers QQ chat, or the general contact dialog through the neutral button; unlike the
	 * purchase dialogs this one can be cancelled.
	 */
	public void showQqConsultDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

		builder.content("打开QQ咨询客服");
		builder.neutralText("其他方式").positiveText("QQ咨询").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNeutral(MaterialDialog dialog) {
				dialog.dismiss();
				AppUtil.showContactDialog(ActivityVideoPackage.this, "VP");
			}

			@Override
			public void onPositive(MaterialDialog dialog) {
				AppUtil.openQqChat(ActivityVideoPackage.this);
				dialog.dismiss();
			}
		});
		builder.cancelable(true);

		MaterialDialog materialDialog = builder.build();
		materialDialog.show();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.conversationActionButton){
			showQqConsultDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_package);

		// Order matters: the total good id feeds loadVideoPackages, whose list feeds initViews.
		// Registration comes last, so events are handled only once the views and list exist.
		totalGoodId = getIntent().getIntExtra("com.bradedex.zzplay.VAL_TOTAL_GOOD_ID", 0);
		loadVideoPackages();
		initViews();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate so that EventBus stops delivering to a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		AppUtil.onDebugEvent(String.format("VP Exit"));
	}


	/**
	 * Requires selectedPosition to be a valid index. Serves the selected package's goods, posts
	 * GoodKey with the given class key and closes the activity.
	 */
	public void finishWithClassKey(String classKey){
		VideoPackage selectedPackage = videoPackages.get(selectedPosition);
		AlipayHelper.serveTotalGoods(selectedPackage.goodId, selectedPackage.goodIds);
		EventBus.getDefault().post(new EventModels.GoodKey(selectedPackage.goodId, classKey));
		finish();
	}
	/**
	 * Used when no position is selected. It takes the first package for the good id; if there is
	 * none, it returns and the activity stays open.
	 */
	public void finishAfterPurchase(int goodId, String classKey){
		List<LessonGoodManager.VideoPackage> packages = LessonGoodManager.getInstance().getPackagesForGood(goodId);
		if(packages.size()==0){
			return;
		}

		LessonGoodManager.VideoPackage selectedPackage = packages.get(0);
		AlipayHelper.serveTotalGoods(selectedPackage.goodId, selectedPackage.goodIds);
		EventBus.getDefault().post(new EventModels.GoodKey(selectedPackage.goodId, classKey));
		finish();
	}
	/**
	 * Shows a class's status text with copy buttons for the contact WeChat account and a verify
	 * message. It builds the dialog on the application's current activity, not necessarily this
	 * one.
	 */
	public void showClassInfoDialog(final int goodId, final String classKey, String title, final String detailInfo){
		Context context = CiDaoApplication.getCurrentActivity();
		final Dialog classInfoDialog = new Dialog(context);
		classInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		classInfoDialog.setContentView(R.layout.dialog_class_info);
		final TextView shareTitle = (TextView) classInfoDialog.findViewById(R.id.shareTitle);
		final TextView detailInfoTextView = (TextView) classInfoDialog.findViewById(R.id.detailInfoTextView);
		final TextView copyWechatAccountTextView = (TextView) classInfoDialog.findViewById(R.id.copyWechatAccountTextView);
		final TextView copyMessageTextView = (TextView) classInfoDialog.findViewById(R.id.copyMessageTextView);
		final TextView identifyMessageTextView = (TextView) classInfoDialog.findViewById(R.id.identifyMessageTextView);
		final TextView okButton = (TextView) classInfoDialog.findViewById(R.id.okButton);

		shareTitle.setText(title);
		detailInfoTextView.setText(detailInfo);
		// The verify message is the good's verify info, a dash, then the class key, so an empty
		// key leaves a trailing dash.
		final String identifyMessage = AppUtil.buildVerifyInfo(goodId) + "-"  +classKey;
		identifyMessageTextView.setText(identifyMessage);


		copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
				AppUtil.showToast("微信号已复制");
			}
		});
		copyMessageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.copyToClipboard(identifyMessage);
				AppUtil.showToast("验证信息已复制");
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				classInfoDialog.dismiss();
			}
		});
		classInfoDialog.setCancelable(false);
		classInfoDialog.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar up arrow closes the activity.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by EventBus with a purchase result. A selected package finishes through
	 * finishWithClassKey; with none selected, only presale goods finish through a lookup by good
	 * id, and other events leave the activity open.
	 */
	public void onEvent(EventModels.PurchaseKeyB event) {
		if (selectedPosition >= 0) {
			finishWithClassKey(event.classKey);
		}
		else {
			if(LessonGoodManager.isPresaleGood(event.goodId)) {
				finishAfterPurchase(event.goodId, event.classKey);
			}
		}
	}
}
