/*
 * Feeds a RecyclerView with two kinds of rows: custom cards kept on the device (playItems, loaded
 * through CustomCardUtil) and play entries from the dataList given to setData. In MODE_PLAY the
 * stored cards take the first positions, led by a top-space row, and every dataList lookup
 * subtracts getLocalItemCount from the adapter position; in any other mode only dataList is shown.
 * Each data entry is bound as a play card or, when its record is tagged share_zzv, as an inline
 * video whose share details are parsed from JSON. The adapter tracks one video holder as
 * currentVideoHolder and keeps paused positions per URL in videoPositions. Through RecyclerAdapter
 * it also supplies sticky date headers, grouped by record timestamp and labeled by weekday. Cards
 * enter and leave through onEventAddItem and onEventRemoveItem, which take EventBus event models,
 * and card taps and deletions post events of their own.
 */
package com.bradedex.zzplay.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.ui.ActivityVideoShare;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZBaseVideoPlayer;
import com.bradedex.zzplay.ui.widget.videoplayer.ZZVideoControlView;
import app.network.ErrorMessages;
import com.bradedex.play.module.ParseResult;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.player.tool.AppUtil;
import de.greenrobot.event.EventBus;
import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;
import modules.stickyheaders.lib.RecyclerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RecyclerAdapter side is getHeaderId, onCreateHeaderViewHolder and onBindHeaderViewHolder;
 * they run on the same adapter positions as the rows, so they apply the same MODE_PLAY offset.
 */
