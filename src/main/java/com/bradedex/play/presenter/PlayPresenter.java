/*
 * Static helpers that turn local database rows and server sync results into lists of
 * PlayDataBundle for the screens, and wrap remote calls in an optional modal progress dialog. The
 * home feed is built from stored PlayRecord rows in a fixed order: shared and practice rows first,
 * then today's rows, then the six earlier dates, each day ordered by mergeByPairs. syncDailyPlays
 * reads a key/value map from the server, decides which day, step and event lists to download, and
 * stores new PlayRecord rows plus a material file. Most remote loaders pass empty lists and maps
 * to RemoteSyncPresenter, which fills them before calling back. The callback then sorts the rows
 * by msgId, newest first, joins each to its PlayData, and usually clears the containers. All
 * dialog methods share the one static progressDialog, so overlapping calls share one dialog and
 * the first dismiss closes it for all of them.
 */
package com.bradedex.play.presenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.MaterialData;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All members are static, and the only state held here is progressDialog; everything else lives in
 * DataRepository, AppPreferences and the download cache.
 */
public class PlayPresenter {
    /**
     * Result with three payloads. loadUserPlays passes the profile, the history bundles and the
     * latest bundles, and passes null for all three on failure.
     */
    public interface Callback3<T, K, M> {
        void onResult(boolean isSuccess, T data1, K data2, M data3);
    }

    /**
     * Result with two payloads. The video-share loaders use it for the share list and the integer
     * map that RemoteSyncPresenter fills.
     */
    public interface Callback2<T, K> {
        void onResult(boolean isSuccess, T data1, K data2);
    }

    /**
     * Single-payload result. What a failure carries differs by method: some pass an empty list or
     * map, others pass null, so callers must check isSuccess before using the data.
     */
    public interface DataCallback<T> {
        void onResult(boolean isSuccess, T data);
    }

    /**
     * Success flag only, used where the remote call returns nothing the caller needs.
     */
    public interface ResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Shared by every method that shows progress. It is built with the Context of the first
     * showProgress call after a dismiss, and later calls reuse that dialog and its Context until
     * dismissProgress clears it.
     */
    public static ProgressDialog progressDialog;

    /**
     * Dismisses only if the dialog is showing, but always drops the reference, so the next
     * showProgress builds a new dialog bound to the new caller's Context.
     */
    private static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Creates the dialog lazily and makes it non-cancelable, so back cannot close it while a
     * remote call is pending. The message is reset on every call, so a reused dialog shows the
     * latest title.
     */
    private static void showProgress(Context context, String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(title);
        progressDialog.show();
    }

    // Puts the first two step records and the first two normal records in front, the rest after them.
    public static List<PlayRecord> mergeByPairs(List<PlayRecord> stepPlayRecords, List<PlayRecord> normalPlayRecords) {
        // Both inputs must be non-null. Example: steps [S1,S2,S3] and normals [N1,N2,N3,N4] give
        // [S1,S2,N1,N2,S3,N3,N4]. The surplus keeps the step leftovers before the normal
        // leftovers. addAll copies out of the subList views, so the input lists are left
        // untouched.
        List<PlayRecord> records = new ArrayList<>();
        List<PlayRecord> surpluses = new ArrayList<>();

        // A size of zero also takes this branch, so an empty group adds nothing and the other
        // group simply moves to the front.
        if (stepPlayRecords.size() <= 2) {
            records.addAll(stepPlayRecords);
        } else {
            records.addAll(stepPlayRecords.subList(0, 2));
            surpluses.addAll(stepPlayRecords.subList(2, stepPlayRecords.size()));
        }

        if (normalPlayRecords.size() <= 2) {
            records.addAll(normalPlayRecords);
        } else {
            records.addAll(normalPlayRecords.subList(0, 2));
            surpluses.addAll(normalPlayRecords.subList(2, normalPlayRecords.size()));
        }

        if (surpluses.size() > 0) {
            records.addAll(surpluses);
        }

        return records;
    }

    /**
     * Builds the ordered home feed. Shared and practice rows come first, sorted by id with the
     * highest first, then today's non-hot rows merged in pairs, then each of the six earlier dates
     * merged in pairs with hot rows dropped. Shared and practice rows are not filtered by tag.
     */
    private static List<PlayRecord> collectAllPlayRecords() {
        // The date string in yyyyMMdd form serves as the timestamp key for home rows, and
        // getRecentDates steps back from it.
        String start = AppUtil.formatDate("yyyyMMdd");
        List<PlayRecord> todayRecords = DataRepository.getHomePagesByTimestamp(start);
        List<PlayRecord> latestRecords = DataRepository.getHomePagesByTagLike("share");
        List<PlayRecord> practiceRecords = DataRepository.getHomePagesByTag("practice");
        List<PlayRecord> dateRangeRecords = new ArrayList<>();

        // One query per earlier date, in the order getRecentDates returns them, so nearer dates
        // land earlier in dateRangeRecords.
        for (String dateTimestamp : getRecentDates(start)) {
            List<PlayRecord> oneDateRecords = DataRepository.getHomePagesByTimestamp(dateTimestamp);
            if (oneDateRecords != null && oneDateRecords.size() > 0) {
                // Reversing the repository order changes which two rows of each group mergeByPairs
                // puts in front.
                Collections.reverse(oneDateRecords);

                List<PlayRecord> normalPlayRecords = new ArrayList<>();
                List<PlayRecord> stepPlayRecords = new ArrayList<>();

                for (PlayRecord record : oneDateRecords) {
                    if (record.hasStep()) {
                        stepPlayRecords.add(record);
                    } else {
                        normalPlayRecords.add(record);
                    }
                }
                // Hot rows are still in these lists during the merge and are only removed when
                // appended below, so a hot row can take one of a group's two front slots and leave
                // that slot empty in the final feed.
                dateRangeRecords.addAll(mergeByPairs(stepPlayRecords, normalPlayRecords));
            }
        }

        List<PlayRecord> playRecords = new ArrayList<>();
        if (latestRecords != null && latestRecords.size() > 0) {
            playRecords.addAll(latestRecords);
        }
        if (practiceRecords != null && practiceRecords.size() > 0) {
            playRecords.addAll(practiceRecords);
        }

        // Orders the combined shared and practice rows by id, highest first. Example: ids 5, 9, 7
        // become 9, 7, 5.
        Collections.sort(playRecords, new Comparator<PlayRecord>() {
            @Override
            public int compare(PlayRecord record1, PlayRecord record2) {
                return (int) (record2.getId() - record1.getId());
            }
        });

        // Today's block is appended after the sorted shared and practice rows and is never sorted
        // itself; its order comes from the reverse and the pair merge.
        if (todayRecords != null && todayRecords.size() > 0) {
            Collections.reverse(todayRecords);

            List<PlayRecord> normalPlayRecords = new ArrayList<>();
            List<PlayRecord> stepPlayRecords = new ArrayList<>();
            for (PlayRecord record : todayRecords) {
                // syncDailyPlays stores hot rows under today's timestamp, so they would otherwise
                // reappear here. They are served separately by getHotPlays.
                if (!"hot".equals(record.getTag())) {
                    if (record.hasStep()) {
                        stepPlayRecords.add(record);
                    } else {
                        normalPlayRecords.add(record);
                    }
                }
            }

            List<PlayRecord> list = mergeByPairs(stepPlayRecords, normalPlayRecords);
            playRecords.addAll(list);
        }

        if (dateRangeRecords.size() > 0) {
            for (PlayRecord record : dateRangeRecords) {
                if (!"hot".equals(record.getTag())) {
                    playRecords.add(record);
                }
            }
        }

        return playRecords;
    }

