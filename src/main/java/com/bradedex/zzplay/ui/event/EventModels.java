/*
 * Defines many small static nested classes that only carry values and have no behaviour beyond
 * assignment. Most take their values through a constructor into public fields, many of them final.
 * The rest are empty classes with no state, so their type is the only information they hold.
 * References such as lists, maps, sets, arrays, bitmaps and JSON objects are stored as passed, not
 * copied, so later changes by whoever built the object are seen by anyone holding it. Several
 * classes repeat the same fields under different names, yet each is a distinct type that cannot
 * stand in for another.
 */
package com.bradedex.zzplay.ui.event;

import android.graphics.Bitmap;

import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.model.GroupMessageItem;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.zzplay.model.UserProfile;
import com.bradedex.zzplay.model.VideoShareInfo;
import com.bradedex.playback.module.media.ResourcePackage;
import com.bradedex.zzplay.module.social.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, and every nested class is
 * static, so each can be created without an EventModels instance.
 */
public class EventModels {

    /**
     * Both ids are final, so a PlayMessageId keeps the pair it was built with; the constructor
     * takes playId first, then msgId.
     */
    public static class PlayMessageId {
        public final int playId;
        public final int msgId;

        public PlayMessageId(int playId,int msgId) {
            this.playId = playId;
            this.msgId = msgId;
        }
    }
    /**
     * The constructor takes pointX, pointY, topY and bottomY in that order; all four are floats,
     * so a call with two of them swapped still compiles and is stored as given.
     */
    public static class BreakPoint {
        public final int position;
        public final int breakBlockIndex;
        public final float pointX;
        public final float pointY;
        public final float topY;
        public final float bottomY;

        public BreakPoint(int position,int breakBlockIndex,float pointX , float pointY,float topY,float bottomY) {
            this.position = position;
            this.breakBlockIndex = breakBlockIndex;
            this.pointX = pointX;
            this.pointY = pointY;
            this.topY = topY;
            this.bottomY = bottomY;
        }
    }
    /**
     * PlaySkipEvent and SkipEvent are both empty, so only their class tells them apart.
     */
    public static class PlaySkipEvent{}
    public static class SkipEvent{}
    /**
     * The initialisers of 0 are always replaced, since the only constructor assigns both counts.
     * Nothing checks that successCount is at most totalCount or that either is non-negative: new
     * ScoreCount(3, 5) holds 3 of 5, and new ScoreCount(6, 5) is stored as is.
     */
    public static class ScoreCount {
        public int successCount = 0;
        public int totalCount = 0;

        public ScoreCount(int successCount,int totalCount) {
            this.successCount = successCount;
            this.totalCount = totalCount;
        }
    }
    /**
     * The default of true is never seen, because the only constructor assigns valid; the field
     * stays writable afterwards.
     */
    public static class ValidFlag {
        public boolean valid = true;

        public ValidFlag(boolean valid)  {
            this.valid = valid;
        }
    }

    public static class ReloadEvent {
    }
    /**
     * The item field is mutable and is not checked for null.
     */
    public static class GroupItemHolder {
        public GroupMessageItem item;

        public GroupItemHolder(GroupMessageItem item) {
            this.item = item;
        }
    }
    /**
     * TYPE_FIRST is 0 and TYPE_SECOND is 1, but page is a plain int and the constructor accepts
     * any value, so nothing holds callers to those two.
     */
    public static class PageHolder {
        public static final int TYPE_FIRST = 0;
        public static final int TYPE_SECOND = 1;

        public int page;

        public PageHolder(int page) {
            this.page = page;
        }
    }
    public static class VideoShareHolder {
        public VideoShareInfo videoShareInfo;

        public VideoShareHolder(VideoShareInfo videoShare) {
            this.videoShareInfo = videoShare;
        }
    }
    /**
     * The explicit empty constructor behaves the same as the default one Java would supply.
     */
    public static class ShareEmptyEvent {

        public ShareEmptyEvent() {

        }
    }
    /**
     * ACTION_PLAY is 1 and ACTION_PAUSE is 2. Action is not validated, so 0 or any other int
     * passes through and receivers must allow for codes outside these two.
     */
    public static class ActionEvent {
        public static final int ACTION_PLAY = 1;
        public static final int ACTION_PAUSE = 2;
        public int action;

