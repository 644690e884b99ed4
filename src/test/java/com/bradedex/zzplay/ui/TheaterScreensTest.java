package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.zzplay.model.PlayBookData;
import com.bradedex.zzplay.model.VideoShareInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Theater jobs J4 (push cards), J5, J7, J8, J9 and J10 through the screens, or the presenter calls the screens
 * make, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TheaterScreensTest {
    private static final String ME = "kaito@mail.example";
    private static final String OTHER = "rin@mail.example";

    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void start() throws Exception {
        Phone.start();
        // A phone whose user accepted the agreement earlier: images (Fresco) are started.
        AppPreferences.setGlobalHintShown(true, "hint_user_agreement");
        CiDaoApplication.initServices();
        assertTrue(ServerApi.registerAccount(OTHER, "secret", "Rin"));
        assertTrue(ServerApi.registerAccount(ME, "secret", "Kaito"));
    }

    @After
    public void stopFresco() {
        Fresco.shutDown();
    }

    private static void login(String email) {
        assertTrue(Phone.login(email, "secret"));
    }

    /** The shown view whose text is exactly the given one, or null. */
    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text) != null;
    }

    // J4: the home screen after a login fetches the day's push list the login pointed it at, and
    // its card appears once on the feed.
    @Test
    public void pushCardOfTheDayAppearsOnTheHomeFeed() throws Exception {
        login(ME);
        // The home screen is laid out before its background work answers, as on a phone.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        Phone.waitFor("the push card", () -> shows(main, "使用说明"));
        assertTrue(AppPreferences.isSmallCardPushed("standin-web-1"));
        // Kept for the next start while its last valid day has not passed.
        assertEquals("standin-web-1", CustomCardUtil.loadCustomItems().get(0).detail);
    }

    // J5: the material the home feed stored lists its packages; a package's screen shows its
    // dramas, and a drama opens the play book with its episodes.
    @Test
    public void materialPackageOpensADramaWithItsEpisodes() throws Exception {
        login(ME);
        PlayPresenter.syncDailyPlays(null);
        Phone.waitFor("the material", () -> DataRepository.getLatestMaterial() != null);

        MaterialPackage beginners = null;
        for (MaterialPackage mp : DataRepository.getLatestMaterial().getMaterialPackages()) {
            if ("入门".equals(mp.getTitle())) {
                beginners = mp;
            }
        }
        assertNotNull(beginners);
        MaterialManager.getInstance().setCurrentPackage(beginners);
        ActivityMaterialList list = Robolectric.buildActivity(ActivityMaterialList.class).setup().get();
        assertTrue(shows(list, "入门"));
        TextView drama = shown(list.findViewById(R.id.recyclerView), "第一次说日语");
        assertNotNull(drama);
        ((View) drama.getParent()).findViewById(R.id.materialImageView).performClick();

        Intent book = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityPlayBook.class.getName(), book.getComponent().getClassName());
        PlayBookData data = book.getParcelableExtra("com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX");
        List<Integer> episodes = new ArrayList<>();
        for (PlayData episode : data.episodes) {
            episodes.add(episode.getPlayId());
        }
        assertEquals(Arrays.asList(201, 202), episodes);
    }

    // J7: the share code the share screen fetches for a play, typed into search, brings the play
    // to the home page as a practice card.
    @Test
    public void shareCodeTypedInSearchBringsThePlayHome() throws Exception {
        login(ME);
        AtomicReference<String> code = new AtomicReference<>();
        RemoteSyncPresenter.fetchShareCode(103, (success, shareCode) -> code.set(shareCode));
        Phone.waitFor("the share code", () -> code.get() != null);
        assertTrue(code.get(), code.get().matches("ZZM[A-Za-z0-9]{7}"));

        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        ((EditText) search.findViewById(R.id.searchInputView)).setText(code.get().toLowerCase());
        Phone.waitFor("the home screen", () -> shadowOf(search).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        PlayRecord card = DataRepository.getHomePageByPlayAndTag(103, "practice");
        assertNotNull(card);
        assertEquals(code.get(), card.getShareCode());
        assertEquals("在店里", DataRepository.getPlayById(103).getTitle());
    }

    // J8: a video another user shared the way the share screen uploads it shows in the video
    // center's ranking and latest lists; a like is counted on the next load.
    @Test
    public void sharedVideoIsListedAndLiked() throws Exception {
        login(OTHER);
        File video = server.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        PlayData play = new PlayData();
        play.setPlayId(101);
        play.setPlayKey("k101");
        play.setPlayDisplayData("{}");
        VideoShareInfo share = new VideoShareInfo();
        share.setPlayData(play);
        share.setMsgIdList(Arrays.asList(1));
        share.setVideoPath(video.getPath());
        Map<String, String> target = new HashMap<>();
        assertTrue(PresenterHolder.getPresenter().requestShareVideoUploadAuth(101, share.getMsgIdList(), target));
        share.setVideoUploadPath(target.get("upload_video_path"));
        assertTrue(app.network.FileTransfer.uploadFile(target.get("upload_video_url"), video.getPath()));
        assertTrue(PresenterHolder.getPresenter().reportNewVideoShare(share.toPublishJson(), new VideoShareInfo()));

        login(ME);
        VideoShareInfo listed = videoCenter().get("latest_video_list").get(0);
        assertEquals(target.get("upload_video_path"), listed.getShareVideoPath());
        assertEquals(0, listed.getLikeCount());
        AtomicReference<Boolean> liked = new AtomicReference<>();
        RemoteSyncPresenter.updateStatus(listed.getShareId(), listed.getShareVideoId(), liked::set);
        Phone.waitFor("the like", () -> liked.get() != null);
        assertTrue(liked.get());

        VideoShareInfo ranked = videoCenter().get("rank_video_list").get(0);
        assertEquals(listed.getShareId(), ranked.getShareId());
        assertEquals(1, ranked.getLikeCount());
        assertEquals(1, ranked.getRanking());
    }

    /** What VideoCenterFragment receives, copied before the presenter empties the lists. */
    private static Map<String, List<VideoShareInfo>> videoCenter() throws InterruptedException {
        AtomicReference<Map<String, List<VideoShareInfo>>> lists = new AtomicReference<>();
        PlayPresenter.loadVideoRankAndLatest((success, result) -> {
            assertTrue(success);
            Map<String, List<VideoShareInfo>> copy = new HashMap<>();
            result.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
            lists.set(copy);
        });
        Phone.waitFor("the video center", () -> lists.get() != null);
        return lists.get();
    }

    // J9: following another user from their page puts them in my follow list and me in their
    // fans list.
    @Test
    public void followedUserIsInMyFollowListAndIAmTheirFan() throws Exception {
        login(OTHER);
        int other = PresenterHolder.getPresenter().getUserNumber();
        login(ME);
        Intent page = new Intent(Phone.app(), OthersActivity.class)
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", String.valueOf(other))
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", "0");
        OthersActivity others = Robolectric.buildActivity(OthersActivity.class, page).setup().get();
        Phone.waitFor("the profile", () -> shows(others, "Rin"));
        others.findViewById(R.id.unfollow_btn).performClick();
        Phone.waitFor("the follow", () -> AppPreferences.getFollowUserIds().contains(other));

        FollowActivity follows = Robolectric.buildActivity(FollowActivity.class).setup().get();
        Phone.waitFor("the follow list", () -> shows(follows, "Rin"));

        login(OTHER);
        FansActivity fans = Robolectric.buildActivity(FansActivity.class).setup().get();
        Phone.waitFor("the fans list", () -> shows(fans, "Kaito"));
    }

    // J10: another user's work code typed into search finds that user.
    @Test
    public void workCodeTypedInSearchFindsTheUser() throws Exception {
        login(OTHER);
        String workCode = PresenterHolder.getPresenter().getDisplayUserId();
        login(ME);
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        ((EditText) search.findViewById(R.id.searchInputView)).setText(workCode);
        Phone.waitFor("the user row", () -> shows(search, "Rin"));
        assertTrue(shows(search, "0粉丝"));
    }
}