    /**
     * Reads every stored user play with no server call, sorts by msgId with the highest first, and
     * pairs each row with its stored PlayData. A row whose PlayData is missing is dropped from the
     * result.
     */
    public static List<PlayDataBundle> getLocalPlayList() {
        List<UserPlayData> userPlayDataList = DataRepository.getAllUserPlays();
        List<PlayDataBundle> players = new ArrayList<>();

        if (userPlayDataList != null && !userPlayDataList.isEmpty()) {
            Collections.sort(userPlayDataList, new Comparator<UserPlayData>() {
                @Override
                public int compare(UserPlayData object1, UserPlayData object2) {
                    // Subtraction comparator giving descending msgId. Example: msgIds 3, 10, 7
                    // become 10, 7, 3.
                    return object2.msgId - object1.msgId;
                }
            });

            for (int index = 0; index < userPlayDataList.size(); index++) {
                UserPlayData userPlayData = userPlayDataList.get(index);
                // Stamps the current user's number, stored name and stored open level onto the
                // loaded objects in memory only; nothing here saves them back.
                userPlayData.reservedInt1 = PresenterHolder.getPresenter().getUserNumber();
                userPlayData.reservedString = PresenterHolder.getPresenter().getStoredUserName();
                userPlayData.reservedInt3 = PresenterHolder.getPresenter().getStoredOpenLevel();

                PlayData playData = DataRepository.getPlayById(userPlayData.playId);
                if (playData != null) {
                    PlayDataBundle bundle = new PlayDataBundle();
                    bundle.userPlayData = userPlayData;
                    bundle.playData = playData;
                    players.add(bundle);
                }
            }
        }

        return players;
    }

    /**
     * Loads the whole user-play table just to test whether it has at least one row; a null result
     * counts as empty.
     */
    public static boolean hasUserPlayData() {
        List<UserPlayData> list = DataRepository.getAllUserPlays();
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A URL counts as cached only when it maps to a non-empty cache path and a file exists there.
     * An empty URL returns false without touching the cache.
     */
    public static boolean isFileCached(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        String file = getCachePath(urlString);
        if (!TextUtils.isEmpty(file) && new File(file).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Sends the open level through RemoteSyncPresenter.checkAndNotify and relays its flag. The
     * dialog is shown only when isShowProgress is set and a Context is given.
     */
    public static void setHomePagePrivacy(Context context, final boolean isShowProgress, int userOpenLevel, final ResultCallback callback) {
        if (isShowProgress && context != null) {
            showProgress(context, "通信中...");
        }

        RemoteSyncPresenter.checkAndNotify(userOpenLevel, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isShowProgress) {
                    dismissProgress();
                }

                if (callback != null) {
                    callback.onResult(isSuccess);
                }
            }
        });
    }

