package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * The course's jobs the drawer of the course home opens (J21 a course video's address, J22 the store,
 * J23 teacher review, J24 points), from the quest list a new user reaches, against the stand-in server.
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

    // J24: the quest list's daily check-in card claims today's reward from the server, which the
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

    // J22: the drawer's store lists the goods the course sells; one bought with Alipay after the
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

    // J23: the drawer's teacher review lists the user's reviewed voices from the server; a new user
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

        // J21: the subscription's details play its introduction video, whose address the player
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
