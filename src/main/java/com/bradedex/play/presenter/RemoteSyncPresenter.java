/*
 * Wraps each server request or file transfer in a RetryingTask that runs on AsyncTask's shared
 * thread pool, and reports the outcome only through the ResultCallback or DataCallback interfaces
 * declared here. Server methods delegate to the presenter returned by PresenterHolder. They pass
 * it lists and maps, either the caller's own or ones created locally, and onResult reads those
 * same containers to build the callback value. Download methods hand a URL and path to
 * FileTransfer. For play lists they parse the saved JSON into PlayData objects, store them through
 * DataRepository, and then delete the file. Failure messages are built from the static
 * ErrorMessages code and localized text, which are read after the request finishes.
 */
package com.bradedex.play.presenter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.LikeDetail;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.RetryingTask;
import app.network.AppHelper;
import app.network.ErrorMessages;
import app.network.FileTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs server requests and downloads in the background. A failed server request
 * is sent once more when the error code is 2.
 */
public class RemoteSyncPresenter {

    /**
     * Carries only the success flag. Most methods here accept a null callback and then simply skip
     * the notification.
     */
    public interface ResultCallback {
        public void onResult(boolean success);
    }

    /**
     * Carries the success flag plus a value built in onResult. Several methods pass a null or
     * default value even when success is true, so callers should check both.
     */
    public interface DataCallback<T> {
        public void onResult(boolean success, T data);
    }