    /**
     * Passes the play id, voice id and message id to RemoteSyncPresenter.submitPlayResult and
     * relays its success flag, with the same optional dialog handling as setHomePagePrivacy.
     */
    public static void deletePlay(Context context, final boolean isShowProgress, int playId, int userVoiceId, int msgId, final ResultCallback callback) {
        if (isShowProgress && context != null) {
            showProgress(context, "通信中...");
        }

        RemoteSyncPresenter.submitPlayResult(playId, userVoiceId, msgId, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isShowProgress) {
                    dismissProgress();
                }

                if (callback != null) {
                    callback.onResult(isSuccess);
                }
            }
        });
    }

    /**
     * RemoteSyncPresenter.uploadUserPlayData fills the two containers before calling back. This
     * variant neither stamps user fields nor stores the UserPlayData rows; loadPlaysInRange does
     * both.
     */
    public static void loadPlaysByRange(int maxMessageId, int minMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        List<UserPlayData> userPlayDataList = new ArrayList<>();
        // Keyed by play id, holding the PlayData that came with this response.
        Map<Integer, PlayData> playDataMap = new TreeMap<>();

        RemoteSyncPresenter.uploadUserPlayData(maxMessageId, minMessageId, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    Collections.sort(userPlayDataList, new Comparator<UserPlayData>() {
                        @Override
                        public int compare(UserPlayData object1, UserPlayData object2) {
                            return object2.msgId - object1.msgId;
                        }
                    });

                    List<PlayDataBundle> players = new ArrayList<>();
                    for (int index = 0; index < userPlayDataList.size(); index++) {
                        UserPlayData userPlayData = userPlayDataList.get(index);

                        // Looks in this response's map first and falls back to the local table for
                        // plays stored earlier. If neither has the play, the row is skipped.
                        PlayData playData = playDataMap.get(userPlayData.playId);
                        if (playData == null) {
                            playData = DataRepository.getPlayById(userPlayData.playId);
                        }

                        if (playData != null) {
                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.userPlayData = userPlayData;
                            bundle.playData = playData;

                            players.add(bundle);
                        }
                    }

                    // Only the PlayData from this response is persisted. values() is a live view,
                    // so it is copied into a new list before the map is cleared below.
                    DataRepository.savePlays(new ArrayList<>(playDataMap.values()));

                    if (dataCallback != null) {
                        dataCallback.onResult(isSuccess, players);
                    }
                } else {
                    if (dataCallback != null) {
                        dataCallback.onResult(false, new ArrayList<PlayDataBundle>());
                    }
                }

                // Clearing after the callback does not empty the players list the caller got,
                // because that list is separate; its bundles still point at the same UserPlayData
                // objects.
                userPlayDataList.clear();
                playDataMap.clear();
            }
        }, userPlayDataList, playDataMap);
    }

    public static void loadPlaysBeforeMsg(int maxMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        // Same pipeline with minMessageId fixed at -1. The two sibling wrappers below use 0 and -1
        // in the other slots, and their meaning is decided by RemoteSyncPresenter.
        loadPlaysByRange(maxMessageId, -1, dataCallback);
    }

    public static void loadPlaysByMinId(int minMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        loadPlaysByRange(0, minMessageId, dataCallback);
    }

    public static void loadLatestPlays(final DataCallback<List<PlayDataBundle>> dataCallback) {
        loadPlaysByRange(0, -1, dataCallback);
    }

    /**
     * Turns the ordered feed from collectAllPlayRecords into bundles and skips any record whose
     * PlayData is not stored. playMeta keeps the record for tag and step data, and userPlayData
     * stays null to set feed items apart from user plays.
     */
    public static List<PlayDataBundle> getPlayList() {
        List<PlayRecord> homePages = collectAllPlayRecords();

        List<PlayDataBundle> playDatas = new ArrayList<>();
        if (homePages != null && !homePages.isEmpty()) {
            for (PlayRecord homePage : homePages) {
                if (homePage != null) {
                    PlayData playData = DataRepository.getPlayById(homePage.getPlayId());
                    if (playData != null) {
                        PlayDataBundle bundle = new PlayDataBundle();
                        bundle.playData = playData;
                        bundle.userPlayData = null;
                        bundle.playMeta = homePage;

                        playDatas.add(bundle);
                    }
                }
            }
        }
        return playDatas;
    }

    /**
     * Same join as getPlayList but only over rows tagged hot, kept in repository order.
     */
    public static List<PlayDataBundle> getHotPlays() {
        List<PlayRecord> homePages = DataRepository.getHomePagesByTag("hot");

        List<PlayDataBundle> playDatas = new ArrayList<>();
        if (homePages != null && !homePages.isEmpty()) {
            for (PlayRecord homePage : homePages) {
                if (homePage != null) {
                    PlayData playData = DataRepository.getPlayById(homePage.getPlayId());
                    if (playData != null) {
                        PlayDataBundle bundle = new PlayDataBundle();
                        bundle.playData = playData;
                        bundle.userPlayData = null;
                        bundle.playMeta = homePage;

                        playDatas.add(bundle);
                    }
                }
            }
        }
        return playDatas;
    }

    /**
     * The callback is only invoked when at least one list URL was queued and the download returns
     * a non-empty map. A failed config fetch, an empty config, or nothing to download ends without
     * calling it.
     */
    public static void syncDailyPlays(final DataCallback<List<PlayDataBundle>> callback) {
        RemoteSyncPresenter.fetchPlayMap(new RemoteSyncPresenter.DataCallback<Map<String, String>>() {
            @Override
            public void onResult(boolean isSuccess, Map<String, String> dataMap) {
                List<PlayRecord> randomPlayRecord;
                boolean needUpdateHotPlay;
                String randomTimestamp;
                String baseUrl;
                String today;
                Iterator iterator;

                if (isSuccess && dataMap != null && dataMap.size() > 0) {
                    // May be null or empty. In that case buildEventUrls returns an empty map and
                    // no event lists are queued.
                    baseUrl = dataMap.get("base_url");

                    // A server-supplied time_tag replaces the local date, so the record keys
                    // follow the server's day rather than the device clock.
                    if (dataMap.containsKey("time_tag") && !TextUtils.isEmpty(dataMap.get("time_tag"))) {
                        today = dataMap.get("time_tag");
                    } else {
                        today = AppUtil.formatDate("yyyyMMdd");
                    }
                    randomTimestamp = "";

                    // Keys become the record keys when the lists come back: a plain date, a date
                    // plus an underscore and a step id, or an event date. TreeMap keeps them in
                    // string order.
                    TreeMap<String, String> urlMap = new TreeMap<>();

                    // Today's data is only requested when no record of today other than "hot" is stored yet.
                    needUpdateHotPlay = false;
                    // Example: today's rows all tagged hot, or no rows at all, set
                    // needUpdateHotPlay; any single non-hot row of today clears it, and today's
                    // lists are then not requested again.
                    List<PlayRecord> homePages = DataRepository.getHomePagesByTimestamp(today);
                    if (homePages != null && homePages.size() > 0) {
                        iterator = homePages.iterator();

                        while (true) {
                            if (!iterator.hasNext()) {
                                needUpdateHotPlay = true;
                                break;
                            }
                            PlayRecord homePage = (PlayRecord) iterator.next();
                            if (!"hot".equals(homePage.getTag())) {
                                needUpdateHotPlay = false;
                                break;
                            }
                        }
                    } else {
                        needUpdateHotPlay = true;
                    }

                    List<String> oldDataList = new ArrayList<>();
                    // Today's plain list is queued only when the day still needs data and the
                    // config gives a non-empty URL for it.
                    if (needUpdateHotPlay && dataMap.containsKey("today_play_data_url") && !TextUtils.isEmpty(dataMap.get("today_play_data_url"))) {
                        urlMap.put(today, dataMap.get("today_play_data_url"));
                    }

                    String stepTag = "";

                    // With a step list URL, a step id and the day still unfilled, the step list is
                    // queued under the key today plus "_" plus the step id, for example today +
                    // "_3". When is_max_step is "true", two stored records of the oldest recent
                    // date are reused instead.
                    if (needUpdateHotPlay && dataMap.containsKey("step_id") && dataMap.containsKey("step_play_data_url") && !TextUtils.isEmpty(dataMap.get("step_play_data_url"))) {
                        if (!dataMap.containsKey("is_max_step") || !dataMap.get("is_max_step").equals("true")) {
                            stepTag = String.format("%s_%s", today, dataMap.get("step_id"));
                            randomPlayRecord = new ArrayList<>();
                            urlMap.put(stepTag, dataMap.get("step_play_data_url"));
                        } else {
                            List<String> dateList = getRecentDates(today);
                            // The last entry of getRecentDates is the date furthest from today,
                            // six steps back.
                            randomTimestamp = dateList.get(dateList.size() - 1);

                            randomPlayRecord = DataRepository.pickRandomHomePages(randomTimestamp, 2);
                        }
                    } else {
                        randomPlayRecord = new ArrayList<>();
                    }

                    // Adds one event list per recent date that has no stored record at all,
                    // whether or not today's data is needed.
                    Map<String, String> eventUrlMap = buildEventUrls(today, baseUrl);
                    if (eventUrlMap != null && eventUrlMap.size() > 0) {
                        urlMap.putAll(eventUrlMap);
                    }

                    final String finalStepTag = stepTag;
                    final String finalTodayTag = today;
                    final List<PlayRecord> todayRandomPlayRecords = randomPlayRecord;

                    if (urlMap.size() > 0) {
                        RemoteSyncPresenter.downloadPlayLists(urlMap, new RemoteSyncPresenter.DataCallback<TreeMap<String, List<PlayData>>>() {
                            @Override
                            public void onResult(boolean isSuccess, TreeMap<String, List<PlayData>> dataMap) {
                                if (isSuccess && dataMap != null && !dataMap.isEmpty()) {

                                    List<Integer> todayStepPlayIds = new ArrayList<>();
                                    // Play ids in today's step list are collected so the same
                                    // plays are skipped in today's plain list, and each play is
                                    // stored only once for the day.
                                    if (finalStepTag.length() > 0 && dataMap.containsKey(finalStepTag)) {
                                        List<PlayData> playListInDate = dataMap.get(finalStepTag);
                                        for (PlayData data : playListInDate) {
                                            todayStepPlayIds.add(data.getPlayId());
                                        }
                                    }

                                    List<PlayDataBundle> bundles = new ArrayList<>();

                                    for (String jsonDate : dataMap.keySet()) {
                                        List<PlayData> plays = dataMap.get(jsonDate);

                                        // Old hot rows are deleted only when the new hot list has
                                        // entries, so an empty hot list leaves the previous ones
                                        // in place.
                                        if ("hot".equals(jsonDate) && plays.size() > 0) {
                                            DataRepository.deleteHomePagesByTag("hot");
                                        }

                                        for (PlayData playData : plays) {
                                            if (playData != null) {
                                                if (finalTodayTag.equals(jsonDate) && todayStepPlayIds.contains(playData.getPlayId())) {
                                                    continue;
                                                }

                                                PlayRecord playRecord = new PlayRecord();
                                                playRecord.setPlayId(playData.getPlayId());
                                                if ("hot".equals(jsonDate)) {
                                                    playRecord.setTimestamp(finalTodayTag);
                                                    playRecord.setTag("hot");
                                                } else {
                                                    // Splits a key such as today + "_3" into its date
                                                    // and step 3; a key with no underscore stores a
                                                    // plain date. A non-numeric step part makes
                                                    // Integer.valueOf throw NumberFormatException.
                                                    String[] components = jsonDate.split("_");
                                                    String timestamp = components[0];
                                                    if (components.length > 1) {
                                                        playRecord.setTimestampAndStep(timestamp, Integer.valueOf(components[1]));
                                                    } else {
                                                        playRecord.setTimestamp(timestamp);
                                                    }
                                                }

                                                DataRepository.saveHomePage(playRecord);

                                                PlayDataBundle bundle = new PlayDataBundle();
                                                bundle.userPlayData = null;
                                                bundle.playData = playData;
                                                bundle.playMeta = playRecord;

                                                bundles.add(bundle);
                                            }
                                        }

                                        if ("hot".equals(jsonDate) && oldDataList.size() == 1) {
                                            String oldDataName = oldDataList.get(0);
                                            AppPreferences.setHotPlayDataName(oldDataName);
                                        }
                                    }

                                    // Reused records are saved again under today's date with step
                                    // number 9999. This runs only inside the success branch, so if
                                    // the download fails the random picks are not stored.
                                    for (PlayRecord record : todayRandomPlayRecords) {
                                        PlayData randomPlay = DataRepository.getPlayById(record.getPlayId());
                                        if (randomPlay != null) {
                                            PlayRecord playRecord = new PlayRecord();
                                            playRecord.setPlayId(record.getPlayId());
                                            playRecord.setTimestampAndStep(finalTodayTag, 9999);
                                            DataRepository.saveHomePage(playRecord);

                                            PlayDataBundle bundle = new PlayDataBundle();
                                            bundle.userPlayData = null;
                                            bundle.playData = randomPlay;
                                            bundle.playMeta = playRecord;

                                            bundles.add(bundle);
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onResult(true, bundles);
                                    }
                                }
                            }
                        });
                    }

                    boolean downloadMaterial = false;
                    // The material file is fetched only when no MaterialData with the current tag
                    // is stored, so a tag the device already has causes no download.
                    if (dataMap.containsKey("material_data_tag") && !TextUtils.isEmpty(dataMap.get("material_data_tag"))) {
                        final String currentTag = dataMap.get("material_data_tag");
                        MaterialData data = DataRepository.getMaterialByTag(currentTag);
                        if (data == null) {
                            downloadMaterial = true;
                        }
                        if (downloadMaterial && dataMap.containsKey("material_data_url") && !TextUtils.isEmpty(dataMap.get("material_data_url"))) {
                            final String tmpMaterialUrl = dataMap.get("material_data_url");
                            randomTimestamp = tmpMaterialUrl;

                            // The file is saved at the URL's cache path. The callback ignores
                            // isSuccess and tries to read whatever file is there.
                            RemoteSyncPresenter.downloadFile(randomTimestamp, getCachePath(randomTimestamp), new RemoteSyncPresenter.ResultCallback() {
                                @Override
                                public void onResult(boolean isSuccess) {
                                    // The request time is stamped here only when no play lists
                                    // were queued. When lists were queued, neither this callback
                                    // nor the check below sets it.
                                    if (urlMap.size() <= 0) {
                                        AppPreferences.setRequestHomePlayDataTime(System.currentTimeMillis());
                                    }

                                    // The row for this tag is deleted before the file is read, and
                                    // a new row is saved only when the unzipped text is non-empty.
                                    DataRepository.deleteMaterialByTag(currentTag);

                                    String text = AppUtil.readGzipFile(getCachePath(tmpMaterialUrl));
                                    if (!TextUtils.isEmpty(text)) {
                                        MaterialData data = new MaterialData();
                                        data.setTag(currentTag);
                                        data.setContent(text);

                                        DataRepository.saveMaterial(data);

                                        // Both events are posted only after new material is saved,
                                        // so listeners reload only on a real change.
                                        EventBus.getDefault().post(new EventModels.ReloadEvent());
                                        EventBus.getDefault().post(new EventModels.ValidFlag(true));
                                    }
                                }
                            });
                        }
                    }

                    // Nothing to download at all, so the request time is stamped at once.
                    if (urlMap.size() <= 0 && !downloadMaterial) {
                        AppPreferences.setRequestHomePlayDataTime(System.currentTimeMillis());
                    }
                }
            }
        });
    }

    /**
     * Each entry is AppUtil.getPreviousDate of the one before, starting from the given date, so up
     * to six dates run from the nearest outward. The contains check drops repeats, and empty input
     * returns an empty list.
     */
    public static List<String> getRecentDates(String today) {
        List<String> timestamps = new ArrayList<>();
        if (!TextUtils.isEmpty(today)) {
            for (int index = 6; index > 0; index--) {
                today = AppUtil.getPreviousDate(today);

                if (!timestamps.contains(today)) {
                    timestamps.add(today);
                }
            }
        }
        return timestamps;
    }

    /**
     * Returns the recent dates that have no stored home record of any tag. Scanning stops once
     * every date is removed, so the reverse only changes which rows are read before that break,
     * not the result.
     */
    public static List<String> getUnusedDates(String today) {
        List<String> timestamps = getRecentDates(today);

        List<PlayRecord> homePages = DataRepository.getAllHomePages();
        if (homePages != null && !homePages.isEmpty()) {
            Collections.reverse(homePages);

            for (PlayRecord homePage : homePages) {
                if (homePage != null) {
                    if (!TextUtils.isEmpty(homePage.getTimestamp())) {
                        timestamps.remove(homePage.getTimestamp());
                    }
                }
                if (timestamps.size() == 0) {
                    break;
                }
            }
        }
        return timestamps;
    }

    /**
     * Example: base "<base>" and date D give "<base>event_D.dat". No separator is added, so
     * baseUrl must already end with one. Each map key is the date, which becomes the timestamp of
     * the stored rows.
     */
    public static TreeMap<String, String> buildEventUrls(String today, String baseUrl) {
        TreeMap<String, String> urlMap = new TreeMap<>();
        if (TextUtils.isEmpty(baseUrl)) {
            return urlMap;
        }

        List<String> timestamps = getUnusedDates(today);
        if (timestamps != null && !timestamps.isEmpty()) {
            for (String timestamp : timestamps) {
                if (!TextUtils.isEmpty(timestamp)) {
                    String url = String.format("%sevent_%s.dat", baseUrl, timestamp);
                    urlMap.put(timestamp, url);
                }
            }
        }
        return urlMap;
    }

    /**
     * Always shows the dialog, so context must be usable for ProgressDialog. On failure the caller
     * gets null rather than a partly filled record.
     */
    public static void getPlayByShareCode(Context context, String code, final DataCallback<PlayRecord> callback) {
        showProgress(context, "正在获取内容...");

        RemoteSyncPresenter.fetchSharedPlayData(code, new RemoteSyncPresenter.DataCallback<PlayRecord>() {
            @Override
            public void onResult(boolean isSuccess, PlayRecord record) {
                dismissProgress();

                if (callback != null) {
                    if (isSuccess) {
                        callback.onResult(true, record);
                    } else {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    public static void loadPlaysFromMinId(int minMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        // Range wrapper over loadPlaysInRange with maxMessageId fixed at 0.
        loadPlaysInRange(0, minMessageId, dataCallback);
    }

    public static void loadMorePlays(int maxMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        // Range wrapper over loadPlaysInRange with minMessageId fixed at -1.
        loadPlaysInRange(maxMessageId, -1, dataCallback);
    }

    /**
     * Same fetch, sort and join as loadPlaysByRange, but through
     * RemoteSyncPresenter.uploadPlayData. It also stamps the current user's number, name and open
     * level onto each kept row and stores the UserPlayData rows as well as the PlayData.
     */
    public static void loadPlaysInRange(int maxMessageId, int minMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        List<UserPlayData> userPlayDataList = new ArrayList<>();
        Map<Integer, PlayData> playDataMap = new TreeMap<>();

        RemoteSyncPresenter.uploadPlayData(maxMessageId, minMessageId, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    Collections.sort(userPlayDataList, new Comparator<UserPlayData>() {
                        @Override
                        public int compare(UserPlayData object1, UserPlayData object2) {
                            return object2.msgId - object1.msgId;
                        }
                    });

                    List<PlayDataBundle> players = new ArrayList<>();
                    for (int index = 0; index < userPlayDataList.size(); index++) {
                        UserPlayData userPlayData = userPlayDataList.get(index);

                        PlayData playData = playDataMap.get(userPlayData.playId);
                        if (playData == null) {
                            playData = DataRepository.getPlayById(userPlayData.playId);
                        }

                        if (playData != null) {
                            userPlayData.reservedInt1 = PresenterHolder.getPresenter().getUserNumber();
                            userPlayData.reservedString = PresenterHolder.getPresenter().getStoredUserName();
                            userPlayData.reservedInt3 = PresenterHolder.getPresenter().getStoredOpenLevel();

                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.userPlayData = userPlayData;
                            bundle.playData = playData;

                            players.add(bundle);
                        }
                    }

                    DataRepository.savePlays(new ArrayList<>(playDataMap.values()));
                    // Stores the whole fetched list, including rows left out of players because no
                    // PlayData was found.
                    DataRepository.saveUserPlays(userPlayDataList);

                    if (dataCallback != null) {
                        dataCallback.onResult(isSuccess, players);
                    }
                } else {
                    if (dataCallback != null) {
                        dataCallback.onResult(false, new ArrayList<PlayDataBundle>());
                    }
                }

                userPlayDataList.clear();
                playDataMap.clear();
            }
        }, userPlayDataList, playDataMap);
    }

    /**
     * Wrapper over loadPlaysInRange with both bounds at their default values 0 and -1.
     */
    public static void loadLatestPlaysSync(final DataCallback<List<PlayDataBundle>> dataCallback) {
        loadPlaysInRange(0, -1, dataCallback);
    }

    /**
     * Fetches another user's plays through RemoteSyncPresenter.syncPlayRecords, then sorts and
     * joins as loadPlaysByRange does. It neither stamps user fields nor stores the user-play rows.
     */
    public static void loadUserPlayHistory(int userId, int maxMessageId, int minMessageId, final DataCallback<List<PlayDataBundle>> dataCallback) {
        List<UserPlayData> userPlayDataList = new ArrayList<>();
        Map<Integer, PlayData> playDataMap = new TreeMap<>();

        RemoteSyncPresenter.syncPlayRecords(userId, maxMessageId, minMessageId, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    Collections.sort(userPlayDataList, new Comparator<UserPlayData>() {
                        @Override
                        public int compare(UserPlayData object1, UserPlayData object2) {
                            return object2.msgId - object1.msgId;
                        }
                    });

                    List<PlayDataBundle> players = new ArrayList<>();
                    for (int index = 0; index < userPlayDataList.size(); index++) {
                        UserPlayData userPlayData = userPlayDataList.get(index);

                        PlayData playData = playDataMap.get(userPlayData.playId);
                        if (playData == null) {
                            playData = DataRepository.getPlayById(userPlayData.playId);
                        }

                        if (playData != null) {
                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.userPlayData = userPlayData;
                            bundle.playData = playData;

                            players.add(bundle);
                        }
                    }

                    DataRepository.savePlays(new ArrayList<>(playDataMap.values()));

                    if (dataCallback != null) {
                        dataCallback.onResult(isSuccess, players);
                    }
                } else {
                    if (dataCallback != null) {
                        dataCallback.onResult(false, new ArrayList<PlayDataBundle>());
                    }
                }

                userPlayDataList.clear();
                playDataMap.clear();
            }
        }, userPlayDataList, playDataMap);
    }

    /**
     * Both containers are filled by RemoteSyncPresenter.uploadVideoShares. The callback receives
     * videoShares itself, which is cleared right after it returns, so a caller that keeps the list
     * must copy it first. rowIdMap is handed over and not cleared.
     */
    public static void syncVideoShares(int maxMessageId, int minMessageId, int maxShareId, int minShareId, final Callback2<List<VideoShareInfo>, Map<Integer, Integer>> callback) {
        List<VideoShareInfo> videoShares = new ArrayList<>();
        Map<Integer, Integer> rowIdMap = new HashMap<>();

        RemoteSyncPresenter.uploadVideoShares(maxMessageId, minMessageId, maxShareId, minShareId, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    Collections.sort(videoShares, new Comparator<VideoShareInfo>() {
                        @Override
                        public int compare(VideoShareInfo share1, VideoShareInfo share2) {
                            // Highest shareId first. Example: 4, 12, 8 become 12, 8, 4.
                            return share2.getShareId() - share1.getShareId();
                        }
                    });

                    if (callback != null) {
                        callback.onResult(isSuccess, videoShares, rowIdMap);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, new ArrayList<VideoShareInfo>(), new HashMap<Integer, Integer>());
                    }
                }

                videoShares.clear();
            }
        }, videoShares, rowIdMap);
    }

    public static void loadVideoSharesByMinId(int minMessageId, final Callback2<List<VideoShareInfo>, Map<Integer, Integer>> callback) {
        // Video-share sync with only the minimum message id set and both share bounds at 0.
        syncVideoShares(0, minMessageId, 0, 0, callback);
    }

    public static void loadLatestVideoShares(final Callback2<List<VideoShareInfo>, Map<Integer, Integer>> callback) {
        // Video-share sync with the default bounds 0, -1, 0, 0.
        syncVideoShares(0, -1, 0, 0, callback);
    }

    public static void loadVideoSharesAround(int maxMessageId, int minMessageId, final Callback2<List<VideoShareInfo>, Map<Integer, Integer>> callback) {
        // Example: maxMessageId 50 and minMessageId 20 become message bounds 50 and -1 with share
        // bounds 51 and 19, each one step outside the given pair.
        syncVideoShares(maxMessageId, -1, maxMessageId + 1, minMessageId - 1, callback);
    }

    /**
     * RemoteSyncPresenter.uploadLikes fills likeDetails, and the dialog is always shown. The list
     * is not cleared afterwards, so the caller may keep it. Failure gives null.
     */
    public static void loadLikeDetails(Context context, final DataCallback<List<LikeDetail>> callback) {
        List<LikeDetail> likeDetails = new ArrayList<>();
        Map<Integer, String> messageMap = new TreeMap<>();
        List<String> canLikeMessages = new ArrayList<String>();

        showProgress(context, "通信中...");
        RemoteSyncPresenter.uploadLikes(likeDetails, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                dismissProgress();
                if (isSuccess) {
                    if (callback != null) {
                        callback.onResult(true, likeDetails);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * Sends the message id and star flag through RemoteSyncPresenter.fetchSingleValue and relays
     * the Integer it returns, with the same optional dialog handling as setHomePagePrivacy.
     */
    public static void setStarred(Context context, final boolean isShowProgress, int messageId, boolean isStar, final DataCallback<Integer> callback) {
        if (isShowProgress && context != null) {
            showProgress(context, "通信中...");
        }

        RemoteSyncPresenter.fetchSingleValue(messageId, isStar, new RemoteSyncPresenter.DataCallback<Integer>() {
            @Override
            public void onResult(boolean isSuccess, Integer counter) {
                if (isShowProgress) {
                    dismissProgress();
                }

                if (callback != null) {
                    callback.onResult(isSuccess, counter);
                }
            }
        });
    }

    /**
     * Both lists are filled by RemoteSyncPresenter.syncVideoShares. They are put into the result
     * map under the keys "rank_video_list" and "latest_video_list", then cleared after the
     * callback returns, so callers must copy them before returning.
     */
    public static void loadVideoRankAndLatest(final DataCallback<Map<String, List<VideoShareInfo>>> callback) {
        List<VideoShareInfo> rankShareVideos = new ArrayList<>();
        List<VideoShareInfo> latestShareVideos = new ArrayList<>();

        RemoteSyncPresenter.syncVideoShares(rankShareVideos, latestShareVideos, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                VideoShareInfo info;

                if (isSuccess) {
                    if (rankShareVideos.size() > 0) {
                        for (int index = 0; index < rankShareVideos.size(); index++) {
                            info = rankShareVideos.get(index);
                            // Rank follows the list's position and starts at 1: the first entry
                            // gets 1, the second 2, and so on. The rank list is not re-sorted.
                            info.setRanking(index + 1);
                        }
                    }

                    if (latestShareVideos.size() > 0) {
                        Collections.sort(latestShareVideos, new Comparator<VideoShareInfo>() {
                            @Override
                            public int compare(VideoShareInfo share1, VideoShareInfo share2) {
                                return share2.getShareId() - share1.getShareId();
                            }
                        });
                    }

                    Map<String, List<VideoShareInfo>> videoListMap = new HashMap<>();
                    videoListMap.put("rank_video_list", rankShareVideos);
                    videoListMap.put("latest_video_list", latestShareVideos);

                    if (callback != null) {
                        callback.onResult(isSuccess, videoListMap);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, new HashMap<String, List<VideoShareInfo>>());
                    }
                }

                rankShareVideos.clear();
                latestShareVideos.clear();
            }
        });
    }

    /**
     * Appends into the caller's list in the order of the returned message ids, looking each id up
     * in the returned map. An id missing from the map adds a null entry. The caller's whole list
     * is saved whenever it has entries, even on failure.
     */
    public static void loadUserInfoList(Context context, int targetUserId, final List<UserInfoData> userInfoDataList, final ResultCallback callback) {
        Map<String, UserInfoData> userInfoMap = new TreeMap<>();
        List<String> userMessageList = new ArrayList<>();

        showProgress(context, "通信中...");
        RemoteSyncPresenter.updateUserInfos(targetUserId, userMessageList, userInfoMap, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                dismissProgress();

                if (userMessageList != null) {
                    for (int index = 0; index < userMessageList.size(); index++) {
                        UserInfoData info = new UserInfoData();
                        String userMessageId = userMessageList.get(index);
                        info = userInfoMap.get(userMessageId);
                        userInfoDataList.add(info);
                    }
                }

                userMessageList.clear();
                userInfoMap.clear();

                if (userInfoDataList.size() > 0) {
                    DataRepository.saveUserInfos(userInfoDataList);
                }

                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }

    /**
     * Builds the list in the order of the returned ids, then reverses it, so ids [a,b,c] give
     * [c,b,a]; missing ids add nulls. On failure the list is still built but the caller gets null.
     */
    public static void loadReversedUserInfos(Context context, final DataCallback<List<UserInfoData>> dataCallback) {
        List<UserInfoData> userInfos = new ArrayList<>();
        Map<String, UserInfoData> userInfoMap = new TreeMap<>();
        List<String> userPlayIdList = new ArrayList<>();

        showProgress(context, "通信中...");
        RemoteSyncPresenter.uploadUserInfos(userPlayIdList, userInfoMap, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                dismissProgress();

                if (userPlayIdList != null) {
                    for (int index = 0; index < userPlayIdList.size(); index++) {
                        UserInfoData info = new UserInfoData();
                        String userPlayId = userPlayIdList.get(index);
                        info = userInfoMap.get(userPlayId);

                        userInfos.add(info);
                    }
                }
                userPlayIdList.clear();
                userInfoMap.clear();

                Collections.reverse(userInfos);

                if (isSuccess) {
                    if (dataCallback != null) {
                        dataCallback.onResult(true, userInfos);
                    }
                } else {
                    if (dataCallback != null) {
                        dataCallback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * RemoteSyncPresenter.uploadUserProfile fills the profile object before calling back. Failure
     * passes null instead of the partly filled object.
     */
    public static void loadUserProfile(final DataCallback<UserProfile> callback) {
        UserProfile userProfile = new UserProfile();

        RemoteSyncPresenter.uploadUserProfile(new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    if (callback != null) {
                        callback.onResult(true, userProfile);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        }, userProfile);
    }

    /**
     * RemoteSyncPresenter.syncUserData fills the profile, the full history, the latest list and
     * the shared PlayData map. Both lists are then sorted by msgId, joined and stamped with this
     * user's id, name and gender. Nothing is stored or cleared afterwards.
     */
    public static void loadUserPlays(Context context, final boolean isShowProgress, final int userId, final Callback3<UserProfile, List<PlayDataBundle>, List<PlayDataBundle>> callback) {
        if (isShowProgress && context != null) {
            showProgress(context, "正在获取数据...");
        }

        UserProfile profile = new UserProfile();
        List<UserPlayData> userPlayDataList = new ArrayList<>();
        List<UserPlayData> latestPlayDatas = new ArrayList<>();
        Map<Integer, PlayData> playDataMap = new TreeMap<>();

        RemoteSyncPresenter.syncUserData(userId, profile, userPlayDataList, latestPlayDatas, playDataMap, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isShowProgress) {
                    dismissProgress();
                }

                if (isSuccess) {
                    Collections.sort(userPlayDataList, new Comparator<UserPlayData>() {
                        @Override
                        public int compare(UserPlayData object1, UserPlayData object2) {
                            return object2.msgId - object1.msgId;
                        }
                    });

                    List<PlayDataBundle> players = new ArrayList<>();
                    for (int index = 0; index < userPlayDataList.size(); index++) {
                        UserPlayData userPlayData = userPlayDataList.get(index);

                        PlayData playData = playDataMap.get(userPlayData.playId);
                        if (playData == null) {
                            playData = DataRepository.getPlayById(userPlayData.playId);
                        }

                        if (playData != null) {
                            userPlayData.reservedInt1 = userId;
                            userPlayData.reservedString = profile.getUserName();
                            // Here reservedInt3 gets the profile's gender, while the loaders for
                            // the current user put the stored open level in the same field.
                            userPlayData.reservedInt3 = profile.getUserGender();

                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.userPlayData = userPlayData;
                            bundle.playData = playData;

                            players.add(bundle);
                        }
                    }

                    Collections.sort(latestPlayDatas, new Comparator<UserPlayData>() {
                        @Override
                        public int compare(UserPlayData object1, UserPlayData object2) {
                            return object2.msgId - object1.msgId;
                        }
                    });
                    List<PlayDataBundle> latestPlayBundles = new ArrayList<>();
                    for (int index = 0; index < latestPlayDatas.size(); index++) {
                        UserPlayData userPlayData = latestPlayDatas.get(index);

                        // The latest list uses the same response map and local fallback, so a play
                        // in both lists resolves to the same PlayData.
                        PlayData playData = playDataMap.get(userPlayData.playId);
                        if (playData == null) {
                            playData = DataRepository.getPlayById(userPlayData.playId);
                        }

                        if (playData != null) {
                            userPlayData.reservedInt1 = userId;
                            userPlayData.reservedString = profile.getUserName();
                            userPlayData.reservedInt3 = profile.getUserGender();

                            PlayDataBundle playDataBundle = new PlayDataBundle();
                            playDataBundle.userPlayData = userPlayData;
                            playDataBundle.playData = playData;

                            latestPlayBundles.add(playDataBundle);
                        }
                    }

                    if (callback != null) {
                        callback.onResult(true, profile, players, latestPlayBundles);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null, null, null);
                    }
                }
            }
        });
    }

    /**
     * Tries three sources in order: the string as an existing local path, then the cache's data
     * file for that URL, then the proxy URL from DownloadCache. The result is null only for empty
     * input.
     */
    public static Uri getImageUri(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        Uri result = null;
        File localFile = new File(imageUrl);
        if (localFile.exists()) {
            result = Uri.fromFile(localFile);
        } else {
            File cacheFile = DownloadCache.getDataFile(imageUrl);

            if (cacheFile != null && cacheFile.exists()) {
                result = Uri.fromFile(cacheFile);
            } else {
                result = Uri.parse(DownloadCache.getCache().getProxyUrl(imageUrl));
            }
        }
        return result;
    }

    /**
     * Downloads to the URL's cache path and then reads that path whether or not the download
     * succeeded. The text is whatever file is there, possibly from an earlier download, alongside
     * the flag.
     */
    public static void readCachedText(final String url, final DataCallback<String> callback) {
        RemoteSyncPresenter.downloadWordExplanation(url, getCachePath(url), new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (callback != null) {
                    callback.onResult(isSuccess, AppUtil.readFileMapped(getCachePath(url)));
                }
            }
        });
    }

    /**
     * RemoteSyncPresenter.sendGroupMessages fills messageItems. The callback gets that same list,
     * which is cleared as soon as it returns, so callers must copy it before returning.
     */
    public static void loadGroupMessages(Context context, final boolean isShowProgress, int playId, String apiScene, List<Integer> specifyMsgIds, int limitMsgId, String limitMsgCompleteTime, final DataCallback<ArrayList<GroupMessageItem>> callback) {
        if (isShowProgress) {
            showProgress(context, "通信中...");
        }

        final ArrayList<GroupMessageItem> messageItems = new ArrayList<>();
        RemoteSyncPresenter.sendGroupMessages(playId, apiScene, specifyMsgIds, limitMsgId, limitMsgCompleteTime, messageItems, new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                dismissProgress();

                if (isSuccess) {
                    if (callback != null) {
                        callback.onResult(isSuccess, messageItems);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, new ArrayList<GroupMessageItem>());
                    }
                }

                messageItems.clear();
            }
        });
    }

    /**
     * Always shows the dialog and saves to the URL's cache path through
     * RemoteSyncPresenter.downloadJsonWithBreakData; only the success flag is relayed.
     */
    public static void downloadFile(Context context, final String urlString, final ResultCallback callback) {
        showProgress(context, "通信中...");

        RemoteSyncPresenter.downloadJsonWithBreakData(urlString, getCachePath(urlString), new RemoteSyncPresenter.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                dismissProgress();

                if (callback != null) {
                    callback.onResult(isSuccess);
                }
            }
        });
    }

    /**
     * Example: [a, a, "", b], with b already cached, queues only a. Empty entries, repeats and
     * cached files are skipped. If nothing is left, no task starts and the listener gets no calls.
     */
    public static void downloadFiles(List<String> urlList, FileDownloadListener listener) {
        if (urlList == null || urlList.isEmpty() || listener == null) {
            return;
        }

        FileDownloadQueueSet group = new FileDownloadQueueSet(listener);

        List<BaseDownloadTask> tasks = new ArrayList<>();
        Set<String> uniqueList = new HashSet<>();
        for (String urlString : urlList) {

            if (TextUtils.isEmpty(urlString)) {
                continue;
            }
            if (uniqueList.contains(urlString)) {
                continue;
            }
            uniqueList.add(urlString);

            if (isFileCached(urlString)) {
                continue;
            }

            String filePath = getCachePath(urlString);
            BaseDownloadTask task = FileDownloader.getImpl().create(urlString).setPath(filePath);

            tasks.add(task);
        }

        if (tasks.size() > 0) {
            // Progress callbacks are turned off, each task is retried once on failure, and tasks
            // run one after another rather than in parallel.
            group.disableCallbackProgressTimes();
            group.setAutoRetryTimes(1);
            group.downloadSequentially(tasks);
            group.start();
        }
    }

    /**
     * The argument is treated as a URL and mapped to its cache path. Empty input or a missing file
     * counts as success; otherwise the result of File.delete is returned.
     */
    public static boolean deleteCachedFile(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return true;
        }
        File file = new File(getCachePath(imagePath));
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Empty input maps to an empty path, so callers' isEmpty checks stop there; any other URL maps
     * to its file path from DownloadCache.
     */
    public static String getCachePath(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return "";
        }
        return DownloadCache.getFilePath(urlString);
    }
}
