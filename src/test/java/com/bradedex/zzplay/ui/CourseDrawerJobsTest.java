package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.event.EventModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The course's jobs the drawer of the course home opens (a course video's address, the store,
 * teacher review, points), from the quest list a new user reaches, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseDrawerJobsTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void startPhone() {
        Phone.startGranted();
        StudyHolder.disposeAll();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** Taps a drawer entry of the course home and opens the screen it starts. */
    private static <T extends Activity> T drawer(ActivityMainU1 home, int entry, Class<T> type) {
        home.findViewById(entry).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Phone.open(type, next);
    }

    // The quest list's daily check-in card claims today's reward from the server, which the
    // user's points on the drawer's point screen then hold; the card goes.
    @Test
    public void theCheckInCardAddsItsRewardToThePointsTheDrawerShows() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        int before = PresenterHolder.getPresenter().getCurrentPoint();
        View root = home.getWindow().getDecorView();
        TextView card = Phone.shown(root, "每日打卡");
        assertNotNull(card);
        View row = card;
        while (row.findViewById(R.id.darkerView) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.darkerView).performClick();
        Phone.waitFor("the reward", () -> "我的金币+10".equals(ShadowToast.getTextOfLatestToast()));
        Phone.waitFor("the card goes", () -> Phone.shown(root, "每日打卡") == null);

        ActivityMyPoint points = drawer(home, R.id.pointGroup, ActivityMyPoint.class);
        TextView shown = points.findViewById(R.id.userPointNumberTextView);
        Phone.waitFor("the server's points", () -> shown.getText().toString().equals("可用金币：" + (before + 10)));

        // 60 coins bought with Alipay: the order is left unpaid and the points stay.
        points.findViewById(R.id.purchasePointTextView).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        RecyclerView methods = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        Phone.row(methods, 1).performClick();
        assertEquals("支付宝支付不可用，订单未支付", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals("可用金币：" + (before + 10), shown.getText().toString());
        assertEquals(before + 10, PresenterHolder.getPresenter().getCurrentPoint());
    }

    // The welcome gift the login brings opens over the course home; opened, its points show
    // in a dialog and on the drawer's point screen, and a later login brings no gift screen.
    @Test
    public void aNewUsersWelcomeGiftOpensOnTheCourseHomeAndAddsItsPoints() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        int before = PresenterHolder.getPresenter().getCurrentPoint();
        ActivityGifts gifts = Phone.open(ActivityGifts.class, CourseHome.gifts);
        assertEquals("新人礼包：50金币", ((TextView) gifts.findViewById(R.id.giftContentTextView)).getText().toString());
        gifts.findViewById(R.id.giftOpenButton).performClick();
        Phone.waitFor("the opened gift", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pointTextView) != null);
        Dialog opened = ShadowDialog.getLatestDialog();
        assertEquals("+50金币", text(opened, R.id.pointTextView));
        opened.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, gifts.findViewById(R.id.noneGroup).getVisibility());
        assertEquals(View.GONE, gifts.findViewById(R.id.giftGroup).getVisibility());
        View screen = gifts.getWindow().getDecorView();
        assertNull(Phone.shown(screen, "新人礼包：50金币"));
        assertNull(Phone.shown(screen, "打开礼物"));

        ActivityMyPoint points = drawer(home, R.id.pointGroup, ActivityMyPoint.class);
        TextView shown = points.findViewById(R.id.userPointNumberTextView);
        Phone.waitFor("the server's points", () -> shown.getText().toString().equals("可用金币：" + (before + 50)));

        ActivityController<ActivityLogin> again = Robolectric.buildActivity(ActivityLogin.class,
                CourseStartTest.courseEntry()).setup();
        ActivityMainU1 back = Phone.open(ActivityMainU1.class, CourseStartTest.opened(again.get()));
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    // A scene of 大家日本语1 shows 跟老师学, which opens its lesson group in ActivityVideoLearn,
    // episodes (a tap on the header unfolds them) and slides; a trial episode plays in
    // ActivityVideoFullscreen at the server's address, a locked one opens the package page (good
    // 100's name and price; its order stays unpaid). The drawer's 视频 opens the furthest unlocked
    // scene's group; a scene of N5考试基础词汇, which has no course, keeps 单词.
    @Test
    public void aScenesTeacherVideosOpenFromItsStageAndTheDrawer() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        ActivityStage stage = CourseHome.firstScene(home);
        TextView label = stage.findViewById(R.id.lessonTextView);
        assertEquals("跟老师学", label.getText().toString());
        label.performClick();
        Intent opened = shadowOf(stage).getNextStartedActivity();
        assertEquals(0, opened.getIntExtra(ActivityVideoLearn.VAL_GOOD_GROUP_INDEX, -1));
        ActivityVideoLearn learn = Phone.open(ActivityVideoLearn.class, opened);
        ShadowLooper.idleMainLooper();
        List<Fragment> tabs = learn.getSupportFragmentManager().getFragments();
        ListView slides = tabs.get(1).getView().findViewById(R.id.detailListView);
        assertEquals(2 + 3, slides.getAdapter().getCount());
        StickyListHeadersListView episodes = tabs.get(0).getView().findViewById(R.id.headerList);
        assertEquals(3, episodes.getAdapter().getCount());
        assertNull(Phone.shown(episodes, "问候与自我介绍"));
        tapHeader(episodes);
        for (String shown : new String[] {"问候与自我介绍", "06:12", "名词句：～は～です", "これ・それ・あれ"}) {
            assertNotNull(shown, Phone.shown(episodes, shown));
        }
        // The lock stands on the middle row of a group whose trial opens only its first episode.
        View locked = (View) Phone.shown(episodes, "名词句：～は～です").getParent();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.videoLockImageView).getVisibility());
        tapHeader(episodes);
        assertNull(Phone.shown(episodes, "问候与自我介绍"));
        tapHeader(episodes);
        episodes.getWrappedList().performItemClick(null, 2, 2);
        ActivityPackageDetail sale = Phone.open(ActivityPackageDetail.class, shadowOf(learn).getNextStartedActivity());
        assertFalse(sale.isFinishing());
        assertEquals("大家日本语1", sale.getSupportActionBar().getTitle().toString());
        assertEquals("398.00", ((TextView) sale.findViewById(R.id.priceTextView)).getText().toString());
        sale.findViewById(R.id.buyRightNowFrameLayout).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        assertEquals("确认支付", text(order, R.id.purchaseButton));
        order.findViewById(R.id.alipayButton_RelativeLayout).performClick();
        order.findViewById(R.id.purchaseButton).performClick();
        Phone.waitFor("the server's confirmation", () -> "支付宝支付不可用，订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PresenterHolder.getPresenter().hasGood(100));
        sale.onBackPressed();
        assertTrue(sale.isFinishing());
        episodes.getWrappedList().performItemClick(null, 0, 0);
        Phone.waitFor("the episode's address", () -> shadowOf(learn).peekNextStartedActivity() != null);
        Intent player = shadowOf(learn).getNextStartedActivity();
        assertEquals(ActivityVideoFullscreen.class.getName(), player.getComponent().getClassName());
        assertEquals("http://download.example/course_video/1101.zzv",
                player.getStringExtra("com.bradedex.zzplay.VAL_VIDEO_VDATA_URL"));
        ActivityVideoFullscreen playing = Phone.open(ActivityVideoFullscreen.class, player);
        assertFalse(playing.isFinishing());
        // The play bar shows over the video; replay and next only once an episode ends.
        assertNotNull(Phone.shown(playing.getWindow().getDecorView(), "选集"));
        assertNull(Phone.shown(playing.getWindow().getDecorView(), "重播"));

        home.findViewById(R.id.videoGroup).performClick();
        Intent shortcut = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityVideoLearn.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(0, shortcut.getIntExtra(ActivityVideoLearn.VAL_GOOD_GROUP_INDEX, -1));

        ActivityChooseBook chooser = drawer(home, R.id.changeBookGroup, ActivityChooseBook.class);
        for (int i = 0; i < chooser.bookList.getCount(); i++) {
            if (chooser.bookList.getName(i).equals("N5考试基础词汇")) {
                EventBus.getDefault().post(new EventModels.DataIndex(i));
            }
        }
        chooser.findViewById(R.id.chooseButton).performClick();
        stage = CourseHome.firstScene(home);
        assertEquals("单词", ((TextView) stage.findViewById(R.id.lessonTextView)).getText().toString());
    }

    // The sale page of a scene's course shows the teacher of the goods its package holds.
    @Test
    public void aCoursesSalePageShowsItsTeacher() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        Intent intent = new Intent(home, ActivityPackageDetail.class);
        intent.putExtra("com.bradedex.zzplay.VAL_PACKAGE_DETAIL_GOOD_ID", 100);
        ActivityPackageDetail sale = Phone.open(ActivityPackageDetail.class, intent);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.teacherCardView).getVisibility());
        assertEquals("sage", ((TextView) sale.findViewById(R.id.teacherNameTextView)).getText().toString());
    }

    // A swipe up on a course video's player raises the volume and shows it in percent, also
    // where the decimal separator is a comma.
    @Test
    public void aSwipeUpOnTheVideoPlayerShowsTheVolumeUnderACommaLocale() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        home.findViewById(R.id.videoGroup).performClick();
        ActivityVideoLearn learn = Phone.open(ActivityVideoLearn.class, shadowOf(home).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView episodes = learn.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.headerList);
        tapHeader(episodes);
        episodes.getWrappedList().performItemClick(null, 0, 0);
        Phone.waitFor("the episode's address", () -> shadowOf(learn).peekNextStartedActivity() != null);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityVideoFullscreen player = Phone.open(ActivityVideoFullscreen.class,
                    shadowOf(learn).getNextStartedActivity());
            View video = player.findViewById(R.id.videoView);
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
            assertTrue(player.findViewById(R.id.volume_speed_view).isShown());
            String shown = ((TextView) player.findViewById(R.id.volume_speed_text)).getText().toString();
            assertTrue(shown, shown.matches(" *\\d+%"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static void tapHeader(StickyListHeadersListView episodes) {
        ((View) Phone.shown(episodes, "第1～2课：初次见面，这是什么").getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The drawer's store lists the goods the course sells; one bought with Alipay after the
    // server confirms the order is left unpaid, and the user doesn't own it.
    @Test
    public void theStoreListsTheCourseGoodsAndAnAlipayOrderForOneStaysUnpaid() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        ActivityVideoPackage store = drawer(home, R.id.classGroup, ActivityVideoPackage.class);
        ListView goods = store.findViewById(R.id.videoPackage_listView);
        assertEquals(LessonGoodManager.GOOD_IDS.size(), goods.getAdapter().getCount());

        goods.getChildAt(1).findViewById(R.id.background_SimpleDraweeView).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("《新版标准日本语初级上》", text(detail, R.id.goodIncludeInfo_TextView));
        detail.findViewById(R.id.purchaseButton).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        assertEquals("新版标准日本语初级上", text(order, R.id.orderGoodName_TextView));
        assertEquals("¥398.00", text(order, R.id.orderGoodPrice_TextView));
        order.findViewById(R.id.purchaseButton).performClick();
        Phone.waitFor("the server's confirmation", () -> "支付宝支付不可用，订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PresenterHolder.getPresenter().hasGood(69));
        assertFalse(store.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The drawer's teacher review lists the user's reviewed voices from the server; a new user
    // who has sent none and not subscribed sees the empty state that offers the subscription.
    // Then logout from the drawer's settings closes the course for the login screen, where a login
    // opens the course again.
    @Test
    public void teacherReviewsEmptyStatePlaysTheSubscriptionsVideoThenLogoutReturnsToTheLoginScreen() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        // The course home, its quest card and its drawer show no view ids or placeholder words.
        Set<String> shown = new HashSet<>();
        LoginJobTest.texts(home.getWindow().getDecorView(), shown);
        assertTrue(shown.contains("每日剧场"));
        for (String text : shown) {
            assertFalse(text, text.matches("[a-z]+( [a-z]+)*\\d*|标题|标签|提示|时间|遮罩"));
        }
        ActivityTeacherReview review = drawer(home, R.id.teacherReviewGroup, ActivityTeacherReview.class);
        TextView remind = review.findViewById(R.id.remind_TextView);
        Phone.waitFor("the reviews", () -> remind.getText().toString().equals("还没有收到老师点评哦~"));
        assertEquals("立即订阅老师指导", ((TextView) review.findViewById(R.id.subscribe_button)).getText().toString());
        assertEquals(View.GONE, review.findViewById(R.id.teacherReview_listView).getVisibility());

        // The subscription's details play its introduction video, whose address the player
        // gets from the server.
        review.findViewById(R.id.subscribe_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.playVideo_linearLayout).performClick();
        Intent video = shadowOf(review).getNextStartedActivity();
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), video.getComponent().getClassName());
        Phone.open(ActivityDirectVideoFullscreen.class, video);
        Phone.waitFor("the video's address", () -> !AppPreferences.getValidCachedVdataUrl(3672).isEmpty());
        assertEquals("http://download.example/course_video/3672.zzv", AppPreferences.getValidCachedVdataUrl(3672));

        ActivitySettingList settings = drawer(home, R.id.settingGroup, ActivitySettingList.class);
        settings.findViewById(R.id.logoutButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("", PresenterHolder.getPresenter().getStoredEmail());
        assertTrue(home.isFinishing());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseStartTest.courseEntry().getComponent(), login.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

        // A login on that screen opens the course home again, not the theater.
        ActivityLogin again = Phone.open(ActivityLogin.class, login);
        LoginJobTest.type(again, R.id.passwordEditText, "secret7");
        LoginJobTest.click(again, R.id.actionPostiveButton);
        assertEquals(ActivityMainU1.class.getName(), CourseStartTest.opened(again).getComponent().getClassName());
    }
}
