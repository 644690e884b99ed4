/*
 * Feeds a RecyclerView with one card per shared video, each with a cover image, an inline player
 * and like, share, detail and enter buttons. Only one card plays at a time: the adapter field
 * currentHolder points at the playing holder. Tapping another card first saves the old card's
 * position into playPositions, keyed by video URL, and shows its cover again, so a later play
 * resumes from that spot. The title, cast, reason and ranking overlays show only while the cover
 * is visible and the player is not fullscreen, so the bind methods are rerun after each play/stop
 * switch. The host drives playback through stopPlaying, pausePlaying, checkPlayingVisibility and
 * syncPlayback, and gets room, square and progress events through OnVideoActionListener.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.ActivityVideoShare;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZBaseVideoPlayer;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZVideoControlView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item views are all of one type, so onCreateViewHolder ignores viewType and always inflates the
 * same card layout.
 */
public class PlayVideoAdapter extends RecyclerView.Adapter<PlayVideoAdapter.VideoViewHolder> {
    /**
     * Inner (non-static) class so each holder can read and change the adapter's shared state:
     * context, currentHolder, playPositions, listener and showRanking.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout videoGroup;
        public SimpleDraweeView coverImage;
        public ZZBaseVideoPlayer videoPlayer;
        public TextView titleText;
        public TextView userGroupText;
        public ImageView rankingImage;
        public TextView recommendText;
        public ImageView playButton;
        public LinearLayout playDetailGroup;
        public LinearLayout playDetailBtn;
        public ImageView playDetailIcon;
        public LinearLayout likeBtn;
        public ImageView likeIcon;
        public TextView likeCountText;
        public LinearLayout shareBtn;
        public LinearLayout detailGroup;
        public RecyclerView userListView;
        public LinearLayout enterRoomBtn;
        public LinearLayout enterSquareBtn;

        private LinearLayoutManager userListLayoutManager;

        public VideoShareInfo videoInfo;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoGroup = (RelativeLayout) itemView.findViewById(R.id.videoGroup);
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.videoCoverImageView);
            videoPlayer = (ZZBaseVideoPlayer) itemView.findViewById(R.id.videoPlayer);
            titleText = (TextView) itemView.findViewById(R.id.videoTitleTextView);
            userGroupText = (TextView) itemView.findViewById(R.id.playUserGroupTextView);
            rankingImage = (ImageView) itemView.findViewById(R.id.rankingImageView);
            recommendText = (TextView) itemView.findViewById(R.id.recommendReasonTextView);
            playButton = (ImageView) itemView.findViewById(R.id.videoPlayBtn);
            playDetailGroup = (LinearLayout) itemView.findViewById(R.id.playDetailGroup);
            playDetailBtn = (LinearLayout) itemView.findViewById(R.id.playDetailBtn);
            playDetailIcon = (ImageView) itemView.findViewById(R.id.playDetailIcon);
            likeBtn = (LinearLayout) itemView.findViewById(R.id.videoLikeBtn);
            likeIcon = (ImageView) itemView.findViewById(R.id.videoLikeIcon);
            likeCountText = (TextView) itemView.findViewById(R.id.videoLikeCountTextView);
            shareBtn = (LinearLayout) itemView.findViewById(R.id.videoShareBtn);
            detailGroup = (LinearLayout) itemView.findViewById(R.id.detailGroup);
            userListView = (RecyclerView) itemView.findViewById(R.id.userListView);
            enterRoomBtn = (LinearLayout) itemView.findViewById(R.id.enterPlayRoomBtn);
            enterSquareBtn = (LinearLayout) itemView.findViewById(R.id.enterPlaySquareBtn);

            // Uses the adapter's context, so the adapter must be built before any holder is
            // created.
            userListLayoutManager = new LinearLayoutManager(context);
            userListView.setLayoutManager(userListLayoutManager);

            // Fullscreen is allowed but scroll gestures on the player are turned off, which leaves
            // vertical swipes to the list.
            videoPlayer.setSupportFullscreen(true);
            videoPlayer.setScrollControlEnable(false);
            videoPlayer.setListener(new ZZVideoControlView.FullscreenClickListener() {
                @Override
                public void onFullscreenClick() {
                    if (listener != null) {
                        // Reports the position and duration of the adapter's currently playing
                        // holder, and this player's fullscreen state, to the host.
                        listener.onVideoProgress(getVideoUrl(), currentHolder.videoPlayer.getCurrentPosition(), currentHolder.videoPlayer.getDuration(), videoPlayer.isFullscreen());
                    }
                }
            });

            // Starts hidden; bindRanking decides later whether it appears.
            rankingImage.setVisibility(View.GONE);
            coverImage.setOnClickListener(this);
            playButton.setOnClickListener(this);
            playDetailBtn.setOnClickListener(this);
            likeBtn.setOnClickListener(this);
            shareBtn.setOnClickListener(this);
            enterRoomBtn.setOnClickListener(this);
            enterSquareBtn.setOnClickListener(this);
            // Removes the layout transition so the detail toggle changes take effect at once,
            // without animation.
            playDetailGroup.setLayoutTransition(null);
        }

        /**
         * Cover visibility doubles as the "not playing" flag: it is GONE only while this card's
         * player is in use.
         */
        private boolean isCoverShown() {
            return coverImage.getVisibility() == View.VISIBLE;
        }

