package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.ServerApi;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.zzplay.ui.adapter.PlayChatListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The dubbing room against the stand-in server: a role dubbed and sent from a home card, and the
 * rules of its uploads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PlayRoomTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void start() {
        shadowOf(Phone.start()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppPreferences.setGlobalHintShown(true, "hint_user_agreement");
        CiDaoApplication.initServices();
        assertTrue(ServerApi.registerAccount("sora@mail.example", "secret", "Sora"));
        assertTrue(Phone.login("sora@mail.example", "secret"));
        Phone.microphone((short) 1000);
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** Waits for the room openPlayRoom starts, and its messages. */
    private static ActivityPlayRoom room(BaseActivity from) throws InterruptedException {
        Phone.waitFor("the room", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityPlayRoom.class.getName(), intent.getComponent().getClassName());
        ActivityPlayRoom room = Phone.open(ActivityPlayRoom.class, intent);
        Phone.waitFor("the room's messages", () -> room.findViewById(R.id.sendButton).isEnabled());
        return room;
    }

    /** The room of a play the stand-in serves, opened as a card opens it. */
    private static ActivityPlayRoom room(int playId) throws Exception {
        JSONObject play = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/plays/" + playId + "/play.json").toPath()), StandardCharsets.UTF_8));
        PlayData data = new PlayData(null, playId, play.getString("play_key"), "{}", "");
        ActivitySearch from = Phone.open(ActivitySearch.class, null);
        from.openPlayRoomWithShare(data, null, null);
        return room(from);
    }

    /** Picks the first role and records each of its lines; returns how many. */
    private static int dubFirstRole(ActivityPlayRoom room) throws InterruptedException {
        Phone.row(room.findViewById(R.id.roleRecyclerView), 0).performClick();
        PlayChatListAdapter chat = (PlayChatListAdapter) ((RecyclerView) room.findViewById(R.id.chatRecyclerView)).getAdapter();
        int lines = 0;
        for (int i = 1; i < chat.getItemCount(); i++) {
            lines += chat.isVisibleAt(i) ? 0 : 1;
        }
        for (int i = 0; i < lines; i++) {
            Phone.holdToRecord(room.findViewById(R.id.recordButton));
        }
        return lines;
    }

    /** The stand-in's stored work of this play, or null. */
    private JSONObject work(int playId) {
        try {
            File state = new File(server.store(), "state.json");
            JSONArray msgs = state.exists() ? new JSONObject(new String(Files.readAllBytes(state.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("msgs") : new JSONArray();
            for (int i = 0; i < msgs.length(); i++) {
                if (msgs.getJSONObject(i).getInt("play_id") == playId) {
                    return msgs.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The voice the stand-in holds for a line of a work. */
    private byte[] voice(JSONObject work, int line) throws Exception {
        String url = AppUtil.buildGroupVoiceUrl(work.getInt("user_id"), work.getInt("voice_id"), line);
        File file = new File(server.store(), "uploads" + url.substring(url.indexOf("/base/")));
        assertTrue(file.getPath(), file.isFile());
        return Files.readAllBytes(file.toPath());
    }

    private static String take(int playId, int line) {
        return String.format("%splay-%d-%d.mp3", AppUtil.getVoiceDir(), playId, line);
    }

    // A home card opens its play; the user picks a role, records its lines and sends: the
    // stand-in holds the work with each line's voice, "mine" lists it, and its video is made and
    // can be shared.
    @Test
    public void homeCardToDubbedWorkInMine() throws Exception {
        MainActivity main = Phone.open(MainActivity.class, null);
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        View[] card = new View[1];
        Phone.waitFor("a play card", () -> {
            for (int i = 0; i < cards.getAdapter().getItemCount() && card[0] == null; i++) {
                View row = Phone.row(cards, i);
                TextView title = row == null ? null : row.findViewById(R.id.tv_title);
                card[0] = title != null && title.length() > 0 ? row : null;
            }
            return card[0] != null;
        });
        card[0].performClick();
        ActivityPlayRoom room = room(main);
        int playId = room.getIntent().<PlayData>getParcelableExtra(ActivityPlayRoom.VAL_PLAY_DATA).getPlayId();
        int lines = dubFirstRole(room);
        assertTrue(lines > 0);
        room.findViewById(R.id.sendButton).performClick();
        Phone.waitFor("the sent work", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject work = work(playId);
        assertEquals(PresenterHolder.getPresenter().getUserNumber(), work.getInt("user_id"));
        assertEquals(4, work.getInt("type"));
        JSONArray voices = new JSONObject(work.getString("data")).getJSONArray("voice_list");
        assertEquals(lines, voices.length());
        for (int i = 0; i < voices.length(); i++) {
            int line = voices.getJSONArray(i).getInt(0);
            assertArrayEquals(Files.readAllBytes(new File(take(playId, line)).toPath()), voice(work, line));
        }
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                RecyclerView mine = fragment.getView().findViewById(R.id.mine_listview);
                Phone.waitFor("the work in mine", () -> mine.getAdapter().getItemCount() == 1);
                assertEquals(View.VISIBLE, mine.getVisibility());
            }
        }

        // The video of the work, made with the machine's ffmpeg, goes to the share screen.
        room.findViewById(R.id.videoButton).performClick();
        Phone.waitFor("the video", () -> shadowOf(room).peekNextStartedActivity() != null);
        Intent share = shadowOf(room).getNextStartedActivity();
        assertEquals(ActivityVideoShare.class.getName(), share.getComponent().getClassName());
        VideoShareInfo video = share.getParcelableExtra("com.bradedex.zzplay.VAL_SHARE_VIDEO_INFO");
        assertTrue(new File(video.getPlayableUrl()).length() > 0);

        // Sharing it to a platform the app has no keys for uploads it and then fails, said as such.
        ActivityVideoShare shareScreen = Phone.open(ActivityVideoShare.class, share);
        shareScreen.findViewById(R.id.wechatGroup).performClick();
        Phone.waitFor("the share's end", () -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    // A line whose upload fails shows its error row and the work isn't sent; a tap on the row sends
    // it once the upload place takes files again.
    @Test
    public void failedLineUploadShowsTheErrorRowAndIsSentAgain() throws Exception {
        ActivityPlayRoom room = room(102);
        dubFirstRole(room);
        // A file where the stand-in keeps the voices: it can't store them and answers 500.
        File voices = new File(server.store(), "uploads/base");
        voices.getParentFile().mkdirs();
        assertTrue(voices.createNewFile());
        room.findViewById(R.id.sendButton).performClick();
        RecyclerView chat = room.findViewById(R.id.chatRecyclerView);
        View[] error = new View[1];
        Phone.waitFor("the error row", () -> {
            for (int i = 1; i < chat.getAdapter().getItemCount() && error[0] == null; i++) {
                View row = Phone.row(chat, i);
                error[0] = row != null && row.findViewById(R.id.msgSendErrorContainer).getVisibility() == View.VISIBLE
                        ? row.findViewById(R.id.msgSendErrorContainer) : null;
            }
            return error[0] != null;
        });
        assertNull(work(102));

        assertTrue(voices.delete());
        error[0].performClick();
        Phone.waitFor("the sent work", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(work(102));
        assertEquals(View.GONE, error[0].getVisibility());
    }

    // A line recorded again after a send replaces the first take in the work, under a new voice
    // URL: the other lines go up under it too, and the first take's URL still holds the old voice.
    @Test
    public void lineRecordedAgainReplacesTheFirstTakeUnderANewVoiceUrl() throws Exception {
        ActivityPlayRoom room = room(102);
        dubFirstRole(room);
        room.findViewById(R.id.sendButton).performClick();
        Phone.waitFor("the first send", () -> work(102) != null);
        JSONObject first = work(102);
        byte[] firstTake = voice(first, 0);

        Phone.microphone((short) 3000);
        Phone.holdToRecord(room.findViewById(R.id.recordButton));
        room.findViewById(R.id.sendButton).performClick();
        int firstVoice = first.getInt("voice_id");
        Phone.waitFor("the second send", () -> work(102).optInt("voice_id") != firstVoice);

        JSONObject second = work(102);
        assertEquals(first.getInt("id"), second.getInt("id"));
        assertNotEquals(firstVoice, second.getInt("voice_id"));
        assertFalse(Arrays.equals(firstTake, voice(second, 0)));
        assertArrayEquals(Files.readAllBytes(new File(take(102, 0)).toPath()), voice(second, 0));
        assertArrayEquals(voice(first, 2), voice(second, 2));
        assertArrayEquals(firstTake, voice(first, 0));
    }

    // The maker's own page lists the work; two such pages open at once, one over the other, list
    // it once each.
    @Test
    public void twoOpenPagesOfTheMakerEachListTheWorkOnce() throws Exception {
        ActivityPlayRoom room = room(102);
        dubFirstRole(room);
        room.findViewById(R.id.sendButton).performClick();
        Phone.waitFor("the sent work", () -> work(102) != null);
        Intent page = new Intent(Phone.app(), OthersActivity.class)
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", String.valueOf(PresenterHolder.getPresenter().getUserNumber()))
                .putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", "0");
        RecyclerView below = Phone.open(OthersActivity.class, page).findViewById(R.id.mine_listview);
        Phone.waitFor("the work below", () -> below.getAdapter().getItemCount() == 1);
        RecyclerView above = Phone.open(OthersActivity.class, page).findViewById(R.id.mine_listview);
        Phone.waitFor("the work above", () -> above.getAdapter().getItemCount() == 1);
        assertEquals(1, below.getAdapter().getItemCount());
    }

    // A press the screen takes back (the gesture is cancelled) starts no take when the long-press
    // time has passed.
    @Test
    public void aCancelledPressStartsNoRecording() throws Exception {
        ActivityPlayRoom room = room(102);
        Phone.row(room.findViewById(R.id.roleRecyclerView), 0).performClick();
        View button = room.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, room.findViewById(R.id.recordHintView).getVisibility());
    }
}
