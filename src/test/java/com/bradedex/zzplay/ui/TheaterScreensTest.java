package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.bradedex.zzplay.Phone.shown;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.zzplay.model.PlayBookData;
import com.bradedex.zzplay.model.ShareInfo;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.ui.adapter.MaterialPackageAdapter;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Theater jobs (push cards, the class card, material packages, the card square, share codes, the video
 * center, follows and work codes) through the screens, or the presenter calls the screens make,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TheaterScreensTest {
    private static final String ME = "kaito@mail.example";
    private static final String OTHER = "rin@mail.example";
    // A finished dubbing: line 0 recorded, the role list as GroupMessagePresenter writes it.
    private static final String DUBBING = "{\"voice_list\":[[0,1.0]],\"all_role_list\":[[-1,0]]}";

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
    public void stop() throws Exception {
        Phone.stop();
    }

    private static void login(String email) {
        assertTrue(Phone.login(email, "secret"));
    }

    private static boolean shows(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text) != null;
    }

    private static Intent started(Activity from) throws InterruptedException {
        Phone.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    // The home screen after a login fetches the day's push list the login pointed it at, and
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

    // The home feed's class card opens the class introduction with the card's images; reading it
    // pays the reading reward, once.
    @Test
    public void classCardOpensItsIntroductionAndPaysTheReadingRewardOnce() throws Exception {
        login(ME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.waitFor("the class card", () -> shows(main, "日语课介绍"));
        // The card's tap area lies over its title.
        TextView title = shown(main.getWindow().getDecorView(), "日语课介绍");
        View card = (View) title.getParent();
        while (card.findViewById(R.id.darkerView) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.darkerView).performClick();
        Intent open = started(main);
        assertEquals(ActivityClassIntro.class.getName(), open.getComponent().getClassName());

        ActivityClassIntro intro = Robolectric.buildActivity(ActivityClassIntro.class, open).setup().get();
        assertEquals(2, ((ViewGroup) intro.findViewById(R.id.class_intro_images)).getChildCount());
        Phone.waitFor("the reward", () -> AppPreferences.isSmallCardTriggered("standin-class-1"));
        assertEquals(210, PresenterHolder.getPresenter().getCurrentPoint());
        int[] again = new int[1];
        assertTrue(PresenterHolder.getPresenter().claimMessageReadingReward(15, again));
        assertEquals(0, again[0]);
        assertEquals(210, PresenterHolder.getPresenter().getCurrentPoint());
    }

    // The material the home feed stored lists its packages; a package's screen shows its
    // dramas (also when made again), and a drama opens the play book with its episodes, each a way into the room.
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
        // Made again, as a turn of the phone does, the package's screen keeps its package.
        ActivityMaterialList list = Robolectric.buildActivity(ActivityMaterialList.class).setup().recreate().get();
        // The material area's rows: a package with a title heads its row with the title and 更多,
        // one without shows neither.
        List<MaterialPackage> packages = DataRepository.getLatestMaterial().getMaterialPackages();
        RecyclerView rows = new RecyclerView(list);
        rows.setLayoutManager(new LinearLayoutManager(list));
        rows.setAdapter(new MaterialPackageAdapter(list, packages));
        layout(rows);
        for (int i = 0; i < packages.size(); i++) {
            String title = packages.get(i).getTitle();
            assertEquals(title, title == null || title.isEmpty(), shown(rows.getChildAt(i), "更多") == null);
        }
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

        // The play book lists the episodes; one opens the dubbing room on its play.
        ActivityPlayBook playBook = Robolectric.buildActivity(ActivityPlayBook.class, book).setup().get();
        Phone.waitFor("the episodes", () -> shows(playBook, "入门二：道谢"));
        ((View) shown(playBook.findViewById(R.id.recyclerView), "入门二：道谢").getParent()).performClick();
        Intent room = started(playBook);
        assertEquals(ActivityPlayRoom.class.getName(), room.getComponent().getClassName());
        assertEquals(202, ((PlayData) room.getParcelableExtra("com.bradedex.zzplay.VAL_PLAY_DATA")).getPlayId());
    }

    // A search opened before the day's material came finds the material's dramas once the home
    // screen shows its material tab.
    @Test
    public void searchOpenedBeforeTheMaterialCameFindsItsDramas() throws Exception {
        login(ME);
        // A new process: no material listed yet.
        MaterialManager.release();
        ActivitySearch search = Phone.open(ActivitySearch.class, null);
        MainActivity main = Phone.open(MainActivity.class, null);
        Phone.waitFor("the material tab", () -> shows(main, "素材区"));
        ((EditText) search.findViewById(R.id.searchInputView)).setText("出门");
        Phone.waitFor("the drama", () -> shows(search, "出门在外"));
    }

    // The share code the share screen fetches for a play, typed into search, brings the play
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

    // A video another user shared the way the share screen uploads it shows in the video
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

    /** Opens the given user's page, as a tap on their name does. */
    private static Intent pageOf(int user) {
        return new Intent(Phone.app(), OthersActivity.class)
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", String.valueOf(user))
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", "0");
    }

    // Following another user from their page puts them in my follow list and me in their
    // fans list.
    @Test
    public void followedUserIsInMyFollowListAndIAmTheirFan() throws Exception {
        login(OTHER);
        int other = PresenterHolder.getPresenter().getUserNumber();
        login(ME);
        Intent page = pageOf(other);
        OthersActivity others = Robolectric.buildActivity(OthersActivity.class, page).setup().get();
        Phone.waitFor("the profile", () -> shows(others, "Rin"));
        others.findViewById(R.id.unfollow_btn).performClick();
        Phone.waitFor("the follow", () -> AppPreferences.getFollowUserIds().contains(other));

        FollowActivity follows = Robolectric.buildActivity(FollowActivity.class).setup().get();
        Phone.waitFor("the follow list", () -> shows(follows, "Rin"));
        assertFalse(shows(follows, "关注的人不需要太多，几个足矣。"));

        login(OTHER);
        FansActivity fans = Robolectric.buildActivity(FansActivity.class).setup().get();
        Phone.waitFor("the fans list", () -> shows(fans, "Kaito"));
    }

    // The back button at the top of settings, another user's page and the follow, fans and like
    // lists closes the screen.
    @Test
    public void backButtonClosesTheScreen() throws Exception {
        login(OTHER);
        int other = PresenterHolder.getPresenter().getUserNumber();
        login(ME);
        Intent page = pageOf(other);
        List<Activity> screens = Arrays.asList(
                Robolectric.buildActivity(SettingsActivity.class).setup().get(),
                Robolectric.buildActivity(OthersActivity.class, page).setup().get(),
                Robolectric.buildActivity(FollowActivity.class).setup().get(),
                Robolectric.buildActivity(FansActivity.class).setup().get(),
                Robolectric.buildActivity(LikeActivity.class).setup().get());
        for (Activity screen : screens) {
            screen.findViewById(R.id.btn_back).performClick();
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }

    // Another user's work code typed into search finds that user.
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

    // 我的 → the profile → the user-info screen shows the ID users know each other by; a nickname
    // and slogan saved there show on 我的 and are what the server keeps.
    @Test
    public void savedNicknameAndSloganShowOnMineAndOnTheServer() throws Exception {
        login(ME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tabs(main.getWindow().getDecorView()).setCurrentTab(2);
        main.findViewById(R.id.item_user_info).performClick();
        Intent open = started(main);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        assertEquals(PresenterHolder.getPresenter().getDisplayUserId(),
                ((EditText) info.findViewById(R.id.userIDEditText)).getText().toString());
        ((EditText) info.findViewById(R.id.et_username)).setText("Kaito K");
        ((EditText) info.findViewById(R.id.et_usersign)).setText("毎日ひとこと");
        info.findViewById(R.id.submitButton).performClick();
        Phone.waitFor("the saved toast", () -> "信息已保存".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertTrue(shows(main, "Kaito K"));
        assertTrue(shows(main, "毎日ひとこと"));

        String state = new String(Files.readAllBytes(new File(server.store(), "state.json").toPath()), StandardCharsets.UTF_8);
        org.json.JSONArray users = new org.json.JSONObject(state).getJSONArray("users");
        boolean kept = false;
        for (int i = 0; i < users.length(); i++) {
            org.json.JSONObject user = users.getJSONObject(i);
            kept |= ME.equals(user.getString("email")) && "Kaito K".equals(user.getString("name"))
                    && "毎日ひとこと".equals(user.getString("slogan"));
        }
        assertTrue(state, kept);
    }

    /** Logs the user in to send a finished dubbing of the play; returns its id. */
    private static int dub(String email, int playId) {
        login(email);
        List<Integer> ids = new ArrayList<>();
        assertTrue(PresenterHolder.getPresenter().sendPlayMessage(playId, 1, 0, DUBBING, true, null, ids,
                new ArrayList<>()));
        return ids.get(0);
    }

    private static PlayData play101() {
        PlayData play = new PlayData();
        play.setPlayId(101);
        play.setPlayKey("k101stand1nplay1");
        play.setPlayDisplayData("{\"title\":\"站台上\"}");
        return play;
    }

    private static RecyclerView cards(CardSquareActivity square) throws InterruptedException {
        RecyclerView list = square.findViewById(R.id.recyclerView);
        Phone.waitFor("the cards", () -> list.getAdapter().getItemCount() > 1);
        layout(list);
        return list;
    }

    /** Lays the cards out at once, all of them, as a tall screen would. */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    // The square button of a work in "mine" opens the square on its play: the user's own
    // card first, the other users' after it; the own card leads into the room with the user's message.
    @Test
    public void mineOpensTheSquareWithTheOwnCardFirst() throws Exception {
        dub(OTHER, 101);
        int mine = dub(ME, 101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tabs(main.getWindow().getDecorView()).setCurrentTab(2);
        View works = main.findViewById(R.id.mine_listview);
        Phone.waitFor("my work", () -> shown(works, "站台上") != null);
        // List taps are throttled by the time of the last one, which an earlier test may have set.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        works.findViewById(R.id.to_square_button).performClick();

        Intent open = started(main);
        assertEquals(CardSquareActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, ((PlayData) open.getParcelableExtra(CardSquareActivity.VAL_PLAY_DATA)).getPlayId());
        CardSquareActivity square = Robolectric.buildActivity(CardSquareActivity.class, open).setup().get();
        RecyclerView list = cards(square);
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(shown(list.getChildAt(0), "Kaito"));
        assertNotNull(shown(list.getChildAt(2), "Rin"));

        list.getChildAt(0).findViewById(R.id.item_my_card_view).performClick();
        Intent room = started(square);
        assertEquals(ActivityPlayRoom.class.getName(), room.getComponent().getClassName());
        GroupMessageItem message = room.getParcelableExtra("com.bradedex.zzplay.VAL_MY_PLAY_MESSAGE");
        assertEquals(mine, message.msgId);
    }

    // Select mode gives each role one message: with both roles of the play taken a third
    // card is refused until one is let go, and the room gets the message of each role.
    @Test
    public void selectModeKeepsOneMessagePerRole() throws Exception {
        for (String name : new String[]{"Aoi", "Ben", "Chika"}) {
            assertTrue(ServerApi.registerAccount(name + "@mail.example", "secret", name));
        }
        int a = dub("Aoi@mail.example", 101);
        int b = dub("Ben@mail.example", 101);
        dub("Chika@mail.example", 101);
        login(ME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openCardSquare(play101(), null, null);
        CardSquareActivity square = Robolectric.buildActivity(CardSquareActivity.class, started(main)).setup().get();
        RecyclerView list = cards(square);
        square.findViewById(R.id.card_square_select_btn).performClick();
        // After the own card and the (empty) followed group, the board is newest first: Chika, Ben, Aoi.
        for (int position : new int[]{2, 3, 4, 2, 4}) {
            layout(list);
            list.getChildAt(position).findViewById(R.id.item_card_sellect_view).performClick();
        }
        square.findViewById(R.id.card_square_play_with_btn).performClick();

        Intent room = started(square);
        assertEquals(ActivityPlayRoom.class.getName(), room.getComponent().getClassName());
        ShareInfo chosen = room.getParcelableExtra("com.bradedex.zzplay.VAL_SHARE_INFO");
        assertEquals(Arrays.asList(a, b), chosen.getMsgIds());
        assertTrue(room.getBooleanExtra("com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH", false));
    }

    // After the list scrolls the followed users' title away, a tap on the card now where it
    // was drawn doesn't fold their group.
    @Test
    public void aTapWhereAScrolledAwayTitleWasDoesNotFoldTheFollowedGroup() throws Exception {
        dub(OTHER, 101);
        dub(OTHER, 101);
        login(ME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openCardSquare(play101(), null, null);
        CardSquareActivity square = Robolectric.buildActivity(CardSquareActivity.class, started(main)).setup().get();
        RecyclerView list = cards(square);
        Canvas screen = new Canvas(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888));
        list.draw(screen);
        // The own card, the followed group's title over its empty row, then the board's cards.
        int title = list.getChildAt(1).getTop() - 20;

        // A screen ending just below the title, scrolled past the empty row: a card lies there now.

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(title + 50, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, title + 50);
        list.scrollBy(0, list.getChildAt(1).getBottom() + 20);
        list.draw(screen);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, title, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, title, 0));
        assertFalse(AppPreferences.isCardSquareHidden());
    }
}
