/*
 * Shows a popup list of a play list's videos beside an anchor view and highlights the row at the
 * playing index. Tapping a row only posts a PositionEvent, and the playing index changes when a
 * PlayIndexEvent comes back through EventBus. Both constructors register with EventBus, and
 * destroy unregisters. The popup is built on the first show, and later calls to show toggle it.
 * Touches on the list post FocusEvent true or false, and every dismissal posts CloseMarker.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.play.module.Good;
import com.bradedex.play.module.VideoItem;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class VideoListPopup implements View.OnTouchListener {
    private Context context;
    private View anchorView;
    private PopupWindow popupWindow;    // current popup window
    private ListView listView;
    private TextView titleView;
    /**
     * Shared with the adapter, which reads the playing index on each getView.
     */
    private VideoPlayList playList;
    private VideoListAdapter adapter;

    public VideoListPopup(Context context, View anchorView, VideoPlayList playList) {
        this.context = context;
        this.anchorView = anchorView;
        this.playList = playList;

        // 注册事件
        EventBus.getDefault().register(this);
    }

    /**
     * The list comes from the settings lesson at goodGroupIndex, and goodIndex becomes the initial
     * playing index.
     */
    public VideoListPopup(Context context, View anchorView, int goodGroupIndex, int goodIndex) {
        this.context = context;
        this.anchorView = anchorView;

        // 根据课程组 课程 序号生成 playList
        this.playList = buildPlayList(goodGroupIndex, goodIndex);

        // 注册事件
        EventBus.getDefault().register(this);
    }

    class VideoListAdapter extends  BaseAdapter {
        private VideoPlayList playList;

        public VideoListAdapter(VideoPlayList playList) {
            this.playList = playList;
        }
        @Override
        public int getCount() {
            return playList.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return playList.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView nameView;
            TextView timeView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused: the ViewHolder stored in the tag saves the lookups on recycled
            // views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.li_video_list_fullscreen, null, false);
                holder.nameView  = (TextView) convertView.findViewById(R.id.videoName);
                holder.timeView = (TextView) convertView.findViewById(R.id.videoTime);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VideoItem videoItem = playList.getItems().get(position);
            holder.nameView.setText(videoItem.getName());
            holder.timeView.setText(videoItem.getDuration());

            // Only the row equal to the playing index gets the main color; every other row is
            // white.
            if (position == playList.getPlayingItemIndex()) {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
                holder.timeView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
            } else {
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                holder.timeView.setTextColor(context.getResources().getColor(R.color.white));
            }

            // The listener is reset on each bind, so a recycled row posts its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postVideoSelected(position);
                }
            });

            return convertView;
        }
    }

    /** 事件监听 **/
    public void onEvent(EventModels.PlayIndexEvent event) {
        // An out-of-range index is ignored by playVideo, but the list still refreshes.
        playVideo(event.index);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void onEvent(EventModels.DoneMarker event) {
        // The adapter exists only after createPopup has succeeded.
        if (adapter == null) return;

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                EventBus.getDefault().post(new EventModels.FocusEvent(true));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                EventBus.getDefault().post(new EventModels.FocusEvent(false));
                break;
            default:
                break;
        }

        // Returning false lets the ListView still scroll and handle row clicks.
        return false;
    }

    /** 视频播放功能 **/
    private void playVideo(int index) {
        // With 5 items, index 5 or -1 leaves the playing index unchanged.
        if (index >= 0 && index < playList.getItems().size())
            playList.setPlayingItemIndex(index);
    }

    private VideoPlayList buildPlayList(int goodGroupIndex, int goodIndex) {
        VideoPlayList playList = new VideoPlayList();

        Good good = SettingsHolder.getSettings().getLesson(goodGroupIndex);

        // Gives "name：title" with a full-width colon, or the name alone when the title is empty.
        if (!TextUtils.isEmpty(good.goodTitle))
            playList.setTitle(String.format("%s：%s", good.goodName, good.goodTitle));
        else
            playList.setTitle(good.goodName);

        // This is not range-checked, and a value outside the items highlights no row.
        playList.setPlayingItemIndex(goodIndex);

        ArrayList<VideoItem> list = new ArrayList<>();
        // The list is attached before it is filled; it is the same instance, so the added items
        // appear in the play list.
        playList.setItems(list);

        for(int i = 0; i < good.items.size(); i++) {
            VideoItem videoItem = new VideoItem();
            videoItem.setName(good.items.get(i).itemName);
            videoItem.setDuration(good.items.get(i).duration);

            list.add(videoItem);
        }

        return playList;
    }

    /** 弹出窗口功能 **/
    public void show() {
        // Calling show while the popup is visible dismisses it instead.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        if (popupWindow == null)
            createPopup();
        // createPopup leaves the window null for an empty play list, so nothing is shown, and the
        // next show tries again.
        if (popupWindow == null)
            return;

        if (listView != null && playList != null)
            listView.setSelection(playList.getPlayingItemIndex());

        // The y offset equals the anchor's height, which matches the height taken off in
        // createPopup.
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.RIGHT, 0, 0 + anchorView.getHeight());
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Must be called to stop event delivery; afterwards show would build a new window.
     */
    public void destroy() {
        dismiss();

        popupWindow = null;

        EventBus.getDefault().unregister(this);
    }

    public void createPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_video_list_fullscreen, null, false);
        titleView = view.findViewById(R.id.videoTotalTitle_TextView);
        listView = view.findViewById(R.id.popup_videoLearnList);

        // The view is inflated first, but with no items no adapter or window is made.
        if (playList == null || playList.getItems() == null || playList.getItems().size() <= 0)
            return;

        adapter = new VideoListAdapter(playList);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(this);

        // The context must be an Activity; a screen height of 1080 with a 120-high anchor gives
        // 960.
        int height = AppUtil.getScreenHeight((Activity) context) - anchorView.getHeight();
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, height, false);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This fires on every dismissal, including the toggle in show and the one in
                // destroy.
                EventBus.getDefault().post(new EventModels.CloseMarker());
            }
        });

        updateTitle();
    }

    private void updateTitle() {
        String title = playList.getTitle();
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        else
            titleView.setText("视频列表");
    }

    private void postVideoSelected(int index) {
        // The selection leaves only as an event; the highlight moves once a PlayIndexEvent is
        // received.
        EventBus.getDefault().post(new EventModels.PositionEvent(index));
    }
}
