/*
 * A static data layer over the greenDAO session from DatabaseManager, covering materials, plays,
 * user infos, user plays, per-play match results and home pages (PlayRecord). Most queries filter
 * on getCurrentUserId, which is read from PresenterHolder at call time, so results follow
 * whichever user is current. Materials, plays and the user-info lookup are not filtered by user.
 * Each save looks up an existing row and either inserts the new object or copies only selected
 * fields onto the stored row and updates it. Home page lookups by tag or timestamp match text
 * patterns in the record's Text column, and pickRandomHomePages builds on getAllHomePages and
 * getUserPlayIds.
 */
package com.bradedex.zzplay.database;

import android.text.TextUtils;

import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.autogenerate.HomePageDataDao;
import com.bradedex.zzplay.db.autogenerate.MaterialDataDao;
import com.bradedex.zzplay.db.autogenerate.PlayDataDao;
import com.bradedex.zzplay.db.autogenerate.UserInfoDataDao;
import com.bradedex.zzplay.db.autogenerate.UserPlayDataDao;
import com.bradedex.zzplay.db.autogenerate.UserPlayInfoDao;
import com.bradedex.zzplay.db.bean.MaterialData;
import com.bradedex.zzplay.db.bean.MatchResult;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.db.bean.UserPlayData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.WhereCondition;

public class DataRepository {

    //save or Update

    public static void saveMaterial(MaterialData material) {
        // Materials are keyed by tag, and an existing row gets only its content replaced.
        // getMaterialByTag returns null for an empty tag, so a material with an empty tag is
        // always inserted as a new row.
        if (material != null) {
            MaterialData existedData = getMaterialByTag(material.getTag());
            if (existedData == null) {
                DatabaseManager.getDaoSession().getMaterialDataDao().insert(material);
            } else {
                existedData.setContent(material.getContent());
                DatabaseManager.getDaoSession().getMaterialDataDao().update(existedData);
            }
        }
    }

    /**
     * Plays are keyed by playId across all users. On update only the play key and display data are
     * copied onto the stored row.
     */
    public static void savePlay(PlayData play) {
        if (play != null) {
            PlayData existedData = getPlayById(play.getPlayId());
            if (existedData == null) {
                DatabaseManager.getDaoSession().getPlayDataDao().insert(play);
            } else {
                existedData.setPlayKey(play.getPlayKey());
                existedData.setPlayDisplayData(play.getPlayDisplayData());
                DatabaseManager.getDaoSession().getPlayDataDao().update(existedData);
            }
        }
    }