        public ActionEvent(int action) {
            this.action = action;
        }
    }
    public static class PackageHolder {
        public ResourcePackage resourcePackage;

        public PackageHolder(ResourcePackage resourcePackage) {
            this.resourcePackage = resourcePackage;
        }
    }
    /**
     * success is independent of loadType, so a pairing such as EVENT_ERROR with success true is
     * not ruled out here.
     */
    public static class LikeResultEvent {
        /**
         * The three load types are 1, 2 and 3. They arrive as the constructor's code argument and
         * are stored in loadType unchecked.
         */
        public static final int EVENT_LOAD = 1;
        public static final int EVENT_UPDATE = 2;
        public static final int EVENT_ERROR = 3;
        public int loadType;
        public boolean success;
        public List<VideoShareInfo> shareList;
        public Map<Integer, Integer> likeInfoMap;

        /**
         * Leaves likeInfoMap null, so readers must check the map before use.
         */
        public LikeResultEvent(boolean success, int code, List<VideoShareInfo> videos) {
            this(success, code, videos, null);
        }

        /**
         * Stores the list and map references directly, so changes the sender makes to either after
         * posting are visible through this object.
         */
        public LikeResultEvent(boolean success, int code, List<VideoShareInfo> videos, Map<Integer, Integer> likeInfo) {
            this.success = success;
            this.loadType = code;
            this.shareList = videos;
            this.likeInfoMap = likeInfo;
        }
    }
    /**
     * Carries no load type, unlike LikeResultEvent, so success and the list are the only ways to
     * tell one result from another.
     */
    public static class VideoListResult {
        public boolean success;
        public List<VideoShareInfo> shareList;

        public VideoListResult(boolean success, List<VideoShareInfo> videos) {
            this.success = success;
            this.shareList = videos;
        }
    }
    /**
     * Only the codes 1 and 3 are named here, and eventCode accepts any int; messages must be an
     * ArrayList, not just any List.
     */
    public static class GroupMessageResult {
        public static final int EVENT_INIT = 1;
        public static final int EVENT_LAST = 3;
        public int eventCode;
        public ArrayList<GroupMessageItem> messages;

        public GroupMessageResult(int eventCode, ArrayList<GroupMessageItem> messages) {
            this.eventCode = eventCode;
            this.messages = messages;
        }
    }
    /**
     * The wildcard lets a list of any UserInfoData subtype be passed. Through this field the list
     * accepts no new elements except null, though elements can still be read as UserInfoData.
     */
    public static class UserListHolder {
        public List<? extends UserInfoData> users;

        public UserListHolder(List<? extends UserInfoData> users) {
            this.users = users;
        }
    }
    /**
     * The field is declared with a wildcard, but the constructor takes exactly List<UserInfoData>,
     * so passing a list of a subtype does not compile here. UserListHolder accepts such lists.
     */
    public static class UserInfoList{
        public List<? extends UserInfoData> users;

        public UserInfoList(List<UserInfoData> users) {
            this.users = users;
        }
    }
    /**
     * The codes are 1 for start and 3 for end; PlayMessageLoadResult declares the same values but
     * is a separate type.
     */
    public static class PlayMessageResult {
        public static final int EVENT_START = 1;
        public static final int EVENT_END = 3;
        public int eventCode;
        public List<PlayDataBundle> playMessages;

        public PlayMessageResult(int eventCode, List<PlayDataBundle> playMessages) {
            this.eventCode = eventCode;
            this.playMessages = playMessages;
        }
    }
    /**
     * None of the three references is checked, so any may be null. The constructor's myInfoModel
     * and extra parameters are stored in myInfo and extraMessages.
     */
    public static class MessageSyncResult {
        public UserProfile myInfo;
        public List<PlayDataBundle> messages;
        public List<PlayDataBundle> extraMessages;

