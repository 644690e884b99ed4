/*
 * Shows the detail list of one lesson, picked by a group index from SettingsHolder, either as a
 * text list of knowledge items or as a list of slide images. newInstance stores the indexes in the
 * arguments. onCreate reads them, picks the mode from the lesson's goodType and registers for
 * EventBus events, and onCreateView then builds the list with the matching adapter. Both adapters
 * put a teacher row at position 0 and a note row at 1, followed by one row per item or slide, and
 * they read the lesson again from SettingsHolder on every call. A DoneMarker event refreshes the
 * list and may show a one-time double-tap hint.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.play.module.ItemDetail;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.zoomable.ZoomableDraweeView;

import de.greenrobot.event.EventBus;

public class VideoLearnDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Argument keys shared by newInstance and onCreate; both sides must use these constants for
     * the indexes to round-trip.
     */
    public static final String GOOD_GROUP_INDEX_KEY = "FragmentVideoLearnDetail.good_group_index";
    public static final String GOOD_ITEM_INDEX_KEY = "FragmentVideoLearnList.good_item_index";

    /**
     * Index of the lesson in SettingsHolder; each adapter method looks the lesson up again with it
     * and does not cache the lesson.
     */
    protected int goodGroupIndex;
    protected int goodItemIndex = 0;

    /**
     * Set in onCreate before onCreateView, which uses it to choose the adapter; it stays false
     * when the lesson is missing.
     */
    protected boolean pptMode = false;
    /**
     * Chooses the dark or the white background behind slide images in PptImageAdapter.
     */
    protected boolean darkBackground = true;

    protected KnowledgeAdapter knowledgeAdapter;
    protected PptImageAdapter pptAdapter;

    protected ListView listView;

    /**
     * Both indexes travel in the arguments. onCreate reads them back on every create.
     */
    public static VideoLearnDetailFragment newInstance(int goodGroupIndex, int goodItemIndex) {
        VideoLearnDetailFragment fragment = new VideoLearnDetailFragment();

        Bundle args = new Bundle();
        args.putInt(GOOD_GROUP_INDEX_KEY, goodGroupIndex);
        args.putInt(GOOD_ITEM_INDEX_KEY, goodItemIndex);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keys off the current stat id from SettingsHolder; each listed id and the default case set
     * darkBackground to true.
     */
    private void applyBackgroundMode() {
        switch (SettingsHolder.getSettings().getCurrentStatId()) {
            case 9:
                darkBackground = true;
                break;
            case 69:
                darkBackground = true;
                break;
            case 100:
                darkBackground = true;
                break;
            case 126:
                darkBackground = true;
                break;
            case 143:
                darkBackground = true;
                break;
            case 168:
                darkBackground = true;
                break;
            case 179:
                darkBackground = true;
                break;
            default: {
                darkBackground = true;
                break;
            }
        }
    }

    public void onEvent(EventModels.GoodItemIndex event) {
    }

    /**
     * EventBus calls this for each posted DoneMarker while the fragment is registered, on the
     * posting thread.
     */
    public void onEvent(EventModels.DoneMarker event) {
        refreshAndShowHint();
    }

    private void refreshAndShowHint() {
        // In PPT mode a missing adapter returns early, which also skips the hint below. The text
        // branch has no such check, so it needs initListView to have run first.
        if(pptMode) {
            if(pptAdapter == null)
                return;
            pptAdapter.notifyDataSetChanged();
        } else {
            knowledgeAdapter.notifyDataSetChanged();
        }

        // The hint shows once, because the flag is saved before the toast that tells the user a
        // double tap zooms the slide. Only the listed stat ids show it; for other ids the flag
        // stays unset, and the check repeats on every refresh.
        if(!AppPreferences.isHintShown("hint_imageview_double_tap")) {
            boolean showHint = false;
            switch (SettingsHolder.getSettings().getCurrentStatId()) {
                case 69:
                case 100:
                case 126:
                case 143:
                case 179:
                case 168:
                    showHint = true;
                    break;
                default: {
                    break;
                }
            }
            if (showHint) {
                AppPreferences.setHintShown(true, "hint_imageview_double_tap");
                AppUtil.showToast("双击幻灯片可以放大哦。");
            }
        }
    }

    /**
     * Both modes send row clicks to onItemClick, and the refresh at the end gives the first chance
     * to show the hint.
     */
    private void initListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.detailListView);
        if(pptMode) {
            pptAdapter = new PptImageAdapter(getActivity(), listView);
            listView.setAdapter(pptAdapter);
            listView.setOnItemClickListener(this);
        } else {
            knowledgeAdapter = new KnowledgeAdapter(getActivity(), listView);
            listView.setAdapter(knowledgeAdapter);
            listView.setOnItemClickListener(this);
        }

        refreshAndShowHint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to have been made by newInstance, since getArguments is used
        // without a null check.
        goodGroupIndex = getArguments().getInt(GOOD_GROUP_INDEX_KEY);
        goodItemIndex = getArguments().getInt(GOOD_ITEM_INDEX_KEY);

        // If the lesson is missing, the method returns before pptMode is set and before
        // registering, so the fragment shows the text list with zero rows and gets no events.
        if (SettingsHolder.getSettings().getLesson(goodGroupIndex) == null) return;

        // goodType 1 selects the knowledge text list; any other value selects slides.
        pptMode = SettingsHolder.getSettings().getLesson(goodGroupIndex).goodType != 1;
        darkBackground = true;
        applyBackgroundMode();

        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_learn_detail, container, false);

        initListView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the teacher row in both adapters. Clicking it posts BuyMarker, and other rows
        // do nothing here.
        if(position == 0) {
            EventBus.getDefault().post(new EventModels.BuyMarker());
        }
    }

    /**
     * Caches the views of the shared slide-row layout in the row's tag, so recycled rows skip
     * findViewById.
     */
    public class ItemViewHolder {
        public ViewGroup teacherGroup;
        public ViewGroup infoGroup;
        public ZoomableDraweeView itemImage;
        public ViewGroup wideImageGroup;
        public ImageView teacherAvatar;
        public TextView teacherName;
        public TextView pptFullscreenButton;
    }

    /**
     * Text-mode rows: the teacher at 0, the note at 1, then one row per lesson item.
     */
    private class KnowledgeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public KnowledgeAdapter(Activity context, ListView listView) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (SettingsHolder.getSettings().getLesson(goodGroupIndex) == null)
                return 0;
            // Two fixed rows plus the items. For example, 3 items give 5 rows, and positions 2 to
            // 4 map to items 0 to 2.
            return 2 + SettingsHolder.getSettings().getLesson(goodGroupIndex).items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new row is inflated on each call, because the three row
            // kinds use three different layouts.
            View rowView;
            if (position == 0) {
                // Teacher info item
                rowView = inflater.inflate(R.layout.li_video_learn_detail_teacher_item, parent, false);

                ImageView teacherIcon = (ImageView)rowView.findViewById(R.id.teacherAvatarImageView);
                TextView teacherText = (TextView)rowView.findViewById(R.id.teacherNameTextView);
                teacherText.setText(SettingsHolder.getSettings().getTeacherName());
                teacherIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), SettingsHolder.getSettings().getAvatarResId()));
            } else if (position == 1) {
                // Note item
                rowView = inflater.inflate(R.layout.li_video_learn_detail_note_item, parent, false);
            } else {
                // Knowledge item
                rowView = inflater.inflate(R.layout.li_video_learn_detail_knowledge_item, parent, false);
                int i = position - 2;
                // An out-of-range index is logged, and the row keeps the layout's default text.
                if (i < 0 || i >= SettingsHolder.getSettings().getLesson(goodGroupIndex).items.size()) {
                    AppUtil.logDebug("Error knowledge item idx " + i);
                } else {
                    TextView knowledgeText = (TextView) rowView.findViewById(R.id.itemNameTextView);
                    TextView knowledgeDetail = (TextView) rowView.findViewById(R.id.itemDetailTextView);
                    ItemDetail detail = SettingsHolder.getSettings().getLesson(goodGroupIndex).items.get(i);
                    knowledgeText.setText(detail.itemName);
                    knowledgeDetail.setText(detail.itemNote);
                }
            }
            return rowView;
        }
    }

    /**
     * Slide-mode rows all share one layout, and each bind toggles three groups to show teacher,
     * note or slide content.
     */
    private class PptImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PptImageAdapter(Activity context, ListView listView) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Needs a lesson at goodGroupIndex. The count is two fixed rows plus one per image
            // URL, so 4 images give 6 rows.
            return 2 + SettingsHolder.getSettings().getLesson(goodGroupIndex).images.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            ItemViewHolder holder;
            if(convertView == null) {
                holder = new ItemViewHolder();
                rowView = inflater.inflate(R.layout.li_video_learn_detail_item, parent, false);
                holder.teacherGroup = (ViewGroup)rowView.findViewById(R.id.teacherItemGroup);
                holder.infoGroup = (ViewGroup)rowView.findViewById(R.id.infoItemGroup);
                holder.itemImage = (ZoomableDraweeView) rowView.findViewById(R.id.itemImage);
                holder.wideImageGroup = (ViewGroup)rowView.findViewById(R.id.wideImageItemGroup);
                holder.teacherAvatar = (ImageView)rowView.findViewById(R.id.teacherAvatarImageView);
                holder.teacherName = (TextView)rowView.findViewById(R.id.teacherNameTextView);
                holder.pptFullscreenButton = (TextView)rowView.findViewById(R.id.ppt_fullscreen_preview);

                // Set once when the row is created; because the holder is reused, every slide
                // image keeps the same width-to-height ratio.
                holder.itemImage.setAspectRatio(1.777778f);

                rowView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
                rowView = convertView;
            }
            // Every branch sets all three group visibilities, since a recycled row may last have
            // shown a different kind.
            if (position == 0) {
                // Teacher info item
                holder.teacherGroup.setVisibility(View.VISIBLE);
                holder.infoGroup.setVisibility(View.GONE);
                holder.wideImageGroup.setVisibility(View.GONE);
                holder.teacherName.setText(SettingsHolder.getSettings().getTeacherName());
                holder.teacherAvatar.setImageDrawable(ContextCompat.getDrawable(getActivity(), SettingsHolder.getSettings().getAvatarResId()));
            } else if (position == 1) {
                // Note item
                holder.teacherGroup.setVisibility(View.GONE);
                holder.infoGroup.setVisibility(View.VISIBLE);
                holder.wideImageGroup.setVisibility(View.GONE);
                // The listener is replaced on each bind; tapping the fullscreen-preview button
                // posts LoadMarker.
                holder.pptFullscreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new EventModels.LoadMarker());
                    }
                });
            } else {
                // Slide image item
                holder.teacherGroup.setVisibility(View.GONE);
                holder.infoGroup.setVisibility(View.GONE);
                holder.wideImageGroup.setVisibility(View.VISIBLE);

                int i = position - 2;

                if (i < 0 || i >= SettingsHolder.getSettings().getLesson(goodGroupIndex).images.size()) {
                    AppUtil.logDebug("Error knowledge item idx " + i);
                } else {
                    int groupId = SettingsHolder.getSettings().getLesson(goodGroupIndex).goodId;
                    String imageUrl =  SettingsHolder.getSettings().getLesson(goodGroupIndex).images.get(i);
                    // The remote URL is swapped for DownloadCache's proxy URL before parsing, so
                    // the image loads through the cache.
                    String localUrl = DownloadCache.getCache().getProxyUrl(imageUrl);

                    ZoomableDraweeView imageView = holder.itemImage;

                    imageView.setVisibility(View.VISIBLE);

                    Uri uri = Uri.parse(localUrl);
                    // A new controller and hierarchy on each bind replace whatever a recycled view
                    // last showed. Tap-to-retry lets the user retry a failed load with a tap, and
                    // FIT_CENTER scales the whole slide into the view.
                    DraweeController dc = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setTapToRetryEnabled(true)
                            .build();

                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build();

                    imageView.setController(dc);
                    imageView.setHierarchy(hierarchy);

                    // The colour fills the view behind the slide, including any area FIT_CENTER
                    // leaves uncovered.
                    if (darkBackground) {
                        imageView.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
                    } else {
                        imageView.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
            }

            return rowView;
        }
    }
}