    /**
     * Sends playId and show_status through starMyPlayMessage and reports the single integer the
     * presenter leaves in data.
     */
    public static void fetchSingleValue(final int playId, final boolean show_status, final DataCallback<Integer> callback) {
        // Created once per call and captured by both attempt and onResult. The second request
        // writes into this same list as the first.
        final List<Integer> data = new ArrayList<Integer>();
        // Server wrappers use the one-argument RetryingTask constructor, while the download
        // methods below pass 3 as an extra first argument. Running on THREAD_POOL_EXECUTOR instead
        // of the serial default lets several of these tasks run at the same time.
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().starMyPlayMessage(playId, show_status, data);
                // Only error code 2 triggers the immediate second call. Any other failure code is
                // returned to the task as false straight away.
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().starMyPlayMessage(playId, show_status, data);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    // Falls back to 0 unless exactly one element is present. For example, [5]
                    // gives 5, but [] or [5, 6] gives 0. The success flag passes through
                    // unchanged, so a 0 value with success true is possible.
                    int value = (data.size() == 1) ? data.get(0) : 0;
                    callback.onResult(success, value);
                }
                // The callback runs before this dialog. The dialog body combines the current error
                // code and its localized text through AppUtil.buildErrorMessage, and it is
                // attached to the activity CiDaoApplication reports as current.
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls updatePersonalPageOpenLevel for playId and forwards only the success flag, since no
     * result data is collected.
     */
    public static void checkAndNotify(final int playId, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().updatePersonalPageOpenLevel(playId);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().updatePersonalPageOpenLevel(playId);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchShareCodeByPlayKey(final String playKey, final DataCallback<String> callback)
    {
        // The presenter fills this map under string keys, and only share_video_code is read back.
        final Map<String, String> data = new HashMap<String, String>();
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().reportShareExistVideo(playKey, data);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().reportShareExistVideo(playKey, data);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                // In this method the dialog is shown before the callback, which is the reverse of
                // fetchSingleValue.
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
                if (callback != null) {
                    // HashMap.get returns null for a key that was never written, so a failed or
                    // incomplete response gives the callback a null code.
                    callback.onResult(success, data.get("share_video_code"));
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The callback must not be null here, because every branch of onResult calls it directly. A
     * success flag of true does not guarantee a record: each parse path that finds nothing usable
     * reports (true, null).
     */
    public static void fetchSharedPlayData(final String shareCode, final DataCallback<PlayRecord> callback)
    {
        // Expected to receive exactly one JSON string describing the shared item.
        final List<String> data = new ArrayList<String>();

        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().decipherShareCode(shareCode, data);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().decipherShareCode(shareCode, data);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Any size other than one, even after a successful request, ends in the (true,
                    // null) result in the else branch.
                    if (data.size() == 1) {
                        String play_data_json = data.get(0);
                        // A null or empty string skips parsing and reaches the (true, null) call
                        // after the try block.
                        if (!TextUtils.isEmpty(play_data_json)) {
                            try {
                                PlayRecord play_record = new PlayRecord();
                                JSONObject json_object = new JSONObject(play_data_json);

                                // Codes containing ZZV look for a play_data object inside
                                // share_video_data. If either key is missing, control falls
                                // through to the ZZP/ZZM check, so a code containing both markers
                                // can still match there.
                                if (shareCode.contains("ZZV") && json_object.has("share_video_data")) {
                                    // share_video_data is read as text and then parsed as its own
                                    // JSON object.
                                    String share_video_data = json_object.getString("share_video_data");
                                    JSONObject share_video_object = new JSONObject(share_video_data);
                                    if (share_video_object.has("play_data")) {
                                        JSONObject play_data_object = share_video_object.getJSONObject("play_data");
                                        PlayData play_data = new PlayData();
                                        // getInt and getString throw JSONException when a key is
                                        // missing. That skips the save and ends in the (true,
                                        // null) call after the catch.
                                        play_data.setPlayId(play_data_object.getInt("play_id"));
                                        play_data.setPlayKey(play_data_object.getString("play_key"));
                                        play_data.setPlayDisplayData(play_data_object.getString("play_display_data"));
                                        play_record.setPlayId(play_data.getPlayId());

                                        // The PlayData row goes to DataRepository before the
                                        // callback fires, and play_record carries only its id.
                                        DataRepository.savePlay(play_data);

                                        json_object.remove("play_data");
                                        // For ZZV codes, the share content is the full response
                                        // text exactly as received.
                                        play_record.setShareContent(play_data_json);

                                        // Returning here keeps the fallback (true, null) calls
                                        // below from also firing.
                                        callback.onResult(true, play_record);
                                        return;
                                    }
                                }

                                // ZZP and ZZM codes read play_info from the top level. Unlike the
                                // ZZV path, a missing play_info still yields a record, with no
                                // play id set and the whole object as share content.
                                if (shareCode.contains("ZZP") || shareCode.contains("ZZM")) {
                                    if (json_object.has("play_info")) {
                                        JSONObject play_data_object = json_object.getJSONObject("play_info");
                                        PlayData play_data = new PlayData();
                                        play_data.setPlayId(play_data_object.getInt("play_id"));
                                        play_data.setPlayKey(play_data_object.getString("play_key"));
                                        play_data.setPlayDisplayData(play_data_object.getString("play_display_data"));
                                        play_record.setPlayId(play_data.getPlayId());

                                        DataRepository.savePlay(play_data);

                                        // Removing play_info first means the share content keeps
                                        // only the other fields. For example,
                                        // {"play_info":{...},"title":"x"} is stored as
                                        // {"title":"x"}.
                                        json_object.remove("play_info");
                                    }
                                    play_record.setShareContent(json_object.toString());
                                    callback.onResult(true, play_record);
                                    return;
                                }

                                // A code matching none of the three markers succeeds without a
                                // record.
                                callback.onResult(true, null);
                                return;
                            } catch (JSONException e) {
                                // A parse error is only logged, and control continues to the
                                // (true, null) call below.
                                e.printStackTrace();
                            }
                        }
                        callback.onResult(true, null);
                    } else {
                        callback.onResult(true, null);
                    }
                } else {
                    // Only a failed request reports false, and only that case shows the error
                    // dialog.
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                    callback.onResult(false, null);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards playId, playStatus and playCount to softDeleteMyPlayMessage and reports only
     * whether it succeeded.
     */
    public static void submitPlayResult(final int playId, final int playStatus, final int playCount, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().softDeleteMyPlayMessage(playId, playStatus, playCount);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().softDeleteMyPlayMessage(playId, playStatus, playCount);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadWordExplanation(final String url, final String path, final ResultCallback callback)
    {
        // Uses the three-argument RetryingTask form with 3, like the other file transfers.
        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                File file = new File(path);
                // Any existing file at path counts as success without checking its contents, so a
                // file left by an earlier download is reused.
                if (file.exists()) {
                    return true;
                }
                return FileTransfer.downloadFile(url, path);
            }

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    // Failure is shown as a toast rather than a dialog, with the built error
                    // message appended to the fixed text.
                    AppUtil.showToast("词义解释获取失败，请稍候重试" + AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message));
                }
                // The callback runs after the toast, and it is reached on both success and
                // failure.
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A plain download with no existence check and no failure message, so the caller learns of
     * failure only through the callback.
     */
    public static void downloadFile(final String url, final String path, final ResultCallback callback)
    {
        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {

                return FileTransfer.downloadFile(url, path);
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadPlayList(final String url, final String path, final DataCallback<List<PlayData>> callback)
    {
        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {

                return FileTransfer.downloadFile(url, path);
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // The downloaded file is read back from the same path. Null or empty content
                    // is reported as failure.
                    String json = AppUtil.readFileMapped(path);
                    if (json != null && json.length() > 0) {
                        try {
                            JSONObject json_object = new JSONObject(json);
                            // Without a play_list key the result is failure and the file is left
                            // on disk. It is deleted only after a list has been parsed.
                            if (json_object.has("play_list")) {
                                JSONArray items_json_array = json_object.getJSONArray("play_list");
                                List<PlayData> playList = new ArrayList<PlayData>();
                                for(int i = 0; i < items_json_array.length(); i++) {
                                    JSONObject play_data_json_object = items_json_array.getJSONObject(i);
                                    PlayData play_data = new PlayData();
                                    play_data.setPlayId(play_data_json_object.getInt("play_id"));
                                    play_data.setPlayKey(play_data_json_object.getString("play_key"));
                                    play_data.setPlayDisplayData(play_data_json_object.getString("play_display_data"));
                                    // Inserting at index 0 reverses the server order, so [A, B, C]
                                    // is saved and returned as [C, B, A].
                                    playList.add(0, play_data);
                                }
                                // An empty play_list still counts as success and returns an empty
                                // list, but nothing is saved.
                                if (playList.size() > 0) {
                                    DataRepository.savePlays(playList);
                                }
                                AppUtil.deleteFile(path);
                                if (callback != null) {
                                    callback.onResult(true, playList);
                                }
                            } else if (callback != null) {
                                callback.onResult(false, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onResult(false, null);
                            }
                        }
                    } else if (callback != null) {
                        callback.onResult(false, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadPlayLists(final TreeMap<String, String> url_list, final DataCallback<TreeMap<String, List<PlayData>>> callback)
    {
        // Maps each play key to the URL it was fetched from. It is created outside attempt, so if
        // attempt runs more than once it keeps its entries and URLs already fetched are not
        // downloaded again.
        final TreeMap<String, String> downloaded_url_list = new TreeMap<String, String>();

        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = false;
                boolean failed = false;
                // TreeMap iteration visits play keys in sorted order.
                for(String play_key : url_list.keySet()) {
                    String url = url_list.get(play_key);
                    // Keys with a null or empty URL are skipped and never appear in the result.
                    if (TextUtils.isEmpty(url)) continue;
                    // Keys that share a URL reuse one download. For example, a→u1 and b→u1 fetch
                    // u1 once, and both keys end up mapped to it.
                    if (downloaded_url_list.values().contains(url)) {
                        success = true;
                        downloaded_url_list.put(play_key, url);
                    }
                    else {
                        // The cache path depends only on the URL through
                        // PlayPresenter.getCachePath, which is how onResult and the cleanup loop
                        // find the file again.
                        String path = PlayPresenter.getCachePath(url);
                        success = FileTransfer.downloadFile(url, path);
                        if (success) {
                            downloaded_url_list.put(play_key, url);
                        } else {
                            failed = true;
                        }
                    }
                }

                // Returns true only when at least one non-empty URL was handled and no download
                // failed. The success variable on its own reflects only the last key processed.
                return success && !failed;
            }

            @Override
            public void onResult(boolean success) {
                // onResult reports true whenever any URL was downloaded, even if the attempt as a
                // whole returned false, so partial results still reach the callback.
                if (downloaded_url_list.size() > 0) {
                    TreeMap<String, List<PlayData>> items = new TreeMap<String, List<PlayData>>();
                    for(String play_key : downloaded_url_list.keySet()) {
                        String url = downloaded_url_list.get(play_key);
                        String path = PlayPresenter.getCachePath(url);
                        String json = AppUtil.readFileMapped(path);
                        if (json != null && json.length() > 0) {
                            try {
                                JSONObject json_object = new JSONObject(json);
                                // Keys whose file is empty, lacks play_list, or fails to parse are
                                // left out of items, so items can hold fewer keys than url_list.
                                if (json_object.has("play_list")) {
                                    JSONArray items_json_array = json_object.getJSONArray("play_list");
                                    List<PlayData> playList = new ArrayList<PlayData>();
                                    for (int i = 0; i < items_json_array.length(); i++) {
                                        JSONObject play_data_json_object = items_json_array.getJSONObject(i);
                                        PlayData play_data = new PlayData();
                                        play_data.setPlayId(play_data_json_object.getInt("play_id"));
                                        play_data.setPlayKey(play_data_json_object.getString("play_key"));
                                        play_data.setPlayDisplayData(play_data_json_object.getString("play_display_data"));
                                        playList.add(0, play_data);
                                    }
                                    if (playList.size() > 0) {
                                        DataRepository.savePlays(playList);
                                    }
                                    items.put(play_key, playList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Each downloaded cache file is deleted after parsing, including files that
                    // did not parse.
                    for(String url : downloaded_url_list.values()) {
                        AppUtil.deleteFile(PlayPresenter.getCachePath(url));
                    }
                    if (callback != null) {
                        callback.onResult(true, items);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadJsonWithBreakData(final String url, final String path, final ResultCallback callback)
    {
        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {

                // Derives the companion URL by replacing /json.dat with /break.dat, so
                // .../a/json.dat becomes .../a/break.dat. A URL without that segment is left
                // unchanged.
                String break_url = url.replace("/json.dat", "/break.dat");
                // The companion's local path comes from DownloadCache, not from the path argument.
                String break_path = DownloadCache.getFilePath(break_url);
                File file = new File(path);
                // When the main file already exists it is not fetched again, but a missing
                // companion file is. The companion download's result is ignored, and the attempt
                // still succeeds.
                if (file.exists()) {
                    File break_file = new File(break_path);
                    if (!break_file.exists()) {
                        FileTransfer.downloadFile(break_url, break_path);
                    }
                    return true;
                }
                // Success depends only on the main file. The companion download that follows it
                // can fail without affecting the result.
                boolean success = FileTransfer.downloadFile(url, path);
                if (success) {
                    FileTransfer.downloadFile(break_url, break_path);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                // The dialog appears before the callback, and the callback runs whether the
                // download succeeded or failed.
                if(!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void updateFavorite(final int favoriteId, final boolean favorite, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {

                // The pause runs on every attempt, including repeated ones. An interrupted sleep
                // is only logged, and the request still goes ahead.
                try {
                    Thread.sleep(1000);  //等待一秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean success = PresenterHolder.getPresenter().followUser(favoriteId, favorite);
                if (!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().followUser(favoriteId, favorite);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                // The follow set stored in AppPreferences changes only after the server call
                // succeeds. favoriteId is added when favorite is true and removed otherwise.
                if (success) {
                    if (favorite) {
                        AppPreferences.addFollowUser(favoriteId);
                    } else {
                        AppPreferences.removeFollowUser(favoriteId);
                    }
                } else {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchShareCode(final int playId, final DataCallback<String> callback)
    {
        // Local list that generateShareMaterialCode is expected to fill with the code.
        final List<String> data = new ArrayList<String>();
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().generateShareMaterialCode(playId, data);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().generateShareMaterialCode(playId, data);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
                if (callback != null) {
                    // An empty list yields an empty string rather than null, and with several
                    // entries only the first is used. The string is passed even when success is
                    // false.
                    String result = (data.size() > 0) ? data.get(0) : "";
                    callback.onResult(success, result);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs fetchFollowData, which takes lastSyncId before userId. newPlays and playMap belong to
     * the caller and are passed straight through, so the caller reads any entries the presenter
     * adds once the callback fires.
     */
    public static void uploadUserPlayData(final int userId, final int lastSyncId, final ResultCallback callback, final List<UserPlayData> newPlays, final Map<Integer, PlayData> playMap)
    {

        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchFollowData(lastSyncId, userId, newPlays, playMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchFollowData(lastSyncId, userId, newPlays, playMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the caller's likes list to getLikeUserDetailList and reports only success. No message
     * is shown on failure, so the caller must present any error itself.
     */
    public static void uploadLikes(final List<LikeDetail> likes, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().getLikeUserDetailList(likes);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().getLikeUserDetailList(likes);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * loadFollowerDetails receives the id list and the caller's infoMap, and both calls share the
     * same map.
     */
    public static void uploadUserInfos(final List<String> newUserIds, final Map<String, UserInfoData> infoMap, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().loadFollowerDetails(newUserIds, infoMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().loadFollowerDetails(newUserIds, infoMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the caller's profile object to loadMyInfos. The callback carries only the success
     * flag, so any result has to be read from the objects passed in.
     */
    public static void uploadUserProfile(final ResultCallback callback, final UserProfile profile)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().loadMyInfos(profile);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().loadMyInfos(profile);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same shape as uploadUserPlayData but calls loadMyPlayData, again with lastSyncId before
     * userId.
     */
    public static void uploadPlayData(final int userId, final int lastSyncId, final ResultCallback callback, final List<UserPlayData> playList, final Map<Integer, PlayData> playDataMap)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().loadMyPlayData(lastSyncId, userId, playList, playDataMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().loadMyPlayData(lastSyncId, userId, playList, playDataMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchPlayMap(final DataCallback<Map<String, String>> callback)
    {
        // Local map filled by fetchTodayPlayData and handed to the callback as is, not copied.
        final Map<String, String> playMap = new HashMap<String, String>();

        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchTodayPlayData(playMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchTodayPlayData(playMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                // An empty map counts as failure, so the callback gets (false, null) even when the
                // request succeeded. With a null callback nothing happens at all.
                if (success && playMap.size() > 0) {
                    if(callback != null) {
                        callback.onResult(true, playMap);
                        return;
                    }
                }
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards every input, including lastMessageId and sentMessageJson, to fetchPlayMsgList.
     * messages is the caller's list for the returned items.
     */
    public static void sendGroupMessages(final int groupId, final String messageType, final List<Integer> touches,
                                         final int lastMessageId, final String sentMessageJson, final ArrayList<GroupMessageItem> messages,
                                         final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchPlayMsgList(groupId, messageType, touches, lastMessageId, sentMessageJson, messages);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchPlayMsgList(groupId, messageType, touches, lastMessageId, sentMessageJson, messages);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The presenter call takes maxItemId before playId, which differs from the order of this
     * method's parameters.
     */
    public static void syncPlayRecords(final int userId, final int playId, final int maxItemId, final ResultCallback callback, final List<UserPlayData> playList, final Map<Integer, PlayData> playMap)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchUserPlayData(userId, maxItemId, playId, playList, playMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchUserPlayData(userId, maxItemId, playId, playList, playMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards minItemId, userId, maxItemId and lastVideoShareId, in that order, to
     * getLatestVideoList, together with the caller's shareList and shareInfoMap.
     */
    public static void uploadVideoShares(final int userId, final int minItemId, final int maxItemId, final int lastVideoShareId, final ResultCallback callback, final List<VideoShareInfo> shareList, final Map<Integer, Integer> shareInfoMap)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().getLatestVideoList(minItemId, userId, maxItemId, lastVideoShareId, shareList, shareInfoMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().getLatestVideoList(minItemId, userId, maxItemId, lastVideoShareId, shareList, shareInfoMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Like uploadUserInfos, but the request is made for userId through getPlayUserFollowList.
     */
    public static void updateUserInfos(final int userId, final List<String> newUserIds, final Map<String, UserInfoData> infoMap, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().getPlayUserFollowList(userId, newUserIds, infoMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().getPlayUserFollowList(userId, newUserIds, infoMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void syncUserData(final int userId, final UserProfile userProfile, final List<UserPlayData> playList, final List<UserPlayData> likeList, final Map<Integer, PlayData> playDataMap, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchUserHomepage(userId, userProfile, playList, likeList, playDataMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchUserHomepage(userId, userProfile, playList, likeList, playDataMap);
                }

                // Persistence happens inside attempt, before onResult, and only after the request
                // succeeds.
                if (success) {
                    // playDataMap may be null. Plays are saved only when it has entries.
                    if (playDataMap != null && playDataMap.size() > 0) {
                        DataRepository.savePlays(new ArrayList(playDataMap.values()));
                    }
                    // User play rows are stored only when userId equals the presenter's
                    // getUserNumber. For any other id, playList is filled for the caller but not
                    // saved.
                    if (userId == PresenterHolder.getPresenter().getUserNumber() && playList != null && playList.size() > 0) {
                        DataRepository.saveUserPlays(playList);
                    }
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchUserInfo(final int userId, final DataCallback<UserInfoData> callback)
    {
        // New containers are created for each call. Only profile is read afterwards, while the
        // play and like containers are passed but never read.
        final UserProfile profile = new UserProfile();
        final List<UserPlayData> playList = new ArrayList<UserPlayData>();
        final List<UserPlayData> likeList = new ArrayList<UserPlayData>();
        final Map<Integer, PlayData> playMap = new TreeMap<Integer, PlayData>();
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchUserHomepage(userId, profile, playList, likeList, playMap);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchUserHomepage(userId, profile, playList, likeList, playMap);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (success) {
                    if (callback != null) {
                        if (success) {
                            UserInfoData userInfoData = new UserInfoData();
                            // The id and gender are stored as strings, with gender converted
                            // through String.valueOf from whatever getUserGender returns.
                            userInfoData.setUserId(String.valueOf(userId));
                            userInfoData.setUserName(profile.getUserName());
                            userInfoData.setUserGender(String.valueOf(profile.getUserGender()));
                            userInfoData.setFansCount(profile.getFansCount());
                            userInfoData.setLikeCount(profile.getLikeCount());
                            userInfoData.setFollowCount(profile.getFollowCount());
                            userInfoData.setUserSlogan(profile.getUserSlogan());

                            callback.onResult(true, userInfoData);
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                } else {
                    // Only a failed request shows the dialog, and the callback then gets (false,
                    // null).
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both lists belong to the caller and go straight to fetchVideoTabInfo, so the results are
     * read from them after the callback.
     */
    public static void syncVideoShares(final List<VideoShareInfo> videoShareList, final List<VideoShareInfo> videoCopyList, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().fetchVideoTabInfo(videoShareList, videoCopyList);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().fetchVideoTabInfo(videoShareList, videoCopyList);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if(callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends userId and status to likeSharedVideo and reports only success.
     */
    public static void updateStatus(final int userId, final int status, final ResultCallback callback)
    {
        new RetryingTask(new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().likeSharedVideo(userId, status);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().likeSharedVideo(userId, status);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each attempt uploads the file at path together with verifyString through
     * FileTransfer.uploadFile. Nothing is downloaded or compared locally.
     */
    public static void verifyDownloadedFile(final String path, final String verifyString, final ResultCallback callback)
    {
        new RetryingTask(3, new RetryingTask.RetryCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {

                return FileTransfer.uploadFile(path, verifyString);
            }

            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Mirrors fetchShareCodeByPlayKey but calls reportExistingVideoShare with a video id. The code
     * is still read from share_video_code and is null if absent.
     */
    public static void fetchShareCodeByVideoId(final String videoId, final DataCallback<String> callback)
    {
        final Map<String, String> data = new HashMap<String, String>();
        new RetryingTask(new RetryingTask.RetryCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public boolean attempt() {
                boolean success = PresenterHolder.getPresenter().reportExistingVideoShare(videoId, data);
                if(!success && ErrorMessages.getErrorCode() == 2) {
                    success = PresenterHolder.getPresenter().reportExistingVideoShare(videoId, data);
                }

                return success;
            }

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    String error_message = ErrorMessages.getLocalizedError();
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), error_message), false, CiDaoApplication.getCurrentActivity());
                }
                if (callback != null) {
                    callback.onResult(success, data.get("share_video_code"));
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
