/*
 * Shows one video course package and lets the user switch to related packages or buy it. onCreate
 * picks the package from the intent, either directly or by index into the list LessonGoodManager
 * returns for the good id. It then finds all views in initViews, creates the list adapters in
 * setupDescriptionLists, fills views in bindPackageData and loads list content in refreshLists.
 * The field videoPackage is the state every binder and click handler reads, and switchPackage
 * replaces it and reruns both binders. A switch is animated with a screenshot: showPackageSwitcher
 * saves the current screen to a fixed PNG file, and switchPackage lays that image over the rebuilt
 * page, slides it away and deletes the file.
 */
package com.bradedex.zzplay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CardElevationHelper;
import com.bradedex.zzplay.tool.pay.AlipayHelper;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.NonScrollListView;
import com.wefika.flowlayout.FlowLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * One onClick switch serves every view registered in setClickListeners, which must run after
 * initViews has filled the view fields.
 */
public class ActivityPackageDetail extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Package shown now. onCreate sets it and only switchPackage replaces it. bindPackageData
	 * calls size() and get() directly on teachers, fitPoints, courseNames, includedCourses and
	 * evaluations, so these lists must be non-null.
	 */
	private LessonGoodManager.VideoPackage videoPackage;
	/**
	 * Built anew on each showPackageSwitcher call that has packages to offer. The row click
	 * listener dismisses it and sets it back to null.
	 */
	private Dialog packageSelectDialog;
	private RecommendPackageAdapter recommendAdapter;
	/**
	 * Packages for the intent's good id. The startup choice (by intent index) and the switch
	 * dialog (by row position) both index into this list.
	 */
	private ArrayList<LessonGoodManager.VideoPackage> recommendPackages;
	/**
	 * Selected learn-method card: 0, 1 or 2, set by the three card clicks. It starts at 0 by field
	 * default, and openLearnMethod uses it to look up images, ratio and title.
	 */
	private int learnMethodIndex;

	private ScrollView scrollView;
	private ImageView animationImageView;
	private ViewGroup wholeViewGroup;
	private ListView descriptionImageListView;
	private DescriptionImageAdapter descriptionAdapter;
	private ListView detailImageListView;
	private DescriptionImageAdapter detailImageAdapter;
	private SimpleDraweeView tasteDraweeView;
	private SimpleDraweeView learnMethodDraweeView;
	private SimpleDraweeView learnMethodFiftyYinDraweeView;
	private SimpleDraweeView learnMethodBasicDraweeView;
	private SimpleDraweeView learnMethodExamDraweeView;
	private SimpleDraweeView seeDetailDraweeView;
	private SimpleDraweeView detailTitle1DraweeView;
	private SimpleDraweeView detailTitle2DraweeView;
	private SimpleDraweeView detailTitle3DraweeView;
	private NonScrollListView studentEvaluateListView;
	private StudentEvaluateAdapter studentEvaluateAdapter;
	private ViewPager packageTeachersViewPager;
	private ImageView fiftyYinRightArrow;
	private ImageView basicRightArrow;
	private ImageView examRightArrow;
	private ViewGroup coursePreListenViewGroup;
	private ViewGroup oldPriceViewGroup;
	private ViewGroup playSaleViewGroup;
	private ViewGroup serviceViewGroup;
	private ViewGroup consultViewGroup;
	private ViewGroup freeTasteViewGroup;
	private ViewGroup courseInfoViewGroup;
	private ViewGroup priceViewGroup;
	private ViewGroup learnMethodViewGroup;
	private ViewGroup teacherViewGroup;
	private TextView serviceTextView;
	private TextView priceTextView;
	private TextView primeCostTextView;
	private CardView teacherCardView;
	private CardView learnMethodFiftyYinCardView;
	private CardView learnMethodBasicCardView;
	private CardView learnMethodExamCardView;
	private CardView seeDetailCardView;
	private TextView teacherNameTextView;
	private TextView teacherFeatureTextView;
	private ImageView teacherAvatarImageView;
	private ImageView seeMorePackagesImageView;
	private FrameLayout buyRightNowFrameLayout;
	private FlowLayout packageInfoCoursesFlowGroup;
	private TextView courseNameTextView;
	private TextView teacherNumTextView;
	private TextView lessonNumTextView;
	private TextView validTimeTextView;
	private View playSaleEffectView;
	private View spaceView;
	/**
	 * Parallel lists filled in initViews, where entry i of a group list and entry i of its text
	 * list form one row. Their sizes, 4 fit points, 9 service points and 7 course rows, cap what
	 * bindPackageData can show; further items are not displayed.
	 */
	private ArrayList<ViewGroup> fitPointGroups;
	private ArrayList<TextView> fitPointTexts;
	private ArrayList<ViewGroup> servicePointGroups;
	private ArrayList<TextView> servicePointTexts;
	private ArrayList<ViewGroup> infoCourseGroups;
	private ArrayList<TextView> infoCourseTexts;
	/**
	 * Replaced by a new FragmentPagerAdapter on every bindPackageData run that has more than one
	 * teacher.
	 */
	private PagerAdapter teachersPagerAdapter;

	/**
	 * Press feedback for a card: raises elevation from 2 dp to 4 dp in 150 ms, and the end
	 * listener then starts the 120 ms animator back to 2 dp. Below Lollipop the method returns at
	 * once and the card does not animate.
	 */
	private void animateCardElevation(CardView cardView)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return;
		}
		// ObjectAnimator drives the helper by the property name "cardElevation", so it calls the
		// helper's matching float setter on each frame rather than touching the CardView directly.
		CardElevationHelper cardElevationHelper = new CardElevationHelper(cardView);
		ValueAnimator animation = ObjectAnimator.ofFloat(cardElevationHelper, "cardElevation",
				new float[] { AppUtil.dpToPx(this, 2), AppUtil.dpToPx(this, 4) });
		final ValueAnimator animationRecover = ObjectAnimator.ofFloat(cardElevationHelper, "cardElevation",
				new float[] { AppUtil.dpToPx(this, 4), AppUtil.dpToPx(this, 2) });
		animation.setDuration(150);
		animationRecover.setDuration(120);
		animation.start();
		animation.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				animationRecover.start();
			}
		});
	}

	/**
	 * Hands the package shown now to LessonGoodManager.showPayDialog; after a switch this is the
	 * new package.
	 */
	private void purchasePackage()
	{
		LessonGoodManager.showPayDialog(videoPackage);
	}

	/**
	 * Entry point for both the buy button and the price area (see onClick).
	 */
	private void buyNow()
	{
		purchasePackage();
	}

	/**
	 * One fixed file shared by SaveScreenshotTask (writes it), switchPackage (reads it) and
	 * hideAnimationImage (deletes it). Every capture overwrites the same name, so at most one
	 * screenshot exists at a time.
	 */
	private String getScreenShotPath()
	{
		return AppUtil.getVoiceCacheDir() + "PackageScreenShot.png";
	}

	/**
	 * Kept in the row view's tag so a recycled row reuses its image view instead of calling
	 * findViewById again.
	 */
	public static class DraweeViewHolder
	{
		SimpleDraweeView draweeView;
	}

	/**
	 * Lists images by resource name. Each row gets an aspect ratio picked from its name and loads
	 * a bundled drawable of that name, or a remote PNG when no such drawable exists.
	 */
	public static class DescriptionImageAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<String> images;
		/**
		 * Aspect ratio for the final row. It applies only when that row's name matches none of the
		 * name rules in getView.
		 */
		private float lastRatio;

		public DescriptionImageAdapter(Context c, ArrayList<String> imageNames, float lastRatio)
		{
			context = c;
			images = imageNames;
			this.lastRatio = lastRatio;
		}

		/**
		 * Swaps in a new list and final-row ratio and redraws. A null list makes getCount return
		 * 0, so the list shows no rows.
		 */
		public void updateImages(ArrayList<String> imageNames, float lastRatio)
		{
			images = imageNames;
			this.lastRatio = lastRatio;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			int count = 0;
			if (images != null)
			{
				count = images.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// The holder is created with a freshly inflated row and read back from the tag of a
			// recycled one.
			DraweeViewHolder draweeViewHolder = null;
			if (v == null)
			{
				v = LayoutInflater.from(context).inflate(R.layout.item_drawee_view, parent, false);
				draweeViewHolder = new DraweeViewHolder();
				draweeViewHolder.draweeView = (SimpleDraweeView)v.findViewById(R.id.draweeView);
				v.setTag(draweeViewHolder);
			}
			else
			{
				draweeViewHolder = (DraweeViewHolder)v.getTag();
			}

			String imageName = images.get(position);
			// The name checks run in order and the first match wins. They use contains, so a name
			// holding one of these substrings gets its fixed ratio even when it is the last row.
			// For example, a last row whose name contains the level_7 text gets 400/115 ≈ 3.48,
			// not lastRatio.
			if (imageName.contains("ic_video_package_good_detail_level_1"))
			{
				draweeViewHolder.draweeView.setAspectRatio(3.444976f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_2_br")
					|| imageName.contains("ic_video_package_good_detail_level_2_dj"))
			{
				draweeViewHolder.draweeView.setAspectRatio(480f / 138f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_3_br")
					|| imageName.contains("ic_video_package_good_detail_level_3_dj"))
			{
				draweeViewHolder.draweeView.setAspectRatio(450f / 130f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_4_br"))
			{
				draweeViewHolder.draweeView.setAspectRatio(3.444976f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_5_br"))
			{
				draweeViewHolder.draweeView.setAspectRatio(480f / 140f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_6"))
			{
				draweeViewHolder.draweeView.setAspectRatio(3.444976f);
			}
			else if (imageName.contains("ic_video_package_good_detail_level_7"))
			{
				draweeViewHolder.draweeView.setAspectRatio(400f / 115f);
			}
			else if (position == images.size() - 1)
			{
				draweeViewHolder.draweeView.setAspectRatio(lastRatio);
			}
			else
			{
				draweeViewHolder.draweeView.setAspectRatio(4.0f);
			}
			// The row index is stored on the image view itself, apart from the holder kept in the
			// row view's tag.
			draweeViewHolder.draweeView.setTag(position);

			int drawableId = 0;
			/* 通过资源名称获取id,如果没有,就去网络获取图片 */
			drawableId = AppUtil.getDrawableResId(images.get(position));
			// A resource id of 0 sends the row to the network. The URL is the fixed folder, then
			// the name, then ".png".
			if (drawableId == 0)
			{
				draweeViewHolder.draweeView.setImageURI(Uri.parse(String.format("%s%s.png",
						"http://images.example/app/sale/method/", images.get(position))));
			}
			else
			{
				// On Lollipop and up the drawable is set directly. Older versions load the same
				// resource through a URI built by AppUtil.buildResUri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					draweeViewHolder.draweeView.setImageDrawable(ContextCompat.getDrawable(context, drawableId));
				}
				else
				{
					draweeViewHolder.draweeView.setImageURI(AppUtil.buildResUri(drawableId));
				}
			}

			return v;
		}
	}

	/**
	 * Per-row view cache for StudentEvaluateAdapter, stored in the row's tag.
	 */
	public static class EvaluateViewHolder
	{
		ImageView avatar;
		TextView content;
		TextView name;
		TextView course;
		View separateLine;
	}

	/**
	 * Inner (non-static) class, so its listener can reach the activity's packageSelectDialog,
	 * recommendPackages and switchPackage. One listener object serves all rows, and the clicked
	 * row's position travels in the view's tag.
	 */
	class RecommendPackageAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<LessonGoodManager.VideoPackage> packages;
		private View.OnClickListener itemClickListener;

		public RecommendPackageAdapter(Context c, ArrayList<LessonGoodManager.VideoPackage> recommendGoods)
		{
			context = c;
			packages = recommendGoods;
			itemClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// getView writes this tag as an Integer on darkerView. The dialog is dismissed
					// and released before switching. The size check skips positions past the end
					// of recommendPackages, which is the same list this adapter was built with in
					// showPackageSwitcher.
					int position = (Integer) v.getTag();
					packageSelectDialog.dismiss();
					packageSelectDialog = null;
					if (position < recommendPackages.size())
					{
						switchPackage(position);
					}
				}
			};
		}

		/**
		 * Returns the position unchanged, so row i shows packages.get(i).
		 */
		private int getRealPosition(int position)
		{
			return position;
		}

		/**
		 * A null list counts as no packages, giving an empty dialog list.
		 */
		private int getPackageCount()
		{
			if (packages == null)
			{
				return 0;
			}
			return packages.size();
		}

		@Override
		public int getCount()
		{
			return getPackageCount();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent)
		{
			GoodViewHolder holder = null;

			// Price and label sizes are set only on inflation, because a recycled row keeps the
			// layout params it already has.
			if (v == null)
			{
				LayoutInflater mInflater = LayoutInflater.from(context);
				v = mInflater.inflate(R.layout.item_good, parent, false);
				holder = new GoodViewHolder();
				holder.backgroundDraweeView = (SimpleDraweeView)v.findViewById(R.id.background_SimpleDraweeView);
				holder.backgroundDraweeView.setAspectRatio(2.0598803f);
				holder.hotLabelImageView = (ImageView)v.findViewById(R.id.hotLabel_ImageView);
				holder.bottomSpaceView = v.findViewById(R.id.bottomSpaceView);
				holder.priceImageView = (ImageView)v.findViewById(R.id.goodPrice_ImageView);
				holder.topSpaceView = v.findViewById(R.id.topSpace_View);
				holder.darkerView = v.findViewById(R.id.darkerView);

				RelativeLayout.LayoutParams priceParams = (RelativeLayout.LayoutParams)holder.priceImageView.getLayoutParams();
				priceParams.width = AppUtil.dpToPx(context, 60);
				priceParams.bottomMargin = AppUtil.dpToPx(context, 6.5f);

				RelativeLayout.LayoutParams hotParams = (RelativeLayout.LayoutParams)holder.hotLabelImageView.getLayoutParams();
				hotParams.width = AppUtil.dpToPx(context, 65);
				hotParams.topMargin = AppUtil.dpToPx(context, 7.5f);

				v.setTag(holder);
			}
			else
			{
				holder = (GoodViewHolder)v.getTag();
			}

			// The label is hidden first because a recycled row may still show the presale label of
			// another package. It is shown again only when hasPresaleTag passes below.
			holder.hotLabelImageView.setVisibility(View.GONE);

			{
				// Only the last row keeps a bottom spacer, 3 dp high, set on Lollipop and up. For
				// example, with 4 packages rows 0 to 2 hide it and row 3 shows it. Below Lollipop
				// the last-row branch changes nothing.
				if (position < getCount() - 1)
				{
					holder.bottomSpaceView.setVisibility(View.GONE);
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						ViewGroup.LayoutParams bottomParams = holder.bottomSpaceView.getLayoutParams();
						bottomParams.height = AppUtil.dpToPx(context, 3);
						holder.bottomSpaceView.setVisibility(View.VISIBLE);
					}
				}

				// Every row gets a 3 dp top spacer on Lollipop and up; older versions hide it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					ViewGroup.LayoutParams topParams = holder.topSpaceView.getLayoutParams();
					topParams.height = AppUtil.dpToPx(context, 3);
				}
				else
				{
					holder.topSpaceView.setVisibility(View.GONE);
				}

				int realPosition = getRealPosition(position);
				LessonGoodManager.VideoPackage videoGood = packages.get(realPosition);
				if (LessonGoodManager.hasPresaleTag(videoGood.tag))
				{
					holder.hotLabelImageView.setImageResource(R.drawable.ic_presale);
					holder.hotLabelImageView.setVisibility(View.VISIBLE);
				}

				{
					holder.priceImageView.setVisibility(View.VISIBLE);
					holder.priceImageView.setImageResource(LessonGoodManager.getGoodPriceImageRes(packages.get(realPosition).goodId));

					// An icon resource of 0 skips setting the background image.
					int resourceId = LessonGoodManager.getGoodIconRes(videoGood.goodId);

					if (resourceId != 0)
					{
						setDrawableImage(holder.backgroundDraweeView, resourceId);
					}

					// The overlay view, not the row, takes the click and carries the position that
					// itemClickListener reads.
					holder.darkerView.setClickable(true);
					holder.darkerView.setOnClickListener(itemClickListener);
					holder.darkerView.setTag(position);
				}
			}
			return v;
		}
	}

	/**
	 * Per-row view cache for RecommendPackageAdapter, stored in the row's tag.
	 */
	static class GoodViewHolder
	{
		View darkerView;
		View topSpaceView;
		View bottomSpaceView;
		ImageView priceImageView;
		SimpleDraweeView backgroundDraweeView;
		ImageView hotLabelImageView;
	}

	/**
	 * Opens ActivityLearnMethod for the card chosen by learnMethodIndex. It passes that method's
	 * image names, final-row ratio and title under these extra keys, and the receiver must use the
	 * same key strings.
	 */
	private void openLearnMethod()
	{
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ActivityLearnMethod.class);
		bundle.putStringArrayList("com.bradedex.zzplay.VAL_LEARN_METHOD_IMAGE_ARRAY", LessonGoodManager.getLearnMethodImageNames(learnMethodIndex));
		intent.putExtras(bundle);
		intent.putExtra("com.bradedex.zzplay.VAL_LEARN_METHOD_LAST_RATIO", LessonGoodManager.getLearnMethodRatio(learnMethodIndex));
		intent.putExtra("com.bradedex.zzplay.VAL_LEARN_METHOD_TITLE", LessonGoodManager.getLearnMethodTitle(learnMethodIndex));

		startActivity(intent);
	}

	/**
	 * Creates the three list adapters once. Later changes go through updateImages and
	 * updateEvaluations in refreshLists and the delayed runnable in onCreate, which assume these
	 * adapters exist, so this must run before either. Description images are bound here; detail
	 * images and evaluations start empty.
	 */
	private void setupDescriptionLists()
	{
		if ((videoPackage.descriptionImages != null) && (videoPackage.descriptionImages.size() > 0))
		{
			descriptionImageListView.setVisibility(View.VISIBLE);
			coursePreListenViewGroup.setVisibility(View.VISIBLE);
			descriptionAdapter = new DescriptionImageAdapter(this, videoPackage.descriptionImages, videoPackage.descriptionLastRatio);
		}
		else
		{
			// An empty adapter is still created and set, so refreshLists can later call
			// updateImages on it.
			descriptionAdapter = new DescriptionImageAdapter(this, null, 0);
			descriptionImageListView.setVisibility(View.GONE);
			coursePreListenViewGroup.setVisibility(View.GONE);
		}
		descriptionImageListView.setAdapter(descriptionAdapter);

		{
			// The detail image list starts empty. refreshLists or the delayed runnable in onCreate
			// fills it and then fixes its height.
			detailImageAdapter = new DescriptionImageAdapter(this, null, 0);
			detailImageListView.setAdapter(detailImageAdapter);
		}

		{
			studentEvaluateAdapter = new StudentEvaluateAdapter(this, null);
			studentEvaluateListView.setAdapter(studentEvaluateAdapter);
		}
	}

	/**
	 * Pushes the fields of videoPackage into views. It runs at startup and again after each
	 * switch, so almost every section sets visibility both ways instead of relying on the layout
	 * default.
	 */
	private void bindPackageData()
	{
		// Returns to the top so a switched package is seen from its header.
		scrollView.scrollTo(0, 0);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(videoPackage.goodName);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		serviceTextView.setText(videoPackage.service);
		priceTextView.setText(videoPackage.latestPrice);
		primeCostTextView.setText(videoPackage.oldPrice);
		// Prices are compared as strings. The crossed-out old price hides only when both texts are
		// exactly equal, and latestPrice must be non-null for equals to be called.
		if (videoPackage.latestPrice.equals(videoPackage.oldPrice))
		{
			oldPriceViewGroup.setVisibility(View.GONE);
		}
		else
		{
			oldPriceViewGroup.setVisibility(View.VISIBLE);
		}

		{
			// Slot i shows fitPoints[i] if it exists and is hidden otherwise. For example, with 2
			// fit points, slots 0 and 1 show and slots 2 and 3 hide.
			for (int i = 0; i < fitPointGroups.size(); ++i)
			{
				if (i < videoPackage.fitPoints.size())
				{
					fitPointGroups.get(i).setVisibility(View.VISIBLE);
					fitPointTexts.get(i).setText(videoPackage.fitPoints.get(i));
				}
				else
				{
					fitPointGroups.get(i).setVisibility(View.GONE);
				}
			}
		}

		{ // 服务体系
			for (int i = 0; i < servicePointGroups.size(); ++i)
			{
				// These slots are filled from courseNames. The service field goes to
				// serviceTextView above.
				if (i < videoPackage.courseNames.size())
				{
					servicePointGroups.get(i).setVisibility(View.VISIBLE);
					servicePointTexts.get(i).setText(videoPackage.courseNames.get(i));
				}
				else
				{
					servicePointGroups.get(i).setVisibility(View.GONE);
				}
			}
		}

		{ // included courses
			for (int i = 0; i < infoCourseGroups.size(); ++i)
			{
				if (i < videoPackage.includedCourses.size())
				{
					infoCourseGroups.get(i).setVisibility(View.VISIBLE);
					infoCourseTexts.get(i).setText(videoPackage.includedCourses.get(i));
				}
				else
				{
					infoCourseGroups.get(i).setVisibility(View.GONE);
				}
			}
		}

		{
			// An empty learnMethodImage hides the whole learn-method section. Otherwise the arrow
			// resets to the first card, matching the first-card detail image set below.
			// learnMethodIndex itself is not reset here.
			if (TextUtils.isEmpty(videoPackage.learnMethodImage))
			{
				learnMethodDraweeView.setVisibility(View.GONE);
				learnMethodViewGroup.setVisibility(View.GONE);
			}
			else
			{
				learnMethodDraweeView.setVisibility(View.VISIBLE);
				learnMethodViewGroup.setVisibility(View.VISIBLE);
				fiftyYinRightArrow.setVisibility(View.VISIBLE);
				basicRightArrow.setVisibility(View.INVISIBLE);
				examRightArrow.setVisibility(View.INVISIBLE);
				learnMethodDraweeView.setAspectRatio(videoPackage.learnMethodRatio);

				// On Lollipop and up each card image is wrapped in a RippleDrawable with its own
				// colour and no mask, which gives touch feedback. Older versions load plain
				// resource URIs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					learnMethodDraweeView.setImageDrawable(ContextCompat.getDrawable(this, AppUtil.getDrawableResId(videoPackage.learnMethodImage)));

					learnMethodFiftyYinDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.lightgreen)),
							getDrawable(R.drawable.ic_video_package_learn_method_fifty_yin), null));
					learnMethodBasicDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.lightyellow)),
							getDrawable(R.drawable.ic_video_package_learn_method_basic), null));
					learnMethodExamDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.lightblue)),
							getDrawable(R.drawable.ic_video_package_learn_method_exam), null));

					seeDetailDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
							getDrawable(R.drawable.ic_video_package_learn_method_detail_fifty_yin), null));
				}
				else
				{
					learnMethodDraweeView.setImageURI(AppUtil.buildResUri(AppUtil.getDrawableResId(videoPackage.learnMethodImage)));
					learnMethodFiftyYinDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_fifty_yin));
					learnMethodBasicDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_basic));
					learnMethodExamDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_exam));
					seeDetailDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_detail_fifty_yin));
				}
			}

			// tasteImage is looked up only as a bundled drawable; unlike the detail titles, it has
			// no network fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				tasteDraweeView.setImageDrawable(ContextCompat.getDrawable(this, AppUtil.getDrawableResId(videoPackage.tasteImage)));
			}
			else
			{
				tasteDraweeView.setImageURI(AppUtil.buildResUri(AppUtil.getDrawableResId(videoPackage.tasteImage)));
			}
		}

		// More than one teacher uses the pager and exactly one uses the single card. With zero
		// teachers this block is skipped and both views keep their earlier visibility.
		if (videoPackage.teachers.size() > 1)
		{
			packageTeachersViewPager.setVisibility(View.VISIBLE);
			teacherCardView.setVisibility(View.GONE);

			/* 更新PagerAdapter数据 */
			teachersPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
			{
				@Override
				public Fragment getItem(int position)
				{
					// Style 0 for three or more teachers, style 1 for exactly two. The rebind loop
					// below must use the same rule.
					int teacherStyle;
					if (videoPackage.teachers.size() > 2)
					{
						teacherStyle = 0;
					}
					else
					{
						teacherStyle = 1;
					}

					return TeacherFragment.newInstance(videoPackage.teachers.get(position), teacherStyle);
				}

				@Override
				public float getPageWidth(int position)
				{
					// Three or more teachers give each page a third of the width. Two teachers
					// take 1/2.05 each, about 97.6% of the width together. The height formula
					// below depends on these divisors.
					float pageWidth;
					if (videoPackage.teachers.size() >= 3)
					{
						pageWidth = 1f / 3f;
					}
					else
					{
						pageWidth = 1f / 2.05f;
					}
					return pageWidth;
				}

				@Override
				public int getCount()
				{
					return videoPackage.teachers.size();
				}
			};
			packageTeachersViewPager.setAdapter(teachersPagerAdapter);
			// Keeps up to two pages on each side of the current page attached.
			packageTeachersViewPager.setOffscreenPageLimit(2);

			for (int i = 0; i < teachersPagerAdapter.getCount(); ++i)
			{
				// FragmentPagerAdapter finds fragments it already added under the tag
				// "android:switcher:<pager id>:<position>" and reattaches them without calling
				// getItem(). After a package switch, the surviving fragments are therefore looked up by
				// that tag and rebound here. Positions with no fragment yet are built by getItem()
				// instead.
				TeacherFragment teacherFragment = (TeacherFragment)this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + packageTeachersViewPager.getId() + ":" + i);
				// The bound check skips a tag whose position is past the new package's teacher
				// count.
				if ((teacherFragment != null) && (i < videoPackage.teachers.size()))
				{
					int teacherStyle;
					if (videoPackage.teachers.size() > 2)
					{
						teacherStyle = 0;
					}
					else
					{
						teacherStyle = 1;
					}
					teacherFragment.bindTeacher(videoPackage.teachers.get(i), teacherStyle);
				}
			}

			// Page height follows page width so the teacher cards keep a fixed shape.
			int margin = (int)(getResources().getDimension(R.dimen.package_teacher_margin_left));
			ViewGroup.LayoutParams pagerParams = packageTeachersViewPager.getLayoutParams();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int screenWidth = displayMetrics.widthPixels;

			if (videoPackage.teachers.size() < 3)
			{
				packageTeachersViewPager.setPageMargin(7 * margin / 10);

				// The integer math runs in this order: with a 1080 px screen and a 32 px margin,
				// (1048 / 2.05) = 511, then 511 * 288 / 320 = 459 px tall. Keep the 2.05 in step
				// with the page width getPageWidth() returns.
				pagerParams.height = (int)((screenWidth - margin) / 2.05f) * 288 / 320; // 老师高宽比在此
			}
			else
			{
				// Three or more teachers: no page margin, and height is a third of (width −
				// margin) scaled by 205/188. For example, a 1080 px screen and 32 px margin give
				// 1048 / 3 = 349, then 349 × 205 / 188 = 380 px.
				packageTeachersViewPager.setPageMargin(0);

				pagerParams.height = (screenWidth - margin) / 3 * 205 / 188;
			}
			// Padding is cleared so the computed height and page widths use the whole pager.
			packageTeachersViewPager.setPadding(0, 0, 0, 0);
		}
		else if (videoPackage.teachers.size() > 0)
		{
			packageTeachersViewPager.setVisibility(View.GONE);
			teacherCardView.setVisibility(View.VISIBLE);
			// A single teacher uses the card view; its avatar is always a bundled drawable looked
			// up by name.
			teacherNameTextView.setText(videoPackage.teachers.get(0).name);
			teacherFeatureTextView.setText(videoPackage.teachers.get(0).subtitle);
			teacherAvatarImageView.setImageResource(AppUtil.getDrawableResId(videoPackage.teachers.get(0).avatar));
		}

		// Class packages show the course-info group and the course flow layout. Other packages
		// show only the first included course name, and the text is left unchanged when there is
		// none.
		if (LessonGoodManager.isClassPackage(videoPackage.goodId))
		{ // 班课
			courseInfoViewGroup.setVisibility(View.VISIBLE);
			packageInfoCoursesFlowGroup.setVisibility(View.VISIBLE);
			courseNameTextView.setVisibility(View.GONE);
			spaceView.setVisibility(View.VISIBLE);
		}
		else
		{ // 非班课
			courseInfoViewGroup.setVisibility(View.GONE);
			packageInfoCoursesFlowGroup.setVisibility(View.GONE);
			courseNameTextView.setVisibility(View.VISIBLE);
			if (videoPackage.includedCourses.size() > 0)
			{
				courseNameTextView.setText(videoPackage.includedCourses.get(0));
			}
			spaceView.setVisibility(View.GONE);
		}

		// Each of the three detail titles follows the same rule: an empty name hides the view.
		// Otherwise the bundled drawable of that name is used, or the remote "<name>.png" when the
		// lookup gives 0.
		if (!TextUtils.isEmpty(videoPackage.detailTitle1))
		{
			detailTitle1DraweeView.setVisibility(View.VISIBLE);
			int detailTitle1ResId = AppUtil.getDrawableResId(videoPackage.detailTitle1);
			if (detailTitle1ResId == 0)
			{
				detailTitle1DraweeView.setImageURI(Uri.parse(
						String.format("%s%s.png", "http://images.example/app/sale/method/", videoPackage.detailTitle1)));
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					detailTitle1DraweeView.setImageDrawable(ContextCompat.getDrawable(this, detailTitle1ResId));
				}
				else
				{
					detailTitle1DraweeView.setImageURI(AppUtil.buildResUri(detailTitle1ResId));
				}
			}
		}
		else
		{
			detailTitle1DraweeView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(videoPackage.detailTitle2))
		{
			detailTitle2DraweeView.setVisibility(View.VISIBLE);
			int detailTitle2ResId = AppUtil.getDrawableResId(videoPackage.detailTitle2);
			if (detailTitle2ResId == 0)
			{
				detailTitle2DraweeView.setImageURI(Uri.parse(
						String.format("%s%s.png", "http://images.example/app/sale/method/", videoPackage.detailTitle2)));
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					detailTitle2DraweeView.setImageDrawable(ContextCompat.getDrawable(this, detailTitle2ResId));
				}
				else
				{
					detailTitle2DraweeView.setImageURI(AppUtil.buildResUri(detailTitle2ResId));
				}
			}
		}
		else
		{
			detailTitle2DraweeView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(videoPackage.detailTitle3))
		{
			detailTitle3DraweeView.setVisibility(View.VISIBLE);
			int detailTitle3ResId = AppUtil.getDrawableResId(videoPackage.detailTitle3);
			if (detailTitle3ResId == 0)
			{
				detailTitle3DraweeView.setImageURI(Uri.parse(
						String.format("%s%s.png", "http://images.example/app/sale/method/", videoPackage.detailTitle3)));
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					detailTitle3DraweeView.setImageDrawable(ContextCompat.getDrawable(this, detailTitle3ResId));
				}
				else
				{
					detailTitle3DraweeView.setImageURI(AppUtil.buildResUri(detailTitle3ResId));
				}
			}
		}
		else
		{
			detailTitle3DraweeView.setVisibility(View.GONE);
		}

		// The "more packages" button shows only when there is something to switch to.
		if (recommendPackages.size() > 0)
		{
			seeMorePackagesImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			seeMorePackagesImageView.setVisibility(View.GONE);
		}

		// Concatenating with an empty string turns the ints into text. setText(int) would instead
		// treat the number as a string resource id.
		teacherNumTextView.setText("" + videoPackage.teachers.size());
		lessonNumTextView.setText("" + videoPackage.lessonCount);
		validTimeTextView.setText(videoPackage.validTime);
	}

	/**
	 * Sets a bundled drawable on a drawee view, directly on Lollipop and up and through a resource
	 * URI on older versions.
	 */
	private void setDrawableImage(SimpleDraweeView simpleDraweeView, int drawableId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			simpleDraweeView.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
		}
		else
		{
			simpleDraweeView.setImageURI(AppUtil.buildResUri(drawableId));
		}
	}

	/**
	 * Loads list content for videoPackage into the adapters made by setupDescriptionLists. The
	 * detail images are passed even when null or empty, and getCount then turns them into zero
	 * rows.
	 */
	private void refreshLists()
	{
		if ((videoPackage.descriptionImages != null) && (videoPackage.descriptionImages.size() > 0))
		{
			descriptionImageListView.setVisibility(View.VISIBLE);
			coursePreListenViewGroup.setVisibility(View.VISIBLE);
			descriptionAdapter.updateImages(videoPackage.descriptionImages, videoPackage.descriptionLastRatio);
		}
		else
		{
			descriptionImageListView.setVisibility(View.GONE);
			coursePreListenViewGroup.setVisibility(View.GONE);
		}

		detailImageAdapter.updateImages(videoPackage.detailImages, videoPackage.detailLastRatio);

		ArrayList<LessonGoodManager.StudentEvaluation> evaluations = new ArrayList<>();
		// At most the first three evaluations are shown. For example, 5 evaluations give rows 0 to
		// 2, and an empty list gives none.
		for (int i = 0; (i < videoPackage.evaluations.size()) && (i < 3); ++i)
		{
			evaluations.add(videoPackage.evaluations.get(i));
		}
		studentEvaluateAdapter.updateEvaluations(evaluations);

		// setListViewHeight measures rows against listView.getWidth(), which is 0 until the list
		// has been laid out. The 100 ms delay lets the new content and layout settle before the
		// list is sized to fit all rows.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setListViewHeight(detailImageListView);
			}
		}, 100);
	}

	/**
	 * Every view below routes to onClick. Its case labels must match these views' ids, or the
	 * click does nothing.
	 */
	private void setClickListeners()
	{
		learnMethodFiftyYinCardView.setOnClickListener(this);
		learnMethodBasicCardView.setOnClickListener(this);
		learnMethodExamCardView.setOnClickListener(this);
		seeDetailCardView.setOnClickListener(this);

		playSaleViewGroup.setOnClickListener(this);
		serviceViewGroup.setOnClickListener(this);
		consultViewGroup.setOnClickListener(this);
		freeTasteViewGroup.setOnClickListener(this);
		buyRightNowFrameLayout.setOnClickListener(this);
		teacherCardView.setOnClickListener(this);
		seeMorePackagesImageView.setOnClickListener(this);

		teacherViewGroup.setOnClickListener(this);
		priceViewGroup.setOnClickListener(this);
		playSaleEffectView.setOnClickListener(this);
	}

	/**
	 * Captures the page into a bitmap from its drawing cache before the cache is turned off, then
	 * writes it to the screenshot file in a background task. The capture and save happen even when
	 * there is no package to switch to.
	 */
	private void showPackageSwitcher()
	{
		wholeViewGroup.setDrawingCacheEnabled(true);
		Bitmap screenBitmap = Bitmap.createBitmap(wholeViewGroup.getDrawingCache());
		wholeViewGroup.setDrawingCacheEnabled(false);
		SaveScreenshotTask saveScreenshotTask = new SaveScreenshotTask(screenBitmap);
		saveScreenshotTask.execute();

		if (recommendPackages.size() > 0)
		{
			packageSelectDialog = new Dialog(ActivityPackageDetail.this);

			packageSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater mInflater = LayoutInflater.from(ActivityPackageDetail.this);
			View v = mInflater.inflate(R.layout.dialog_select_package, null);
			packageSelectDialog.setContentView(v);
			packageSelectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			ListView selectPackageListView = (ListView)v.findViewById(R.id.selectPackageListView);
			ViewGroup.LayoutParams params = selectPackageListView.getLayoutParams();
			// 642/320
			int screenHeight = AppUtil.getScreenHeight(this);
			// The dialog width comes from screen height: a quarter of (height − 40), scaled by
			// 642/320. For example, a 1920 px height gives 1880 / 4 = 470, then 470 × 642 / 320 =
			// 942 px.
			int listViewWidth = (int)(((float)(screenHeight - 40) / 4f) * 642f / 320f);
			int listViewHeight;

			// Height is the number of rows × width × 308/642 (316/642 below Lollipop), capped at
			// the screen height. For example, 3 packages at width 942 give 2826 × 308 / 642 = 1355
			// px.
			listViewHeight = (int)((float)(recommendPackages.size() * listViewWidth) * 308f / 642f);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				listViewHeight = (int)((float)(recommendPackages.size() * listViewWidth) * 316f / 642f);
			}

			if (listViewHeight > AppUtil.getScreenHeight(this))
			{
				listViewHeight = AppUtil.getScreenHeight(this);
			}
			params.height = listViewHeight;
			params.width = listViewWidth;

			recommendAdapter = new RecommendPackageAdapter(ActivityPackageDetail.this, recommendPackages);
			selectPackageListView.setAdapter(recommendAdapter);

			packageSelectDialog.show();
		}
		else
		{
			AppUtil.showToast("没有可切换的套餐");
		}
	}

	/**
	 * Slides the screenshot overlay right by one screen width in 300 ms, speeding up as it goes.
	 * When it ends the overlay is hidden and the file deleted, so the next switch needs a new
	 * capture. With fillAfter false the view returns to its start position, but it is set GONE at
	 * the same moment.
	 */
	private void hideAnimationImage(final File screenShotFile)
	{

		Animation animation = new TranslateAnimation(0.0f, AppUtil.getScreenWidth(ActivityPackageDetail.this), 0, 0);
		animation.setDuration(300);
		animation.setFillAfter(false);
		animation.setInterpolator(new AccelerateInterpolator(1.5f));
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				animationImageView.setVisibility(View.GONE);

				if (screenShotFile.exists())
				{
					screenShotFile.delete();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		animationImageView.startAnimation(animation);
	}

	/**
	 * Does nothing when the chosen package is the same object already shown. Otherwise the old
	 * page image is shown on top first, and the page rebinds beneath it. The slide-away is posted
	 * with a 0 ms delay, so it starts after the current click handling returns. With no screenshot
	 * file the page just rebinds without animation.
	 */
	private void switchPackage(int position)
	{
		if (videoPackage != recommendPackages.get(position))
		{
			videoPackage = recommendPackages.get(position);
			final File screenShotFile = new File(getScreenShotPath());
			if (screenShotFile.exists())
			{
				// The bitmap is decoded from the file written by SaveScreenshotTask.
				Bitmap bitmap = BitmapFactory.decodeFile(screenShotFile.getAbsolutePath());
				animationImageView.setImageBitmap(bitmap);
				animationImageView.setVisibility(View.VISIBLE);
			}
			bindPackageData();
			refreshLists();

			if (screenShotFile.exists())
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						hideAnimationImage(screenShotFile);
					}
				}, 0);
			}
		}
	}

	/**
	 * Finds every view once; bindPackageData, refreshLists and the click handlers all rely on
	 * these fields, so this must run first. It also fixes image aspect ratios and places the
	 * detail titles at top margins scaled from a 720 px-wide design. For example, on a 1080 px
	 * screen the first title sits 1080 × 232 / 720 = 348 px down.
	 */
	private void initViews()
	{
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(videoPackage.goodName);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		View shadowView = findViewById(R.id.toolbar_shadow);
		shadowView.setVisibility(View.GONE);
		// Below Lollipop a separate shadow view is shown under the toolbar; on Lollipop and up it
		// stays hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			shadowView.setVisibility(View.VISIBLE);
		}
		else
		{
			shadowView.setVisibility(View.GONE);
		}

		descriptionImageListView = (ListView)findViewById(R.id.description_image_listView);
		tasteDraweeView = (SimpleDraweeView)findViewById(R.id.taste_draweeView);
		packageTeachersViewPager = (ViewPager)findViewById(R.id.packageTeachersViewPager);
		detailImageListView = (ListView)findViewById(R.id.detail_image_listView);

		learnMethodDraweeView = (SimpleDraweeView)findViewById(R.id.learnMethodDraweeView);
		learnMethodFiftyYinDraweeView = (SimpleDraweeView)findViewById(R.id.learnMethodFiftyYinDraweeView);
		learnMethodBasicDraweeView = (SimpleDraweeView)findViewById(R.id.learnMethodBasicDraweeView);
		learnMethodExamDraweeView = (SimpleDraweeView)findViewById(R.id.learnMethodExamDraweeView);
		seeDetailDraweeView = (SimpleDraweeView)findViewById(R.id.seeDetailDraweeView);

		studentEvaluateListView = (NonScrollListView)findViewById(R.id.studentEvaluateListView);
		fiftyYinRightArrow = (ImageView)findViewById(R.id.fiftyYinRightArrow);
		basicRightArrow = (ImageView)findViewById(R.id.basicRightArrow);
		examRightArrow = (ImageView)findViewById(R.id.examRightArrow);

		playSaleViewGroup = (ViewGroup)findViewById(R.id.playSaleViewGroup);
		serviceViewGroup = (ViewGroup)findViewById(R.id.serviceViewGroup);
		serviceTextView = (TextView)findViewById(R.id.serviceTextView);
		consultViewGroup = (ViewGroup)findViewById(R.id.consultViewGroup);
		freeTasteViewGroup = (ViewGroup)findViewById(R.id.freeTasteViewGroup);
		buyRightNowFrameLayout = (FrameLayout)findViewById(R.id.buyRightNowFrameLayout);
		priceTextView = (TextView)findViewById(R.id.priceTextView);
		primeCostTextView = (TextView)findViewById(R.id.primeCostTextView);

		teacherCardView = (CardView)findViewById(R.id.teacherCardView);
		teacherNameTextView = (TextView)findViewById(R.id.teacherNameTextView);
		teacherFeatureTextView = (TextView)findViewById(R.id.teacherFeatureTextView);
		teacherAvatarImageView = (ImageView)findViewById(R.id.teacherAvatar2ImageView);

		courseInfoViewGroup = (ViewGroup)findViewById(R.id.courseInfoViewGroup);
		packageInfoCoursesFlowGroup = (FlowLayout)findViewById(R.id.packageInfoCoursesFlowGroup);
		courseNameTextView = (TextView)findViewById(R.id.courseNameTextView);

		learnMethodFiftyYinCardView = (CardView)findViewById(R.id.learnMethodFiftyYinCardView);
		learnMethodBasicCardView = (CardView)findViewById(R.id.learnMethodBasicCardView);
		learnMethodExamCardView = (CardView)findViewById(R.id.learnMethodExamCardView);
		seeDetailCardView = (CardView)findViewById(R.id.seeDetailCardView);
		learnMethodViewGroup = (ViewGroup)findViewById(R.id.learnMethodViewGroup);

		detailTitle1DraweeView = (SimpleDraweeView)findViewById(R.id.detailTitle1DraweeView);
		detailTitle2DraweeView = (SimpleDraweeView)findViewById(R.id.detailTitle2DraweeView);
		detailTitle3DraweeView = (SimpleDraweeView)findViewById(R.id.detailTitle3DraweeView);
		seeMorePackagesImageView = (ImageView)findViewById(R.id.seeMorePackagesImageView);

		teacherNumTextView = (TextView)findViewById(R.id.teacherNumTextView);
		lessonNumTextView = (TextView)findViewById(R.id.lessonNumTextView);
		validTimeTextView = (TextView)findViewById(R.id.validTimeTextView);

		oldPriceViewGroup = (ViewGroup)findViewById(R.id.oldPriceViewGroup);
		coursePreListenViewGroup = (ViewGroup)findViewById(R.id.coursePreListenViewGroup);

		scrollView = (ScrollView)findViewById(R.id.scrollView);
		animationImageView = (ImageView)findViewById(R.id.animationImageView);
		wholeViewGroup = (ViewGroup)findViewById(R.id.wholeViewGroup);

		spaceView = findViewById(R.id.spaceView);
		teacherViewGroup = (ViewGroup)findViewById(R.id.teacherViewGroup);
		priceViewGroup = (ViewGroup)findViewById(R.id.priceViewGroup);
		playSaleEffectView = findViewById(R.id.playSaleEffectView);

		// Each group list and its text list are filled in the same order, so index i pairs a row
		// with its label.
		fitPointGroups = new ArrayList<>();
		fitPointTexts = new ArrayList<>();
		servicePointGroups = new ArrayList<>();
		servicePointTexts = new ArrayList<>();
		infoCourseGroups = new ArrayList<>();
		infoCourseTexts = new ArrayList<>();

		fitPointGroups.add((ViewGroup)findViewById(R.id.fitPointLinearLayout1));
		fitPointGroups.add((ViewGroup)findViewById(R.id.fitPointLinearLayout2));
		fitPointGroups.add((ViewGroup)findViewById(R.id.fitPointLinearLayout3));
		fitPointGroups.add((ViewGroup)findViewById(R.id.fitPointLinearLayout4));
		fitPointTexts.add((TextView)findViewById(R.id.fitPointTextView1));
		fitPointTexts.add((TextView)findViewById(R.id.fitPointTextView2));
		fitPointTexts.add((TextView)findViewById(R.id.fitPointTextView3));
		fitPointTexts.add((TextView)findViewById(R.id.fitPointTextView4));

		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout1));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout2));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout3));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout4));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout5));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout6));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout7));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout8));
		servicePointGroups.add((ViewGroup)findViewById(R.id.servicePointLinearLayout9));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView1));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView2));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView3));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView4));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView5));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView6));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView7));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView8));
		servicePointTexts.add((TextView)findViewById(R.id.servicePointTextView9));

		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem1));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem2));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem3));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem4));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem5));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem6));
		infoCourseGroups.add((ViewGroup)findViewById(R.id.infoCoursesItem7));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem1TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem2TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem3TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem4TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem5TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem6TextView));
		infoCourseTexts.add((TextView)findViewById(R.id.infoCoursesItem7TextView));

		// On Lollipop and up the "more packages" image gets a light-gray ripple; older versions
		// keep the image set in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			seeMorePackagesImageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.lightgray)),
					getDrawable(R.drawable.more_packages), null));
		}

		// The three learn-method cards share one ratio; the see-detail and taste images have their
		// own fixed ratios.
		learnMethodFiftyYinDraweeView.setAspectRatio(1.8365384f);
		learnMethodBasicDraweeView.setAspectRatio(1.8365384f);
		learnMethodExamDraweeView.setAspectRatio(1.8365384f);
		seeDetailDraweeView.setAspectRatio(720f / 630f);
		tasteDraweeView.setAspectRatio(2.0598803f);

		detailTitle1DraweeView.setAspectRatio(9f);
		detailTitle2DraweeView.setAspectRatio(9.230769f);
		detailTitle3DraweeView.setAspectRatio(11.25f);
		((RelativeLayout.LayoutParams)detailTitle1DraweeView.getLayoutParams()).topMargin = (int)(AppUtil.getScreenWidth(this) * 232f / 720f);
		((RelativeLayout.LayoutParams)detailTitle2DraweeView.getLayoutParams()).topMargin = (int)(AppUtil.getScreenWidth(this) * 432f / 720f);
		((RelativeLayout.LayoutParams)detailTitle3DraweeView.getLayoutParams()).topMargin = (int)(AppUtil.getScreenWidth(this) * 594f / 720f);

		// Starting visibility of the "more packages" button; bindPackageData sets it again from
		// the current list.
		if ((recommendPackages != null) && (recommendPackages.size() > 0))
		{
			seeMorePackagesImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			seeMorePackagesImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_package_detail);

		// When StudyHolder reports idle, the screen closes right after setting its layout and does
		// no further setup.
		if (StudyHolder.isIdle())
		{
			finish();
			return;
		}

		// The packaged extra is used only when the good id gives no list. Otherwise
		// recommendPackages.get(index) replaces it, and index defaults to 0.
		videoPackage = getIntent().getParcelableExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE");
		int goodId = getIntent().getIntExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_ID", 0);
		int index = getIntent().getIntExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_INDEX", 0);
		recommendPackages = LessonGoodManager.getInstance().getPackagesForGood(goodId);
		if (recommendPackages.size() > 0)
		{
			videoPackage = recommendPackages.get(index);
		}

		// Closes when neither source gave a package, before any view setup that would read it.
		if (videoPackage == null)
		{
			finish();
			return;
		}

		initViews();
		setClickListeners();

		setupDescriptionLists();

		// For these good ids the data binding and the detail list fill are delayed by 300 ms; the
		// description list is already set up. The runnable cuts evaluations to three like
		// refreshLists, but it leaves description visibility alone and sizes the detail list in
		// the same step rather than 100 ms later.
		if ((videoPackage.goodId == 185) || (videoPackage.goodId == 217) || (videoPackage.goodId == 216) || (videoPackage.goodId == 202) || (videoPackage.goodId == 200))
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					detailImageAdapter.updateImages(videoPackage.detailImages, videoPackage.detailLastRatio);

					ArrayList<LessonGoodManager.StudentEvaluation> evaluations = new ArrayList<>();
					for (int i = 0; (i < videoPackage.evaluations.size()) && (i < 3); ++i)
					{
						evaluations.add(videoPackage.evaluations.get(i));
					}
					studentEvaluateAdapter.updateEvaluations(evaluations);

					bindPackageData();

					setListViewHeight(detailImageListView);
				}
			}, 300);
		}
		else
		{
			bindPackageData();
			refreshLists();
		}

		// Registered only after setup succeeds. greenrobot EventBus delivers posted events to the
		// public onEvent methods below by parameter type.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before the superclass teardown so no event arrives while the activity is
		// being destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Forwards the event's good id to onPurchaseGood.
	 */
	public void onEvent(EventModels.PurchaseKeyB event)
	{
		onPurchaseGood(event.goodId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The toolbar's up arrow closes this screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Analytics.getInstance().onActivityPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Marks this activity as the application's top activity each time it comes to the front.
		CiDaoApplication.setTopActivity(this);
		Analytics.getInstance().onActivityResume(this);
	}

	/**
	 * Shows a confirmation toast and closes this screen.
	 */
	public void onEvent(EventModels.PurchaseKey event)
	{
		AppUtil.showToast("您购买的课程已在《示例应用》开通。");
		finish();
	}

	/**
	 * AlipayHelper gets the shown package's goodId and goodIds, while the dialog gets the good id
	 * passed in. A CancelMarker event is posted afterwards.
	 */
	public void onPurchaseGood(int goodId)
	{
		AlipayHelper.serveTotalGoods(videoPackage.goodId, videoPackage.goodIds);
		AppUtil.showGoodGroupDialog(goodId, "");
		EventBus.getDefault().post(new EventModels.CancelMarker());
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
		case R.id.buyRightNowFrameLayout:
		case R.id.priceViewGroup:
			buyNow();
			break;

		case R.id.teacherCardView:
		case R.id.teacherViewGroup:
			// Both teacher views open the first teacher only; with no teachers the click does
			// nothing.
			if (videoPackage.teachers.size() > 0)
			{
				LessonGoodManager.showTeacherDialog(videoPackage.teachers.get(0));
			}
			break;

		// All three play areas start the good's videos for the package shown now.
		case R.id.playSaleViewGroup:
		case R.id.freeTasteViewGroup:
		case R.id.playSaleEffectView:
			LessonGoodManager.playGoodVideos(videoPackage.goodId, this);
			break;

		case R.id.serviceViewGroup:
			AppUtil.showSaleClassDetailDialog(videoPackage.goodId, this);
			break;

		case R.id.consultViewGroup:
			LessonGoodManager.showQqConsultDialog();
			break;

		case R.id.seeMorePackagesImageView:
			showPackageSwitcher();
			break;

		// Each learn-method card sets learnMethodIndex, moves the arrow to itself and swaps the
		// see-detail image. The see-detail card then opens ActivityLearnMethod with that index.
		case R.id.learnMethodFiftyYinCardView:
			animateCardElevation(learnMethodFiftyYinCardView);
			learnMethodIndex = 0;
			fiftyYinRightArrow.setVisibility(View.VISIBLE);
			basicRightArrow.setVisibility(View.INVISIBLE);
			examRightArrow.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				seeDetailDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
						getDrawable(R.drawable.ic_video_package_learn_method_detail_fifty_yin), null));
			}
			else
			{
				seeDetailDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_detail_fifty_yin));
			}
			break;

		case R.id.learnMethodBasicCardView:
			animateCardElevation(learnMethodBasicCardView);
			learnMethodIndex = 1;
			fiftyYinRightArrow.setVisibility(View.INVISIBLE);
			basicRightArrow.setVisibility(View.VISIBLE);
			examRightArrow.setVisibility(View.INVISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				seeDetailDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
						getDrawable(R.drawable.ic_video_package_learn_method_detail_basic), null));
			}
			else
			{
				seeDetailDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_detail_basic));
			}
			break;

		case R.id.learnMethodExamCardView:
			animateCardElevation(learnMethodExamCardView);
			learnMethodIndex = 2;
			fiftyYinRightArrow.setVisibility(View.INVISIBLE);
			basicRightArrow.setVisibility(View.INVISIBLE);
			examRightArrow.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				seeDetailDraweeView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(getResources().getColor(R.color.darker_white_pressed)),
						getDrawable(R.drawable.ic_video_package_learn_method_detail_exam), null));
			}
			else
			{
				seeDetailDraweeView.setImageURI(AppUtil.buildResUri(R.drawable.ic_video_package_learn_method_detail_exam));
			}
			break;

		// The card animates its elevation and opens the learn-method screen at the same time.
		case R.id.seeDetailCardView:
			animateCardElevation(seeDetailCardView);
			openLearnMethod();
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the captured bitmap as PNG to getScreenShotPath on a background thread. The quality
	 * value 100 has no effect on PNG output. A failure returns false, and onPostExecute ignores
	 * the result.
	 */
	public class SaveScreenshotTask extends AsyncTask<String, String, Boolean>
	{
		private Bitmap bitmap;

		public SaveScreenshotTask(Bitmap bm)
		{
			bitmap = bm;
		}

		@Override
		protected Boolean doInBackground(final String... args)
		{
			FileOutputStream out = null;
			try
			{
				File screenShotFile = new File(getScreenShotPath());
				out = new FileOutputStream(screenShotFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				// After a successful write the stream is closed here a second time; a second close
				// of a FileOutputStream has no effect.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
		}
	}

	/**
	 * Sizes a list so all its rows show without scrolling. Every row is inflated fresh
	 * (convertView null), measured at most the list's width with a height spec of 0, which is
	 * UNSPECIFIED, and the heights are summed with padding and dividers. For example, 3 rows of
	 * 200 px, 10 px padding top and bottom and a 2 px divider give 600 + 20 + 2 × 2 = 624 px.
	 */
	public void setListViewHeight(ListView listView)
	{
		// 获取ListView对应的Adapter
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
		{
			return;
		}
		int totalHeight = 0;
		// AT_MOST lets each row be narrower than the list but never wider.
		int listViewSpecWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

		for (int i = 0, len = adapter.getCount(); i < len; i++)
		{ // adapter.getCount()返回数据项的数目
			View listItem = adapter.getView(i, null, listView);
			if (listItem != null)
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				listItem.setLayoutParams(layoutParams);
				// 计算子项View 的宽高
				listItem.measure(listViewSpecWidth, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		final int actualTotalHeight = listView.getPaddingTop() + listView.getPaddingBottom() + totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		params.height = actualTotalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Shows evaluation rows: name, avatar (set only when a bundled drawable of that name exists),
	 * content and course in parentheses.
	 */
	public static class StudentEvaluateAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<LessonGoodManager.StudentEvaluation> evaluations;

		public StudentEvaluateAdapter(Context c, ArrayList<LessonGoodManager.StudentEvaluation> evaluates)
		{
			context = c;
			evaluations = evaluates;
		}

		/**
		 * Replaces the list and redraws; a null list gives zero rows.
		 */
		public void updateEvaluations(ArrayList<LessonGoodManager.StudentEvaluation> evaluates)
		{
			evaluations = evaluates;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			int count = 0;
			if (evaluations != null)
			{
				count = evaluations.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			EvaluateViewHolder evaluateViewHolder;
			if (v == null)
			{
				LayoutInflater mInflater = LayoutInflater.from(context);
				v = mInflater.inflate(R.layout.item_student_evaluate, parent, false);

				evaluateViewHolder = new EvaluateViewHolder();
				evaluateViewHolder.avatar = (ImageView)v.findViewById(R.id.studentAvatarImageView);
				evaluateViewHolder.name = (TextView)v.findViewById(R.id.studentNameTextView);
				evaluateViewHolder.content = (TextView)v.findViewById(R.id.evaluateContentTextView);
				evaluateViewHolder.separateLine = v.findViewById(R.id.separateLine);
				evaluateViewHolder.course = (TextView)v.findViewById(R.id.evaluateCourseTextView);

				v.setTag(evaluateViewHolder);
			}
			else
			{
				evaluateViewHolder = (EvaluateViewHolder)v.getTag();
			}

			// The last row hides its separator line but keeps the space for it (INVISIBLE). For
			// example, with 3 evaluations only position 2 hides it.
			if (position == (evaluations.size() - 1))
			{
				evaluateViewHolder.separateLine.setVisibility(View.INVISIBLE);
			}
			else
			{
				evaluateViewHolder.separateLine.setVisibility(View.VISIBLE);
			}

			evaluateViewHolder.name.setText(evaluations.get(position).name);
			if (AppUtil.getDrawableResId(evaluations.get(position).avatar) != 0)
			{
				evaluateViewHolder.avatar.setImageResource(AppUtil.getDrawableResId(evaluations.get(position).avatar));
			}
			evaluateViewHolder.content.setText(evaluations.get(position).content);
			// The course text is wrapped in parentheses; a null course shows as "(null)" by string
			// concatenation.
			evaluateViewHolder.course.setText("(" + evaluations.get(position).course + ")");
			return v;
		}
	}
}