        public MessageSyncResult(UserProfile myInfoModel, List<PlayDataBundle> messages, List<PlayDataBundle> extra) {
            myInfo = myInfoModel;
            this.messages = messages;
            this.extraMessages = extra;
        }

    }
    public static class PlayMessageLoadResult {
        public static final int EVENT_START = 1;
        public static final int EVENT_END = 3;
        public int eventCode;
        public List<PlayDataBundle> playMessages;

        public PlayMessageLoadResult(int eventCode, List<PlayDataBundle> playMessages) {
            this.eventCode = eventCode;
            this.playMessages = playMessages;
        }
    }
    /**
     * Here EVENT_END is 2 and EVENT_ERROR is 3, so the value 3 means an error in this class but
     * the end in PlayMessageResult and PlayMessageLoadResult. Compare eventCode only against the
     * constants of the class that carries it.
     */
    public static class PlayMessageUpdate {
        public static final int EVENT_START = 1;
        public static final int EVENT_END = 2;
        public static final int EVENT_ERROR = 3;
        public int eventCode;
        public List<PlayDataBundle> playMessages;

        public PlayMessageUpdate(int eventCode, List<PlayDataBundle> playMessages) {
            this.eventCode = eventCode;
            this.playMessages = playMessages;
        }
    }
    /**
     * Uses the same numbering as PlayMessageUpdate: 1 start, 2 end, 3 error.
     */
    public static class PlayMessageRefresh {
        public static final int EVENT_START = 1;
        public static final int EVENT_END = 2;
        public static final int EVENT_ERROR = 3;
        public int eventCode;
        public List<PlayDataBundle> playMessages;

        public PlayMessageRefresh(int eventCode, List<PlayDataBundle> playMessages) {
            this.eventCode = eventCode;
            this.playMessages = playMessages;
        }
    }
    public static class PlayMessageList {
        public List<PlayDataBundle> playMessages;

        public PlayMessageList(List<PlayDataBundle> playMessages) {
            this.playMessages = playMessages;
        }
    }
    /**
     * PlayMessageHolder and PlayMessageBox hold the same single mutable PlayDataBundle field but
     * are different types.
     */
    public static class PlayMessageHolder {
        public PlayDataBundle playMessage;

        public PlayMessageHolder(PlayDataBundle playMessage){
            this.playMessage = playMessage;
        }
    }
    /**
     * The id is mutable, unlike the final ids in IdResult and IdNotice.
     */
    public static class IdHolder {
        public int id;

        public IdHolder(int id) {
            this.id = id;
        }
    }
    public static class HomePageHolder {
        public PlayRecord homePageData;

        public HomePageHolder(PlayRecord homePageData) {
            this.homePageData = homePageData;
        }
    }
    public static class PlayMessageBox {
        public PlayDataBundle playMessage;

        public PlayMessageBox(PlayDataBundle playMessage) {
            this.playMessage = playMessage;
        }
    }

    /**
     * Has no constructor, so a new instance starts with code 0, index 0, text null and active
     * false until the sender fills the public fields.
     */
    public static class ReviewRecord {
        public int code = 0;
        public int index = 0;
        public String text = null;
        public boolean active;
    }

    /**
     * Also has no constructor: code and index start at 0, title and body at null, and active at
     * false.
     */
    public static class TextRecord {
        public int code = 0;
        public int index = 0;
        public String title = null;
        public String body = null;
        public boolean active;
    }

    /**
     * The -1 initialiser is always replaced, because the only constructor assigns index.
     */
    public static class ItemIndex{
        public int index = -1;

        public ItemIndex (int index) {
            this.index = index;
        }
    }

    public static class PageId {
        public final int pageId;

        public PageId(int pageId) {
            this.pageId = pageId;
        }
    }

    /**
     * The no-argument constructor leaves index at -1, so -1 marks an instance built without an
     * index.
     */
    public static class SelectionIndex{
        public int index = -1;

        public SelectionIndex() {}

        public SelectionIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Same rule as SelectionIndex: only the no-argument constructor leaves index at -1.
     */
    public static class ChoiceIndex{
        public int index = -1;

        public ChoiceIndex() {}

        public ChoiceIndex(int index) {
            this.index = index;
        }
    }

    public static class NoopEvent {}

