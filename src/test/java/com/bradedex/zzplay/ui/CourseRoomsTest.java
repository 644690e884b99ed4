package com.bradedex.zzplay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.bradedex.play.module.AnswerSession;
import com.bradedex.play.module.Quest;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.Phone;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.module.handwriting.HandWritingTest;
import com.bradedex.zzplay.module.handwriting.HandWritingView;
import com.bradedex.zzplay.module.player.Player;
import com.bradedex.zzplay.module.player.PlayerService;
import com.bradedex.zzplay.ui.adapter.MatchChatListAdapter;
import com.bradedex.zzplay.ui.adapter.QuestAdapter;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.player.VocabListHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * The course's jobs from the course home (CourseHome.reach): the word book, the kana table
 * and handwriting, the talk rooms and the question page, each run to its result against the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CourseRoomsTest {
    @Rule
    public Phone.Server server = new Phone.Server();

    @Before
    public void startPhone() {
        shadowOf(Phone.start()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        // A new process: no book open and no presenter (with its quest list) from an earlier test.
        StudyHolder.disposeAll();
        PresenterHolder.releaseSync();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** Step `index` of the first quest card, once the quest list shows it. */
    private static Quest firstQuest() {
        return (Quest) PresenterHolder.getPresenter().getQuestList().get(0);
    }

    // The day's talk-room step opens ActivityTalkRoom; a voice held to record is posted to the
    // group, the step is paid, and the drawer's 每日剧场 then opens that group.
    @Test
    public void talkRoomPostsAVoiceCompletesItsStepAndTheDrawerReopensIt() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        CourseHome.tapStep(home, 2);
        Intent step = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTalkRoom.class.getName(), step.getComponent().getClassName());
        ActivityTalkRoom room = Phone.open(ActivityTalkRoom.class, step);

        Phone.microphone((short) 3000);
        Phone.holdToRecord(Phone.shown(room.getWindow().getDecorView(), "按住说话"));
        // The step is done and its reward paid by the server (StepCompleteTask).
        Phone.waitFor("the step paid", () -> firstQuest().getStepItemState(2) == 3);
        assertEquals(10, PresenterHolder.getPresenter().getPendingPoint());
        assertEquals("Q5000_talk_1", AppPreferences.getQuestTalkGroupName());

        AppPreferences.setHintShown(true, "hint_first_use_of_everyday_theater");
        home.findViewById(R.id.everydayTheaterGroup).performClick();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals("Q5000_talk_1", again.getStringExtra("com.bradedex.zzplay.VAL_TALK_GROUP_TAG"));
        ActivityTalkRoom reopened = Phone.open(ActivityTalkRoom.class, again);
        // The group's messages hold the voice just posted.
        RecyclerView messages = find(reopened.getWindow().getDecorView(), RecyclerView.class);
        Phone.waitFor("the posted voice", () -> messages.getAdapter().getItemCount() == 1);
    }

    // The day's match-talk step (24) opens ActivityTalkRoomDialog on lesson 1 of the app's
    // dialog data (v1_dajia1_dialog_data); the first role's lines recorded, uploaded and posted
    // mark the step, which is paid. Lesson 1's practice page (the stage's last page) opens the
    // same lesson's room.
    @Test
    public void aMatchTalkRoleRecordedAndPostedMarksItsStepAndThePracticePageOpensTheRoom() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        ActivityTalkRoomDialog room = matchRoom(home);
        assertEquals(4, ((ActivityTalkRoomDialog.RoomData) ReflectionHelpers.getField(room, "roomData")).lines.size());

        room.findViewById(R.id.startRolePlayView).performClick();
        // The role's first line shows in the chat, which fills the screen; no recording yet, so no timeout.
        View line = Phone.row(room.findViewById(R.id.chatListView), 0);
        assertTrue(line != null && line.isShown());
        assertTrue(Phone.shown(room.getWindow().getDecorView(), "录音超时") == null);
        View record = room.findViewById(R.id.recordActionButton);
        View next = room.findViewById(R.id.nextActionButton3);
        Phone.microphone((short) 3000);
        Phone.holdToRecord(record); // the first press shows how to record
        ShadowDialog.getLatestDialog().dismiss();
        ArrayList<?> uploaded = ReflectionHelpers.getField(room, "completedVoices");
        for (int takes = 1; takes <= 2; takes++) {
            Phone.holdToRecord(record); // 田中's line
            Phone.waitFor("the take kept", () -> ReflectionHelpers.getField(room, "stopAfterRecord"));
            next.performClick(); // sent, and リー's line follows
            int sent = takes;
            Phone.waitFor("the take uploaded", () -> uploaded.size() == sent);
            next.performClick();
        }
        // The role's last line done, the room posts its takes and marks the step, which is paid.
        Phone.waitFor("the step paid", () -> firstQuest().getStepItemState(7) == 3);

        // The practice page opens once the scene's last lesson is recited (here set on the book).
        NoteBook book = StudyHolder.getNoteBook();
        ArrayList<Integer> lessons = StudyHolder.studyProgress.getLessonIds(0);
        book.ScheduleSetTurn(book.LessonToIndex(lessons.get(lessons.size() - 1)), 1);
        ActivityStage stage = firstStage(home);
        ViewPager pages = stage.findViewById(R.id.stagePager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        pages.findViewWithTag("dialogPracticeChallengeBtnTag").performClick();
        ActivityTalkRoomDialog practice = Phone.open(ActivityTalkRoomDialog.class, shadowOf(stage).getNextStartedActivity());
        Phone.waitFor("the practice room's roles",
                () -> Phone.shown(practice.getWindow().getDecorView(), "点击开始扮演 “田中” ") != null);
    }

    // A sent take whose recording is gone is tapped in the match-talk room: the player cannot
    // open it, and the row is not left marked as playing.
    @Test
    public void aSentTakeWhoseFileIsGoneIsNotLeftPlaying() throws Exception {
        ActivityTalkRoomDialog room = matchRoom(CourseHome.reach());
        room.findViewById(R.id.startRolePlayView).performClick();
        View record = room.findViewById(R.id.recordActionButton);
        Phone.microphone((short) 3000);
        Phone.holdToRecord(record);
        ShadowDialog.getLatestDialog().dismiss();
        Phone.holdToRecord(record); // 田中's line
        Phone.waitFor("the take kept", () -> ReflectionHelpers.getField(room, "stopAfterRecord"));
        room.findViewById(R.id.nextActionButton3).performClick();
        ArrayList<?> uploaded = ReflectionHelpers.getField(room, "completedVoices");
        Phone.waitFor("the take uploaded", () -> uploaded.size() == 1);

        RecyclerView chat = room.findViewById(R.id.chatListView);
        MatchChatListAdapter adapter = (MatchChatListAdapter) chat.getAdapter();
        assertTrue(new File(adapter.getMessage(0).localVoicePath).delete());
        Phone.row(chat, 0).findViewById(R.id.msgContentGroup).performClick();
        assertEquals(-1, adapter.getPlayingPosition());
    }

    // Lesson 1's words (a scene on the quest list, its stage, 本关单词) are played in
    // ActivityPlayWords by PlayerService; a word picked there goes into the collect book, which the
    // drawer opens and plays.
    @Test
    public void aLessonsWordsPlayAndAPickedWordIsPlayedFromTheCollectBook() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        ActivityStage stage = lessonOptions(home);
        pick(0); // 本关单词
        // Robolectric starts no service on a bind: it hands the screen the binder registered here.
        IBinder binder = Robolectric.buildService(PlayerService.class).create().get().onBind(null);
        shadowOf(Phone.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Phone.app(), PlayerService.class), binder);
        Player player = ((PlayerService.PlayerBinder) binder).getPlayer();
        ActivityController<ActivityPlayWords> playing = Robolectric.buildActivity(ActivityPlayWords.class,
                shadowOf(stage).getNextStartedActivity()).setup();
        ActivityPlayWords play = playing.get();
        ListView words = play.findViewById(R.id.playWordsListView);
        String first = StudyHolder.getNoteBook().ReadWord(0);
        play.findViewById(R.id.playOrPauseActionButton).performClick();
        Phone.waitFor("the first word played", () -> first.equals(player.getCurrentWord()));

        words.getOnItemLongClickListener().onItemLongClick(words, null, 0, 0);
        ((ActionMode) ReflectionHelpers.getField(play, "actionMode")).getMenu()
                .performIdentifierAction(R.id.menu_add, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(NoteBookHolder.getNoteBook().WordExist(first));
        // Back to the course home: leaving the screen stops its playback.
        playing.pause().stop().destroy();

        home.findViewById(R.id.collectBookGroup).performClick();
        ActivityCollectBook collect = Phone.open(ActivityCollectBook.class, shadowOf(home).getNextStartedActivity());
        assertEquals(1, ((ListView) collect.findViewById(R.id.collectListView)).getAdapter().getCount());
        collect.findViewById(R.id.playOrPauseActionButton).performClick();
        Phone.waitFor("the collected word played", () -> player.isPlaying() && first.equals(player.getCurrentWord()));
    }

    // Lesson 1's simulated three-star challenge (its stage's 训练, 模拟闯关) asks its spelling on
    // the keyboard, whose help opens the kana table (ActivityFiftyYin); a tapped kana's voice is
    // fetched from the voice host and played.
    @Test
    public void aKanaTappedInTheTableFromTheKeyboardsHelpIsFetchedAndPlayed() throws Exception {
        ActivityStage stage = lessonOptions(CourseHome.reach());
        pick(2); // 模拟闯关
        pick(2); // 三星闯关（难度三）
        ActivityComplexChallenge challenge = Phone.open(ActivityComplexChallenge.class,
                shadowOf(stage).getNextStartedActivityForResult().intent);
        challenge.getSupportFragmentManager().findFragmentById(R.id.challengeArea).getView()
                .findViewById(R.id.help).findViewById(R.id.card_view).performClick();
        pick(1); // 假名查询（五十音图）
        ActivityFiftyYin table = Phone.open(ActivityFiftyYin.class,
                shadowOf(challenge).getNextStartedActivity());
        RecyclerView kana = table.findViewById(R.id.fiftyYinHeaderList);
        TextView a = Phone.row(kana, 1).findViewById(R.id.itemTextView_0);
        assertEquals("あ", a.getText().toString());
        // The phone plays any sound; Robolectric's player needs to be told so.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The question's own word is fetched first; the shared player takes no tap while a voice is on its way.
        Phone.waitFor("the question's voice",
                () -> !(Boolean) ReflectionHelpers.getField(VocabListHolder.getInstance(), "downloading"));
        a.performClick();
        Phone.waitFor("あ played", () -> {
            MediaPlayer player = ReflectionHelpers.getField(VocabListHolder.getInstance(), "player");
            return player != null && player.isPlaying();
        });
        assertEquals("あ|a", ReflectionHelpers.getField(VocabListHolder.getInstance(), "currentWord"));
        assertTrue(StudyHolder.getNoteBook().GetVocData("あ|a").length > 0);
        // The menu's 只显示片假名 leaves one line a row, the katakana.
        shadowOf(table).clickMenuItem(R.id.show_katakana_only);
        assertEquals("ア", CourseHome.text(Phone.row(kana, 1), R.id.itemTextView_0));
    }

    // The day's listen-and-write step opens the handwriting practice on its word's kana
    // (KanaDictionary over kana_list.json); い written on the pad is recognised and the step is done and paid.
    @Test
    public void aKanaWrittenOnThePadCompletesTheWritingStep() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        CourseHome.tapStep(home, 5);
        Dialog practice = ShadowDialog.getLatestDialog();
        HandWritingView pad = find(practice.getWindow().getDecorView(), HandWritingView.class);
        Phone.waitFor("the pad laid out", () -> pad.getWidth() > 0);
        int coins = PresenterHolder.getPresenter().getCurrentPoint();
        HandWritingTest.writeI(pad);
        Phone.waitFor("the step done", () -> firstQuest().getStepItemState(5) == 3);
        assertFalse(practice.isShowing());
        // The server pays the step the coins the toast tells of.
        assertEquals("我的金币+10，任务奖池+10", ShadowToast.getTextOfLatestToast());
        assertEquals(coins + 10, PresenterHolder.getPresenter().getCurrentPoint());
    }

    // The day's question page (the stand-in's page 3: a choice, a kana to fill in, a word read
    // aloud and uploaded) opens ActivityQuestionPageV2; answered and submitted from its last page,
    // it is graded by the server, which pays the step the grade point the app's toast tells of, and
    // the screen shows the score.
    @Test
    public void aQuestionPageAnsweredAndSubmittedIsGradedAndItsStepPaid() throws Exception {
        ActivityMainU1 home = CourseHome.reach();
        CourseHome.tapStep(home, 6);
        Phone.waitFor("the page fetched", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The page is handed the step's own submit requirement, not its page type.
        assertEquals("none", opened.getStringExtra("com.bradedex.zzplay.VAL_QUESTION_PAGE_SUBMIT_REQUIRE"));
        ActivityQuestionPageV2 page = Phone.open(ActivityQuestionPageV2.class, opened);
        View screen = page.getWindow().getDecorView();
        ViewPager pager = page.findViewById(R.id.questionPage_ViewPager);

        Phone.shown(screen, "初次见面").performClick();
        pager.setCurrentItem(1);
        // The kana question's correct answer shows only once the paper is graded.
        assertFalse(page.findViewById(R.id.correctAnswerContainer).isShown());
        find(screen, EditText.class).setText("せんせい");
        pager.setCurrentItem(2);
        Phone.microphone((short) 3000);
        Phone.holdToRecord(page.getSupportFragmentManager().getFragments().get(2).getView()
                .findViewById(R.id.recordActionButton));
        Phone.waitFor("the voice uploaded", () -> AnswerSession.getInstance().isAllAnswered());
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        int coins = PresenterHolder.getPresenter().getCurrentPoint();
        page.findViewById(R.id.submitButton).performClick();

        Phone.waitFor("the step done", () -> firstQuest().getStepItemState(6) == 3);
        assertEquals("试卷完成奖励\n我的金币+2，任务奖池+2", ShadowToast.getTextOfLatestToast());
        // The server pays the coins and the pool the toast tells of.
        assertEquals(coins + 2, PresenterHolder.getPresenter().getCurrentPoint());
        assertEquals(2, firstQuest().getRewardPool());
        // The screen goes back to the first page, graded; its last page holds the score.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(Phone.shown(screen, "总分2分，得分2分") != null);
        assertTrue(page.findViewById(R.id.correctAnswerContainer).isShown());
    }

    /** The day's match-talk room (step 7), its roles shown. The phone plays any sound and reads a
     * take's length; Robolectric's players are told so. */
    private static ActivityTalkRoomDialog matchRoom(ActivityMainU1 home) throws InterruptedException {
        CourseHome.tapStep(home, 7);
        ActivityTalkRoomDialog room = Phone.open(ActivityTalkRoomDialog.class, shadowOf(home).getNextStartedActivity());
        Phone.waitFor("the room's roles", () -> Phone.shown(room.getWindow().getDecorView(), "点击开始扮演 “田中” ") != null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "a take");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("a take"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        return room;
    }

    /** Lesson 1's stage, from the course home's first scene, with its 训练 options shown. */
    private static ActivityStage lessonOptions(ActivityMainU1 home) {
        ActivityStage stage = firstStage(home);
        stage.findViewById(R.id.stage_learn_btn).performClick();
        return stage;
    }

    /** Lesson 1's stage, from the course home's first scene. */
    private static ActivityStage firstStage(ActivityMainU1 home) {
        RecyclerView list = find(home.getWindow().getDecorView(), RecyclerView.class);
        Phone.row(list, ((QuestAdapter) list.getAdapter()).getMissionSectionEnd() + 1)
                .findViewById(R.id.circle_bg00).performClick();
        return Phone.open(ActivityStage.class, shadowOf(home).getNextStartedActivity());
    }

    /** Picks an item of the list dialog shown. */
    private static void pick(int item) {
        Phone.row(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), item).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
