/*
 * Hosts the app's three-tab main screen, loads the tab fragments into a CommonTabLayout, and at
 * creation checks for updates and fetches a remote push-info file. The push file is downloaded, or
 * reused from the cache, on a background task. Each entry of its "infolist" array is then filtered
 * against the current user's id, the app version, the platform, like, voice and reputation ranges,
 * a validity window and a random percentage. An entry that passes is marked pushed by its card tag
 * and posted on the EventBus. The bus also drives tab switching, and the activity registers with
 * it in onCreate and unregisters in onDestroy while releasing shared players and presenters.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.module.zzupdate.UpdateAgent;
import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.ui.event.EventModels;
import app.network.AppHelper;
import app.network.FileTransfer;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnTabSelectListener {

    /**
     * Bundle key under which onSaveInstanceState stores the current tab index and onCreate reads
     * it back.
     */
    private static final String TAB_INDEX_KEY = "TAG_TAB_IDX";
    private CommonTabLayout tabLayout;
    private ArrayList<Fragment> fragments;
    /**
     * Set in initFragments to true when PlayPresenter reports no user play data; only exposed
     * through isLoginRequired.
     */
    private boolean loginRequired;
    /**
     * Double-back-to-exit flag, true for 4000 ms after the first back press.
     */
    private boolean backPressedOnce = false;
    /**
     * True for one second after a tab reselection; any further reselection inside that window
     * posts a PageHolder event.
     */
    private boolean tabSwitchPending = false;

    public boolean isLoginRequired() {
        return loginRequired;
    }


    public void selectFirstTab() {
        if (tabLayout != null) {
            tabLayout.setCurrentTab(0);
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the 4000 ms window finishes the activity; a first press arms the
        // flag, shows an exit toast naming the app, and schedules the flag's reset.
        if (backPressedOnce) {
            finish();
        } else {
            backPressedOnce = true;
            AppUtil.showToast(String.format("再按一次退出%s", getResources().getString(R.string.app_name)));
            // A Handler built with no Looper binds to the calling thread, here the main thread, so
            // the reset runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 4000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setShareCheckEnabled(true);
        // Fragments must exist before initTabs, which hands this list to setTabData.
        initFragments();

        initTabs();

        // initTabs has already selected tab 0, so this only overrides it when a saved index is
        // present.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TAB_INDEX_KEY)) {
                int curTabIdx = savedInstanceState.getInt(TAB_INDEX_KEY);
                tabLayout.setCurrentTab(curTabIdx);
            }
        }

        // Needed for onEvent(SkipEvent) to be delivered; releaseResources undoes it.
        EventBus.getDefault().register(this);

        UpdateAgent matrobot = UpdateAgent.create(this, false);
        matrobot.checkUpdate();

        loadPushInfo();
    }

    /**
     * Fetches nothing when the network is down or the presenter gives an empty push URL.
     */
    private void loadPushInfo() {
        if (!AppHelper.isNetworkAvailable(this)) {
            return;
        }
        String pushInfoUrl = PresenterHolder.getPresenter().getPushUrl();
        if (TextUtils.isEmpty(pushInfoUrl)) {
            return;
        }
        new PushInfoLoadTask(pushInfoUrl).execute();
    }

    /**
     * Filters one push entry. Missing keys take the optX defaults: optInt gives 0, optDouble gives
     * NaN, optString gives "" and optJSONArray gives null. Entries outside the extraData time
     * window return early; the rest are checked in a fixed order and only the first failing check
     * is logged.
     */
    private void dispatchInfoItem(final JSONObject jObj) {
        String cardTag = jObj.optString("card_tag");
        String cardType = jObj.optString("card_type");
        double droprate = jObj.optDouble("percent");
        String platform = jObj.optString("platform");
        int versionCode = jObj.optInt("least_version_code");
        int userId = jObj.optInt("target_user_id");
        JSONArray userIdList = jObj.optJSONArray("target_user_id_list");
        JSONArray likeCntRange = jObj.optJSONArray("like_range");
        JSONArray voiceCntRange = jObj.optJSONArray("voice_cnt_range");
        JSONArray reputationRange = jObj.optJSONArray("reputation_range");

        JSONObject extraDict = jObj.optJSONObject("extraData");
        // An absent extraData becomes an empty object so the date lookups below yield empty
        // strings instead of throwing.
        if (extraDict == null) {
            extraDict = new JSONObject();
        }
        String firstDate = extraDict.optString("first_valid_time");
        if (!CustomCardUtil.isAfterStartTime(firstDate)) {
            AppUtil.logDebug("notice: date is not start");
            return;
        }

        String validDay = extraDict.optString("last_valid_day");
        if (!CustomCardUtil.isBeforeEndTime(validDay)) {
            AppUtil.logDebug("notice: date is not valid");
            return;
        }

        int itemType = CustomCardUtil.cardTypeToItemType(cardType);
        boolean platformCheck = CustomCardUtil.isPlatformAndroid(platform);
        int currentVersionCode = AppPreferences.getAppVersionCode();
        boolean versionCheck = currentVersionCode >= versionCode;
        // && binds tighter than ||, so this passes when no target is given (userId 0 and no list)
        // or userId equals the current user number. Example: userId 0 with list [12, 34] and user
        // 34 fails here, then passes in the loop below.
        boolean userIdCheck = userId == 0 && userIdList == null || (userId == PresenterHolder.getPresenter().getUserNumber());
        if (!userIdCheck) {
            for (int i = 0; userIdList != null && i < userIdList.length(); ++i) {
                if (userIdList.optInt(i) == PresenterHolder.getPresenter().getUserNumber()) {
                    userIdCheck = true;
                    break;
                }
            }
        }

        boolean likeCntCheck = true;
        // A range is honoured only as exactly two elements [min, max], both inclusive; any other
        // length leaves the check true. Example: [10, 50] with 50 likes passes, 51 fails.
        if (likeCntRange != null && likeCntRange.length() == 2) {
            int likeCntMin = likeCntRange.optInt(0);
            int likeCntMax = likeCntRange.optInt(1);
            int userLikeCnt = PresenterHolder.getPresenter().getLikeCount();
            likeCntCheck = userLikeCnt >= likeCntMin && userLikeCnt <= likeCntMax;
        }

        boolean voiceCntCheck = true;
        if (voiceCntRange != null && voiceCntRange.length() == 2) {
            int voiceCntMin = voiceCntRange.optInt(0);
            int voiceCntMax = voiceCntRange.optInt(1);
            // The voice count compared here is the presenter's next voice id.
            int userVoiceCnt = PresenterHolder.getPresenter().getNextVoiceId();
            voiceCntCheck = userVoiceCnt >= voiceCntMin && userVoiceCnt <= voiceCntMax;
        }

        boolean reputationCheck = true;
        if (reputationRange != null && reputationRange.length() == 2) {
            int rpMin = reputationRange.optInt(0);
            int rpMax = reputationRange.optInt(1);
            int presenterReputation = PresenterHolder.getPresenter().getReputation();
            reputationCheck = presenterReputation >= rpMin && presenterReputation <= rpMax;
        }

        // Entries with item type 0, an empty tag, or a tag already pushed are dropped without any
        // log.
        if (itemType != 0
                && !TextUtils.isEmpty(cardTag)
                && !AppPreferences.isSmallCardPushed(cardTag)) {
            if (!userIdCheck) {
                AppUtil.logDebug("notice: user_id skip");
            } else if (!versionCheck) {
                AppUtil.logDebug(String.format("notice: version code skip, current %d, require %d", currentVersionCode, versionCode));
            } else if (!platformCheck) {
                AppUtil.logDebug("notice: platform is not matched ");
            } else if (!likeCntCheck) {
                AppUtil.logDebug("notice: like_cnt range is not matched ");
            } else if (!voiceCntCheck) {
                AppUtil.logDebug("notice: voice_cnt range is not matched ");
            } else if (!reputationCheck) {
                AppUtil.logDebug("notice: reputation range is not matched ");
            } else if (!CustomCardUtil.isHitByPercent(droprate)) {
                AppUtil.logDebug("notice: random skip");
            } else {
                // Marking the tag first makes later entries with the same tag fail the
                // isSmallCardPushed test above.
                AppPreferences.setSmallCardPushed(true, cardTag);
                EventBus.getDefault().post(new EventModels.JsonHolder(jObj));
            }
        }
    }

    /**
     * Downloads the push file into the voice cache directory, named from the URL, off the main
     * thread, then parses it on the main thread in onPostExecute; the URL comes from the
     * constructor, not from execute's params.
     */
    public class PushInfoLoadTask extends AsyncTask<String, String, Boolean> {
        private String filePath = "";
        private String url = "";

        public PushInfoLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            filePath = AppUtil.getVoiceCacheDir() + AppHelper.getFileNameFromUrl(url);
            try {
                File file = new File(filePath);
                // A file already on disk is reused without downloading; either branch adds a short
                // sleep before returning.
                if (file.exists()) {
                    Thread.sleep(1000);
                    return true;
                }
                boolean result = FileTransfer.downloadFile(url, filePath);
                Thread.sleep(500);
                return result;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String response = AppUtil.readFileText(filePath);
                try {
                    // Expects a top-level object holding an "infolist" array; each element is
                    // handed to dispatchInfoItem in order.
                    JSONArray pushInfo = (new JSONObject(response)).getJSONArray("infolist");
                    for (int i = 0; i < pushInfo.length(); ++i) {
                        JSONObject jObj = pushInfo.getJSONObject(i);
                        dispatchInfoItem(jObj);
                    }
                } catch (JSONException e) {
                    // Deleting a file that fails to parse makes the next run download it again
                    // instead of reusing the cached copy.
                    e.printStackTrace();
                    AppUtil.deleteFileIfExists(new File(filePath));
                }
            }
        }
    }

    /**
     * Adapts a title and selected/unselected drawable ids to the CustomTabEntity interface the tab
     * layout consumes.
     */
    private class TabEntry implements CustomTabEntity {
        private String title;
        private int selectIconResId, unselectIconResId;

        TabEntry(String title, int selectIconResId, int unselectIconResId) {
            this.title = title;
            this.selectIconResId = selectIconResId;
            this.unselectIconResId = unselectIconResId;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectIconResId;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unselectIconResId;
        }
    }

    private void initFragments() {
        loginRequired = !PlayPresenter.hasUserPlayData();
        fragments = new ArrayList<>();
        HomeFragment lsv = new HomeFragment();
        VideoCenterFragment vev = new VideoCenterFragment();
        MineFragment uv = new MineFragment();
        fragments.add(lsv);
        fragments.add(vev);
        fragments.add(uv);
    }

    private void initTabs() {
        tabLayout = (CommonTabLayout) findViewById(R.id.tabLayout);
        ArrayList<CustomTabEntity> tabs = new ArrayList<>();
        tabs.add(new TabEntry("剧场", R.drawable.ic_main_tab_play_select, R.drawable.ic_main_tab_play));
        tabs.add(new TabEntry("视频", R.drawable.ic_main_tab_video_select, R.drawable.ic_main_tab_video));
        tabs.add(new TabEntry("我的", R.drawable.ic_main_tab_mine_select, R.drawable.ic_main_tab_mine));
        // Tab order must match fragment order (home, video, mine), since setTabData pairs them by
        // index and places them in containerView.
        tabLayout.setTabData(tabs, this, R.id.containerView, fragments);
        tabLayout.setCurrentTab(0);
        tabLayout.setOnTabSelectListener(this);
    }

    /**
     * Called from onDestroy; drops the bus registration, releases shared singletons and clears the
     * application's top-activity reference.
     */
    private void releaseResources() {
        EventBus.getDefault().unregister(this);
        PresenterHolder.releaseSync();
        VoicePlayer.release();
        MaterialManager.release();
        CiDaoApplication.setTopActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Also reached from onNewIntent, which posts SkipEvent for the show-home flag.
     */
    public void onEvent(EventModels.SkipEvent e) {
        tabLayout.setCurrentTab(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Both extras default to false, so an intent without them changes nothing; both may be
            // set, posting two events.
            boolean showHome = intent.getBooleanExtra("com.bradedex.zzplay.VAL_NEED_SHOW_HOME_PAGE", false);
            boolean scrollTop = intent.getBooleanExtra("com.bradedex.zzplay.VAL_NEED_SCROLL_TO_TOP", false);
            if (showHome) {
                EventBus.getDefault().post(new EventModels.SkipEvent());
            }
            if (scrollTop) {
                EventBus.getDefault().post(new EventModels.PlaySkipEvent());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(TAB_INDEX_KEY, tabLayout.getCurrentTab());
        // The tab index is written before super; the fragment entry is cleared after super,
        // because super writes it and clearing earlier would be overwritten.
        super.onSaveInstanceState(outState);
        // drop the saved fragment state
        outState.putParcelable("android:support:fragments", null);
    }

    // a second selection within one second posts a page event
    @Override
    public void onTabReselect(int position) {
        // The flag is cleared only by the delayed runnable, not by the second tap, so the second,
        // third and later reselections within the window each post an event.
        if (tabSwitchPending) {
            EventBus.getDefault().post(new EventModels.PageHolder(position));
        }
        else {
            tabSwitchPending = true;
            final Handler pendingHandler = new Handler();
            pendingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabSwitchPending = false;
                }
            }, 1000);
        }
    }

    /**
     * Plain tab selection needs no handling here; only reselection is acted on.
     */
    @Override
    public void onTabSelect(int i) {

    }
}