public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerAdapter {
    /**
     * View types returned by getItemViewType. TYPE_TOP_SPACE is written into ParseResult.type for
     * the spacer row, and stored card types are returned unchanged, so those types must match one
     * of these values for onCreateViewHolder to pick the right layout; any other value falls back
     * to the play-card layout.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_SINGLE_PLAY = 1;
    private static final int TYPE_MULTI_PLAY = 2;
    private static final int TYPE_HEADER_SPACE = 3;
    private static final int TYPE_VIDEO = 4;
    public static final int TYPE_TOP_SPACE = 5;
    public static final int TYPE_PUSH_CARD = 6;

    private static final int STATE_PLAY = 1;
    private static final int STATE_SQUARE = 2;
    /**
     * Read by updateRanking each time it runs, so a change shows on the next bind or the next
     * pause of a video.
     */
    private boolean showRanking = false;
    private Context context;
    private RecyclerView recyclerView;
    private List<PlayDataBundle> dataList;
    private ItemClickListener itemClickListener;
    private FullScreenListener fullScreenListener;
    /**
     * Only MODE_PLAY changes the layout. The one-argument constructor leaves this at 0, which
     * means dataList alone is shown.
     */
    private int mode;
    public static final int MODE_PLAY = 1;
    /**
     * The holder whose player was last started from its cover or play button. It is set in
     * VideoShareViewHolder.onClick and cleared by pauseVideo. pauseCurrentVideo, stopVideo,
     * updatePlayback and attachRecyclerView do nothing while it is null.
     */
    private VideoShareViewHolder currentVideoHolder;
    /**
     * Maps a video URL to its last playback position. It is written when a video is paused or
     * replaced by another and read back by getSavedPosition, so a video resumes where it stopped
     * even after its holder was recycled.
     */
    private Map<String, Integer> videoPositions;
    /**
     * Sized once in initSizes. They give both the video group height and the decode size of cover
     * images.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Margins read in initSizes and applied only to video rows, through setItemMargins.
     */
    private int firstItemTopMargin = 0;
    private int itemTopMargin = 0;
    private int itemBottomMargin = 0;
    private int lastItemBottomMargin = 0;
    /**
     * Ids checked when an owned play card is bound. It is used without a null check, so
     * setMsgIdList must be called before such rows bind.
     */
    private List<Integer> msgIdList;

    /**
     * This form leaves recyclerView null and mode at 0. removeCard and onEventAddItem read
     * recyclerView, so lists that add or remove cards need the three-argument constructor. In both
     * forms the context must be an Activity, because initSizes casts it.
     */
    public PlayListAdapter(Context context) {
        this.context = context;
        initSizes();
    }

    public PlayListAdapter(Context context, RecyclerView recyclerView, int mode) {
        this.context = context;
        this.mode = mode;
        this.recyclerView = recyclerView;
        initSizes();
    }

    /**
     * Finds the adapter position that currently shows this holder by probing positions 0 to
     * playItems.size() - 1. findViewHolderForAdapterPosition returns null for rows that are not
     * laid out, so a card that is off screen is never found. The position found is also its
     * playItems index, because stored cards lead the list.
     */
    private void removeCard(PushCardViewHolder holder){
        int index = -1; 
        for (int i = 0; i < playItems.size(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null && viewHolder == holder){
                index = i; 
                break; 
            }
        }
        // The event carries the card's code and its row index. Nothing is posted when the holder
        // was not found, and the card stays in place.
        if ( index >= 0 ){
            EventBus.getDefault().post(new EventModels.ItemTypeHolder(holder.playItemId, index));
        }  
    }

    /**
     * The dialog asks whether to delete the card. Only the positive button has a callback, so
     * cancelling leaves the list and the stored cards untouched.
     */
    private void showDeleteDialog(final PushCardViewHolder holder){
        new MaterialDialog.Builder(context).
            content("是否删除该卡片").
            positiveText("删除卡片").
            negativeText("取消").
            negativeColor(context.getResources().getColor(R.color.negative_text_color)).
            onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    removeCard(holder);
                } 
            }).
            show();
    }

    /**
     * A new ColorDrawable on each call. loadImage uses it as the background behind the round
     * avatar.
     */
    private Drawable createAvatarBackground() {
        Drawable mask = new ColorDrawable(context.getResources().getColor(R.color.user_avatar_bg_color));
        return mask;
    }

    /**
     * Must run from both constructors before any bind. The margins and the video size are cached
     * here and are not recomputed when the screen size changes.
     */
    private void initSizes() {
        firstItemTopMargin = (int) context.getResources().getDimension(R.dimen.video_play_list_first_item_top_margin);
        itemTopMargin = (int) context.getResources().getDimension(R.dimen.video_play_list_item_top_margin);
        itemBottomMargin = (int) context.getResources().getDimension(R.dimen.video_play_list_item_bottom_margin);
        lastItemBottomMargin = (int) context.getResources().getDimension(R.dimen.video_play_list_last_item_bottom_margin);

        // The cast needs an Activity context; any other Context type throws ClassCastException
        // here.
        int screenWidth = AppUtil.getScreenWidth((Activity)context);
        int itemMargin = (int) context.getResources().getDimension(R.dimen.video_play_list_item_left_margin);
        // The video spans the screen less both side margins, plus one corner radius, and is 16:9.
        // For example, a 1080 px screen with 24 px margins and a 12 px radius gives 1080 - 48 + 12
        // = 1044 px wide and 1044 * 9 / 16 = 587 px high, since integer division drops the .25.
        videoWidth = screenWidth - itemMargin * 2 + (int) context.getResources().getDimension(R.dimen.card_corner_radius);
        videoHeight = videoWidth * 9 / 16;
        videoPositions = new HashMap<>();
    }

    /**
     * Loads a URI into a drawee at a decode size chosen by its role. Avatars use a square of
     * card_avatar_size_height. Other images use the screen width less two card_gap_h by
     * card_size_height.
     */
    private void loadImage(SimpleDraweeView coverImageView, Uri coverImageUri, boolean isAvatar, Drawable backMask) {
        int picWidth = 0;
        int picHeight = 0;

        if (isAvatar) {
            picWidth = context.getResources().getDimensionPixelSize(R.dimen.card_avatar_size_height);
            picHeight = context.getResources().getDimensionPixelSize(R.dimen.card_avatar_size_height);
        } else {
            picWidth = AppUtil.getScreenWidth((Activity)context) - context.getResources().getDimensionPixelSize(R.dimen.card_gap_h) * 2;
            picHeight = context.getResources().getDimensionPixelSize(R.dimen.card_size_height);
        }

        GenericDraweeHierarchy imageHierarchy = null;
        // Only avatar calls pass a mask, so only they replace the hierarchy with a round one that
        // has a 2 dp border, a placeholder and a background. Other calls keep whatever hierarchy
        // the view already has, such as one set earlier by loadCoverImage.
        if (backMask != null) {
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            roundingParams.setBorder(Color.parseColor("#6BC0B9"), AppUtil.dpToPx(context, 2));
            imageHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setPlaceholderImage(context.getResources().getDrawable(R.drawable.list_item_default_avatar))
                    .setRoundingParams(roundingParams)
                    .setBackground(backMask)
                    .build();
            coverImageView.setHierarchy(imageHierarchy);
        }

        // ResizeOptions lets Fresco decode the bitmap near the target size instead of at the full
        // source size.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(coverImageUri)
                .setResizeOptions(new ResizeOptions(picWidth, picHeight))
                .build();

        // Passing the view's current controller lets Fresco reuse it when the view is rebound,
        // instead of building a fresh one for each bind.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(coverImageView.getController())
                .setImageRequest(request)
                .build();

        coverImageView.setController(controller);
    }

    /**
     * When PlayPresenter.getImageUri gives null, nothing is loaded and a recycled view keeps the
     * image from its previous row.
     */
    private void loadImageByUrl(SimpleDraweeView coverImageView, String imagePath) {
        Uri coverUri = PlayPresenter.getImageUri(imagePath);
        if (coverUri != null) {
            loadImage(coverImageView, coverUri, false, null);
        }
    }

    /**
     * Covers for video rows. Only the two top corners are rounded, and a semi-transparent black
     * overlay is drawn over the image. The bitmap is decoded at videoWidth by videoHeight, and a
     * null URI leaves the view unchanged.
     */
    private void loadCoverImage(SimpleDraweeView coverImageView, String coverImageName) {
        Uri coverUri = PlayPresenter.getImageUri(coverImageName);
        if (coverUri != null) {
            float cornerRadius = context.getResources().getDimension(R.dimen.card_corner_radius);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setCornersRadii(cornerRadius, cornerRadius, 0, 0);

            coverImageView.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                    .setRoundingParams(roundingParams)
                    .setOverlay(new ColorDrawable(Color.parseColor("#33000000")))
                    .build()
            );

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(coverUri)
                    .setResizeOptions(new ResizeOptions(videoWidth, videoHeight))
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(coverImageView.getController())
                    .setImageRequest(request)
                    .build();
            coverImageView.setController(controller);
        }
    }

    /**
     * TYPE_SINGLE_PLAY, TYPE_MULTI_PLAY, TYPE_HEADER_SPACE, TYPE_NONE and any unknown type all
     * inflate the play-card layout. Only the video, top-space and push-card types get layouts of
     * their own.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_SINGLE_PLAY:
            case TYPE_MULTI_PLAY:
            case TYPE_HEADER_SPACE:
                View mainPlayItemView = LayoutInflater.from(context).inflate(R.layout.item_play_list_1, parent, false);
                return new PlayCardViewHolder(mainPlayItemView);
            case TYPE_VIDEO:
                View videoPlayItemView = LayoutInflater.from(context).inflate(R.layout.item_play_video, parent, false);
                return new VideoShareViewHolder(videoPlayItemView);
            case TYPE_TOP_SPACE:
                return new TopSpaceViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item_top_space, parent, false));
            case TYPE_PUSH_CARD:
                return new PushCardViewHolder(LayoutInflater.from(context).inflate(R.layout.push_card_list_item, parent, false));
            default:
                View mainDefaultItemView = LayoutInflater.from(context).inflate(R.layout.item_play_list_1, parent, false);
                return new PlayCardViewHolder(mainDefaultItemView);
        }
    }

    /**
     * Builds a card from the event and puts it right under the spacer. playItems must already be
     * loaded through getLocalItemCount, since this method calls playItems.size() directly.
     */
    public void onEventAddItem(final EventModels.ItemDetail item){
        int itemType = item.type; 
        // cards of type 18 are not added to the list
        if (18 == itemType ) return; 
        // createCustomItem gives the defaults for the type. The event's title, subtitle and note
        // replace them only when non-empty, while json is copied even when it is null.
        final ParseResult parseResult = CustomCardUtil.createCustomItem(itemType);
        if ( !TextUtils.isEmpty(item.title) ){
            parseResult.text = item.title; 
        }
        if ( !TextUtils.isEmpty(item.subtitle) ){
            parseResult.extra = item.subtitle; 
        }
        if ( !TextUtils.isEmpty(item.note) ){
            parseResult.detail = item.note; 
        }
        parseResult.json = item.json;
        // With no stored rows there is no spacer yet. It is inserted first so that index 1 below
        // it is valid when the delayed insert runs.
        if ( playItems.size() == 0 ){
            ParseResult res = new ParseResult(); 
            res.type = TYPE_TOP_SPACE; 
            playItems.add(0, res); 
            notifyItemInserted(0); 
        }
        // Scrolls to the top first. The card is then inserted 500 ms later on the Handler, so the
        // insertion happens at the visible top of the list.
        recyclerView.smoothScrollToPosition(0); 
        // A Handler created without a Looper binds to the calling thread's Looper. This method
        // must therefore run on a thread that has one, and the Runnable runs there.
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only supported codes are saved, newest first, so other cards show now but are
                // missing the next time loadLocalItems builds the list.
                if ( CustomCardUtil.isSupportedItemType(parseResult.code)){
                    localItems.add(0, parseResult); 
                    CustomCardUtil.saveCustomItems(localItems);
                }
                // Always index 1, right below the spacer. This keeps the newest card on top,
                // matching the order in which localItems is saved.
                playItems.add(1, parseResult); 
                notifyItemInserted(1); 
                recyclerView.scrollToPosition(0); 
            }
        }, 500); 
    }

    /**
     * Both tags are yyyyMMdd strings. A tag that fails to parse returns "", which
     * onBindHeaderViewHolder treats as no label.
     */
    public String getDayLabel(final String todayTag, final String targetDayTag) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Calendar targetCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();
        try {
            targetCalendar.setTime(format.parse(targetDayTag));
            todayCalendar.setTime(format.parse(todayTag));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        // Converts Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7. For
        // example, Calendar.SUNDAY (1) becomes 7 and Calendar.WEDNESDAY (4) becomes 3.
        int todayInt = todayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : todayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int targetDayInt = targetCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : targetCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        String targetDayString = "";
        // Chinese weekday names, Monday through Sunday, used only by the last two branches below.
        switch (targetDayInt) {
            case 1:
                targetDayString = "周一";
                break;
            case 2:
                targetDayString = "周二";
                break;
            case 3:
                targetDayString = "周三";
                break;
            case 4:
                targetDayString = "周四";
                break;
            case 5:
                targetDayString = "周五";
                break;
            case 6:
                targetDayString = "周六";
                break;
            case 7:
                targetDayString = "周日";
                break;
        }
        // Only the two weekday numbers are compared; the calendar distance between the dates is
        // not used. The same weekday gives the today label, 1 back gives yesterday and 2 back
        // gives the day before. A later weekday gets the "上" (last) prefix, and anything else gets
        // "本" (this). For example, today Monday (1) with target Saturday (6) gives 上周六. Today
        // Friday (5) with target Tuesday (2) differs by 3 and gives 本周二.
        if (todayInt == targetDayInt) {
            return "今日练习";
        } else if ((todayInt - targetDayInt) == 1) {
            return "昨日";
        } else if ((todayInt - targetDayInt) == 2) {
            return "前日";
        } else if (todayInt < targetDayInt) {
            return "上" + targetDayString;
        } else {
            return "本" + targetDayString;
        }
    }

    /**
     * Rows with the same id share one header. Stored cards, rows without a record, shared rows and
     * practice rows all return -1. "hot" rows share id 2, rows with an empty timestamp share id 1,
     * and the rest use their timestamp as a number.
     */
    @Override
    public long getHeaderId(int position) {
        if (isPlayMode()) {
            // Stored cards lead the list in MODE_PLAY. They get -1, and the position is then
            // turned into a dataList index.
            if (position < getLocalItemCount()) return -1;
            position -= getLocalItemCount();
        }

        if (dataList.get(position).playMeta == null || dataList.get(position).playMeta.isShare() || dataList.get(position).playMeta.isPractice()) {
            return -1;
        }
        if ("hot".equals(dataList.get(position).playMeta.getTag())) {
            return 2;
        }

        // A digit-only timestamp parses to its own value, so consecutive rows with equal
        // timestamps share a header. A non-numeric timestamp gives -1.
        String timestamp = dataList.get(position).playMeta.getTimestamp();
        if (TextUtils.isEmpty(timestamp)) {
            return 1;
        }
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Loads playItems from storage on the first call, so any path that reads positions
     * (getItemCount, getItemViewType, getHeaderId) triggers the load. Code that uses playItems directly,
     * such as removeCard and onEventAddItem, expects it to be loaded already.
     */
    public int getLocalItemCount() {
        // Loaded only while playItems is null. After that the same list is changed in place by the
        // event methods, and storage is not read again.
        if ( playItems == null ){
            playItems = loadLocalItems(); 
        }
        return playItems.size(); 
    }

    /**
     * The position is a dataList index, not an adapter position. A JSON error reports through
     * ErrorMessages and returns null, and onBindViewHolder then skips the rest of the video
     * binding.
     */
    public VideoShareInfo getVideoShareInfo(int position){
        try {
            String shareJson = dataList.get(position).playMeta.getShareContent();
            VideoShareInfo shareItem = VideoShareInfo.fromJson(new JSONObject(shareJson));
            return shareItem;
        } catch (JSONException ex) {
            ErrorMessages.setError("Error JSON", 33);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The saved card list. It is rewritten to storage through saveCustomItems after each add or
     * remove, and loadLocalItems replaces it with what storage returns.
     */
    private ArrayList<ParseResult> localItems = new ArrayList<>(); 


    /**
     * Returns a new list, and the caller assigns it to playItems. The spacer is added only when at
     * least one card is stored. For example, two stored cards give three rows and no stored cards
     * give zero rows, so an empty list shows no top space.
     */
    public ArrayList<ParseResult> loadLocalItems(){
        ArrayList<ParseResult> items = new ArrayList<>();
        localItems = CustomCardUtil.loadCustomItems(); 
        items.addAll(localItems);
        if ( items.size() > 0 ){
            ParseResult topSpace = new ParseResult(); 
            topSpace.type = TYPE_TOP_SPACE;
            items.add(0, topSpace); 
        } 
        return items; 
    }

    /**
     * One header layout for every header id; onBindHeaderViewHolder fills in the text or hides it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new DateViewHolder(LayoutInflater.from(context).inflate(R.layout.item_play_list_date, parent, false));
    }

    /**
     * Hides the label for items with no record, for "hot" items, and whenever getDayLabel returns
     * empty. The position is an adapter position, so in MODE_PLAY the local cards are taken off
     * first, as in getHeaderId; a local card has no record.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateViewHolder) {
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            if (isPlayMode()) {
                position -= getLocalItemCount();
            }
            if (position < 0 || dataList.get(position) == null || dataList.get(position).playMeta == null) {
                dateViewHolder.dateTextView.setVisibility(View.GONE);
                return;
            }
            PlayRecord playRecord = dataList.get(position).playMeta;
            String date = "";
            // Today's tag comes from AppUtil.formatDate in the same yyyyMMdd pattern that
            // getDayLabel parses.
            if(!"hot".equals(playRecord.getTag())) {
                String todayTag = AppUtil.formatDate("yyyyMMdd");
                String dateTag = playRecord.getTimestamp();
                if (!TextUtils.isEmpty(todayTag) && !TextUtils.isEmpty(dateTag)) {
                    date = getDayLabel(todayTag, dateTag);
                }
            }

            // The view is hidden, not left blank, when no label results. Setting VISIBLE again
            // undoes a GONE left over from a recycled header.
            if (!TextUtils.isEmpty(date)) {
                dateViewHolder.dateTextView.setVisibility(View.VISIBLE);
                dateViewHolder.dateTextView.setText(date);
            } else {
                dateViewHolder.dateTextView.setVisibility(View.GONE);
            }
        }
    }

    public boolean isPlayMode() {
        return mode == MODE_PLAY;
    }

    /**
     * Stays 0 until setData gives a non-null list, even when cards are stored. In MODE_PLAY the
     * count also triggers the first card load, so for example two stored cards, one spacer and
     * five data rows give 8.
     */
    @Override
    public int getItemCount() {
        if (isPlayMode()){
            if ( dataList != null ){
                return getLocalItemCount() + dataList.size(); 
            }
            return 0; 
        }else{
            if ( dataList != null ){
                return dataList.size(); 
            }
            return 0; 
        }
    }

    /**
     * Checks only the current video. It pauses that video when the middle line of its player is no
     * longer inside the player's visible area.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        if (this.currentVideoHolder != null) {
            this.currentVideoHolder.checkVisibilityAndPause(recyclerView);
        }
    }

    /**
     * Releases the current player but leaves currentVideoHolder set.
     */
    public void stopVideo() {
        if (this.currentVideoHolder != null) {
            this.currentVideoHolder.releasePlayer();
        }
    }

    /**
     * Removes one stored card, identified by the event's code and, when present, its row index.
     */
    public void onEventRemoveItem(final EventModels.ItemTypeHolder item){
        int idx = item.position; 
        
        // A negative position means the index is unknown. The first playItems row whose code
        // equals the event type is then used instead.
        if ( idx < 0 ){
            for (int i = 0; i < playItems.size(); i++) {
                ParseResult in = playItems.get(i); 
                if ( in.code == item.type ){
                    idx = i; 
                    break; 
                }
            }
        } 
 
        // Only supported types are ever saved in onEventAddItem, so only those are searched for in
        // localItems.
        if ( CustomCardUtil.isSupportedItemType(item.type) ){
            for (int i = 0; i < localItems.size(); i++) {
                ParseResult in = localItems.get(i); 
                // When either note is empty, the match is by type and, when one is given, the card
                // at the event's index; otherwise type and note must both match. Only the first
                // match is removed, and the list is saved right after.
                if ( TextUtils.isEmpty(item.text) || TextUtils.isEmpty(in.detail) ){
                    if ( in.code == item.type && (item.position < 0 || in == playItems.get(item.position)) ){
                        localItems.remove(i); 
                        CustomCardUtil.saveCustomItems(localItems);
                        break;
                    }
                }else{
                    if ( in.code == item.type && 
                            in.detail.equals(item.text)
                    ){
                        localItems.remove(i); 
                        CustomCardUtil.saveCustomItems(localItems);
                        break;
                    }
                }
            }
        }

        // The row is dropped from playItems even when no matching saved entry was found.
        if ( idx >= 0 ){
            playItems.remove(idx); 
            notifyDataSetChanged(); 
            // When only the spacer is left it is removed too. This matches loadLocalItems, which
            // adds no spacer when no cards are stored.
            if ( playItems.size() == 1 ){
                playItems.clear(); 
                notifyItemRemoved(0); 
            }
        }
    }


    /**
     * The position is a dataList index. The share JSON is written back into the record and
     * persisted through DataRepository.saveHomePage, so a like survives a reload.
     */
    public void saveShareInfo(VideoShareInfo videoShareItem, int position) {
        String shareJson = videoShareItem.toShareJson().toString();
        dataList.get(position).playMeta.setShareContent(shareJson);
        DataRepository.saveHomePage(dataList.get(position).playMeta);
    }

    /**
     * The rows shown ahead of dataList in MODE_PLAY. It stays null until getLocalItemCount first
     * runs.
     */
    private ArrayList<ParseResult> playItems; 

    @Override
    public int getItemViewType(int position) {
        if (isPlayMode()){
            // Stored rows return the type they carry: TYPE_TOP_SPACE for the spacer and whatever
            // createCustomItem set for a card.
            if ( position < getLocalItemCount() ){
                return playItems.get(position).type;
            }
            position -= getLocalItemCount(); 
            PlayDataBundle dataItem = dataList.get(position);
            PlayData playData = dataItem.playData;
            // Rows without play data get TYPE_NONE. They use the default layout, and
            // onBindViewHolder has no branch for them.
            if (playData == null) {
                return TYPE_NONE;
            }

            int size = playData.getAvatarUrls().size();
            // A share_zzv tag wins over everything else and turns the row into an inline video.
            if (dataItem.playMeta != null && dataItem.playMeta.getTag() != null && dataItem.playMeta.getTag().equals("share_zzv")) {
                return TYPE_VIDEO;
            }

            // share_zzp and practice rows are always multi cards. Otherwise the avatar count
            // decides: 2 avatars give a single card and 3 give a multi card.
            if ((dataItem.playMeta != null && dataItem.playMeta.getTag() != null && dataItem.playMeta.getTag().equals("share_zzp")) || (dataItem.playMeta != null && dataItem.playMeta.isPractice())) {
                return TYPE_MULTI_PLAY;
            } else if (size <= 2){
                return TYPE_SINGLE_PLAY;
            }else {
                return TYPE_MULTI_PLAY;
            }

        }else{
            // The same rules as above, with the position used directly as a dataList index.
            PlayDataBundle dataItem = dataList.get(position);
            PlayData playData = dataItem.playData;
            if (playData == null) {
                return TYPE_NONE;
            }

            int size = playData.getAvatarUrls().size();
            if (dataItem.playMeta != null && dataItem.playMeta.getTag() != null && dataItem.playMeta.getTag().equals("share_zzv")) {
                return TYPE_VIDEO;
            }

            if ((dataItem.playMeta != null && dataItem.playMeta.getTag() != null && dataItem.playMeta.getTag().equals("share_zzp")) || (dataItem.playMeta != null && dataItem.playMeta.isPractice())) {
                return TYPE_MULTI_PLAY;
            } else if (size <= 2){
                return TYPE_SINGLE_PLAY;
            }else {
                return TYPE_MULTI_PLAY;
            }

        }

    }

    /**
     * Stores the list reference as given and calls no notify method, so the caller has to refresh
     * the adapter.
     */
    public void setData(List<PlayDataBundle> data) {
        this.dataList = data;
    }

    public void setFullScreenListener(FullScreenListener listener) {
        this.fullScreenListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Passes the state to the current video, for example to restore it after full-screen playback
     * was reported through FullScreenListener. Nothing happens while no video is current.
     */
    public void updatePlayback(boolean isPlaying, int videoPosition, int duration) {
        if (this.currentVideoHolder != null) {
            this.currentVideoHolder.syncPlayback(isPlaying, videoPosition, duration);
        }
    }

    public void setShowRanking(boolean show) {
        this.showRanking = show;
    }

    /**
     * Through AnimateViewHolder the item animator calls the four methods below for this row's add
     * and remove animations.
     */
    public class PushCardViewHolder extends RecyclerView.ViewHolder implements AnimateViewHolder { 
        public CardView cardView;
        public ImageView iconImageView;
        public ImageView backgroundImageView;
        public ViewGroup titleViewGroup; 
        public TextView mainTitleTextView;
        public TextView subTitleTextView;
        public ViewGroup closeButton;
        public View darkerView;
        /**
         * The code of the bound card. removeCard puts it in the event it posts.
         */
        public int playItemId;

        PushCardViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.itemCardView); 
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView); 
            backgroundImageView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleViewGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitleTextView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitleTextView = (TextView) itemView.findViewById(R.id.subTitleTextView);
            closeButton = (ViewGroup) itemView.findViewById(R.id.closeBtn);
            darkerView = itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {

        }

        @Override 
        public void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
            // Before an add, the card starts above its resting place by its own height plus 11 dp.
            ViewCompat.setTranslationY(itemView, -itemView.getHeight() - AppUtil.dpToPx(context, 11)); 
        }

        @Override
        public void animateAddImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            // With duration 0 the card snaps back at once, but the listener still tells the
            // animator that the add finished.
            ViewCompat.animate(itemView)
                .translationY(0f)
                .setDuration(0)
                .setListener(listener)
                .start(); 
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            // The removal fades alpha to 0 at once. Passing the listener lets the animator finish
            // the removal.
            ViewCompat.animate(itemView)
                .alpha(0f)
                .setDuration(0)
                .setListener(listener)
                .start();
                 
        }

    }

    private class TopSpaceViewHolder extends RecyclerView.ViewHolder{
        public TopSpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PlainViewHolder extends RecyclerView.ViewHolder {
        PlainViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the URL, position, duration and playing state of a video, taken when its
     * full-screen control is tapped.
     */
    public interface FullScreenListener {
        void onFullScreen(String videoPath, int videoPosition, int videoDuration, boolean playing);
    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTextView;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
        }
    }

    /**
     * Keeps the reference as given. contains is called on it each time an owned play card binds.
     */
    public void setMsgIdList(List<Integer> msgIdList) {
        this.msgIdList = msgIdList;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseViewHolder, @SuppressLint("RecyclerView") int pos) {
        if (baseViewHolder == null) {
            return;
        }
        // The type is recomputed here from the position, not taken from the holder. The position
        // rules must stay in step with getItemViewType.
        int type = getItemViewType(pos);
        switch (type) {
            case TYPE_SINGLE_PLAY:
            case TYPE_MULTI_PLAY: {
                // In MODE_PLAY the stored rows are skipped to reach the dataList index.
                int realPos = isPlayMode() ? pos - getLocalItemCount() : pos;
                final PlayCardViewHolder vh = (PlayCardViewHolder) baseViewHolder;

                PlayDataBundle dataBundle = dataList.get(realPos);

                PlayData playData = dataBundle.playData;
                vh.titleTextView.setText(playData.getTitle());
                // Selecting a TextView is what lets marquee scrolling run when the view is set up
                // for it.
                vh.titleTextView.setSelected(true);
                vh.introTextView.setText(playData.getOpening());

                String coverImagePath = playData.getCoverUrl();
                loadImageByUrl(vh.coverImageView, coverImagePath);

                // A new RoleIconAdapter is built on each bind, so the icons always match the row
                // being bound.
                RoleIconAdapter mRoleIconAdapter = new RoleIconAdapter(context);
                List<String> urls = playData.getAvatarUrls();
                Collections.reverse(urls);
                mRoleIconAdapter.setUrls(urls);
                vh.rolesRecyclerView.setAdapter(mRoleIconAdapter);

                // Holders are reused, so all three are hidden first and shown again only when this
                // row qualifies.
                vh.tagGroup.setVisibility(View.GONE);
                vh.moreLayout.setVisibility(View.GONE);
                vh.starMarkImageView.setVisibility(View.GONE);
                // Extra controls appear only on rows whose reservedInt1 equals the signed-in
                // user's number.
                if (dataBundle.userPlayData != null && dataBundle.userPlayData.reservedInt1 == PresenterHolder.getInstance().getUserNumber()) {
                    vh.moreLayout.setVisibility(View.VISIBLE);
                    // msgType 5 shows the 未发布 (unpublished) tag.
                    if (dataBundle.userPlayData.msgType == 5) {
                        vh.tagGroup.setVisibility(View.VISIBLE);
                        vh.tagTextView.setText("未发布");
                    } else {
                        vh.tagGroup.setVisibility(View.GONE);
                    }

                    if (msgIdList.contains(dataBundle.userPlayData.msgId)) {
                        vh.starMarkImageView.setVisibility(View.VISIBLE);
                    } else {
                        vh.starMarkImageView.setVisibility(View.GONE);
                    }
                }
                // This runs after the owner block, so for shared and practice rows its tag choice
                // replaces any set above. State 1 shows 练习中 (practicing), state 2 shows 未发布
                // (unpublished), and other states hide the tag.
                if ((dataBundle.playMeta != null && dataBundle.playMeta.isShare()) || (dataBundle.playMeta != null && dataBundle.playMeta.isPractice())) {
                    vh.closeLayout.setVisibility(View.VISIBLE);
                    if (dataBundle.playMeta.getState() == 1) {
                        vh.tagGroup.setVisibility(View.VISIBLE);
                        vh.tagTextView.setText("练习中");
                    } else if (dataBundle.playMeta.getState() == 2) {
                        vh.tagGroup.setVisibility(View.VISIBLE);
                        vh.tagTextView.setText("未发布");
                    } else {
                        vh.tagGroup.setVisibility(View.GONE);
                    }
                } else {
                    vh.closeLayout.setVisibility(View.GONE);
                }

                break;
            }
            case TYPE_VIDEO: {
                int realPos = isPlayMode() ? pos - getLocalItemCount() : pos;
                final VideoShareViewHolder videoHolder = (VideoShareViewHolder) baseViewHolder;

                // The info is stored on the holder even when it is null, so the click handlers see
                // the same value the bind saw.
                VideoShareInfo videoShareInfo = getVideoShareInfo(realPos);
                videoHolder.videoShareInfo = videoShareInfo;
                if (videoShareInfo == null) {
                    break;
                }

                videoHolder.setVideoHeight(videoHeight);
                // The first data row gets the larger top margin, judged by dataList index. The
                // last adapter row gets the larger bottom margin. For example, with three stored
                // rows, dataList index 0 is adapter position 3 and still gets firstItemTopMargin.
                videoHolder.setItemMargins(
                        realPos == 0 ? firstItemTopMargin : itemTopMargin, 
                        pos == getItemCount() - 1 ? lastItemBottomMargin : itemBottomMargin 
                );
                // The info must be set before the update calls, because each of them reads
                // videoShareInfo.
                videoHolder.setVideoInfo(videoShareInfo);
                videoHolder.updateUserGroup();
                videoHolder.updateTitle();
                videoHolder.updateLikeCount();
                videoHolder.updateCover();
                videoHolder.updateRecommendReason();
                videoHolder.updateRanking();

                videoHolder.closeLayout.setVisibility(View.VISIBLE);

                // The icon follows the saved flag on each bind, so a recycled holder does not keep
                // the previous row's state.
                if (videoHolder.videoShareInfo.isSaved()) {
                    videoHolder.likeIcon.setImageResource(R.drawable.ic_video_like);
                } else {
                    videoHolder.likeIcon.setImageResource(R.drawable.ic_video_dislike);
                }

                // detailExpanded is toggled by the detail button. When it is true, a new
                // ShareUserAdapter lists the recommending user and the cast.
                if (videoHolder.detailExpanded) {
                    videoHolder.detailGroup.setVisibility(View.VISIBLE);
                    videoHolder.playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_up);

                    final ShareUserAdapter shareUserAdapter = new ShareUserAdapter(context, videoHolder.videoShareInfo.getRecommendUser(), videoHolder.videoShareInfo.getCastList());
                    videoHolder.userListView.setAdapter(shareUserAdapter);
                } else {
                    videoHolder.detailGroup.setVisibility(View.GONE);
                    videoHolder.playDetailIcon.setImageResource(R.drawable.ic_arrow_gray_down);
                }

                break;
            }
            case TYPE_HEADER_SPACE:
                int realPos = isPlayMode() ? pos - getLocalItemCount() : pos;
                PlayDataBundle dataBundle = dataList.get(realPos);
                UserPlayData userPlayData = dataBundle.userPlayData;
                PlayData playDataHdr = dataBundle.playData;
                String htxt = String.format("%s  ─  %s", userPlayData.reservedString, playDataHdr.getTitle());
                ((UserPlayViewHolder) baseViewHolder).nameAndTitleTextView.setText(htxt);
                ((UserPlayViewHolder) baseViewHolder).introTextView.setText(playDataHdr.getOpening());

                Uri avatarUri = AvatarHelper.getAvatarUriForUser(userPlayData.reservedInt1, userPlayData.reservedInt3);
                loadImage(((UserPlayViewHolder) baseViewHolder).avatarImageView, avatarUri, true, createAvatarBackground());

                loadImageByUrl(((UserPlayViewHolder) baseViewHolder).backgroundImageView, playDataHdr.getCoverUrl());

                RoleIconAdapter mRoleIconAdapterHdr = new RoleIconAdapter(context);
                if (userPlayData.reservedInt1 == PresenterHolder.getInstance().getUserNumber())
                    mRoleIconAdapterHdr.setUrls(userPlayData.getRoleImageUrls(playDataHdr.getAvatarUrlFormat()));
                else mRoleIconAdapterHdr.setUrls(playDataHdr.getAvatarUrls());
                ((UserPlayViewHolder) baseViewHolder).rolesRecyclerView.setAdapter(mRoleIconAdapterHdr);
                break; 
            // The spacer has no data to bind.
            case TYPE_TOP_SPACE:
                break; 
            case TYPE_PUSH_CARD:{
                final PushCardViewHolder vh = (PushCardViewHolder) baseViewHolder;
                // pos is used directly as a playItems index, which works because stored rows take
                // the first positions.
                final ParseResult item = playItems.get(pos); 

                vh.mainTitleTextView.setText(item.text); 
                // state and level hold drawable resource ids for the icon and the background.
                vh.iconImageView.setImageResource(item.state); 
                vh.backgroundImageView.setImageResource(item.level);
                // A tap posts the card's code, json, text and detail as a TypedPayload.
                vh.darkerView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        EventModels.TypedPayload confirm = new EventModels.TypedPayload(item.code);
                        confirm.json = item.json;
                        confirm.title = item.text;
                        confirm.note = item.detail;
                        EventBus.getDefault().post(confirm); 
                    }
                });

                // An empty extra hides the subtitle, and VISIBLE is restored for reused holders.
                if ( TextUtils.isEmpty(item.extra) ){
                    vh.subTitleTextView.setVisibility(View.GONE); 
                }else{
                    vh.subTitleTextView.setText(item.extra); 
                    vh.subTitleTextView.setVisibility(View.VISIBLE); 
                }

                vh.playItemId = item.code; 

                // Closing asks for confirmation first; removeCard runs only from the dialog's
                // positive button.
                vh.closeButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(vh); 
                    }
                });
                break; 
            }
        }
    }

    /**
     * Saves the current video's position and shows its cover again. pauseVideo then clears
     * currentVideoHolder.
     */
    public void pauseCurrentVideo() {
        if (this.currentVideoHolder != null) {
            this.currentVideoHolder.pauseVideo();
        }
    }

    /**
     * pos is the adapter position. In MODE_PLAY the listener must subtract getLocalItemCount to
     * reach the dataList index.
     */
    public interface ItemClickListener {
        void onItemClick2(View view, int pos);
    }

    /**
     * One inline video row. It switches between a cover with overlay texts and a visible player,
     * and shares currentVideoHolder and videoPositions with the adapter.
     */
    class VideoShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout videoGroup;
        public SimpleDraweeView coverImageView;
        public ZZBaseVideoPlayer videoPlayer;

        public TextView titleTextView;
        public TextView userGroupTextView;
        public ImageView rankingImageView;
        public TextView recommendReasonTextView;
        public ImageView playButton;

        public LinearLayout playDetailGroup;
        public LinearLayout playDetailButton;
        public ImageView playDetailIcon;
        public LinearLayout likeButton;
        public ImageView likeIcon;
        public TextView likeCountTextView;
        public LinearLayout shareButton;

        public LinearLayout detailGroup;
        public RecyclerView userListView;
        public LinearLayout enterPlayRoomButton;
        public LinearLayout enterPlaySquareButton;

        private RelativeLayout closeLayout;

        public VideoShareInfo videoShareInfo;
        /**
         * Kept on the holder, not on the data item, so a reused holder brings its value to the
         * next row it binds.
         */
        private boolean detailExpanded = false;

        private LinearLayoutManager layoutManager;

        public VideoShareViewHolder(View itemView) {
            super(itemView);
            videoGroup = itemView.findViewById(R.id.videoGroup);
            coverImageView = itemView.findViewById(R.id.videoCoverImageView);
            videoPlayer = itemView.findViewById(R.id.videoPlayer);

            titleTextView = itemView.findViewById(R.id.videoTitleTextView);
            userGroupTextView = itemView.findViewById(R.id.playUserGroupTextView);
            rankingImageView = itemView.findViewById(R.id.rankingImageView);
            recommendReasonTextView = itemView.findViewById(R.id.recommendReasonTextView);
            playButton = itemView.findViewById(R.id.videoPlayBtn);

            playDetailGroup = itemView.findViewById(R.id.playDetailGroup);
            playDetailButton = itemView.findViewById(R.id.playDetailBtn);
            playDetailIcon = itemView.findViewById(R.id.playDetailIcon);
            likeButton = itemView.findViewById(R.id.videoLikeBtn);
            likeIcon = itemView.findViewById(R.id.videoLikeIcon);
            likeCountTextView = itemView.findViewById(R.id.videoLikeCountTextView);
            shareButton = itemView.findViewById(R.id.videoShareBtn);

            detailGroup = itemView.findViewById(R.id.detailGroup);
            userListView = itemView.findViewById(R.id.userListView);
            enterPlayRoomButton = itemView.findViewById(R.id.enterPlayRoomBtn);
            enterPlaySquareButton = itemView.findViewById(R.id.enterPlaySquareBtn);

            closeLayout = itemView.findViewById(R.id.iv_closeBtn);
            layoutManager = new LinearLayoutManager(context);
            userListView.setLayoutManager(layoutManager);

            videoPlayer.setSupportFullscreen(true);
            videoPlayer.setScrollControlEnable(false);
            // Reports the URL of this holder together with the position and duration read from the
            // adapter's current holder.
            videoPlayer.setListener(new ZZVideoControlView.FullscreenClickListener() {
                @Override
                public void onFullscreenClick() {
                    if (PlayListAdapter.this.fullScreenListener != null) {
                        PlayListAdapter.this.fullScreenListener.onFullScreen(getVideoUrl(), currentVideoHolder.videoPlayer.getCurrentPosition(), currentVideoHolder.videoPlayer.getDuration(), videoPlayer.isPlaying());
                    }
                }
            });

            // Hidden at first. updateRanking shows the badge only when all of its conditions hold.
            rankingImageView.setVisibility(View.GONE);

            // One listener for all these views; onClick branches on the view id.
            coverImageView.setOnClickListener(this);
            playButton.setOnClickListener(this);
            playDetailButton.setOnClickListener(this);
            likeButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);

            enterPlayRoomButton.setOnClickListener(this);
            enterPlaySquareButton.setOnClickListener(this);

            closeLayout.setOnClickListener(this);
            // Removing the LayoutTransition makes visibility changes inside the group apply at
            // once, without animation.
            playDetailGroup.setLayoutTransition(null);
        }

        private boolean isCoverVisible() {
            return coverImageView.getVisibility() == View.VISIBLE;
        }

        /**
         * Returns 0 for an empty URL or one never saved, and clamps negatives to 0. For example, a
         * stored -1 becomes 0.
         */
        public int getSavedPosition(String videoUrl) {
            int position = 0;
            if (!TextUtils.isEmpty(videoUrl) && videoPositions.containsKey(videoUrl)) {
                position = videoPositions.get(videoUrl);
                return Math.max(0, position);
            }
            return 0;
        }

        public String getVideoUrl() {
            if (this.videoShareInfo != null) {
                return this.videoShareInfo.getPlayableUrl();
            }
            return "";
        }

        /**
         * getLocalVisibleRect gives the visible part of the view in its own coordinates. The
         * middle line is out when the visible top is at or below half the height, or the visible
         * bottom is at or above it. For example, with height 400, a visible top of 250 gives 250
         * >= 200, so the method returns true.
         */
        public boolean isOutOfCenter(View view, RecyclerView recyclerView) {
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);

            if (rect.top >= view.getHeight() / 2 || rect.bottom <= view.getHeight() / 2) {
                return true;
            } else {
                return false;
            }
        }

        public void checkVisibilityAndPause(RecyclerView recyclerView) {
            if (isOutOfCenter(this.videoPlayer, recyclerView)) {
                pauseVideo();
            }
        }

        public void releasePlayer() {
            this.videoPlayer.release();
        }

        /**
         * The item's layout params must be RecyclerView.LayoutParams, or the cast throws.
         */
        public void setItemMargins(int topMargin, int bottomMargin) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            itemView.setLayoutParams(params);
        }

        /**
         * A negative like count is shown as 0.
         */
        public void updateLikeCount() {
            int likeCount = 0;
            if (videoShareInfo != null) {
                likeCount = Math.max(0, videoShareInfo.getLikeCount());
            }
            this.likeCountTextView.setText(String.valueOf(likeCount));
        }

        /**
         * The cast names appear only while the cover is up and the player is not playing. This
         * helper and the three like it are called again after pauses so that the overlay texts
         * come back.
         */
        public void updateUserGroup() {
            List<CastInfo> castInfoList = null;
            if (this.videoShareInfo != null) {
                castInfoList = this.videoShareInfo.getCastList();
            }
            
            if (isCoverVisible() && !videoPlayer.isPlaying() && castInfoList != null && !castInfoList.isEmpty()) {
                this.userGroupTextView.setVisibility(View.VISIBLE);
                this.userGroupTextView.setText(this.videoShareInfo.getCastNamesText());
            } else {
                this.userGroupTextView.setVisibility(View.GONE);
            }
        }

        public void updateRanking() {
            int ranking = 0;
            if (this.videoShareInfo != null) {
                ranking = this.videoShareInfo.getRanking();
            }

            // Needs the adapter's showRanking flag and a rank above 0. The rank picks a drawable
            // by name, for example rank 3 looks up ic_video_ranking_3 through
            // AppUtil.getDrawableResId.
            if (isCoverVisible() && PlayListAdapter.this.showRanking && !videoPlayer.isPlaying() && ranking > 0) {
                String iconName = String.format("ic_video_ranking_%d", ranking);
                this.rankingImageView.setImageResource(AppUtil.getDrawableResId(iconName));
                this.rankingImageView.setVisibility(View.VISIBLE);
            } else {
                this.rankingImageView.setVisibility(View.GONE);
            }
        }

        public void updateRecommendReason() {
            String comment = "";
            if (this.videoShareInfo != null) {
                comment = this.videoShareInfo.getComment();
            }
            
            if (isCoverVisible() && !videoPlayer.isPlaying() && !TextUtils.isEmpty(comment)) {
                this.recommendReasonTextView.setVisibility(View.VISIBLE);
                this.recommendReasonTextView.setText(comment);
            } else {
                this.recommendReasonTextView.setVisibility(View.GONE);
            }
        }

        public void updateCover() {
            String cover = "";
            if (this.videoShareInfo != null) {
                cover = this.videoShareInfo.getPlayDataCoverUrl();
            }
            // The view tag holds the last URL loaded. When it equals the new cover the reload is
            // skipped, which avoids flashing the same image on rebind.
            String tag = (String) this.coverImageView.getTag();
            if (cover.equals(tag)) {
                return;
            }
            loadCoverImage(this.coverImageView, cover);
            // The tag is set after the load call so that the next updateCover can compare against
            // it.
            this.coverImageView.setTag(cover);
        }

        public void setVideoHeight(int videoHeight) {
            // The video group's parent must be a LinearLayout, because the params are cast to
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.videoGroup.getLayoutParams();
            layoutParams.height = videoHeight;
            this.videoGroup.setLayoutParams(layoutParams);
        }

        public void setVideoInfo(VideoShareInfo videoShareInfo) {
            this.videoShareInfo = videoShareInfo;
        }

        /**
         * Starts, seeks, and pauses again when the reported state is paused. The progress bar is
         * then set by hand, since nothing is playing to move it.
         */
        public void syncPlayback(boolean isPlaying, int videoPosition, int duration) {
            this.videoPlayer.startPlayback();
            this.videoPlayer.seekVideoTo(videoPosition);
            if (!isPlaying) {
                this.videoPlayer.pausePlayback();
                this.videoPlayer.updatePlaybackProgress(videoPosition, duration);
            }
        }

        public void updateTitle() {
            String title = "";
            if (this.videoShareInfo != null) {
                title = this.videoShareInfo.getPlayDataTitle();
            }
            if (isCoverVisible() && !videoPlayer.isPlaying() && !TextUtils.isEmpty(title)) {
                this.titleTextView.setVisibility(View.VISIBLE);
                this.titleTextView.setText(title);
            } else {
                this.titleTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens. The like callback below reuses it after
            // the network reply.
            int pos = getAdapterPosition();
            switch (view.getId()) {
                case R.id.videoLikeBtn:
                    if (this.videoShareInfo != null) {
                        // An already saved share only refreshes the icon; no request is sent.
                        if (this.videoShareInfo.isSaved()) {
                            this.likeIcon.setImageResource(R.drawable.ic_video_like);
                        } else {
                            // The button stays disabled until the reply arrives, which blocks a
                            // second like request for the same share.
                            this.likeButton.setEnabled(false);
                            RemoteSyncPresenter.updateStatus(this.videoShareInfo.getShareId(), this.videoShareInfo.getShareVideoId(), new RemoteSyncPresenter.ResultCallback() {
                                @Override
                                public void onResult(boolean successful) {
                                    if (successful) {
                                        VideoShareViewHolder.this.likeButton.setEnabled(true);
                                        VideoShareViewHolder.this.likeIcon.setImageResource(R.drawable.ic_video_like);
                                        VideoShareViewHolder.this.videoShareInfo.setShareLiked(true);
                                        // On success the count is raised locally by one and the
                                        // share JSON is saved at the dataList index derived from
                                        // the position above.
                                        VideoShareViewHolder.this.videoShareInfo.setLikeCount(VideoShareViewHolder.this.videoShareInfo.getLikeCount() + 1);
                                        VideoShareViewHolder.this.likeCountTextView.setText(String.valueOf(VideoShareViewHolder.this.videoShareInfo.getLikeCount()));
                                        PlayListAdapter.this.saveShareInfo(VideoShareViewHolder.this.videoShareInfo, PlayListAdapter.this.isPlayMode() ? pos - PlayListAdapter.this.getLocalItemCount() : pos);
                                        return;
                                    } 
                                    VideoShareViewHolder.this.likeButton.setEnabled(true);
                                    AppUtil.showToastWithDuration("点赞失败", 0);
                                }
                            });
                            return;
                        }
                       
                    }
                    break;
                case R.id.videoShareBtn:
                    if (this.videoShareInfo != null) {
                        // Opens the share screen with the title, cover URL and share info, and
                        // with upload and recommend both turned off.
                        Intent shareIntent = new Intent(context, ActivityVideoShare.class);
                        shareIntent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_TITLE", this.videoShareInfo.getPlayDataTitle());
                        shareIntent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_COVER_URL", this.videoShareInfo.getPlayDataCoverUrl());
                        shareIntent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_NEED_UPLOAD", false);
                        shareIntent.putExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO", videoShareInfo);
                        shareIntent.putExtra("com.bradedex.zzplay.VAL_SHARE_SUPPORT_RECOMMEND", false);
                        context.startActivity(shareIntent);
                        break;
                    }
                    AppUtil.showToast("视频信息不能为空");
                    break;
                case R.id.playDetailBtn:
                    if (this.videoShareInfo != null) {
                        this.detailExpanded = !this.detailExpanded;
                        // Only the flag changes here. Rebinding the row through notifyItemChanged
                        // is what shows or hides the detail group.
                        PlayListAdapter.this.notifyItemChanged(pos);
                    }
                    break;

                case R.id.videoCoverImageView:
                case R.id.videoPlayBtn:
                    // A different video already running is paused first: its position is saved
                    // under its URL and its cover and overlay texts come back. The cover is made
                    // visible before the update calls because each of them checks isCoverVisible.
                    if (PlayListAdapter.this.currentVideoHolder != null && PlayListAdapter.this.currentVideoHolder != this) {
                        PlayListAdapter.this.videoPositions.put(currentVideoHolder.getVideoUrl(), currentVideoHolder.videoPlayer.getCurrentPosition());
                        
                        PlayListAdapter.this.currentVideoHolder.videoPlayer.pausePlayback();
                        PlayListAdapter.this.currentVideoHolder.coverImageView.setVisibility(View.VISIBLE);
                        PlayListAdapter.this.currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                        PlayListAdapter.this.currentVideoHolder.updateTitle();
                        PlayListAdapter.this.currentVideoHolder.updateUserGroup();
                        PlayListAdapter.this.currentVideoHolder.updateRecommendReason();
                        PlayListAdapter.this.currentVideoHolder.updateRanking();
                        if (PlayListAdapter.this.currentVideoHolder.videoPlayer.getVisibility() == View.VISIBLE) {
                            PlayListAdapter.this.currentVideoHolder.videoPlayer.setVisibility(View.INVISIBLE);
                        }
                        PlayListAdapter.this.currentVideoHolder = null;
                    }
                    // This holder becomes current before playback starts, so the pause and update
                    // methods act on it from now on.
                    PlayListAdapter.this.currentVideoHolder = this;
                    coverImageView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.GONE);
                    userGroupTextView.setVisibility(View.GONE);

                    recommendReasonTextView.setVisibility(View.GONE);
                    rankingImageView.setVisibility(View.GONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    String videoUrl = getVideoUrl();
                    // The path is set only when it changed, so tapping the same video again does
                    // not reload it.
                    if (!videoUrl.equals(videoPlayer.getVideoPath())) {
                        videoPlayer.setVideoPath(videoUrl);
                    }
                    // Resumes at the saved position for this URL, or at 0 when none was saved.
                    int previousPosition = getSavedPosition(videoUrl);
                    videoPlayer.seekVideoTo(previousPosition);
                    videoPlayer.startPlayback();
                    break;
                case R.id.iv_closeBtn:
                    if (PlayListAdapter.this.itemClickListener != null) {
                        // The close, play-room and play-square buttons pass the tapped view and
                        // the adapter position to the listener; the listener tells them apart by
                        // view id.
                        PlayListAdapter.this.itemClickListener.onItemClick2(view, getAdapterPosition());
                        break;
                    }
                    break;

                case R.id.enterPlayRoomBtn:
                    if (PlayListAdapter.this.itemClickListener != null) {
                        PlayListAdapter.this.itemClickListener.onItemClick2(view, getAdapterPosition());
                        return;
                    }

                    break;
                case R.id.enterPlaySquareBtn:
                    if (PlayListAdapter.this.itemClickListener != null) {
                        PlayListAdapter.this.itemClickListener.onItemClick2(view, getAdapterPosition());
                        break;
                    }

                    break;
            }

        }

        /**
         * Saves the position under this holder's URL, hides the player and shows the cover. The
         * overlay texts are refreshed after the cover is visible, since each helper checks it.
         * currentVideoHolder is then cleared whichever holder called.
         */
        public void pauseVideo() {
            PlayListAdapter.this.videoPositions.put(getVideoUrl(), videoPlayer.getCurrentPosition());
            videoPlayer.pausePlayback();

            if (videoPlayer.getVisibility() == View.VISIBLE) {
                videoPlayer.setVisibility(View.INVISIBLE);
            }

            playButton.setVisibility(View.VISIBLE);
            coverImageView.setVisibility(View.VISIBLE);

            updateTitle();
            updateUserGroup();

            updateRecommendReason();
            updateRanking();
            PlayListAdapter.this.currentVideoHolder = null;
        }
    }

    /**
     * A row with an avatar, name and title, intro, role icons and a background; only taps on the
     * background reach the listener.
     */
    public class UserPlayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView avatarImageView;
        private TextView nameAndTitleTextView;
        private TextView introTextView;
        private OnlyScrollRecyclerView rolesRecyclerView;
        private SimpleDraweeView backgroundImageView;

        private LinearLayoutManager layoutManager;

        UserPlayViewHolder(View itemView) {
            super(itemView);
            avatarImageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_userAvatar);
            nameAndTitleTextView = (TextView) itemView.findViewById(R.id.tv_nameAndTitle);
            introTextView = (TextView) itemView.findViewById(R.id.tv_intro);
            rolesRecyclerView = (OnlyScrollRecyclerView) itemView.findViewById(R.id.rv_roles_icon);
            backgroundImageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_background);

            // The role icons are laid out horizontally with reverseLayout set, so they fill from
            // the end of the row.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            rolesRecyclerView.setLayoutManager(layoutManager);
            backgroundImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick2(v, getAdapterPosition());
            }
        }
    }

    /**
     * The play-card row. Taps on the card, the close button, the more button and the to-square
     * button all go to the listener with the adapter position.
     */
    class PlayCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleTextView;
        private TextView introTextView;
        private OnlyScrollRecyclerView rolesRecyclerView;
        private SimpleDraweeView coverImageView;
        private ViewGroup tagGroup;
        private ImageView starMarkImageView;
        private TextView tagTextView;
        private LinearLayoutManager layoutManager;
        private RelativeLayout closeLayout, moreLayout;
        private ImageView toSquareButton;

        PlayCardViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.tv_title);
            introTextView = (TextView) itemView.findViewById(R.id.tv_intro);
            rolesRecyclerView = (OnlyScrollRecyclerView) itemView.findViewById(R.id.rv_roles_icon);
            coverImageView = (SimpleDraweeView) itemView.findViewById(R.id.iv_background);
            tagGroup = (LinearLayout) itemView.findViewById(R.id.tagGroup);
            starMarkImageView = itemView.findViewById(R.id.message_star_mark);
            tagTextView = itemView.findViewById(R.id.tagTextView);
            closeLayout = (RelativeLayout) itemView.findViewById(R.id.iv_closeBtn);
            moreLayout = (RelativeLayout) itemView.findViewById(R.id.iv_moreBtn);
            toSquareButton = itemView.findViewById(R.id.to_square_button);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            // Auto-measure lets the horizontal icon list size itself to its content inside the
            // card.
            layoutManager.setAutoMeasureEnabled(true);
            rolesRecyclerView.setLayoutManager(layoutManager);
            itemView.setOnClickListener(this);
            closeLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
            toSquareButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick2(v, getAdapterPosition());
            }
        }
    }

    /**
     * Used for the role icons inside cards and user rows.
     */
    public static class OnlyScrollRecyclerView extends RecyclerView {

        public OnlyScrollRecyclerView(Context context) {
            super(context);
        }

        public OnlyScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public OnlyScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Returning false means this list never handles touch events in onTouchEvent, so
            // touches are left to the enclosing views, such as the card whose item view has a
            // click listener.
            return false;
        }
    }
}
