/*
 * Binds a list of Material entries into a RecyclerView. MaterialPackage entries use a package
 * layout, and all other entries use an item layout, either plain or three-column grid. Sizes
 * derived from the screen are computed once in the constructor and shared by all holders for image
 * widths, resize targets and left margins. Each holder binds a title (with an optional
 * case-insensitive highlight), a margin and an image. On an image tap it either opens the
 * play-book screen with episodes copied from a MaterialItem, or records the MaterialPackage in
 * MaterialManager and opens the material list screen. maxCount caps how many entries show, and the
 * highlight, grid and single-line settings are read at create or bind time without triggering a
 * refresh.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.Material;
import com.bradedex.zzplay.model.MaterialItem;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.zzplay.model.PlayBookData;
import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.ActivityMaterialList;
import com.bradedex.zzplay.ui.ActivityPlayBook;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 素材适配器
 */
public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.MaterialViewHolder> {

	private static final int TYPE_PACKAGE = 0; // 特殊样式，类型为素材目录。
	private static final int TYPE_ITEM = 1; // 普通素材

	private Context context;
	private List<Material> materials;
	/**
	 * Half of the screen width left after subtracting the package dimen; used as the package image
	 * width and as the resize width for every image load.
	 */
	private int packageWidth = 0;
	private int imageHeight = 0;
	private int firstItemLeftMargin = 0;
	private boolean gridMode = false;

	/**
	 * Side of the square grid image: one third of the screen width left after subtracting the grid
	 * dimen.
	 */
	private int gridItemWidth = 0;
	private int gridFirstLeftMargin = 0;
	private int gridSecondLeftMargin = 0;
	private int gridThirdLeftMargin = 0;

	private String highlightText; // 高亮显示的文字
	private int maxCount = -1; // 允许最大显示个数，-1: 不限制
	private boolean singleLine; // 标题是否支持只显示一行

	public MaterialAdapter(Context context, List<Material> materials) {
		this.context = context;
		this.materials = materials;
		maxCount = -1;
		gridMode = false;
		singleLine = true;
		calculateSizes();
	}

	/**
	 * Bounds are checked against getItemCount, so entries beyond maxCount return null even though
	 * the list holds them.
	 */
	public Material getMaterial(int position) {
		if (position >= 0 && position < getItemCount()) {
			return materials.get(position);
		}
		return null;
	}

	private String highlightTitle(String title, String highlightText) {
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(highlightText)) {
			return title;
		}
		// The search ignores case, but the substring cut below keeps the title's own casing.
		// Example: title "Hello World" with highlight "world" gives pos 6, substr "World" and the
		// result "Hello <font color='#43D0C6'>World</font>".
		int pos = title.toLowerCase().indexOf(highlightText.toLowerCase());
		if (pos < 0) {
			return title;
		}
		String substr = title.substring(pos, Math.min(pos + highlightText.length(), title.length()));
		// Pattern.quote makes regex characters in the title match literally, and quoteReplacement
		// stops '$' or '\' from being read as group references. The first exact-case occurrence of
		// substr is the one at pos, since any earlier one would already have been found by
		// indexOf.
		return title.replaceFirst(Pattern.quote(substr),
				Matcher.quoteReplacement(String.format("<font color='#43D0C6'>%s</font>", substr)));
	}

	private void calculateSizes() {
		// The cast means the adapter must be given an Activity context, or construction throws
		// ClassCastException.
		int width = AppUtil.getScreenWidth((Activity) context);
		packageWidth = width - (int) context.getResources().getDimension(
				R.dimen.material_package_item_cannot_use_dimen);
		packageWidth /= 2;
		imageHeight = (int) context.getResources().getDimension(R.dimen.material_package_item_height);
		firstItemLeftMargin = (int) context.getResources().getDimension(
				R.dimen.material_item_list_first_item_left_margin);

		gridItemWidth = width - (int) context.getResources().getDimension(
				R.dimen.material_package_grid_item_cannot_use_dimen);
		gridItemWidth /= 3;
		gridFirstLeftMargin = (int) context.getResources().getDimension(
				R.dimen.material_item_grid_list_first_item_left_margin);

		gridSecondLeftMargin = (int) context.getResources().getDimension(
				R.dimen.material_item_grid_list_item_left_margin);
		// space is the slack left in the first column's third of the screen after its margin and
		// image, and the second margin shrinks by that amount. Example: width 1080, gridItemWidth
		// 340, first margin 15 and base margin 10 give space 360-340-15 = 5, so the second margin
		// is 5.
		int space = width / 3 - gridItemWidth - gridFirstLeftMargin;
		gridSecondLeftMargin -= space;

		gridThirdLeftMargin = (int) context.getResources().getDimension(
				R.dimen.material_item_grid_list_item_left_margin);
		// The same step for the third column, using the adjusted second margin. Continuing the
		// example, space = 360-340-5 = 15, so the third margin becomes 10-15 = -5.
		space = width / 3 - gridItemWidth - gridSecondLeftMargin;
		gridThirdLeftMargin -= space;
	}

	/**
	 * Returns null for a null item or one without episodes, and the click handler turns that into
	 * a toast. The episode list is copied into a new ArrayList, so the PlayBookData does not share
	 * the item's list object.
	 */
	private PlayBookData buildPlayBookData(MaterialItem materialItem) {
		if (materialItem == null || materialItem.getEpisodes() == null
				|| materialItem.getEpisodes().isEmpty()) {
			return null;
		}
		PlayBookData data = new PlayBookData();
		data.title = materialItem.getTitle();
		data.author = "";
		data.episodes = new ArrayList<>(materialItem.getEpisodes());

		return data;
	}

	private void loadImage(SimpleDraweeView view, String imageUrl, int width, int height) {
		// ResizeOptions asks Fresco to decode near width by height, and setOldController lets the
		// view reuse its current controller. A null URI from PlayPresenter clears the image
		// instead.
		Uri uri = PlayPresenter.getImageUri(imageUrl);
		if (uri != null) {
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height)).build();
			PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setOldController(view.getController()).setImageRequest(request).build();
			view.setController(controller);
		} else {
			view.setImageURI((Uri) null);
		}
	}

	@Override
	public void onBindViewHolder(MaterialViewHolder holder, int position) {
		if (holder == null) {
			return;
		}

		// Positions past maxCount yield no material, so those holders are left unbound.
		Material material = getMaterial(position);
		if (material == null) {
			return;
		}
		holder.bind(position, material);
	}

	@Override
	public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_PACKAGE) {
			return new MaterialPackageViewHolder(LayoutInflater.from(context)
					.inflate(R.layout.item_material_item_list_material_package, parent, false));
		} else {
			// gridMode is read when a holder is created, so changing it later leaves already
			// inflated item views in the old layout until they are recreated.
			if (gridMode) {
				return new MaterialItemViewHolder(LayoutInflater.from(context)
						.inflate(R.layout.item_material_item_grid_list_material_item, parent, false));
			} else {
				return new MaterialItemViewHolder(LayoutInflater.from(context)
						.inflate(R.layout.item_material_item_list_material_item, parent, false));
			}
		}
	}

	public void setMaterials(List<Material> materials) {
		// Null or empty input is ignored and the current list stays. Otherwise the caller's list
		// object is kept by reference, not copied.
		if (materials == null || materials.isEmpty()) {
			return;
		}
		this.materials = materials;
		this.notifyDataSetChanged();
	}

	public void replaceMaterials(List<Material> materials) {
		if (materials == null || materials.isEmpty()) {
			return;
		}

		if (this.materials == null) {
			this.materials = new ArrayList<>();
		}

		// Clears and refills the list object already held, which is the one passed to the
		// constructor or to setMaterials, so that caller's list changes too.
		this.materials.clear();
		this.materials.addAll(materials);
		this.notifyDataSetChanged();
	}

	public void setGridMode(boolean gridMode) {
		// Does not notify; set it before holders are created or refresh the adapter afterwards.
		this.gridMode = gridMode;
	}

	@Override
	public int getItemCount() {
		int size = materials != null ? materials.size() : 0;
		// Example: 10 materials give 3 with maxCount 3, 10 with -1 and 0 with 0.
		return maxCount >= 0 ? Math.min(maxCount, size) : size;
	}

	/**
	 * 设置需要高亮显示的文字
	 */
	public void setHighlightText(String text) {
		highlightText = text;
	}

	/**
	 * 设置允许的最大显示的素材个数，-1: 不做限制
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * 设置标题是否支持只显示一行
	 */
	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
	}

	@Override
	public int getItemViewType(int position) {
		// A null from getMaterial is not a MaterialPackage, so out-of-range positions report
		// TYPE_ITEM.
		return (getMaterial(position) instanceof MaterialPackage ? TYPE_PACKAGE : TYPE_ITEM);
	}

	abstract class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public LinearLayout materialGroup;
		public SimpleDraweeView materialImage;
		public TextView materialTitle;

		public MaterialViewHolder(View view) {
			super(view);

			materialGroup = (LinearLayout) view.findViewById(R.id.materialGroup);
			materialImage = (SimpleDraweeView) view.findViewById(R.id.materialImageView);
			materialTitle = (TextView) view.findViewById(R.id.materialTitle_TextView);

			// Only the image view takes clicks, and onClick filters by its id.
			materialImage.setOnClickListener(this);
		}

		public void setLeftMargin(int leftMargin) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialGroup.getLayoutParams();
			layoutParams.leftMargin = leftMargin;
			materialGroup.setLayoutParams(layoutParams);
		}

		public void loadImage(String imageUrl) {
			// The tag holds the last requested URL, so rebinding the same image sends no new
			// request. An empty URL clears the previous image.
			String preImageUrl = (String)materialImage.getTag();
			if (TextUtils.isEmpty(imageUrl)) {
				materialImage.setImageURI((Uri) null);
				materialImage.setTag(null);
				return;
			}
			if (imageUrl.equals(preImageUrl)) {
				return;
			}
			// Both holder types pass packageWidth and imageHeight as the resize target, grid items
			// included.
			MaterialAdapter.this.loadImage(materialImage, imageUrl,
					packageWidth, imageHeight);
			materialImage.setTag(imageUrl);
		}

		public void bind(int position, Material material) {
			if (material != null) {
				String title = material.getTitle();
				if (TextUtils.isEmpty(title)) {
					// INVISIBLE, unlike GONE, keeps the title's space in the layout.
					materialTitle.setVisibility(View.INVISIBLE);
				} else {
					materialTitle.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(highlightText)) {
						materialTitle.setText(title);
					} else {
						// Html.fromHtml renders the font tag added by highlightTitle, and the rest
						// of the title is parsed as HTML as well.
						materialTitle.setText(Html.fromHtml(highlightTitle(title, highlightText)));
					}
				}
				if (gridMode) {
					int leftMargin = MaterialAdapter.this.gridFirstLeftMargin;
					// The column comes from the position; for example, position 7 gives column 1
					// and the second margin. Margins are set on every bind because holders are
					// recycled.
					int column = position % 3;
					if (column == 0) {
						leftMargin = MaterialAdapter.this.gridFirstLeftMargin;
					} else if (column == 1) {
						leftMargin = MaterialAdapter.this.gridSecondLeftMargin;
					} else if (column == 2) {
						leftMargin = MaterialAdapter.this.gridThirdLeftMargin;
					}
					setLeftMargin(leftMargin);
				} else {
					// In list mode only the first row gets the extra left margin, and every other
					// row is reset to 0.
					setLeftMargin(position == 0 ? MaterialAdapter.this.firstItemLeftMargin : 0);
				}

				loadImage(material.getImageUrl());

				if (singleLine) {
					materialTitle.setSingleLine(true);
				} else {
					materialTitle.setSingleLine(false);
				}
			}
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.materialImageView) {
				// getAdapterPosition returns -1 while the holder has no bound item, and the upper
				// bound respects maxCount, so such taps are ignored.
				int pos = getAdapterPosition();
				if (pos >= 0 && pos < MaterialAdapter.this.getItemCount()) {
					onMaterialClick(pos, MaterialAdapter.this.getMaterial(pos));
				}
			}
		}

		protected abstract void onMaterialClick(int position, Material material);
	}

	class MaterialItemViewHolder extends MaterialViewHolder {
		public MaterialItemViewHolder(View view) {
			super(view);

			// In grid mode item images are made square at gridItemWidth, while list-mode items
			// keep the size from their layout.
			if (gridMode) {
				ViewGroup.LayoutParams layoutParams = materialImage.getLayoutParams();
				layoutParams.width = gridItemWidth;
				layoutParams.height = gridItemWidth;
				materialImage.setLayoutParams(layoutParams);
			}
		}

		@Override
		protected void onMaterialClick(int position, Material material) {
			if (material instanceof MaterialItem) {
				PlayBookData bookData = buildPlayBookData((MaterialItem) material);
				if (bookData == null) {
					AppUtil.showToastWithDuration("暂无数据", Toast.LENGTH_SHORT);
				} else {
					Intent i = new Intent(MaterialAdapter.this.context, ActivityPlayBook.class);
					// The play-book screen gets the data under this extra key, so it has to be
					// read back with the same string.
					i.putExtra("com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX", bookData);
					context.startActivity(i);
				}
			}
		}
	}

	class MaterialPackageViewHolder extends MaterialViewHolder {

		public MaterialPackageViewHolder(View view) {
			super(view);

			// Only the width is set; the height stays as the package layout defines it.
			ViewGroup.LayoutParams layoutParams = materialImage.getLayoutParams();
			layoutParams.width = packageWidth;
			materialImage.setLayoutParams(layoutParams);
		}

		@Override
		protected void onMaterialClick(int position, Material material) {
			if (material instanceof MaterialPackage) {
				// The package is passed through the shared MaterialManager singleton because the
				// intent carries no extras, and it is stored before the activity starts.
				MaterialManager.getInstance().setCurrentPackage((MaterialPackage) material);

				Intent intent = new Intent(MaterialAdapter.this.context, ActivityMaterialList.class);
				context.startActivity(intent);
			}
		}
	}
}