        /**
         * Returns 0 for an empty URL or one never played, and clamps a stored negative position to
         * 0 (for example -1 becomes 0).
         */
        public int getPlaybackPosition(String url) {
            if (!TextUtils.isEmpty(url) && playPositions.containsKey(url)) {
                return Math.max(0, playPositions.get(url));
            }

            return 0;
        }

        /**
         * Falls back to "" when no info is set, so callers can call equals on the result and use
         * it as a map key.
         */
        public String getVideoUrl() {
            String url = "";
            if (videoInfo != null) {
                url = videoInfo.getPlayableUrl();
            }
            return url;
        }

        // True when at least half of the view is scrolled out of sight.
        public boolean isOffScreenHalf(View itemView, RecyclerView recyclerView) {
            Rect rect = new Rect();
            itemView.getLocalVisibleRect(rect);
            return rect.top >= itemView.getHeight() / 2 || rect.bottom <= itemView.getHeight() / 2;
        }

        /**
         * Despite the name, this fully releases the card: it saves the position, pauses and brings
         * the cover and overlays back.
         */
        public void pauseIfOffscreen(RecyclerView recyclerView) {
            if (isOffScreenHalf(videoPlayer, recyclerView)) {
                releasePlayer();
            }
        }

        /**
         * Only forwards the host pause to the player; the cover stays hidden and this holder stays
         * the current one, so playback can resume in place.
         */
        public void pausePlayer() {
            videoPlayer.onHostPause();
        }

