/*
 * Adapter for a RecyclerView that lists users in one of two row styles and groups them under
 * sticky section headers through the RecyclerAdapter interface. The titleType passed to the
 * constructor picks both the row layout (like-detail rows with name, description, avatar and
 * cover, or plain rows with name and avatar) and the way rows are grouped into headers. Header
 * grouping splits the list into a "latest" block followed by a "read" block, using counts read
 * from AppPreferences once, when the adapter is created. Row clicks go to the registered
 * OnItemClickListener with the adapter position.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AvatarHelper;
import modules.stickyheaders.lib.RecyclerAdapter;

import java.util.List;

public class UserInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerAdapter {
    private static final int ID_NEW = 1;
    private static final int ID_READ = 2;
    private static final int ID_HIDDEN = 3;
    /**
     * View types returned by getItemViewType: 1 selects the plain count row layout and 2 selects
     * the like-detail row layout.
     */
    private static final int ID_NEW_ROW = 1;
    private static final int ID_READ_ROW = 2;
    /**
     * Accepted values for titleType; any other value, including the default 0, gives hidden
     * headers and plain rows.
     */
    public static final int TYPE_TITLE = 10001;

    public static final int TYPE_LIKE = 10002;

    public static final int TYPE_COUNT = 10003;

    private Context context;
    private List<? extends UserInfoData> data;
    private OnItemClickListener listener;
    private int titleType;
    /**
     * These four counts are read once, when the adapter is built, and are never refreshed, so
     * later preference changes do not move the header split.
     */
    private int likeReadCount = AppPreferences.getLastLikeCount();
    private int likeTotalCount = AppPreferences.getLikeUserCount();
    private int countReadCount = AppPreferences.getLastFollowCount();
    private int countTotalCount = AppPreferences.getLikeFansCount();

    /**
     * Leaves titleType at 0, so every header id is 3 (hidden) and every row uses the plain count
     * layout.
     */
    public UserInfoAdapter(Context context, List<? extends UserInfoData> data) {
        this.data = data;
        this.context = context;
    }

    public UserInfoAdapter(Context context , List<? extends UserInfoData> data , int anInt) {
        this.data = data;
        this.context = context;
        this.titleType = anInt;
    }
    /**
     * Leaves data null; getItemCount reports 0 until setData or replaceData supplies a list.
     */
    public UserInfoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds a new solid-colour drawable on each call; it becomes the background behind the
     * circular avatar.
     */
    private Drawable defaultAvatarDrawable() {
        return new ColorDrawable(context.getResources().getColor(R.color.user_avatar_bg_color));
    }

    /**
     * Requests a square image the size of the card avatar dimension. A non-null default drawable
     * also rebuilds the view's hierarchy as a circle with a placeholder and background, while null
     * keeps the hierarchy the view already has. Passing the old controller lets Fresco reuse it
     * when a recycled view is rebound.
     */
    private void loadAvatar(SimpleDraweeView imageView, Uri narrowUri, Drawable defaultDrawable){
        int with = context.getResources().getDimensionPixelSize(R.dimen.card_avatar_size_height);
        int height = with;
        if(defaultDrawable != null) {
            RoundingParams headerRoundParam = new RoundingParams();
            headerRoundParam.setRoundAsCircle(true);
            imageView.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                    .setPlaceholderImage(context.getResources().getDrawable(R.drawable.list_item_default_avatar))
                    .setRoundingParams(headerRoundParam)
                    .setBackground(defaultDrawable)
                    .build());
        }

        // Resize options make the pipeline decode at avatar size rather than at the source image's
        // full size.
        ImageRequest narrowRequest = ImageRequestBuilder.newBuilderWithSource(narrowUri)
                .setResizeOptions(new ResizeOptions(with, height))
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder
                .setOldController(imageView.getController())
                .setImageRequest(narrowRequest)
                .build();

        imageView.setController(controller);
    }

    /**
     * Passes null as the default drawable, so the cover view keeps its own hierarchy. When no Uri
     * can be resolved, nothing is loaded and the view keeps whatever it showed before.
     */
    private void loadAvatarUrl(SimpleDraweeView imageView, String imgurl){
        Uri uri= PlayPresenter.getImageUri(imgurl);
        if(uri!=null)
            loadAvatar(imageView, uri, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypes) {
        // The default label falls through to the count row, so any unknown view type gets the
        // plain layout.
        switch (viewTypes){
            default:
            case ID_NEW_ROW : {
                View view = LayoutInflater.from(context).inflate(R.layout.item_user_info_count_list, parent, false);
                return new CountViewHolder(view);
            }

            case ID_READ_ROW : {
                View view = LayoutInflater.from(context).inflate(R.layout.item_like_detail, parent, false);
                return new LikeViewHolder(view);
            }
        }
    }

    public void setData(List<? extends UserInfoData> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * The list must be mutable; the removal is followed by both an item-removed and a full
     * data-changed notification.
     */
    public void removeItem(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying, so the caller must trigger a refresh before the
     * RecyclerView reflects the change.
     */
    public void replaceData(List<? extends UserInfoData> userInfoDatas) {
        this.data = userInfoDatas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Header id 1 marks the "latest" block, 2 the "read" block and 3 a hidden header. For example,
     * with likeTotalCount 10 and likeReadCount 7, positions 0 to 2 get id 1 and position 3 onward
     * gets id 2. When the read count is not below the total, every row gets id 2.
     */
    @Override
    public long getHeaderId(int position) {
        if(titleType == TYPE_TITLE)
            return 3L;
        if(titleType == TYPE_LIKE) {
            // the first (total - read) items are new, the rest have been read
            if (likeReadCount < likeTotalCount && position < (likeTotalCount - likeReadCount))
                return 1L;
            return 2L;
        }
        if(titleType == TYPE_COUNT) {
            if (countReadCount < countTotalCount && position < (countTotalCount - countReadCount))
                return 1L;
            return 2L;
        }
        return 3L;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user_count_title, parent, false));

    }

    /**
     * Recomputes the header id for the position: id 3 hides the title, while ids 2 and 1 show the
     * "read" and "latest" labels.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            if(getHeaderId(position) == 3L) {
                titleViewHolder.titleView.setVisibility(View.GONE);
            }
            if(getHeaderId(position) == 2L) {
                titleViewHolder.titleView.setVisibility(View.VISIBLE);
                titleViewHolder.titleView.setText("已读");
            }
            if(getHeaderId(position) == 1L) {
                titleViewHolder.titleView.setVisibility(View.VISIBLE);
                titleViewHolder.titleView.setText("最新");
            }
        }
    }
        /**
         * Holds only the title text view of the sticky header layout.
         */
        class TitleViewHolder extends RecyclerView.ViewHolder{
        public TextView titleView;
        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.user_count_title_textView);
        }
    }
    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * TYPE_LIKE alone selects like-detail rows; every other titleType binds plain rows.
     */
    @Override
    public int getItemViewType(int position) {
        if(titleType == TYPE_LIKE)
            return ID_READ_ROW;
        else
            return ID_NEW_ROW;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        switch (getItemViewType(position)) {
            case ID_NEW_ROW:
                CountViewHolder viewHolder = (CountViewHolder) holder;
                viewHolder.nameView.setText("" + data.get(position).getUserName());
                // The user id and gender strings are parsed as integers to build the avatar Uri; a
                // non-numeric value throws NumberFormatException.
                loadAvatar(viewHolder.avatarView, AvatarHelper.getAvatarUriForUser(Integer.parseInt(data.get(position).getUserId()), Integer.parseInt(data.get(position).getUserGender())), defaultAvatarDrawable());
                break;
            case ID_READ_ROW:
                LikeViewHolder likeViewHolder = (LikeViewHolder) holder;
                // With TYPE_LIKE, every item in the list must be a LikeDetail, or this cast throws
                // ClassCastException.
                LikeDetail likeDetail = (LikeDetail) data.get(position);
                likeViewHolder.nameView.setText(""+likeDetail.getUserName());
                // getLiked chooses between the two description texts: true shows the video-work
                // wording and false the general-work wording.
                String descString = likeDetail.getLiked() ? "赞了你的视频作品" : "赞了你的作品";
                likeViewHolder.descView.setText(descString);
                loadAvatar(likeViewHolder.avatarView,AvatarHelper.getAvatarUriForUser(Integer.parseInt(data.get(position).getUserId()),Integer.parseInt(data.get(position).getUserGender())),defaultAvatarDrawable());
                // The cover is loaded through the image Uri resolver instead of AvatarHelper, and
                // it keeps the view's existing hierarchy.
                loadAvatarUrl(likeViewHolder.playView,likeDetail.getCoverUrl());
                break;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Clicks are registered on the row's container layout, not on the whole item view.
     * getAdapterPosition can return NO_POSITION (-1) while a removal is still waiting for layout.
     */
    private class LikeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameView;
        private SimpleDraweeView avatarView;
        private SimpleDraweeView playView;
        private TextView descView;
        private LinearLayout container;
        LikeViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.item_user_info_count);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            playView = (SimpleDraweeView) itemView.findViewById(R.id.iv_play);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
    /**
     * Same click wiring as LikeViewHolder, but without the description and cover views.
     */
    public class CountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private SimpleDraweeView avatarView;
        private LinearLayout container;

        CountViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.item_user_info_count);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
