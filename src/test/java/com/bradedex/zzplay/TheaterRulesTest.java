package com.bradedex.zzplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.DateFormat;

import com.bradedex.play.module.ParseResult;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.CustomCardUtil;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.ui.ActivitySearch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Rules of the app's core that the theater jobs rest on: work codes, share codes on the
 * clipboard, the validity of stored push cards and the home feed's stored days.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TheaterRulesTest {
    private QuestSyncPresenter presenter;

    @Before
    public void start() {
        Phone.start();
        presenter = PresenterHolder.getPresenter();
    }

    private static String day(int offset) {
        return (String) DateFormat.format("yyyyMMdd", new Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    // The work code a user copies from their profile names that user when typed in any case;
    // a code whose check part is wrong, or a short one, names no one.
    @Test
    public void workCodeNamesItsUserOnlyWithItsCheckPart() {
        for (int user : new int[]{1, 42, 9001}) {
            presenter.setStoredUserTag(String.valueOf(1000 + user));
            String code = presenter.getDisplayUserId();
            assertEquals(code, user, presenter.parseUserDisplayId(code));
            assertEquals(code, user, presenter.parseUserDisplayId(code.toLowerCase()));
            char check = code.charAt(code.length() - 5);
            String forged = code.substring(0, code.length() - 5) + (check == '0' ? '1' : '0') + code.substring(code.length() - 4);
            assertEquals(forged, 0, presenter.parseUserDisplayId(forged));
        }
        assertEquals(0, presenter.parseUserDisplayId("ZP12345"));
    }

    // A share code is taken from the clipboard whole or out of a longer text; other prefixes and
    // cut-off codes are not.
    @Test
    public void shareCodeIsFoundOnTheClipboard() {
        ActivitySearch screen = Robolectric.buildActivity(ActivitySearch.class).get();
        String[][] cases = {
                {"ZZM2X7KP9Q", "ZZM2X7KP9Q"},
                {"快来和我一起配音 ZZP8HJ3K2LM 复制打开", "ZZP8HJ3K2L"},
                {"看我的视频ZZVAB12CD3", "ZZVAB12CD3"},
                {"ZZX1234567", ""},
                {"最后ZZP12", ""},
        };
        for (String[] c : cases) {
            AppUtil.copyToClipboard(c[0]);
            assertEquals(c[0], c[1], screen.extractShareCode());
        }
    }

    // Stored push cards come back only while their last valid day has not passed (the day itself
    // still counts) and only for the kinds the home list shows.
    @Test
    public void storedPushCardsKeepOnlyValidShownKinds() throws Exception {
        String[][] cards = {
                {"today", "web_page", day(0)},
                {"yesterday", "misc_info", day(-1)},
                {"next-week", "weixin_class", day(7)},
                {"no-day", "sale", ""},
                {"unknown-kind", "poster", day(7)},
        };
        for (String[] c : cards) {
            JSONObject extra = new JSONObject().put("last_valid_day", c[2]);
            CustomCardUtil.saveCustomItem(new JSONObject().put("card_tag", c[0]).put("card_type", c[1])
                    .put("main_title", "t-" + c[0]).put("extraData", extra));
        }
        List<String> kept = new ArrayList<>();
        for (ParseResult item : CustomCardUtil.loadCustomItems()) {
            kept.add(item.detail + "/" + item.text);
        }
        assertEquals(Arrays.asList("next-week/t-next-week", "today/t-today"), kept);
    }

    // The home feed asks only for the recent days it holds no plays of (across a month's start),
    // and what one user stored is not another's.
    @Test
    public void homeFeedAsksOnlyForDaysItHasNotStored() {
        presenter.setStoredUserTag("1007");
        PlayRecord record = new PlayRecord();
        record.setPlayId(101);
        record.setTimestamp("20250228");
        DataRepository.saveHomePage(record);

        assertEquals(Arrays.asList("20250223", "20250224", "20250225", "20250226", "20250227"),
                new ArrayList<>(PlayPresenter.buildEventUrls("20250301", "http://d.example/").keySet()));
        assertEquals("http://d.example/event_20250227.dat",
                PlayPresenter.buildEventUrls("20250301", "http://d.example/").get("20250227"));
        assertEquals(101, DataRepository.getHomePagesByTimestamp("20250228").get(0).getPlayId());

        presenter.setStoredUserTag("1008");
        assertNull(DataRepository.getHomePagesByTimestamp("20250228"));
        assertEquals(6, PlayPresenter.buildEventUrls("20250301", "http://d.example/").size());
    }
}