        /**
         * Casts to RecyclerView.LayoutParams, so the item view must be attached under a
         * RecyclerView-inflated layout.
         */
        public void setItemMargins(int topMargin, int bottomMargin) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            itemView.setLayoutParams(params);
        }

        /**
         * A missing info or negative count both show as 0.
         */
        public void bindLikeCount() {
            int likeCount = 0;
            if (videoInfo != null) {
                likeCount = videoInfo.getLikeCount();
            }
            likeCount = Math.max(0, likeCount);
            likeCountText.setText(String.valueOf(likeCount));
        }

        public void bindUserGroup() {
            List<CastInfo> castList = null;
            if (videoInfo != null) {
                castList = videoInfo.getCastList();
            }

            // Hidden while playing, in fullscreen, or when the cast list is null or empty.
            if (!isCoverShown() || videoPlayer.isFullscreen() || (castList == null || castList.isEmpty())) {
                userGroupText.setVisibility(View.GONE);
            } else {
                userGroupText.setVisibility(View.VISIBLE);
                userGroupText.setText(videoInfo.getCastNamesText());
            }
        }

        public void bindRanking() {
            int ranking = 0;
            if (videoInfo != null) {
                ranking = videoInfo.getRanking();
            }

            // Needs the adapter's showRanking flag as well as a positive ranking; a ranking of 0
            // or less always hides the image.
            if (!isCoverShown() || !showRanking || videoPlayer.isFullscreen() || ranking <= 0) {
                rankingImage.setVisibility(View.GONE);
            } else {
                // The drawable is looked up by name, for example ranking 3 gives
                // "ic_video_ranking_3", so a matching drawable must exist for each ranking shown.
                String imageName = String.format("ic_video_ranking_%d", ranking);
                rankingImage.setImageResource(AppUtil.getDrawableResId(imageName));
                rankingImage.setVisibility(View.VISIBLE);
            }
        }

        public void bindRecommendReason() {
            String recommendReason = "";
            if (videoInfo != null) {
                recommendReason = videoInfo.getComment();
            }

            if (!isCoverShown() || videoPlayer.isFullscreen() || TextUtils.isEmpty(recommendReason)) {
                recommendText.setVisibility(View.GONE);
            } else {
                recommendText.setVisibility(View.VISIBLE);
                recommendText.setText(recommendReason);
            }
        }

        public void bindCover() {
            String coverUrl = "";
            if (videoInfo != null) {
                coverUrl = videoInfo.getPlayDataCoverUrl();
            }

            // The tag holds the last URL loaded into this view, so rebinding the same cover skips
            // the reload; on first bind the tag is null and the load runs.
            if (!coverUrl.equals((String)coverImage.getTag())) {
                loadCover(coverImage, coverUrl);
                coverImage.setTag(coverUrl);
            }
        }

        /**
         * Height comes from the adapter's 16:9 videoHeight, so every card's video area has the
         * same size.
         */
        public void setItemHeight(int height) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoGroup.getLayoutParams();
            params.height = height;
            videoGroup.setLayoutParams(params);
        }

        public void setVideoInfo(VideoShareInfo shareInfo) {
            videoInfo = shareInfo;
        }

        /**
         * Seeks and starts first so the player has a live stream; when the host says it is paused,
         * it pauses right away and redraws progress so the bar still shows the synced position.
         */
        public void syncPlayer(boolean isPlaying, int position, int duration) {
            videoPlayer.seekVideoTo(position);
            videoPlayer.startPlayback();

            if (!isPlaying) {
                videoPlayer.pausePlayback();
                videoPlayer.updatePlaybackProgress(position, duration);
            }
        }

        public void bindTitle() {
            String title = "";
            if (videoInfo != null) {
                title = videoInfo.getPlayDataTitle();
            }
            if (!isCoverShown() || videoPlayer.isFullscreen() || TextUtils.isEmpty(title)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }
        }

        /**
         * Order matters: the position is saved before pausing, and the cover is made visible
         * before the bind calls, because each bind checks isCoverShown to decide whether its
         * overlay appears.
         */
        public void releasePlayer() {
            playPositions.put(getVideoUrl() , videoPlayer.getCurrentPosition());
            videoPlayer.pausePlayback();

            if (videoPlayer.getVisibility() == View.VISIBLE) {
                videoPlayer.setVisibility(View.INVISIBLE);
            }
            playButton.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
            bindTitle();
            bindUserGroup();

            bindRecommendReason();
            bindRanking();

            // Cleared even if another holder is current, so callers only call this on the current
            // holder.
            currentHolder = null;
        }

        @Override
        public void onClick(View v) {
            // May be RecyclerView.NO_POSITION during layout changes; getItem then returns null and
            // the null checks below skip the action.
            int position = VideoViewHolder.this.getAdapterPosition();
            VideoShareInfo shareInfo = PlayVideoAdapter.this.getItem(position);
            switch (v.getId()) {
                case R.id.videoCoverImageView:
                case R.id.videoPlayBtn:

                    // Stops the previously playing card with the same steps as releasePlayer, so
                    // only one player runs and its position is kept for later.
                    if (currentHolder != null && currentHolder != this) {
                        playPositions.put(currentHolder.getVideoUrl(), currentHolder.videoPlayer.getCurrentPosition());
                        currentHolder.videoPlayer.pausePlayback();
                        currentHolder.coverImage.setVisibility(View.VISIBLE);
                        currentHolder.playButton.setVisibility(View.VISIBLE);
                        currentHolder.bindTitle();
                        currentHolder.bindUserGroup();
                        currentHolder.bindRecommendReason();
                        currentHolder.bindRanking();
                        if (currentHolder.videoPlayer.getVisibility() == View.VISIBLE) {
                            currentHolder.videoPlayer.setVisibility(View.INVISIBLE);
                        }
                        currentHolder = null;
                    }

                    currentHolder = this;

                    // Overlays are hidden directly here rather than through the bind methods,
                    // since the cover is about to be hidden anyway.
                    coverImage.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                    userGroupText.setVisibility(View.GONE);
                    recommendText.setVisibility(View.GONE);
                    rankingImage.setVisibility(View.GONE);

                    videoPlayer.setVisibility(View.VISIBLE);

                    String videoPath = getVideoUrl();
                    // The path is set only when it changes, so replaying the same video does not
                    // reload the player's source.
                    if (!videoPath.equals(videoPlayer.getVideoPath())) {
                        videoPlayer.setVideoPath(videoPath);
                    }

                    // Resumes where the saved position left off, or from 0 for a first play.
                    int startPosition = getPlaybackPosition(videoPath);
                    videoPlayer.seekVideoTo(startPosition);
                    videoPlayer.startPlayback();
                    break;
                case R.id.playDetailBtn:
                    if (shareInfo != null) {
                        // Flips the expanded flag on the data item and rebinds the row, so
                        // onBindViewHolder redraws the detail group and arrow.
                        shareInfo.setDetailExpanded(!shareInfo.isDetailExpanded());
                        PlayVideoAdapter.this.notifyItemChanged(position);
                    }
                    break;
                case R.id.videoLikeBtn:
                    if (shareInfo != null) {
                        // When the item is already saved, only the icon is set and no request is
                        // sent.
                        if (shareInfo.isSaved()) {
                            likeIcon.setImageResource(R.drawable.ic_video_like);
                        } else {
                            // Disabled while the request is pending to prevent a second like. It
                            // is re-enabled once the request finishes.
                            likeBtn.setEnabled(false);
                            RemoteSyncPresenter.updateStatus(shareInfo.getShareId(), shareInfo.getShareVideoId(), new RemoteSyncPresenter.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        likeBtn.setEnabled(true);
                                        likeIcon.setImageResource(R.drawable.ic_video_like);
                                        shareInfo.setShareLiked(true);
                                        // The count is raised locally by one (for example 12
                                        // becomes 13) instead of being fetched again.
                                        shareInfo.setLikeCount(shareInfo.getLikeCount() + 1);
                                        likeCountText.setText(String.valueOf(shareInfo.getLikeCount()));
                                    } else {
                                        likeBtn.setEnabled(true);
                                        // On failure the icon and count stay as they were and only
                                        // a short toast is shown.
                                        AppUtil.showToastWithDuration("点赞失败", Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                    break;
                case R.id.videoShareBtn:
                    if (shareInfo != null) {
                        // Opens the share screen with the title, cover URL and whole info object
                        // as extras, with upload and recommend turned off.
                        Intent intent = new Intent(context, ActivityVideoShare.class);
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_TITLE", shareInfo.getPlayDataTitle());
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_COVER_URL", shareInfo.getPlayDataCoverUrl());
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_NEED_UPLOAD", false);
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO", shareInfo);
                        intent.putExtra("com.bradedex.zzplay.VAL_SHARE_SUPPORT_RECOMMEND", false);
                        context.startActivity(intent);
                    } else {
                        // Shown when the clicked position has no item.
                        AppUtil.showToast("视频信息不能为空");
                    }

                    break;
                case R.id.enterPlayRoomBtn:
                    if (listener != null) {
                        // Both enter actions pass the adapter position and item to the host; with
                        // no listener set the tap does nothing.
                        listener.onEnterPlayRoom(position, PlayVideoAdapter.this.getItem(position));
                    }
                    break;
                case R.id.enterPlaySquareBtn:
                    if (listener != null) {
                        listener.onEnterPlaySquare(position, PlayVideoAdapter.this.getItem(position));
                    }
                    break;
            }
        }
    }

    /**
     * Must be an Activity, since initDimensions casts it to read the screen width.
     */
    private Context context;
    /**
     * The single holder whose player is active, or null when nothing plays; shared by all holders
     * and the host-facing methods.
     */
    private VideoViewHolder currentHolder;
    private List<VideoShareInfo> videoList;
    /**
     * Last playback position per video URL, written whenever a card is stopped and read when it is
     * played again.
     */
    private Map<String, Integer> playPositions;
    private OnVideoActionListener listener;
    /**
     * Off by default; read by bindRanking, so set it before the rows are bound.
     */
    private boolean showRanking = false;

    /**
     * Pixel size used for each card's video area and for cover decode size; filled in by
     * initDimensions.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int firstItemTopMargin = 0;
    private int itemTopMargin = 0;
    private int itemBottomMargin = 0;
    private int lastItemBottomMargin = 0;

    public PlayVideoAdapter(Context context, List<VideoShareInfo> videoShareInfoList) {
        this.context = context;
        this.videoList = videoShareInfoList;

        initDimensions();
    }

    /**
     * videoWidth is the screen width minus two side margins plus one corner radius; videoHeight is
     * 9/16 of that with integer division, for example 1000 gives 562. Also creates playPositions,
     * so it must run before any holder plays.
     */
    private void initDimensions() {
        firstItemTopMargin = (int)(context.getResources().getDimension(R.dimen.video_play_list_first_item_top_margin));
        itemTopMargin = (int)(context.getResources().getDimension(R.dimen.video_play_list_item_top_margin));
        itemBottomMargin = (int)(context.getResources().getDimension(R.dimen.video_play_list_item_bottom_margin));
        lastItemBottomMargin = (int)(context.getResources().getDimension(R.dimen.video_play_list_last_item_bottom_margin));

        videoWidth = AppUtil.getScreenWidth((Activity)context) - (int)(context.getResources().getDimension(R.dimen.video_play_list_item_left_margin)) * 2 + (int)(context.getResources().getDimension(R.dimen.card_corner_radius));
        videoHeight = (videoWidth * 9 / 16);
        playPositions = new HashMap<>();
    }

    /**
     * Does nothing when the URL gives no Uri, leaving the old image. Only the top two corners are
     * rounded, a translucent dark overlay is drawn over the image, and decoding is resized to the
     * video area to limit memory.
     */
    private void loadCover(SimpleDraweeView imageDraweeView, String url) {
        Uri imageUri = PlayPresenter.getImageUri(url);
        if (imageUri != null) {
            float radius = context.getResources().getDimension(R.dimen.card_corner_radius);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setCornersRadii(radius, radius, 0, 0);

            imageDraweeView.setHierarchy(GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                    .setRoundingParams(roundingParams)
                    .setOverlay(new ColorDrawable(Color.parseColor("#33000000")))
                    .build());

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(videoWidth, videoHeight)).build();
            // Passing the old controller lets Fresco reuse it instead of building a fresh one on
            // each rebind.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(imageDraweeView.getController())
                    .setImageRequest(request)
                    .build();
            imageDraweeView.setController(controller);
        }
    }

    /**
     * Returns null for any out-of-range position, including -1, instead of throwing.
     */
    public VideoShareInfo getItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }

        return videoList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return videoList != null ? videoList.size() : 0;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        VideoShareInfo videoInfo = getItem(position);
        if (videoInfo == null) {
            return;
        }

        holder.setItemHeight(videoHeight);
        holder.setItemMargins(position == 0 ? firstItemTopMargin : itemTopMargin, position == getItemCount() - 1 ? lastItemBottomMargin : itemBottomMargin);

        // The info must be set before the bind calls, since each one reads it.
        holder.setVideoInfo(videoInfo);
        holder.bindUserGroup();
        holder.bindTitle();
        holder.bindLikeCount();
        holder.bindCover();
        holder.bindRecommendReason();
        holder.bindRanking();

        if (videoInfo.isSaved()) {
            holder.likeIcon.setImageResource(R.drawable.ic_video_like);
        } else {
            holder.likeIcon.setImageResource(R.drawable.ic_video_dislike);
        }

        if (videoInfo.isDetailExpanded()) {
            holder.detailGroup.setVisibility(View.VISIBLE);
            holder.playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_up);
            // A new user adapter is built on each bind of an expanded row from the recommend user
            // and cast list.
            ShareUserAdapter userAdapter = new ShareUserAdapter(context, videoInfo.getRecommendUser(), videoInfo.getCastList());
            holder.userListView.setAdapter(userAdapter);
        } else {
            holder.detailGroup.setVisibility(View.GONE);
            holder.playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_down);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_play_video, parent, false));
    }

    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        if (holder == currentHolder) {
            currentHolder = null;
            holder.releasePlayer();
        }
        holder.videoPlayer.release();

        super.onViewRecycled(holder);
    }

    /**
     * Stops and resets the playing card, saving its position; does nothing when none is playing.
     */
    public void stopPlaying() {
        if (currentHolder != null) {
            currentHolder.releasePlayer();
        }
    }

    /**
     * Pauses without restoring the cover, unlike stopPlaying.
     */
    public void pausePlaying() {
        if (currentHolder != null) {
            currentHolder.pausePlayer();
        }
    }

    public void setListener(OnVideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Meant to run on scroll: the playing card is stopped once half or more of its player is out
     * of view.
     */
    public void checkPlayingVisibility(RecyclerView recyclerView) {
        if (currentHolder != null) {
            currentHolder.pauseIfOffscreen(recyclerView);
        }
    }

    /**
     * Applies host playback state to the playing card; ignored when none is playing.
     */
    public void syncPlayback(boolean isPlaying, int position, int duration) {
        if (currentHolder != null) {
            currentHolder.syncPlayer(isPlaying, position, duration);
        }
    }

    public void setShowRanking(boolean showRanking) {
        this.showRanking = showRanking;
    }

    /**
     * Callbacks to the host for the enter buttons and for fullscreen taps, which carry the playing
     * video's progress.
     */
    public interface OnVideoActionListener {
        void onEnterPlayRoom(int index, VideoShareInfo videoInfo);
        void onEnterPlaySquare(int index, VideoShareInfo videoInfo);
        void onVideoProgress(String url, int position, int duration, boolean isFullscreen);
    }
}