    /**
     * The -1 default never survives construction, since the only constructor sets questionIndex.
     */
    public static class QuestionIndex{
        public int questionIndex = -1;

        public QuestionIndex(int questionIndex) {
            this.questionIndex = questionIndex;
        }
    }

    /**
     * Without a constructor, both indices start at -1 and text at null. Nothing requires
     * startIndex to be at most endIndex.
     */
    public static class AnswerState{
        public int startIndex = -1;
        public int endIndex = -1;
        public String text;
    }

    /**
     * Both bounds stay -1 until assigned, and no ordering between them is checked.
     */
    public static class RangeHolder {
        public int startIndex = -1;
        public int endIndex = -1;
    }

    /**
     * The null initialiser is overwritten by the constructor argument, which may itself be null.
     */
    public static class JsonHolder {
        public JSONObject json = null;

        public JsonHolder(JSONObject json) {
            this.json = json;
        }
    }

    /**
     * Both constructors leave text as a non-null empty string. The one-argument form also leaves
     * position at -1, so new ItemTypeHolder(2) gives type 2, position -1.
     */
    public static class ItemTypeHolder{
        public int type = -1;
        public String text = "";
        public int position = -1;

        public ItemTypeHolder(int type) {
            this.type = type;
        }

        public ItemTypeHolder(int type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    /**
     * Has no constructor: type starts at -1, the three strings start empty rather than null, and
     * json starts null.
     */
    public static class ItemDetail{
        public int type = -1;
        public String title = "";
        public String subtitle = "";
        public String note = "";
        public JSONObject json = null;
    }

    /**
     * Only type comes from the constructor; title and note start empty and json starts null.
     */
    public static class TypedPayload{
        public int type;
        public String title = "";
        public JSONObject json = null;
        public String note = "";

        public TypedPayload(int type) {
            this.type = type;
        }
    }

    public static class SceneIndexHolder{
        public final int sceneIndex;

        public SceneIndexHolder(int sceneIdx) {
            this.sceneIndex = sceneIdx;
        }
    }

    /**
     * Neither string is checked, so either may be null.
     */
    public static class KanaPair {
        public final String kana;
        public final String romaji;

        public KanaPair(String kana, String romaji) {
            this.kana = kana;
            this.romaji = romaji;
        }
    }

    public static class ExitMarker {
    }

    public static class ResumeMarker {
    }

    public static class CancelMarker {
    }

    /**
     * The constructor takes id, then errorCode; both are ints, so swapped arguments still compile.
     */
    public static class ErrorResult {
        public final int id;
        public final int errorCode;

        public ErrorResult(int id, int errorCode) {
            this.id = id;
            this.errorCode = errorCode;
        }
    }

    /**
     * IdResult and IdNotice share one final int field but are separate types.
     */
    public static class IdResult {
        public final int id;

        public IdResult(int id) {
            this.id = id;
        }
    }

    public static class IdNotice {
        public final int id;

        public IdNotice(int id) {
            this.id = id;
        }
    }

    /**
     * Unlike JsonHolder, the field has no initialiser, but the only constructor sets it anyway.
     */
    public static class JsonPayload {
        public JSONObject json;

        public JsonPayload(JSONObject json) {
            this.json = json;
        }
    }

    public static class RefreshMarker {
    }

    public static class IndexEvent {
        public final int index;

        public IndexEvent(int index) {
            this.index = index;
        }
    }

    public static class SuccessEvent {
        public final boolean success;

        public SuccessEvent(boolean success) {
            this.success = success;
        }
    }

    public static class ViewMarker {
    }

    public static class DetachMarker {
    }

    /**
     * PlayCodeEvent, PauseCodeEvent and StopCodeEvent each carry one final int code and differ
     * only by type, so the class is what tells them apart.
     */
    public static class PlayCodeEvent {
        public final int code;

        public PlayCodeEvent(int code) {
            this.code = code;
        }
    }

    public static class PauseCodeEvent {
        public final int code;

        public PauseCodeEvent(int code) {
            this.code = code;
        }
    }

    public static class StopCodeEvent {
        public final int code;

        public StopCodeEvent(int code) {
            this.code = code;
        }
    }

    /**
     * Arguments come in the order code, duration, currentPosition, all unchecked ints. A
     * currentPosition above duration, or negative values, are stored as given, and a receiver
     * dividing by duration must guard against 0.
     */
    public static class PlayProgress {
        public final int code;
        public final int duration;
        public final int currentPosition;

        public PlayProgress(int code, int duration, int currentPosition) {
            this.code = code;
            this.duration = duration;
            this.currentPosition = currentPosition;
        }
    }

    public static class UrlHolder {
        public final String url;

        public UrlHolder(String url) {
            this.url = url;
        }
    }

    public static class VersionFlag {
        public final boolean flag;

        public VersionFlag(boolean exitNewVersionTag) {
            this.flag = exitNewVersionTag;
        }
    }

    /**
     * The tag set is kept by reference, so the final field fixes which set is held but not its
     * contents.
     */
    public static class AliasTags {
        public final String alias;
        public final Set<String> tags;

        public AliasTags(String alias, Set<String> tags) {
            this.alias = alias;
            this.tags = tags;
        }
    }

    /**
     * The item here can be reassigned, whereas GroupItemRef holds the same type in a final field.
     */
    public static class GroupItemBox {
        public GroupMessageItem item;

        public GroupItemBox(GroupMessageItem item) {
            this.item = item;
        }
    }

    public static class NameHolder {
        public final String name;

        public NameHolder(String name) {
            this.name = name;
        }
    }

    public static class GroupItemRef {
        public final GroupMessageItem item;

        public GroupItemRef(GroupMessageItem item) {
            this.item = item;
        }
    }

    /**
     * The field is final, but the JSONObject it points to can still be changed by anyone holding
     * it.
     */
    public static class ExtrasHolder {
        public final JSONObject extras;

        public ExtrasHolder(JSONObject extrasJson) {
            this.extras = extrasJson;
        }
    }

    public static class LoadMarker {
    }

    public static class FlushMarker {
    }

    public static class DismissMarker {
    }

    public static class ResetMarker {
    }

    public static class HoldMarker {
    }

    /**
     * PositionIndex, PositionPair, PositionIndexB and PositionIndexC have identical fields and the
     * same constructor order, position then index. They are still distinct types, so an instance
     * of one is never an instance of another.
     */
    public static class PositionIndex {
        public final int position;
        public final int index;

        public PositionIndex(int position, int index) {
            this.position = position;
            this.index = index;
        }
    }

    /**
     * The constructor takes position first, then type; both are ints, so swapping them still
     * compiles.
     */
    public static class PositionType {
        public final int position;
        public final int type;

        public PositionType(int position, int type) {
            this.position = position;
            this.type = type;
        }
    }

    /**
     * Both fields are final references; the Bitmap is held as passed, not copied.
     */
    public static class ShareImage {
        public final Utils.UMAdapt.SHARE_MEDIA media;
        public final Bitmap bitmap;

        public ShareImage(Utils.UMAdapt.SHARE_MEDIA media, Bitmap bitmap) {
            this.media = media;
            this.bitmap = bitmap;
        }
    }

    /**
     * The one-argument constructor sets character to an empty string and strokes to null, so code
     * reading strokes must check for null before iterating. Inside, each inner list holds int
     * arrays whose lengths are not fixed here.
     */
    public static class StrokeResult {
        public final boolean correct;
        public final String character;
        public final ArrayList<ArrayList<int[]>> strokes;

        public StrokeResult(boolean correct) {
            this.correct = correct;
            this.character = "";
            this.strokes = null;
        }

        public StrokeResult(boolean correct, String character, ArrayList<ArrayList<int[]>> strokes) {
            this.correct = correct;
            this.character = character;
            this.strokes = strokes;
        }
    }

    public static class ItemPosition {
        public final int position;
        public final int itemIndex;

        public ItemPosition(int position, int itemIndex) {
            this.position = position;
            this.itemIndex = itemIndex;
        }
    }

    public static class PositionPair {
        public final int position;
        public final int index;

        public PositionPair(int position, int index) {
            this.position = position;
            this.index = index;
        }
    }

    public static class SpacerMarker {
    }

    /**
     * The scene list is an ArrayList of boxed Integers. A null element would throw a
     * NullPointerException if unboxed to int; SceneListB has the same shape.
     */
    public static class SceneList {
        public final ArrayList<Integer> scenes;

        public SceneList(ArrayList<Integer> sceneList) {
            this.scenes = sceneList;
        }
    }

    public static class FocusEvent {
        public final boolean focus;

        public FocusEvent(boolean focus) {
            this.focus = focus;
        }
    }

    public static class CloseMarker {
    }

    public static class GoMarker {
    }

    public static class OpenMarker {
    }

    public static class PositionIndexB {
        public final int position;
        public final int index;

        public PositionIndexB(int position, int index) {
            this.position = position;
            this.index = index;
        }
    }

    public static class PositionIndexC {
        public final int position;
        public final int index;

        public PositionIndexC(int position, int index) {
            this.position = position;
            this.index = index;
        }
    }

    public static class SlotMarker {
    }

    public static class TokenMarker {
    }

    public static class StartMarker {
    }

    /**
     * The three final fields come in the order position, index, media.
     */
    public static class ShareTarget {
        public final int position;
        public final int index;
        public final Utils.UMAdapt.UMediaObject media;

        public ShareTarget(int position, int index, Utils.UMAdapt.UMediaObject media) {
            this.position = position;
            this.index = index;
            this.media = media;
        }
    }

    public static class StopMarker {
    }

    /**
     * The array is stored by reference, so the final field does not stop its elements from being
     * changed.
     */
    public static class WordList {
        public final String[] words;

        public WordList(String[] wordList) {
            this.words = wordList;
        }
    }

    public static class SceneListB {
        public final ArrayList<Integer> scenes;

        public SceneListB(ArrayList<Integer> sceneList) {
            this.scenes = sceneList;
        }
    }

    /**
     * Both values are final and taken as given; the hiragana flag is independent of the index.
     */
    public static class KanaChoice {
        public final int kanaIndex;
        public final boolean hiragana;

        public KanaChoice(int kanaIdx, boolean isHir) {
            this.kanaIndex = kanaIdx;
            this.hiragana = isHir;
        }
    }

    public static class BackMarker {
    }

    /**
     * Has the same fields as the PurchaseKey classes, but only the two-argument constructor, so
     * classKey is whatever is passed, null included.
     */
    public static class GoodKey {
        public final int goodId;
        public final String classKey;

        public GoodKey(int goodId, String classKey) {
            this.goodId = goodId;
            this.classKey = classKey;
        }
    }

    public static class WaitMarker {
    }

    public static class ReplayMarker {
    }

    public static class MuteMarker {
    }

    public static class UnmuteMarker {
    }

    public static class SeekMarker {
    }

    public static class PauseMarker {
    }

    public static class SkipMarker {
    }

    public static class RightFlag {
        public final boolean right;

        public RightFlag(boolean right) {
            this.right = right;
        }
    }

    public static class LessonCode {
        public final int lesson;

        public LessonCode(int reciteLesson) {
            this.lesson = reciteLesson;
        }
    }

    public static class LessonMarker {
    }

    public static class PlayMarker {
    }

    public static class ReadyMarker {
    }

    /**
     * Position is a String, not a number. The false default for playing is always replaced by the
     * constructor.
     */
    public static class VideoPosition {
        public boolean playing = false;
        public String position;

        public VideoPosition(boolean playing, String position) {
            this.playing = playing;
            this.position = position;
        }
    }

    public static class ClickEvent {
        public final int clickId;

        public ClickEvent(int clickId) {
            this.clickId = clickId;
        }
    }

    public static class ReviewMarker {
    }

    public static class ShowMarker {
    }

    public static class GetLessonEvent {
        public final int lesson;

        public GetLessonEvent(int getReciteLesson) {
            this.lesson = getReciteLesson;
        }
    }

    /**
     * PurchaseGoldA and PurchaseGoldB hold the same single final int and differ only by type.
     */
    public static class PurchaseGoldA {
        public final int goldNumber;

        public PurchaseGoldA(int purchaseGoldNumber) {
            this.goldNumber = purchaseGoldNumber;
        }
    }

    public static class PurchaseGoldB {
        public final int goldNumber;

        public PurchaseGoldB(int purchaseGoldNumber) {
            this.goldNumber = purchaseGoldNumber;
        }
    }

    public static class GoodItemIndex {
        public final int index;

        public GoodItemIndex(int goodItemIdx) {
            this.index = goodItemIdx;
        }
    }

    public static class HideMarker {
    }

    public static class DoneMarker {
    }

    /**
     * ItemIndexA, ItemIndexB and ItemIndexC share one final int field and constructor and are told
     * apart only by class.
     */
    public static class ItemIndexA {
        public final int index;

        public ItemIndexA(int itemIdx) {
            this.index = itemIdx;
        }
    }

    public static class ItemIndexB {
        public final int index;

        public ItemIndexB(int itemIdx) {
            this.index = itemIdx;
        }
    }

    public static class ItemIndexC {
        public final int index;

        public ItemIndexC(int itemIdx) {
            this.index = itemIdx;
        }
    }

    public static class PositionEvent {
        public final int position;

        public PositionEvent(int position) {
            this.position = position;
        }
    }

    public static class PurchaseGood {
        public final int goodId;

        public PurchaseGood(int purchaseGoodId) {
            this.goodId = purchaseGoodId;
        }
    }

    public static class BuyMarker {
    }

    /**
     * The one-argument constructor sets classKey to an empty string, so it is non-null in that
     * case, while the two-argument form stores whatever it receives, including null. PurchaseKeyB,
     * PurchaseKeyC and PurchaseKeyD repeat this exactly.
     */
    public static class PurchaseKey {
        public final int goodId;
        public final String classKey;

        public PurchaseKey(int purchaseGoodId) {
            this.goodId = purchaseGoodId;
            this.classKey = "";
        }

        public PurchaseKey(int purchaseGoodId, String purchaseClassKey) {
            this.goodId = purchaseGoodId;
            this.classKey = purchaseClassKey;
        }
    }

    public static class PurchaseKeyB {
        public final int goodId;
        public final String classKey;

        public PurchaseKeyB(int purchaseGoodId) {
            this.goodId = purchaseGoodId;
            this.classKey = "";
        }

        public PurchaseKeyB(int purchaseGoodId, String purchaseClassKey) {
            this.goodId = purchaseGoodId;
            this.classKey = purchaseClassKey;
        }
    }

    public static class PurchaseKeyC {
        public final int goodId;
        public final String classKey;

        public PurchaseKeyC(int purchaseGoodId) {
            this.goodId = purchaseGoodId;
            this.classKey = "";
        }

        public PurchaseKeyC(int purchaseGoodId, String purchaseClassKey) {
            this.goodId = purchaseGoodId;
            this.classKey = purchaseClassKey;
        }
    }

    public static class PurchaseKeyD {
        public final int goodId;
        public final String classKey;

        public PurchaseKeyD(int purchaseGoodId) {
            this.goodId = purchaseGoodId;
            this.classKey = "";
        }

        public PurchaseKeyD(int purchaseGoodId, String purchaseClassKey) {
            this.goodId = purchaseGoodId;
            this.classKey = purchaseClassKey;
        }
    }

    public static class ConfirmMarker {
    }

    public static class IndexCarrier {
        public final int index;

        public IndexCarrier(int idx) {
            this.index = idx;
        }
    }

    public static class DownloadResult {
        public final boolean success;

        public DownloadResult(boolean downloadSucc) {
            this.success = downloadSucc;
        }
    }

    public static class ErrorMarker {
    }

    public static class DataIndex {
        public final int index;

        public DataIndex(int dataIndex) {
            this.index = dataIndex;
        }
    }

    public static class EmailHolder {
        public final String email;

        public EmailHolder(String email) {
            this.email = email;
        }
    }

    public static class LoginMarker {
    }

    public static class LogoutMarker {
    }

    public static class RegisterMarker {
    }

    public static class ForgetMarker {
    }

    public static class ConnectMarker {
    }

    public static class MergeMarker {
    }

    /**
     * Both strings are stored as given, with no check for null or empty values.
     */
    public static class CredentialHolder {
        public final String email;
        public final String password;

        public CredentialHolder(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * reachMax is passed in separately and is not worked out from point, so the two can disagree.
     */
    public static class MissionProgress {
        public final int point;
        public final int type;
        public final boolean reachMax;

        public MissionProgress(int point, int type, boolean reachMax) {
            this.point = point;
            this.type = type;
            this.reachMax = reachMax;
        }
    }

    public static class ScrollMarker {
    }

    public static class TapMarker {
    }

    public static class DragMarker {
    }

    public static class SwipeMarker {
    }

    public static class ZoomMarker {
    }

    public static class PinchMarker {
    }

    public static class RotateMarker {
    }

    public static class UrlHolderB {
        public final String url;

        public UrlHolderB(String url) {
            this.url = url;
        }
    }

    /**
     * The constructor does not derive filename from url, so both must be supplied.
     */
    public static class DownloadTarget {
        public final String url;
        public final String filename;

        public DownloadTarget(String url, String filename) {
            this.url = url;
            this.filename = filename;
        }
    }

    public static class CacheMarker {
    }

    public static class InfoHolder {
        public final String info;

        public InfoHolder(String info) {
            this.info = info;
        }
    }

    /**
     * MissionReward and MissionRewardB take the same (int, String, int) arguments, but the third
     * is missionId here and missionType in MissionRewardB. Using the wrong class still compiles.
     */
    public static class MissionReward {
        public final int point;
        public final String message;
        public final int missionId;

        public MissionReward(int point, String message, int missionId) {
            this.point = point;
            this.message = message;
            this.missionId = missionId;
        }
    }

    public static class MissionRewardB {
        public final int point;
        public final String message;
        public final int missionType;

        public MissionRewardB(int point, String message, int missionType) {
            this.point = point;
            this.message = message;
            this.missionType = missionType;
        }
    }

    public static class ConnectMarkerB {
    }

    /**
     * The code and message are independent, and message may be null.
     */
    public static class ErrorInfo {
        public final int code;
        public final String message;

        public ErrorInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class ServerMarker {
    }

    public static class NextIndex {
        public final int index;

        public NextIndex(int nextIdx) {
            this.index = nextIdx;
        }
    }

    public static class ClientMarker {
    }

    public static class LessonIdHolder {
        public final int lesson;

        public LessonIdHolder(int reciteLesson) {
            this.lesson = reciteLesson;
        }
    }

    public static class SceneIndexB {
        public final int sceneIndex;

        public SceneIndexB(int sceneIdx) {
            this.sceneIndex = sceneIdx;
        }
    }

    /**
     * The old level comes first, then the new one. StarChange(2, 3) gives oldLevel 2 and level 3,
     * a rise of 1, and nothing requires level to exceed oldLevel.
     */
    public static class StarChange {
        public final int oldLevel;
        public final int level;

        public StarChange(int oldStarLevel, int starLevel) {
            this.oldLevel = oldStarLevel;
            this.level = starLevel;
        }
    }

    public static class TimerMarker {
    }

    public static class ListMarker {
    }

    public static class GridMarker {
    }

    public static class MenuMarker {
    }

    public static class TitleMarker {
    }

    public static class FooterMarker {
    }

    public static class HeaderMarker {
    }

    /**
     * The full-screen player has moved to the video at this list index, so the video list
     * highlights it.
     */
    public static class PlayIndexEvent {
        public final int index;

        public PlayIndexEvent(int index) {
            this.index = index;
        }
    }

    /**
     * The user has confirmed joining the study group.
     */
    public static class JoinGroupConfirmed {
    }

    /**
     * Closes the choose-book screen from elsewhere.
     */
    public static class ChooseBookClose {
    }

    /**
     * The quest list asks its host to open the coin purchase.
     */
    public static class BuyCoinEvent {
    }

    /**
     * The quest list asks its host to record today's punch-card check-in.
     */
    public static class PunchCardEvent {
    }

}
