package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bradedex.play.module.Good;
import com.bradedex.play.module.HostManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.SettingsHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import app.network.AppHelper;
import app.network.ErrorMessages;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * "跟老师学" for one lesson group of the course (SettingsHolder): its episode list
 * (VideoLearnListFragment), its slides or knowledge points (VideoLearnDetailFragment) and, when the
 * caller asks for it, the words of the current book (WordListFragment), one tab each. The layout is
 * built in code. The fragments report taps as events; this screen turns them into the screens
 * they lead to: an open episode plays in ActivityVideoFullscreen (again where it was left), a
 * locked one or the teacher row opens the package page, and the slides open in
 * ActivityImageFullscreenPreview.
 */
public class ActivityVideoLearn extends AppCompatActivity {
    public static final String VAL_GOOD_GROUP_INDEX = "com.bradedex.zzplay.VAL_GOOD_GROUP_INDEX";
    public static final String VAL_GOOD_ITEM_INDEX = "com.bradedex.zzplay.VAL_GOOD_ITEM_INDEX";
    public static final String VAL_IS_DISPLAY_WORDS = "com.bradedex.zzplay.VAL_IS_DISPLAY_WORDS";

    private int groupIndex;
    private int itemIndex;
    /**
     * ActivityVideoFullscreen reacts to ItemIndexC itself while it is in front, so this screen
     * only opens a new player for taps made while it is resumed.
     */
    private boolean resumed = false;
    private static final int REQUEST_PLAYER = 1;
    // The player's state when it last closed (its setResultData), to reopen that episode there.
    private int playedItemIndex = -1;
    private int playedPosition;
    private int playedProgress;
    private int playedDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupIndex = getIntent().getIntExtra(VAL_GOOD_GROUP_INDEX, 0);
        itemIndex = getIntent().getIntExtra(VAL_GOOD_ITEM_INDEX, 0);
        final boolean displayWords = getIntent().getBooleanExtra(VAL_IS_DISPLAY_WORDS, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TabLayout tabLayout = new TabLayout(this);
        root.addView(tabLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's id, so the pager needs one.
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("课堂：" + SettingsHolder.getSettings().getName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final String[] titles = displayWords ? new String[]{"视频", "讲义", "单词"} : new String[]{"视频", "讲义"};
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return VideoLearnListFragment.newInstance(groupIndex, itemIndex);
                    case 1:
                        return VideoLearnDetailFragment.newInstance(groupIndex, itemIndex);
                    default:
                        return WordListFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(pager);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An episode the user may watch was tapped in the list.
     */
    public void onEvent(EventModels.ItemIndexC event) {
        if (!resumed) {
            return;
        }
        itemIndex = event.index;
        EventBus.getDefault().post(new EventModels.ItemIndexA(itemIndex));
        Good lesson = SettingsHolder.getSettings().getLesson(groupIndex);
        Integer vdataId = lesson == null ? null : lesson.items.get(itemIndex).resources.get("sd480");
        if (vdataId == null || vdataId == 0) {
            AppHelper.showMessageDialog("无法获取 vdata_id", "", false, this);
            return;
        }
        new VideoUrlTask().execute(vdataId);
    }

    /**
     * The episode now current, also when the player switched to another one.
     */
    public void onEvent(EventModels.ItemIndexA event) {
        itemIndex = event.index;
    }

    private void openPlayer(String videoUrl) {
        Intent intent = new Intent(this, ActivityVideoFullscreen.class);
        intent.putExtra(VAL_GOOD_GROUP_INDEX, groupIndex);
        intent.putExtra(VAL_GOOD_ITEM_INDEX, itemIndex);
        intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_STAT", true);
        intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_VDATA_URL", videoUrl);
        if (itemIndex == playedItemIndex) {
            intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", playedPosition);
            intent.putExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", playedProgress);
            intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", playedDuration);
        }
        startActivityForResult(intent, REQUEST_PLAYER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PLAYER) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            playedItemIndex = itemIndex;
            playedPosition = data.getIntExtra("com.bradedex.zzplay.VAL_VIDEO_POSITION", 0);
            playedProgress = data.getIntExtra("com.bradedex.zzplay.VAL_SEEKBAR_PROGRESS", 0);
            playedDuration = data.getIntExtra("com.bradedex.zzplay.VAL_VIDEO_FULLSCREEN_DURATION", 0);
        }
        // The lists show what was watched meanwhile.
        EventBus.getDefault().post(new EventModels.DoneMarker());
    }

    /**
     * The episode's address as the player's own loader gets it (ActivityVideoFullscreen
     * .VideoUrlLoader): a stored one, else the server's, stored for the player, which plays only a
     * stored address.
     */
    private class VideoUrlTask extends AsyncTask<Integer, Void, Boolean> {
        private String url;

        @Override
        protected Boolean doInBackground(Integer... args) {
            int vdataId = args[0];
            url = AppPreferences.getValidCachedVdataUrl(vdataId);
            if (!TextUtils.isEmpty(url)) {
                return true;
            }
            if (!AppHelper.isNetworkAvailable(ActivityVideoLearn.this)) {
                ErrorMessages.setError("No internet", 86);
                return false;
            }
            String[] fetched = new String[1];
            boolean result = PresenterHolder.getPresenter().fetchVideoUrl(vdataId, fetched);
            if (!result && ErrorMessages.getErrorCode() == 2) {
                result = PresenterHolder.getPresenter().fetchVideoUrl(vdataId, fetched);
            }
            if (result) {
                url = HostManager.resolveUrl(fetched[0]);
                AppPreferences.setValidCachedVdataUrl(vdataId, url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            if (succ && !TextUtils.isEmpty(url)) {
                openPlayer(url);
            } else if (succ) {
                AppHelper.showMessageDialog("无法获取视频地址", "", false, ActivityVideoLearn.this);
            } else if (ErrorMessages.getErrorCode() == 86) {
                AppHelper.showMessageDialog("视频无缓存，请先联网", "", false, ActivityVideoLearn.this);
            } else {
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(
                        ErrorMessages.getErrorCode(), ErrorMessages.getLocalizedError()), false, ActivityVideoLearn.this);
            }
        }
    }

    /**
     * A locked episode was tapped, here or in the player's purchase prompt.
     */
    public void onEvent(EventModels.ItemIndexB event) {
        openPackageDetail();
    }

    /**
     * The teacher row of the slides tab was tapped.
     */
    public void onEvent(EventModels.BuyMarker event) {
        openPackageDetail();
    }

    /**
     * The slides' full-screen button was tapped.
     */
    public void onEvent(EventModels.LoadMarker event) {
        Good lesson = SettingsHolder.getSettings().getLesson(groupIndex);
        if (lesson == null) {
            return;
        }
        // The preview reads its images from this static list; the URLs are the ones the slides
        // tab loads.
        ArrayList<String> urls = new ArrayList<String>();
        for (String imageUrl : lesson.images) {
            urls.add(DownloadCache.getCache().getProxyUrl(imageUrl));
        }
        ActivityImageFullscreenPreview.imagePaths = urls;
        Intent intent = new Intent(this, ActivityImageFullscreenPreview.class);
        intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
        intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        startActivity(intent);
    }

    private void openPackageDetail() {
        Good lesson = SettingsHolder.getSettings().getLesson(groupIndex);
        if (lesson == null) {
            return;
        }
        Intent intent = new Intent(this, ActivityPackageDetail.class);
        intent.putExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_ID", lesson.goodId);
        startActivity(intent);
    }
}