    /**
     * runInTx commits the whole batch in one transaction, and each item still goes through
     * savePlay's lookup-then-insert-or-update.
     */
    public static void savePlays(final List<PlayData> plays) {
        if (plays != null && !plays.isEmpty()) {
            DatabaseManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (PlayData play : plays) {
                        savePlay(play);
                    }
                }
            });
        }
    }

    /**
     * getUserId is a string parsed as an int, so a null or non-numeric id throws
     * NumberFormatException. The lookup is not filtered by user, but both branches stamp MyUserId
     * with the current user, so an existing row moves to the current user on update.
     */
    public static void saveUserInfo(UserInfoData userInfo) {
        if (userInfo != null) {
            UserInfoData existedData = getUserInfoById(Integer.parseInt(userInfo.getUserId()));
            if (existedData == null) {
                userInfo.setMyUserId(getCurrentUserId());
                DatabaseManager.getDaoSession().getUserInfoDataDao().insert(userInfo);
            } else {
                existedData.setUserName(userInfo.getUserName());
                existedData.setUserGender(userInfo.getUserGender());
                existedData.setMyUserId(getCurrentUserId());
                DatabaseManager.getDaoSession().getUserInfoDataDao().update(existedData);
            }
        }
    }

    /**
     * Unlike savePlays and saveUserPlays, this batch runs without a transaction, so each item is
     * written on its own.
     */
    public static void saveUserInfos(final List<UserInfoData> userInfos) {
        if (userInfos != null && !userInfos.isEmpty()) {
            for (UserInfoData userInfo : userInfos) {
                saveUserInfo(userInfo);
            }
        }
    }

    public static void saveUserPlay(UserPlayData userPlay) {
        if (userPlay != null) {
            // Matched by msgId among rows whose UserId equals the current user; only reservedInt1,
            // reservedString and reservedInt3 are copied on update.
            UserPlayData existedData = getUserPlayByMsgId(userPlay.msgId);
            if (existedData == null) {
                // Only newly inserted rows are stamped with the current user. Updated rows already
                // carry it, because the lookup filters on it.
                userPlay.setUserId(getCurrentUserId());
                DatabaseManager.getDaoSession().getUserPlayDataDao().insert(userPlay);
            } else {
                existedData.reservedInt1 = userPlay.reservedInt1;
                existedData.reservedString = userPlay.reservedString;
                existedData.reservedInt3 = userPlay.reservedInt3;
                DatabaseManager.getDaoSession().getUserPlayDataDao().update(existedData);
            }
        }
    }

    public static void saveUserPlays(final List<UserPlayData> userPlays) {
        if (userPlays != null && !userPlays.isEmpty()) {
            // Wraps the batch in one transaction, as savePlays does.
            DatabaseManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (UserPlayData userPlay : userPlays) {
                        saveUserPlay(userPlay);
                    }
                }
            });
        }
    }

    public static void deleteHomePage(PlayRecord homePage) {
        // A record without an id is skipped, since the delete has no row key to match.
        if (homePage == null || homePage.getId() == null) {
            return;
        }
        DatabaseManager.getDaoSession().getHomePageDataDao().delete(homePage);
    }

    public static void deleteHomePagesByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // Matches the current user's rows whose Text contains "tag":"<tag>" with the closing
        // quote, so tag a1 matches "tag":"a1" but not "tag":"a12". Deleting without detaching
        // leaves any entities already loaded in the session cached.
        DeleteQuery<PlayRecord> where = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(
                        HomePageDataDao.Properties.UserId.eq(getCurrentUserId()),
                        HomePageDataDao.Properties.Text.like("%\"tag\":\"" + tag + "\"%"))
                .buildDelete();
        if (where != null) {
            where.executeDeleteWithoutDetachingEntities();
        }
    }

    public static void deleteMaterialByTag(String materialTag) {
        if (TextUtils.isEmpty(materialTag)) {
            return;
        }

        DeleteQuery<MaterialData> where = DatabaseManager.getDaoSession().getMaterialDataDao().queryBuilder()
                .where(
                        MaterialDataDao.Properties.Tag.notEq(materialTag))
                .buildDelete();
        if (where != null) {
            where.executeDeleteWithoutDetachingEntities();
        }
    }

    public static void deleteUserInfo(UserInfoData userInfo) {
        if (userInfo == null || userInfo.getUserId() == null) {
            return;
        }

        DatabaseManager.getDaoSession().getUserInfoDataDao().delete(userInfo);
    }

    public static boolean isHomePageExists(PlayRecord homePage) {
        if (homePage == null)
            return false;

        // Two records count as the same when user, playId and share content all match. A null or
        // empty share content matches only rows whose ShareContent is NULL, so a stored empty
        // string does not match.
        int playId = homePage.getPlayId();

        String contentStr = homePage.getShareContent() == null ? "" : homePage.getShareContent();

        WhereCondition where1 = HomePageDataDao.Properties.UserId.eq(getCurrentUserId());
        WhereCondition where2 = HomePageDataDao.Properties.PlayId.eq(playId);
        WhereCondition where4 = TextUtils.isEmpty(contentStr) ? HomePageDataDao.Properties.ShareContent.isNull() : HomePageDataDao.Properties.ShareContent.eq(contentStr);

        Query<PlayRecord> identical = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(where1, where2, where4)
                .build();

        if (identical == null || identical.list() == null || identical.list().size() <= 0) {
            return false;
        }
        return true;
    }

    public static List<PlayRecord> getAllHomePages() {
        return DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(HomePageDataDao.Properties.UserId.eq(getCurrentUserId()))
                .list();
    }

    /**
     * User infos are filtered on MyUserId, the column saveUserInfo stamps with the current user.
     */
    public static List<UserInfoData> getAllUserInfos() {
        return DatabaseManager.getDaoSession().getUserInfoDataDao().queryBuilder()
                .where(UserInfoDataDao.Properties.MyUserId.eq(getCurrentUserId()))
                .list();
    }

    public static List<UserPlayData> getAllUserPlays() {
        return DatabaseManager.getDaoSession().getUserPlayDataDao().queryBuilder()
                .where(UserPlayDataDao.Properties.UserId.eq(getCurrentUserId()))
                .list();
    }

    /**
     * Produces one entry per user-play row, so a play the user has several rows for appears
     * several times. That does not change the contains checks in pickRandomHomePages.
     */
    public static List<Integer> getUserPlayIds() {
        List<UserPlayData> allUserPlays = getAllUserPlays();
        List<Integer> result = new ArrayList<>();

        for (UserPlayData userPlay : allUserPlays) {
            result.add(userPlay.getPlayId());
        }

        return result;
    }

    public static PlayRecord getHomePageByPlayAndTag(int playId, String tag) {
        WhereCondition where1 = HomePageDataDao.Properties.UserId.eq(getCurrentUserId());
        WhereCondition where2 = HomePageDataDao.Properties.PlayId.eq(playId);
        WhereCondition where3 = HomePageDataDao.Properties.Text.like("%\"tag\":\"" + tag + "\"%");

        Query<PlayRecord> identical = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(where1, where2, where3)
                .build();

        if (identical == null || identical.list() == null || identical.list().size() <= 0) {
            return null;
        }
        return identical.list().get(0);
    }

    public static PlayRecord getHomePageById(long id) {
        Query<PlayRecord> identical = DatabaseManager.getDaoSession().getHomePageDataDao()
                .queryBuilder()
                .where(HomePageDataDao.Properties.UserId.eq(getCurrentUserId()),
                        HomePageDataDao.Properties.Id.eq(id))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }
        return identical.list().get(0);
    }

    /**
     * Keeps the current user's home pages whose timestamp is numerically below theDate. Both
     * values go through Integer.valueOf, so a non-numeric one throws NumberFormatException. Pages
     * whose playId is not yet in the user's plays are preferred, and if none are left, every
     * candidate is used. For example, with five candidates and count 2, nextInt(5) picks and
     * removes one, then nextInt(4) picks the second, so no page repeats. When the candidates
     * number count or fewer, they come back unshuffled in query order.
     */
    public static List<PlayRecord> pickRandomHomePages(String theDate, int count) {
        final List<PlayRecord> finalAllHomePages = new ArrayList<>();

        if (TextUtils.isEmpty(theDate))
            return finalAllHomePages;

        List<PlayRecord> allHomePages = new ArrayList<>();
        for (PlayRecord homePage : getAllHomePages()) {
            if (Integer.valueOf(homePage.getTimestamp()) < Integer.valueOf(theDate)) {
                allHomePages.add(homePage);
            }
        }

        // 优先选取用户尚未玩过的内容
        List<Integer> matchedPlayIdList = getUserPlayIds();

        for (PlayRecord homePage : allHomePages) {
            if (!matchedPlayIdList.contains(homePage.getPlayId())) {
                finalAllHomePages.add(homePage);
            }
        }

        // 若都已玩过，则从全部候选中选取
        if (finalAllHomePages.size() == 0 && allHomePages.size() > 0) {
            finalAllHomePages.addAll(allHomePages);
        }

        // This returns early for a count at or above the list size. A count of zero or less skips
        // the loop below and yields an empty list.
        if (finalAllHomePages.size() <= count) {
            return finalAllHomePages;
        }

        List<PlayRecord> finalList = new ArrayList<>();
        Random r = new Random();

        for (int i = 0; i < count; i++) {
            int index = r.nextInt(finalAllHomePages.size());
            finalList.add(finalAllHomePages.get(index));
            finalAllHomePages.remove(index);
        }

        return finalList;
    }

    /**
     * Returns null rather than an empty list for an empty stamp or when nothing matches, so
     * callers must check for null. The pattern requires "timestamp":"<stamp>" with the closing
     * quote.
     */
    public static List<PlayRecord> getHomePagesByTimestamp(String dateStamp) {
        if (TextUtils.isEmpty(dateStamp))
            return null;

        Query<PlayRecord> filterResult = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(HomePageDataDao.Properties.UserId.eq(getCurrentUserId()),
                        HomePageDataDao.Properties.Text.like("%\"timestamp\":\"" + dateStamp + "\"%"))
                .build();

        if (filterResult == null || filterResult.list() == null || filterResult.list().size() < 1) {
            return null;
        }

        return filterResult.list();
    }

    /**
     * Matches the same exact-tag pattern as deleteHomePagesByTag, and likewise returns null for an
     * empty tag or when nothing matches.
     */
    public static List<PlayRecord> getHomePagesByTag(String tag) {
        if (TextUtils.isEmpty(tag))
            return null;

        Query<PlayRecord> filterResult = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(HomePageDataDao.Properties.UserId.eq(getCurrentUserId()),
                        HomePageDataDao.Properties.Text.like("%\"tag\":\"" + tag + "\"%"))
                .build();

        if (filterResult == null || filterResult.list() == null || filterResult.list().size() < 1) {
            return null;
        }

        return filterResult.list();
    }

    /**
     * The % placed before the closing quote turns the tag into a prefix match, so prefix a1 finds
     * tags a1 and a12.
     */
    public static List<PlayRecord> getHomePagesByTagLike(String tagPrefix) {
        if (TextUtils.isEmpty(tagPrefix))
            return null;

        Query<PlayRecord> filterResult = DatabaseManager.getDaoSession().getHomePageDataDao().queryBuilder()
                .where(HomePageDataDao.Properties.UserId.eq(getCurrentUserId()),
                        HomePageDataDao.Properties.Text.like("%\"tag\":\"" + tagPrefix + "%\"%"))
                .build();

        if (filterResult == null || filterResult.list() == null || filterResult.list().size() < 1) {
            return null;
        }

        return filterResult.list();
    }

    /**
     * Loads every material with no ordering, so the row returned is whatever the query lists last.
     */
    public static MaterialData getLatestMaterial() {
        Query<MaterialData> allMaterial = DatabaseManager.getDaoSession().getMaterialDataDao()
                .queryBuilder()
                .build();

        if (allMaterial != null) {
            List<MaterialData> results = allMaterial.list();
            if (results != null && results.size() > 0) {
                return results.get(results.size() - 1);
            }
        }

        return null;
    }

    /**
     * Copies the stored ids into a new list, so the caller can change it without touching the
     * cached MatchResult. The list is empty when no record exists.
     */
    public static ArrayList<Integer> getExcludeMsgIds(int playId) {
        MatchResult result = getUserPlayInfo(playId);

        ArrayList<Integer> excludeMsgIdList = new ArrayList<>();
        if (result != null && result.getMatchedMsgIds() != null)
            excludeMsgIdList.addAll(result.getMatchedMsgIds());
        return excludeMsgIdList;
    }

    /**
     * Same copy-out approach as getExcludeMsgIds, applied to the timestamp list.
     */
    public static ArrayList<Long> getMsgIdsWithTimestamp(int playId) {
        MatchResult result = getUserPlayInfo(playId);

        ArrayList<Long> msgIdWithTimestamp = new ArrayList<>();
        if (result != null && result.getMatchedMsgIdsTimestamp() != null)
            msgIdWithTimestamp.addAll(result.getMatchedMsgIdsTimestamp());
        return msgIdWithTimestamp;
    }

    public static MaterialData getMaterialByTag(String tag) {
        if (TextUtils.isEmpty(tag))
            return null;

        Query<MaterialData> identical = DatabaseManager.getDaoSession().getMaterialDataDao()
                .queryBuilder()
                .where(MaterialDataDao.Properties.Tag.eq(tag))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }

        return identical.list().get(0);
    }

    public static PlayData getPlayById(int playId) {
        Query<PlayData> identical = DatabaseManager.getDaoSession().getPlayDataDao()
                .queryBuilder()
                .where(PlayDataDao.Properties.PlayId.eq(playId))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }

        return identical.list().get(0);
    }

    /**
     * Every user-filtered query and every save that stamps a user id reads this at call time.
     */
    public static int getCurrentUserId() {
        return PresenterHolder.getPresenter().getUserNumber();
    }

    /**
     * UserId is stored as text, so the int is converted with Integer.toString before matching.
     */
    public static UserInfoData getUserInfoById(int userId) {
        Query<UserInfoData> identical = DatabaseManager.getDaoSession().getUserInfoDataDao()
                .queryBuilder()
                .where(UserInfoDataDao.Properties.UserId.eq(Integer.toString(userId)))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }

        return identical.list().get(0);
    }

    public static UserPlayData getUserPlayByMsgId(int msgId) {
        Query<UserPlayData> identical = DatabaseManager.getDaoSession().getUserPlayDataDao()
                .queryBuilder()
                .where(UserPlayDataDao.Properties.UserId.eq(getCurrentUserId()),
                        UserPlayDataDao.Properties.MsgId.eq(msgId))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }

        return identical.list().get(0);
    }

    public static MatchResult getUserPlayInfo(int playId) {
        Query<MatchResult> identical = DatabaseManager.getDaoSession().getUserPlayInfoDao()
                .queryBuilder()
                .where(UserPlayInfoDao.Properties.UserId.eq(getCurrentUserId()),
                        UserPlayInfoDao.Properties.PlayId.eq(playId))
                .build();

        if (identical == null || identical.list() == null || identical.list().size() < 1) {
            return null;
        }

        return identical.list().get(0);
    }

    /**
     * A null exclude list makes this a no-op. Otherwise both lists replace the stored ones
     * outright rather than being merged, and insertOrReplace writes either the found record or a
     * new one stamped with playId and the current user.
     */
    public static void saveUserPlayInfo(int playId, ArrayList<Integer> excludeMsgIdList, ArrayList<Long> msgIdWithTimestamp) {
        if (excludeMsgIdList == null)
            return;

        MatchResult playInfo = getUserPlayInfo(playId);
        if (playInfo == null) {
            playInfo = new MatchResult();
            playInfo.setPlayId(playId);
            playInfo.setUserId(getCurrentUserId());
        }
        playInfo.setMatchedMsgIds(excludeMsgIdList);
        playInfo.setMatchedMsgIdsTimestamp(msgIdWithTimestamp);

        DatabaseManager.getDaoSession().getUserPlayInfoDao().insertOrReplace(playInfo);
    }

    /**
     * A record without an id is always inserted under the current user. One whose id is found for
     * the current user gets only its playId and share content updated.
     */
    public static void saveHomePage(final PlayRecord homePage) {
        if (homePage != null) {
            PlayRecord existedData = (homePage.getId() == null) ? null : getHomePageById(homePage.getId());
            if (existedData == null) {
                homePage.setUserId(getCurrentUserId());
                DatabaseManager.getDaoSession().getHomePageDataDao().insert(homePage);
            } else {
                existedData.setPlayId(homePage.getPlayId());
                existedData.setShareContent(homePage.getShareContent());

                DatabaseManager.getDaoSession().getHomePageDataDao().update(existedData);
            }
        }
    }
}
