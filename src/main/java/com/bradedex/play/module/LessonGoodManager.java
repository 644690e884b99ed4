/*
 * Catalogue and purchase logic for lesson goods, keyed by integer good ids. Static switch tables
 * map an id to its title, icon and price drawables, valid days, category flags and a preview
 * playlist, which launchVideoPlayer sends to the fullscreen video activity. Package data is parsed
 * from raw JSON resources into Parcelable VideoPackage objects: loadPackageList reads the
 * whole-store list for id 0 and hands any other id to loadSingleGoodPackages, and
 * getRecommendedPackages picks one of these lists from the user's owned goods. Buying starts in
 * showPayDialog, which stores the package in the static pendingPackage and the chosen method in
 * the static payType; PurchaseTask then reads both, confirms with the presenter off the main
 * thread, and handlePurchaseResult either starts payment through AlipayHelper or WxPayHolder or
 * only posts purchase events.
 */
package com.bradedex.play.module;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.WxPayHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.tool.pay.AlipayHelper;
import com.bradedex.zzplay.ui.ActivityDirectVideoFullscreen;
import com.bradedex.zzplay.ui.event.EventModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import app.network.AppHelper;
import app.network.ErrorMessages;

/**
 * Everything is static except the JSON loaders and recommendation logic; the constructor is
 * private, so those instance methods are reached through getInstance.
 */
public class LessonGoodManager {
    /**
     * Tag values that the has...Tag helpers look for as whole elements of a '#'-separated tag
     * string, so one package tag can carry several of them, for example "hot#recommend".
     */
    public static final String TAG_HOT = "hot";
    public static final String TAG_RECOMMEND = "recommend";
    public static final String TAG_PACKAGE_GOOD = "package_good";
    public static final String TAG_SINGLE_GOOD = "single_good";
    public static final String TAG_PRESALE = "presale";

    /**
     * Numeric identifiers that launchVideoPlayer passes to VideoItem next to a label. Several
     * goods share one value, and some cases there pass the same numbers as literals rather than
     * through these constants.
     */
    public static final int ID_2182 = 2182;
    public static final int PACKAGE_INTRO_177 = 2731;  //177套餐介绍视频
    public static final int ID_2730 = 2730;
    public static final int ID_2729 = 2729;  //170套餐介绍视频
    public static final int ID_2738 = 2738;
    public static final int ID_2740 = 2740;
    public static final int ID_2739 = 2739;
    public static final int ID_2732 = 2732;
    public static final int PACKAGE_TRIAL_170 = 2728;  //170套餐试听
    public static final int ID_2756 = 2756; //185套餐介绍视频
    public static final int ID_2757 = 2757; //184套餐介绍视频
    public static final int ID_2758 = 2758;
    public static final int ID_2759 = 2759;
    public static final int ID_2618 = 2618; //9号课程介绍视频
    public static final int ID_2617 = 2617; //69号课程介绍视频
    public static final int ID_2619 = 2619;
    public static final int INTRO_VIDEO_168 = 2737;
    public static final int TRIAL_VIDEO_168 = 5910;
    public static final int INTRO_VIDEO_100 = 2733;
    public static final int TRIAL_VIDEO_100 = 2734;
    public static final int INTRO_VIDEO_126 = 2735;
    public static final int TRIAL_VIDEO_126 = 974;
    public static final int INTRO_VIDEO_143 = 2736;
    public static final int TRIAL_VIDEO_143 = 1356;
    public static final int TRIAL_VIDEO_179 = 3254;
    public static final int TRIAL_VIDEO_180 = 3253;
    public static final int TRIAL_VIDEO_181 = 4017;
    public static final int FUNCTION_INTRO_VIDEO = 3672;
    /**
     * Payment method picked in the pay dialog: 1 goes to AlipayHelper and 0 to WxPayHolder in
     * handlePurchaseResult. It is shared by every dialog, starts at 1 and is set back to 1 on each
     * dismiss, so every dialog opens with 1 preselected.
     */
    private static int payType = 1;

    /**
     * Teacher card data shown by showTeacherDialog; buildTeacherList fills only name, so avatar,
     * subtitle, tag and info stay null unless set elsewhere.
     */
    public static class Teacher implements Parcelable {
        public String name;
        public String avatar;
        public String subtitle;
        public String tag;
        public String info;

        public Teacher(){}

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The five strings are written in declaration order, and the Parcel constructor must read
         * them in that same order; a new field has to go at the same position in both or every
         * later value shifts.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.avatar);
            dest.writeString(this.subtitle);
            dest.writeString(this.tag);
            dest.writeString(this.info);
        }

        /**
         * Reads back exactly what writeToParcel wrote; readString gives null for a field that was
         * null when written.
         */
        protected Teacher(Parcel in) {
            this.name = in.readString();
            this.avatar = in.readString();
            this.subtitle = in.readString();
            this.tag = in.readString();
            this.info = in.readString();
        }

        /**
         * Used by VideoPackage's Parcel constructor through readTypedList to rebuild its teachers
         * list.
         */
        public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * Student review read from a package's evaluations array; every field has a non-null default,
     * so an instance built with the empty constructor shows blank text instead of null.
     */
    public static class StudentEvaluation implements Parcelable {
        public StudentEvaluation() {}
        public String name = "";
        public String course = "";
        public int gender = 0;
        public String content = "";
        public String avatar = "";

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order (name, gender, content, avatar, course) differs from the field
         * declaration order, and the Parcel constructor below must keep reading in this exact
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeInt(this.gender);
            dest.writeString(this.content);
            dest.writeString(this.avatar);
            dest.writeString(this.course);
        }

        /**
         * Mirrors writeToParcel's order; gender is the only int and sits second, so reordering one
         * side makes readInt consume string data.
         */
        protected StudentEvaluation(Parcel in) {
            this.name = in.readString();
            this.gender = in.readInt();
            this.content = in.readString();
            this.avatar = in.readString();
            this.course = in.readString();
        }

        /**
         * Lets VideoPackage rebuild its evaluations list from a Parcel.
         */
        public static final Creator<StudentEvaluation> CREATOR = new Creator<StudentEvaluation>() {
            public StudentEvaluation createFromParcel(Parcel source) {
                return new StudentEvaluation(source);
            }

            public StudentEvaluation[] newArray(int size) {
                return new StudentEvaluation[size];
            }
        };
    }

    /**
     * One purchasable good or package as built by the loaders and passed between screens as a
     * Parcelable. Fields filled from the "v2" block stay null or 0 when that block is absent,
     * while teachers and evaluations start as empty lists.
     */
    public static class VideoPackage implements Parcelable {
        public String tag;
        public String latestPrice;
        public String oldPrice;
        public String goodName;
        public String info;
        public String include;
        public String description;
        public String timeCost;
        public int packageStatus;
        /**
         * Id of the package itself; the loaders use it to pick the single-good entry and
         * PurchaseTask and handlePurchaseResult send it as the total good id.
         */
        public int goodId;
        /**
         * Flattened list of this package's good ids as parsed; buildTeacherList derives the
         * teacher list from it.
         */
        public ArrayList<Integer> goodIds;
        public ArrayList<String> courseNames;
        public ArrayList<String> descriptionImages;
        public String tasteImage;
        public ArrayList<String> includedCourses;
        public ArrayList<String> fitPoints;
        public ArrayList<String> detailImages;
        public int registerCount;
        public int lessonCount;
        public String validTime;
        public String service;
        public String learnMethodImage;
        /**
         * Copied from the optional "..._ratio" keys as floats; each stays 0 when its key is
         * missing.
         */
        public float descriptionLastRatio;
        public float detailLastRatio;
        public float learnMethodRatio;
        /**
         * Created here because the Parcel constructor fills these two lists in place with
         * readTypedList instead of assigning new ones; field initializers run before the
         * constructor body, so the lists already exist there.
         */
        public ArrayList<Teacher> teachers = new ArrayList<>();
        public ArrayList<StudentEvaluation> evaluations = new ArrayList<>();
        public String packageImage;
        public String priceImage;
        public String detailTitle1;
        public String detailTitle2;
        public String detailTitle3;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The sequence of writes is the Parcel format: the constructor below must read the same
         * types in the same order. A null string list is written as null and createStringArrayList
         * returns null for it, so those fields keep their null state across a round trip.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.tag);
            dest.writeString(this.latestPrice);
            dest.writeString(this.oldPrice);
            dest.writeString(this.goodName);
            dest.writeString(this.info);
            dest.writeString(this.include);
            dest.writeString(this.description);
            dest.writeString(this.timeCost);
            dest.writeInt(this.packageStatus);
            dest.writeInt(this.goodId);
            dest.writeStringList(this.descriptionImages);
            dest.writeString(this.tasteImage);
            dest.writeStringList(this.includedCourses);
            dest.writeInt(this.registerCount);
            dest.writeInt(this.lessonCount);
            dest.writeString(this.validTime);
            dest.writeStringList(this.fitPoints);
            dest.writeString(this.service);
            dest.writeStringList(this.courseNames);
            dest.writeStringList(this.detailImages);
            dest.writeString(this.learnMethodImage);
            dest.writeFloat(this.descriptionLastRatio);
            dest.writeFloat(this.detailLastRatio);
            dest.writeFloat(this.learnMethodRatio);
            dest.writeTypedList(this.teachers);
            dest.writeTypedList(this.evaluations);
            dest.writeString(this.packageImage);
            dest.writeString(this.priceImage);
            dest.writeString(this.detailTitle1);
            dest.writeString(this.detailTitle2);
            dest.writeString(this.detailTitle3);
        }

        public VideoPackage() {
        }

        /**
         * Every read matches one write above, position for position; teachers and evaluations
         * reuse the lists the field initializers created.
         */
        protected VideoPackage(Parcel in) {
            this.tag = in.readString();
            this.latestPrice = in.readString();
            this.oldPrice = in.readString();
            this.goodName = in.readString();
            this.info = in.readString();
            this.include = in.readString();
            this.description = in.readString();
            this.timeCost = in.readString();
            this.packageStatus = in.readInt();
            this.goodId = in.readInt();
            this.descriptionImages = in.createStringArrayList();
            this.tasteImage = in.readString();
            this.includedCourses = in.createStringArrayList();
            this.registerCount = in.readInt();
            this.lessonCount = in.readInt();
            this.validTime = in.readString();
            this.fitPoints = in.createStringArrayList();
            this.service = in.readString();
            this.courseNames = in.createStringArrayList();
            this.detailImages = in.createStringArrayList();
            this.learnMethodImage = in.readString();
            this.descriptionLastRatio = in.readFloat();
            this.detailLastRatio = in.readFloat();
            this.learnMethodRatio = in.readFloat();
            in.readTypedList(this.teachers, Teacher.CREATOR);
            in.readTypedList(this.evaluations, StudentEvaluation.CREATOR);
            this.packageImage = in.readString();
            this.priceImage = in.readString();
            this.detailTitle1 = in.readString();
            this.detailTitle2 = in.readString();
            this.detailTitle3 = in.readString();
            // good ids are not parcelled
            this.goodIds = new ArrayList<>();
        }

        /**
         * Required by Parcelable so an Intent extra or Bundle can recreate VideoPackage objects.
         */
        public static final Creator<VideoPackage> CREATOR = new Creator<VideoPackage>() {
            public VideoPackage createFromParcel(Parcel source) {
                return new VideoPackage(source);
            }

            public VideoPackage[] newArray(int size) {
                return new VideoPackage[size];
            }
        };
    }

    /**
     * Groups several good ids under a title and subtitle; as a non-static inner class, creating
     * one needs a LessonGoodManager instance.
     */
    public class GoodGroup {
        public String title;
        public String subtitle;
        public int goodId;
        public ArrayList<Integer> goodIds;
    }

    /**
     * Course name and description; the loaders copy only courseName into VideoPackage.courseNames.
     */
    public static class CourseItem {
        public String courseName;
        public String courseDescription;
    }

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static LessonGoodManager instance;
    /**
     * Package the pay dialog was last opened for. PurchaseTask reads it both for the price and in
     * onPostExecute, so showPayDialog must run before a task starts and whatever it stored last is
     * what gets paid for.
     */
    private static VideoPackage pendingPackage = null;

    /**
     * Returns a new list on every call; both loaders copy courseName from each entry in list
     * order.
     */
    public static List<CourseItem> getGoodCourses(int good_id) {
        List<CourseItem> result = new ArrayList<>();

        return result;
    }

    /**
     * Splits on '#' and needs an exact element match: "presale#hot" gives true, "hottest" gives
     * false, and null or empty input returns false before splitting.
     */
    public static boolean hasHotTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        List<String> tags = Arrays.asList(tag.split("#"));
        if (tags.contains(TAG_HOT)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-element rule as hasHotTag, checking for TAG_PACKAGE_GOOD.
     */
    public static boolean hasPackageGoodTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        List<String> tags = Arrays.asList(tag.split("#"));
        if (tags.contains(TAG_PACKAGE_GOOD)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-element rule as hasHotTag, checking for TAG_PRESALE.
     */
    public static boolean hasPresaleTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        List<String> tags = Arrays.asList(tag.split("#"));
        if (tags.contains(TAG_PRESALE)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-element rule as hasHotTag; getRecommendedPackages filters with this check, so a
     * tag must contain "recommend" as its own element to be recommended.
     */
    public static boolean hasRecommendTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        List<String> tags = Arrays.asList(tag.split("#"));
        if (tags.contains(TAG_RECOMMEND)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-element rule as hasHotTag; loadSingleGoodPackages assigns TAG_SINGLE_GOOD when a
     * config has no package_tag.
     */
    public static boolean hasSingleGoodTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        List<String> tags = Arrays.asList(tag.split("#"));
        if (tags.contains(TAG_SINGLE_GOOD)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a pixel size from AppHelper.dpToPx, not a resource id, and picks it by category: the
     * first group is exactly the isSingleGood set, the second is the isClassPackage set without
     * 171 and 175.
     */
    public static int getGoodTipResId(int good_id, boolean in_dialog, final Context _context) {
        switch (good_id) {
            case 69:
            case 100:
            case 126:
            case 143:
            case 168:
            case 9:
            case 179:
            case 180:
            case 181:
                return AppHelper.dpToPx(27);
            case 170:
            case 172:
            case 174:
            case 177:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
                // Inside a dialog class packages get 39 dp, elsewhere 42 dp; single goods get 27
                // dp in both places.
                if (in_dialog) {
                    return AppHelper.dpToPx(39);
                }
                return AppHelper.dpToPx(42);
            // Any other id returns 70 as is, without passing through dpToPx.
            default:
                return 70;
        }
    }

    /**
     * loadPackageList calls this only after every entry of the store list parsed without a
     * JSONException.
     */
    private void onPackagesLoaded(List<VideoPackage> packages) {

    }

    /**
     * True for 180, 181 and every isClassPackage id from 184 upward; packages 170 to 177 and the
     * other single goods give false.
     */
    public static boolean isAdvancedGood(int package_good_id) {
        switch (package_good_id) {
            case 180:
            case 181:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
                return true;
            default:
                return false;
        }
    }

    /**
     * Titles exist only for the nine isSingleGood ids; packages and unknown ids get an empty
     * string, never null.
     */
    public static String getGoodTitle(int packge_good_id) {
        switch (packge_good_id) {
            case 69:
                return "新版标准日本语初级上";
            case 168:
                return "新版标准日本语初级下";
            case 9:
                return "日语五十音";
            case 100:
                return "大家日本语1";
            case 126:
                return "大家日本语2";
            case 143:
                return "新版标准日本语中级上";
            case 179:
                return "新版标准日本语中级下";
            case 180:
                return "N2考级辅导";
            case 181:
                return "N1考级辅导";
            default:
                return "";
        }
    }

    /**
     * Unknown ids return 0, which is no drawable, so callers should check for 0 before
     * setImageResource. Ids 198 and 199 have icons here though they are in neither isSingleGood
     * nor isClassPackage.
     */
    public static
    @DrawableRes
    int getGoodIconRes(int package_good_id) {
        switch (package_good_id) {
            case 69: //brcj1
                return R.drawable.ic_video_single_good_img_brcj1;
            case 168: //brcj2
                return R.drawable.ic_video_single_good_img_brcj2;
            case 100: //dajia1
                return R.drawable.ic_video_single_good_img_dajia1;
            case 126: //dajia2
                return R.drawable.ic_video_single_good_img_dajia2;
            case 9: //fifty
                return R.drawable.ic_video_single_good_img_fifty;
            case 143: //brzj1
                return R.drawable.ic_video_single_good_img_brzj1;
            case 179: //brzj2
                return R.drawable.ic_video_single_good_img_brzj2;
            case 177: //0-br
                return R.drawable.ic_video_package_good_img_br_0_n4;
            case 172: //br
                return R.drawable.ic_video_package_good_img_br_rumen_n4;
            case 202: //br
                return R.drawable.ic_video_package_good_img_br_rumen_n2;
            case 217: //br
                return R.drawable.ic_video_package_good_img_br_rumen_n1;
            case 170: //dj
                return R.drawable.ic_video_package_good_img_dj_0_n4;
            case 174: //dj
                return R.drawable.ic_video_package_good_img_dj_rumen_n4;
            case 200: //dj
                return R.drawable.ic_video_package_good_img_dj_rumen_n2;
            case 216: //dj
                return R.drawable.ic_video_package_good_img_dj_rumen_n1;
            case 208:
                return R.drawable.ic_video_package_good_img_br_n3_n2;
            case 220:
                return R.drawable.ic_video_package_good_img_br_n3_n1;
            case 210:
                return R.drawable.ic_video_package_good_img_dj_n5_n2;
            case 221:
                return R.drawable.ic_video_package_good_img_dj_n5_n1;
            case 198:
                return R.drawable.ic_class_good_img_fifty;
            case 199:
                return R.drawable.ic_class_package_good_img_fifty;
            case 206: //br-n4-n2
                return R.drawable.ic_video_package_good_img_br_n4_n2;
            case 219: //br-n4-n1
                return R.drawable.ic_video_package_good_img_br_n4_n1;
            case 212: //br-n5-n2
                return R.drawable.ic_video_package_good_img_br_n5_n2;
            case 222: //br-n5-n1
                return R.drawable.ic_video_package_good_img_br_n5_n1;
            case 185: //br-0-n1
                return R.drawable.ic_video_package_good_img_br_0_n1;
            case 184: //br-0-n2
                return R.drawable.ic_video_package_good_img_br_0_n2;
            case 181:
                return R.drawable.ic_video_single_good_img_exam_n1;
            case 180:
                return R.drawable.ic_video_single_good_img_exam_n2;
            default:
                return 0;
        }
    }

    /**
     * Several ids share one drawable, for example 69, 168, 100 and 126 all return ic_price_398 and
     * 170 to 177 share the rumen_n4 image.
     */
    public static
    @DrawableRes
    int getGoodPriceImageRes(int package_good_id) {
        switch (package_good_id) {
            case 69: //brcj1
            case 168: //brcj2
                return R.drawable.ic_price_398;
            case 100: //dajia1
            case 126: //dajia2
                return R.drawable.ic_price_398;
            case 143: //brzj1
                return R.drawable.ic_price_498;
            case 179: //brzj2
            case 180: //exam n2
                return R.drawable.ic_price_598;
            case 181: //exam n1
                return R.drawable.ic_price_998;
            case 177:
            case 172:
            case 170:
            case 174:
                return R.drawable.ic_video_package_price_img_rumen_n4;
            case 200:
            case 202:
            case 184: //br-0-n2
                return R.drawable.ic_video_package_price_img_br_0_n2;
            case 216:
            case 217:
            case 185: //br-0-n1
                return R.drawable.ic_video_package_price_img_br_0_n1;
            case 206: //br-n4-n2
                return R.drawable.ic_video_package_price_img_br_n4_n2;
            case 208:
                return R.drawable.ic_video_package_price_img_br_n3_n2;
            case 210:
            case 212: //br-n5-n2
                return R.drawable.ic_video_package_price_img_n5_n2;
            case 219: //br-n4-n1
                return R.drawable.ic_video_package_price_img_br_n4_n1;
            case 220:
                return R.drawable.ic_video_package_price_img_br_n3_n1;
            case 221:
            case 222:
                return R.drawable.ic_video_package_price_img_n5_n1;
            // Unlike getGoodIconRes, an unknown id gets a real drawable here, so every return
            // value can go straight to an ImageView.
            default:
                return R.drawable.empty;
        }
    }

    /**
     * The same nine ids as GOOD_IDS, so the purchased and unpurchased helpers report only single
     * goods.
     */
    public static boolean isSingleGood(int packge_good_id) {
        switch (packge_good_id) {
            case 69:
            case 100:
            case 126:
            case 168:
            case 9:
            case 179:
            case 180:
            case 181:
            case 143:
                return true;
            default:
                return false;
        }
    }

    /**
     * 171 and 175 count as packages here but have no entry in the icon, price image, tip size,
     * valid days or playlist tables.
     */
    public static boolean isClassPackage(int package_good_id) {
        switch (package_good_id) {
            case 170:
            case 171:
            case 172:
            case 174:
            case 175:
            case 177:
            case 184:
            case 185:
            case 200:
            case 202:
            case 206:
            case 208:
            case 210:
            case 212:
            case 216:
            case 217:
            case 219:
            case 220:
            case 221:
            case 222:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches the ids launchVideoPlayer builds playlists for, except 215, which launchVideoPlayer
     * and playGoodVideos handle while this returns false.
     */
    public static boolean isPlayableGood(int total_good_id) {
        switch (total_good_id) {
            case 143:
            case 168:
            case 69:
            case 177:
            case 172:
            case 174:
            case 202:
            case 170:
            case 206:
            case 219:
            case 212:
            case 222:
            case 185:
            case 184:
            case 208:
            case 220:
            case 210:
            case 221:
            case 9:
            case 100:
            case 126:
            case 200:
            case 216:
            case 217:
            case 179:
            case 180:
            case 181:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks the id against its own list, which is isPlayableGood's set plus 215, and delegates;
     * any other id returns without starting anything.
     */
    public static void playGoodVideos(final int total_good_id, Activity activity) {
        switch (total_good_id) {
            case 143:
            case 69:
            case 177:
            case 172:
            case 174:
            case 202:
            case 170:
            case 206:
            case 219:
            case 212:
            case 222:
            case 185:
            case 184:
            case 208:
            case 220:
            case 210:
            case 221:
            case 9:
            case 100:
            case 126:
            case 200:
            case 215:
            case 216:
            case 217:
            case 179:
            case 180:
            case 181:
            case 168: {
                LessonGoodManager.launchVideoPlayer(total_good_id, activity);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Builds a VideoPlayList of labelled VideoItem entries for the id and starts
     * ActivityDirectVideoFullscreen with it. Single goods use the title 课程介绍, except 180 and 181
     * which use 课程试听; packages use 套餐介绍 and 215 uses 内容介绍. The second VideoPlayList argument is 0
     * for every id.
     */
    public static void launchVideoPlayer(int total_good_id, Activity activity) {
        ArrayList<VideoItem> videos = null;
        VideoPlayList video_play_list = null;
        switch (total_good_id) {
            case 143: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", INTRO_VIDEO_143));
                videos.add(new VideoItem("课程试听", TRIAL_VIDEO_143));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 168: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", INTRO_VIDEO_168));
                videos.add(new VideoItem("课程试听", TRIAL_VIDEO_168));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 69: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", ID_2617));
                videos.add(new VideoItem("课程试听", ID_2182));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 100: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", INTRO_VIDEO_100));
                videos.add(new VideoItem("课程试听", TRIAL_VIDEO_100));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 126: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", INTRO_VIDEO_126));
                videos.add(new VideoItem("课程试听", TRIAL_VIDEO_126));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 172: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", ID_2740));
                videos.add(new VideoItem("套餐试听", ID_2182));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 174: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", ID_2738));
                // 2734 is the value of TRIAL_VIDEO_100; cases 200 and 216 pass the same literal.
                videos.add(new VideoItem("套餐试听", 2734));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 177: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", PACKAGE_INTRO_177));
                videos.add(new VideoItem("套餐试听", ID_2732));

                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 170: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", ID_2729));
                videos.add(new VideoItem("套餐试听", PACKAGE_TRIAL_170));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            // 184 and 185 have three items: the package intro, ID_2732, and a 考级试听 item that is
            // ID_2759 for 184 and ID_2758 for 185.
            case 184: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", ID_2757));
                videos.add(new VideoItem("课程试听", ID_2732));
                videos.add(new VideoItem("考级试听", ID_2759));

                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 185: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐介绍", ID_2756));
                videos.add(new VideoItem("课程试听", ID_2732));
                videos.add(new VideoItem("考级试听", ID_2758));

                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            // From 200 upward the packages have no intro item; each has one trial followed by a
            // 考级试听 item.
            case 200: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐试听", 2734));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 202: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", ID_2182));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 206: {
                videos = new ArrayList<>();
                // 1356 equals TRIAL_VIDEO_143, and the literals 3254, 974 and 5910 in the next
                // cases equal TRIAL_VIDEO_179, TRIAL_VIDEO_126 and TRIAL_VIDEO_168; 219 to 222
                // repeat the same four with ID_2758 in place of ID_2759.
                videos.add(new VideoItem("课程试听", 1356));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 208: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 3254));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 210: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 974));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 212: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 5910));
                videos.add(new VideoItem("考级试听", ID_2759));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            // The only id with one item labelled 功能简介, using FUNCTION_INTRO_VIDEO.
            case 215: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("功能简介", FUNCTION_INTRO_VIDEO));
                video_play_list = new VideoPlayList("内容介绍", 0, videos);
                break;
            }
            case 216: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("套餐试听", 2734));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 217: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", ID_2182));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 219: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 1356));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 220: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 3254));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 221: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 974));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 222: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 5910));
                videos.add(new VideoItem("考级试听", ID_2758));
                video_play_list = new VideoPlayList("套餐介绍", 0, videos);
                break;
            }
            case 9: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程介绍", ID_2618));
                videos.add(new VideoItem("课程试听", ID_2619));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            // 179, 180 and 181 have a single trial item and pass the values of TRIAL_VIDEO_179,
            // TRIAL_VIDEO_180 and TRIAL_VIDEO_181 as literals.
            case 179: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 3254));
                video_play_list = new VideoPlayList("课程介绍", 0, videos);
                break;
            }
            case 180: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 3253));
                video_play_list = new VideoPlayList("课程试听", 0, videos);
                break;
            }
            case 181: {
                videos = new ArrayList<>();
                videos.add(new VideoItem("课程试听", 4017));
                video_play_list = new VideoPlayList("课程试听", 0, videos);
                break;
            }
            // Unknown ids return before any Intent is built.
            default:
                return;
        }
        if (video_play_list == null) {
            return;
        }
        // Only the play list depends on the id; video type, quest step index and list position are
        // always sent as 0.
        final Intent video_intent = new Intent(activity, ActivityDirectVideoFullscreen.class);
        video_intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", video_play_list);
        video_intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 0);
        video_intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", 0);
        video_intent.putExtra("com.bradedex.zzplay.VAL_QUEST_LIST_POSITION", 0);
        activity.startActivity(video_intent);
    }

    /**
     * Looks up the entry keyed by the decimal id in a JSON object whose top-level keys are ids,
     * and parses it field by field the same way one iteration of loadPackageList does. It returns
     * null when the path is empty, when the id's key is absent, or when any required key is
     * missing; an entry without "v2" gives a package whose v2 fields stay at their defaults.
     */
    public VideoPackage parsePackageDetail(int total_good_id) {
        VideoPackage result = null;
        // The key is the id's decimal text, so 170 is looked up as "170".
        String label = String.format("%d", total_good_id);
        String conf_file_path = "";
        if (TextUtils.isEmpty(conf_file_path)) {
            return null;
        }

        String json_str = "";
        try {
            JSONObject json_head = new JSONObject(json_str);
            // A missing key leaves result null, which is returned as is.
            if (json_head.has(label)) {
                result = new VideoPackage();
                JSONObject package_json = json_head.getJSONObject(label);
                result.goodId = package_json.getInt("package_good_id");
                result.tag = package_json.getString("package_tag");
                result.latestPrice = package_json.getString("package_latest_price");
                result.oldPrice = package_json.getString("package_old_price");
                result.goodName = package_json.getString("package_good_name");
                result.info = package_json.getString("package_info");
                result.include = package_json.getString("package_include");
                result.description = package_json.getString("package_description");
                result.timeCost = package_json.getString("package_time_cost");

                // Flattens package_good_ids: each entry adds its good_id followed by its
                // good_id_list, so [{good_id 5, list [6, 7]}, {good_id 8, list []}] gives [5, 6,
                // 7, 8]; duplicates are kept.
                JSONArray goods_arr = package_json.getJSONArray(KEY_PACKAGE_GOOD_IDS);
                ArrayList<Integer> good_ids = new ArrayList<>();
                for (int i = 0; i < goods_arr.length(); ++i) {
                    JSONObject good_ids_obj = goods_arr.getJSONObject(i);
                    good_ids.add(good_ids_obj.getInt("good_id"));
                    JSONArray list_arr = good_ids_obj.getJSONArray("good_id_list");
                    for (int j = 0; j < list_arr.length(); ++j) {
                        good_ids.add(list_arr.getInt(j));
                    }
                }
                result.goodIds = good_ids;

                // Keys read after a has() check are optional; every other key in this block is
                // required and a missing one throws JSONException, which returns null.
                if (package_json.has("v2")) {
                    JSONObject v2_json = package_json.getJSONObject("v2");
                    ArrayList<String> description_imgs = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_DESCRIPTION_IMGS)) {
                        JSONArray imgs_arr = v2_json.getJSONArray(KEY_PACKAGE_DESCRIPTION_IMGS);
                        for (int i = 0; i < imgs_arr.length(); ++i) {
                            String img_name = imgs_arr.getString(i);
                            description_imgs.add(img_name);
                        }
                    }
                    result.descriptionImages = description_imgs;
                    // The ratio is stored as float, so a JSON double loses precision beyond float
                    // range.
                    if (v2_json.has(KEY_PACKAGE_DESCRIPTION_LAST_RATIO)) {
                        result.descriptionLastRatio = (float) v2_json.getDouble(KEY_PACKAGE_DESCRIPTION_LAST_RATIO);
                    }

                    ArrayList<String> detail_imgs = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_DETAIL_IMGS)) {
                        JSONArray imgs_arr = v2_json.getJSONArray(KEY_PACKAGE_DETAIL_IMGS);
                        for (int i = 0; i < imgs_arr.length(); ++i) {
                            String img_name = imgs_arr.getString(i);
                            detail_imgs.add(img_name);
                        }
                    }
                    result.detailImages = detail_imgs;
                    if (v2_json.has(KEY_PACKAGE_DETAIL_LAST_RATIO)) {
                        result.detailLastRatio = (float) v2_json.getDouble(KEY_PACKAGE_DETAIL_LAST_RATIO);
                    }

                    if (v2_json.has(KEY_PACKAGE_LEARN_METHOD_IMAGE)) {
                        result.learnMethodImage = v2_json.getString(KEY_PACKAGE_LEARN_METHOD_IMAGE);
                    }
                    if (v2_json.has(KEY_PACKAGE_LEARN_METHOD_RATIO)) {
                        result.learnMethodRatio = (float) v2_json.getDouble(KEY_PACKAGE_LEARN_METHOD_RATIO);
                    }

                    // service, fit points, evaluations, valid time, lesson count, the three image
                    // names and register count are all required once v2 exists.
                    result.service = v2_json.getString(KEY_PACKAGE_SERVICE);
                    result.courseNames = new ArrayList<>();
                    List<CourseItem> courses = LessonGoodManager.getGoodCourses(result.goodId);
                    for (int i = 0; i < courses.size(); ++i) {
                        result.courseNames.add(courses.get(i).courseName);
                    }

                    // Teachers come from the flattened list, so the package's own good_id counts
                    // as well as every id in its lists.
                    result.teachers = buildTeacherList(result.goodIds);

                    result.fitPoints = new ArrayList<>();
                    JSONArray fit_point_arr = v2_json.getJSONArray(KEY_PACKAGE_FIT_POINT);
                    for (int i = 0; i < fit_point_arr.length(); ++i) {
                        result.fitPoints.add(fit_point_arr.getString(i));
                    }

                    result.evaluations = new ArrayList<>();
                    // Each element must carry all five evaluation keys; one missing key fails the
                    // whole parse.
                    JSONArray evaluation_arr = v2_json.getJSONArray(KEY_PACKAGE_EVALUATIONS);
                    for (int i = 0; i < evaluation_arr.length(); ++i) {
                        JSONObject evaluation_json = evaluation_arr.getJSONObject(i);
                        StudentEvaluation se = new StudentEvaluation();
                        String avatar = evaluation_json.getString(KEY_PACKAGE_EVALUATION_AVATAR);
                        se.avatar = avatar;
                        se.name = evaluation_json.getString(KEY_PACKAGE_EVALUATION_NAME);
                        se.gender = evaluation_json.getInt(KEY_PACKAGE_EVALUATION_GENDER);
                        se.content = evaluation_json.getString(KEY_PACKAGE_EVALUATION_CONTENT);
                        se.course = evaluation_json.getString(KEY_PACKAGE_EVALUATION_COURSE);
                        result.evaluations.add(se);
                    }

                    result.validTime = v2_json.getString(KEY_PACKAGE_INFO_VALID_TIME);
                    result.lessonCount = v2_json.getInt(KEY_PACKAGE_INFO_LESSON_NUM);
                    result.tasteImage = v2_json.getString(KEY_PACKAGE_TASTE_IMAGE);
                    result.packageImage = v2_json.getString(KEY_PACKAGE_PACKAGE_IMAGE);
                    result.priceImage = v2_json.getString(KEY_PACKAGE_PRICE_IMAGE);
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE1)) {
                        result.detailTitle1 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE1);
                    }
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE2)) {
                        result.detailTitle2 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE2);
                    }
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE3)) {
                        result.detailTitle3 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE3);
                    }

                    // Always a list, empty when package_info_courses is absent.
                    result.includedCourses = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_INFO_COURSES)) {
                        JSONArray package_info_courses_arr = v2_json.getJSONArray(KEY_PACKAGE_INFO_COURSES);
                        for (int i = 0; i < package_info_courses_arr.length(); ++i) {
                            result.includedCourses.add(package_info_courses_arr.getString(i));
                        }
                    }

                    result.registerCount = v2_json.getInt(KEY_PACKAGE_INFO_REGISTER_NUM);
                }
            }
            return result;
        } catch (JSONException e) {
            // The failure is only printed, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Day counts per good, grouped by package; 0 for any id not listed, which includes 171, 175,
     * 198, 199 and 215.
     */
    public static int getGoodValidDays(int package_good_id) {
        switch (package_good_id) {
            case 143:
            case 168:
            case 69:
            case 100:
            case 9:
            case 179:
            case 180:
            case 126:
                return 90;
            case 172:
            case 174:
            case 177:
            case 170:
                return 180;
            case 181:
                return 240;
            case 200:
            case 202:
            case 184:
                return 450;
            case 206:
                return 270;
            case 208:
                return 180;
            case 210:
            case 212:
                return 360;
            case 219:
                return 540;
            case 220:
                return 450;
            case 221:
            case 222:
                return 600;
            case 185:
            case 217:
            case 216:
                return 720;
            default:
                return 0;
        }
    }

    public static boolean isPresaleGood(int good_id) {
        return false;
    }

    /**
     * The whole store (total good 0) is a list of goods; any other good is a single good, 0.
     */
    public static int getRemoteListId(int total_good_id) {
        // Only 0 maps to a resource, so loadPackageList reads R.raw.goods for 0 and passes every
        // other id to loadSingleGoodPackages.
        return total_good_id == 0 ? R.raw.goods : 0;
    }

    /**
     * Confirms a purchase with the presenter on a background thread while a progress dialog blocks
     * the screen, then pays or reports the error. Execute it with the total good id as its one
     * parameter, after showPayDialog has stored pendingPackage.
     */
    public static class PurchaseTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Both ids are set from the same execute parameter, so confirmPurchase receives one value
         * twice.
         */
        int goodId = 0;
        int currentGoodId = 0;
        /**
         * Filled from the presenter's out-parameter: true makes handlePurchaseResult start a
         * payment, false makes it post purchase events only. It stays true if doInBackground never
         * reaches the assignment.
         */
        boolean shouldPurchase = true;
        private ProgressDialog progressDialog = null;
        /**
         * Shadows the outer static payType; the value given at construction is kept even after the
         * dialog's dismiss listener resets the static field to 1.
         */
        int payType = 0;

        /**
         * The dialog is built with the given context and made non-cancelable, so it stays until
         * onPostExecute dismisses it.
         */
        public PurchaseTask(final Context context, int pay_type) {
            super();
            payType = pay_type;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final Integer... params) {
            // Only params[0] is read; calling execute with no argument throws
            // ArrayIndexOutOfBoundsException here.
            currentGoodId = params[0];
            goodId = params[0];
            // pendingPackage must be non-null, which showPayDialog ensures before the pay button
            // can start this task.
            String price = LessonGoodManager.pendingPackage.latestPrice;
            // One-element array used as an out-parameter so confirmPurchase can report a second
            // result besides its boolean.
            boolean[] should_purchase = new boolean[1];
            boolean result = PresenterHolder.getPresenter()
                .confirmPurchase(currentGoodId, goodId, price, should_purchase);
            // one retry when the first attempt failed with error code 2
            if (!result && ErrorMessages.getErrorCode() == 2) {
                result = PresenterHolder.getPresenter().confirmPurchase(currentGoodId, goodId, price, should_purchase);
            }
            // After a retry the flag holds the second call's value, since both calls write the
            // same array.
            shouldPurchase = should_purchase[0];
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            // Dismissed before either branch so the progress dialog never outlives the task.
            AppUtil.dismissDialogSafely(progressDialog);
            if (status) {
                // Reads the static pendingPackage again at this point, so it pays for whatever
                // showPayDialog stored last.
                handlePurchaseResult(pendingPackage, shouldPurchase, payType);
            } else {
                // Error dialogs need a live activity; without one the failure is dropped.
                Activity activity = CiDaoApplication.getCurrentActivity();
                if (activity == null) {
                    return;
                }
                String error_message = ErrorMessages.getLocalizedError();
                int error_code = ErrorMessages.getErrorCode();
                // Code 100 gets an update prompt; every other code shows a generic dialog built
                // from the code and the localized message.
                if (error_code == 100) {
                    AppHelper.showUpdateDialog("商品已下架，请升级到最新版再购买", "", activity);
                } else {
                    AppHelper.showMessageDialog("通信错误，请稍候重试",
                        AppUtil.buildErrorMessage(error_code, error_message),
                        false,
                        activity);
                }
            }
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            // values[0] must be an integer string or parseInt throws NumberFormatException;
            // doInBackground here publishes no progress.
            int progress = Integer.parseInt(values[0]);
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // Null check before show; the constructor always creates the dialog, so in practice it
            // is shown.
            if (progressDialog == null) {
                return;
            }
            progressDialog.show();
        }
    }

    /**
     * Chooses one source good from which of the nine GOOD_IDS the user owns, loads its packages
     * and keeps those tagged "recommend". Branches run in order and the first match wins: no
     * purchases loads 9, owning only 9 with 69 unowned loads 69, and owning exactly 69 and 168
     * loads 143. An ownership pattern that matches no branch gives an empty list.
     */
    public ArrayList<VideoPackage> getRecommendedPackages() {
        ArrayList<VideoPackage> result = new ArrayList<>();
        ArrayList<Integer> purchased_goods = getPurchasedGoodIds();
        ArrayList<Integer> unpurchased_goods = getUnpurchasedGoodIds();
        // Owning all nine goods leaves nothing to recommend, so the result is empty.
        if (unpurchased_goods == null || unpurchased_goods.size() == 0) {
            return result;
        }

        List<VideoPackage> packages = null;
        // Checked before any ownership rule, so while 100 is unowned and the current book name is
        // 大家日本语1, good 100 wins even for a user with no purchases.
        if (unpurchased_goods.contains(100) && AppUtil.getCurrentBookName().equals("大家日本语1")) {
            packages = loadPackageList(100);
        } else if (purchased_goods.size() == 0) {
            packages = loadPackageList(9);
        } else if (purchased_goods.size() == 1 && purchased_goods.contains(9) && unpurchased_goods.contains(69)) {
            packages = loadPackageList(69);
        } else if (purchased_goods.size() == 1 && purchased_goods.contains(69)) {
            packages = loadPackageList(168);
        } else if (purchased_goods.size() == 1 && purchased_goods.contains(100)) {
            packages = loadPackageList(126);
        } else if (purchased_goods.size() == 2 && purchased_goods.contains(9) && purchased_goods.contains(69)) {
            packages = loadPackageList(168);
        } else if (purchased_goods.size() == 2 && purchased_goods.contains(69) && purchased_goods.contains(168)) {
            packages = loadPackageList(143);
        } else if (purchased_goods.size() == 2 && purchased_goods.contains(100) && purchased_goods.contains(126)) {
            packages = loadPackageList(143);
        } else if (purchased_goods.size() == 3 && purchased_goods.contains(9) && purchased_goods.contains(69) && purchased_goods.contains(168)) {
            packages = loadPackageList(143);
        } else if (purchased_goods.size() == 3 && purchased_goods.contains(9) && purchased_goods.contains(100) && purchased_goods.contains(126)) {
            packages = loadPackageList(143);
        }
        // Only reached when no branch matched, because loadPackageList itself never returns null.
        if (packages == null) {
            return result;
        }

        // Single-good configs without a package_tag are tagged TAG_SINGLE_GOOD by
        // loadSingleGoodPackages, so they are dropped here.
        for (VideoPackage vp : packages) {
            if (hasRecommendTag(vp.tag)) {
                result.add(vp);
            }
        }
        return result;
    }

    /**
     * Keeps GOOD_IDS order and asks the presenter's hasGood once per id.
     */
    public static ArrayList<Integer> getUnpurchasedGoodIds() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < GOOD_IDS.size(); ++i) {
            int good_id = GOOD_IDS.get(i);
            if (!PresenterHolder.getPresenter().hasGood(good_id)) {
                result.add(good_id);
            }
        }
        // Integer.valueOf makes this the remove(Object) overload; a bare 198 would call
        // remove(int) and treat it as an index.
        result.remove(Integer.valueOf(198));
        return result;
    }

    /**
     * Result order follows GOOD_IDS, not purchase order; getRecommendedPackages depends on both
     * its size and its members.
     */
    public static ArrayList<Integer> getPurchasedGoodIds() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < GOOD_IDS.size(); ++i) {
            int good_id = GOOD_IDS.get(i);
            if (PresenterHolder.getPresenter().hasGood(good_id)) {
                result.add(good_id);
            }
        }
        return result;
    }

    /**
     * Copies loadPackageList's result into a fresh ArrayList, so callers may modify it; an empty
     * or unparsable config gives an empty list.
     */
    public ArrayList<VideoPackage> getPackagesForGood(int good_id) {
        ArrayList<VideoPackage> result = new ArrayList<>();
        List<VideoPackage> packages = loadPackageList(good_id);
        if (packages == null) {
            return result;
        }
        for (VideoPackage vp : packages) {
            result.add(vp);
        }
        return result;
    }

    /**
     * Maps good ids to teacher names through fixed rules. Duplicate ids collapse in the set, and
     * names come out in the order of the checks below, not the order of the ids; a null list makes
     * addAll throw NullPointerException.
     */
    public ArrayList<Teacher> buildTeacherList(ArrayList<Integer> good_ids) {
        ArrayList<Teacher> teachers = new ArrayList<>();
        final String STANDARD_COURSE_TEACHER = "rowan";
        final String EXAM_N1_TEACHER = "linden";
        final String EXAM_TEACHER = "aspen";
        final String DAJIA_COURSE_TEACHER = "sage";
        final String ELEMENTARY_SECOND_TEACHER = "wren";

        // Each check adds at most one name, so the same constant never appears twice even when
        // several ids trigger it.
        ArrayList<String> teacher_names = new ArrayList<>();
        Set<Integer> good_id_set = new HashSet<>();
        good_id_set.addAll(good_ids);
        if (good_id_set.contains(9) || good_id_set.contains(69) || good_id_set.contains(143) || good_id_set.contains(179)) {
            teacher_names.add(STANDARD_COURSE_TEACHER);
        }
        if (good_id_set.contains(181)) {
            teacher_names.add(EXAM_N1_TEACHER);
        }
        // 180 triggers both this check and the next, so [181, 180] yields EXAM_N1_TEACHER,
        // EXAM_TEACHER and DAJIA_COURSE_TEACHER, with EXAM_TEACHER added once.
        if (good_id_set.contains(181) || good_id_set.contains(180)) {
            teacher_names.add(EXAM_TEACHER);
        }
        if (good_id_set.contains(100) || good_id_set.contains(126) || good_id_set.contains(180)) {
            teacher_names.add(DAJIA_COURSE_TEACHER);
        }
        if (good_id_set.contains(168)) {
            teacher_names.add(ELEMENTARY_SECOND_TEACHER);
        }
        // Only name is set; the dialog later reads info and avatar, which stay null here.
        for (String teacher_name : teacher_names) {
            Teacher teacher = new Teacher();
            teacher.name = teacher_name;
            teachers.add(teacher);
        }

        return teachers;
    }

    /**
     * Wraps one good's config as a single package. A good with no config of its own (config id 0)
     * is its entry in the whole store's list, if any. It returns an empty list when the config is
     * empty, or any required key is missing.
     */
    public List<VideoPackage> loadSingleGoodPackages(int total_good_id) {
        List<VideoPackage> result = new ArrayList<>();
        // The value returned by AppUtil.getGoodFlag is used as the raw resource id of this good's
        // config.
        int good_id = AppUtil.getGoodFlag(total_good_id);
        if (good_id == 0) {
            // loadPackageList(0) takes the R.raw.goods branch, so this does not loop back here;
            // entries match on their package_good_id.
            for (VideoPackage vp : loadPackageList(0)) {
                if (vp.goodId == total_good_id) {
                    result.add(vp);
                }
            }
            return result;
        }
        // An empty read returns the empty list before any JSON parsing.
        String rule_json_str = AppUtil.readRawResource(good_id);
        if (TextUtils.isEmpty(rule_json_str)) {
            return result;
        }

        try {
            JSONObject json_head = new JSONObject(rule_json_str);
            // Reads a single "total_good" object, not the package_list array used by the store
            // list.
            JSONObject goods_obj = json_head.getJSONObject("total_good");
            VideoPackage vp = new VideoPackage();
            vp.goodId = goods_obj.getInt("good_id");
            vp.latestPrice = goods_obj.getString("good_price");
            // The config has only good_price, so latestPrice and oldPrice are equal and no
            // discount can be shown.
            vp.oldPrice = goods_obj.getString("good_price");
            vp.goodName = goods_obj.getString("good_name");
            vp.info = "";
            // Without package_tag the entry becomes TAG_SINGLE_GOOD, which hasRecommendTag
            // rejects.
            if (goods_obj.has("package_tag")) {
                vp.tag = goods_obj.getString("package_tag");
            } else {
                vp.tag = TAG_SINGLE_GOOD;
            }
            // Without package_include the good name is wrapped in 《》, so a name X becomes 《X》.
            if (goods_obj.has("package_include")) {
                vp.include = goods_obj.getString("package_include");
            } else {
                vp.include = "《" + goods_obj.getString("good_name") + "》";
            }
            vp.description = goods_obj.getString("good_sale_description");
            // Single goods read no v2 data: image lists and ratios stay null or 0, and teachers
            // and evaluations stay empty.
            vp.timeCost = "";

            // Here good_id_list is a flat int array, and the good's own id is not added to
            // goodIds, unlike the store list's flattening.
            JSONArray goods_arr = goods_obj.getJSONArray("good_id_list");
            ArrayList<Integer> good_ids = new ArrayList<>();
            for (int i = 0; i < goods_arr.length(); ++i) {
                good_ids.add(goods_arr.getInt(i));
            }
            vp.goodIds = good_ids;

            result.add(vp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * For id 0 builds one VideoPackage per element of package_list in R.raw.goods; any other id
     * goes to loadSingleGoodPackages. The return value is never null, and an empty resource gives
     * an empty list.
     */
    public List<VideoPackage> loadPackageList(int total_good_id) {
        List<VideoPackage> result = new ArrayList<>();
        // getRemoteListId returns a nonzero resource id only for 0.
        int list_id = getRemoteListId(total_good_id);
        if (list_id == 0) {
            return loadSingleGoodPackages(total_good_id);
        }
        // The resource is read fresh on every call; there is no caching between calls.
        String rule_json_str = AppUtil.readRawResource(list_id);
        if (TextUtils.isEmpty(rule_json_str)) {
            return result;
        }

        try {
            JSONObject json_head = new JSONObject(rule_json_str);
            // A JSONException anywhere stops the loop but still returns the packages completed
            // before it, and onPackagesLoaded is skipped.
            JSONArray list_arr = json_head.getJSONArray(KEY_PACKAGE_LIST);
            for (int k = 0; k < list_arr.length(); ++k) {
                JSONObject package_json = list_arr.getJSONObject(k);
                VideoPackage vp = new VideoPackage();
                vp.goodId = package_json.getInt("package_good_id");
                vp.tag = package_json.getString("package_tag");
                vp.latestPrice = package_json.getString("package_latest_price");
                vp.oldPrice = package_json.getString("package_old_price");
                vp.goodName = package_json.getString("package_good_name");
                vp.info = package_json.getString("package_info");
                vp.include = package_json.getString("package_include");
                vp.description = package_json.getString("package_description");
                vp.timeCost = package_json.getString("package_time_cost");

                // Each entry contributes its good_id followed by its good_id_list, so [{good_id 5,
                // list [6, 7]}] yields [5, 6, 7]; the package's own package_good_id is not added
                // unless listed.
                JSONArray goods_arr = package_json.getJSONArray(KEY_PACKAGE_GOOD_IDS);
                ArrayList<Integer> good_ids = new ArrayList<>();
                for (int i = 0; i < goods_arr.length(); ++i) {
                    JSONObject good_ids_obj = goods_arr.getJSONObject(i);
                    good_ids.add(good_ids_obj.getInt("good_id"));
                    JSONArray list_arr2 = good_ids_obj.getJSONArray("good_id_list");
                    for (int j = 0; j < list_arr2.length(); ++j) {
                        good_ids.add(list_arr2.getInt(j));
                    }
                }
                vp.goodIds = good_ids;

                // Keys read after has() are optional; service, fit points, evaluations, valid
                // time, lesson count, the three image names and register count are required, and a
                // missing one ends the whole list.
                if (package_json.has("v2")) {
                    JSONObject v2_json = package_json.getJSONObject("v2");
                    ArrayList<String> description_imgs = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_DESCRIPTION_IMGS)) {
                        JSONArray imgs_arr = v2_json.getJSONArray(KEY_PACKAGE_DESCRIPTION_IMGS);
                        for (int i = 0; i < imgs_arr.length(); ++i) {
                            String img_name = imgs_arr.getString(i);
                            description_imgs.add(img_name);
                        }
                    }
                    vp.descriptionImages = description_imgs;
                    if (v2_json.has(KEY_PACKAGE_DESCRIPTION_LAST_RATIO)) {
                        vp.descriptionLastRatio = (float) v2_json.getDouble(KEY_PACKAGE_DESCRIPTION_LAST_RATIO);
                    }

                    ArrayList<String> detail_imgs = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_DETAIL_IMGS)) {
                        JSONArray imgs_arr = v2_json.getJSONArray(KEY_PACKAGE_DETAIL_IMGS);
                        for (int i = 0; i < imgs_arr.length(); ++i) {
                            String img_name = imgs_arr.getString(i);
                            detail_imgs.add(img_name);
                        }
                    }
                    vp.detailImages = detail_imgs;
                    if (v2_json.has(KEY_PACKAGE_DETAIL_LAST_RATIO)) {
                        vp.detailLastRatio = (float) v2_json.getDouble(KEY_PACKAGE_DETAIL_LAST_RATIO);
                    }

                    if (v2_json.has(KEY_PACKAGE_LEARN_METHOD_IMAGE)) {
                        vp.learnMethodImage = v2_json.getString(KEY_PACKAGE_LEARN_METHOD_IMAGE);
                    }
                    if (v2_json.has(KEY_PACKAGE_LEARN_METHOD_RATIO)) {
                        vp.learnMethodRatio = (float) v2_json.getDouble(KEY_PACKAGE_LEARN_METHOD_RATIO);
                    }

                    // Required: a package with a v2 block but no service string throws and stops
                    // the list at this entry.
                    vp.service = v2_json.getString(KEY_PACKAGE_SERVICE);
                    vp.courseNames = new ArrayList<>();
                    List<CourseItem> courses = LessonGoodManager.getGoodCourses(vp.goodId);
                    for (int i = 0; i < courses.size(); ++i) {
                        vp.courseNames.add(courses.get(i).courseName);
                    }
                    // Built from the flattened ids, so a package containing 69 and 168 gets
                    // STANDARD_COURSE_TEACHER and ELEMENTARY_SECOND_TEACHER.
                    vp.teachers = buildTeacherList(vp.goodIds);

                    vp.fitPoints = new ArrayList<>();
                    JSONArray fit_point_arr = v2_json.getJSONArray(KEY_PACKAGE_FIT_POINT);
                    for (int i = 0; i < fit_point_arr.length(); ++i) {
                        vp.fitPoints.add(fit_point_arr.getString(i));
                    }

                    vp.evaluations = new ArrayList<>();
                    JSONArray evaluation_arr = v2_json.getJSONArray(KEY_PACKAGE_EVALUATIONS);
                    for (int i = 0; i < evaluation_arr.length(); ++i) {
                        JSONObject evaluation_json = evaluation_arr.getJSONObject(i);
                        StudentEvaluation se = new StudentEvaluation();
                        String avatar = evaluation_json.getString(KEY_PACKAGE_EVALUATION_AVATAR);
                        se.avatar = avatar;
                        se.name = evaluation_json.getString(KEY_PACKAGE_EVALUATION_NAME);
                        se.gender = evaluation_json.getInt(KEY_PACKAGE_EVALUATION_GENDER);
                        se.content = evaluation_json.getString(KEY_PACKAGE_EVALUATION_CONTENT);
                        se.course = evaluation_json.getString(KEY_PACKAGE_EVALUATION_COURSE);
                        vp.evaluations.add(se);
                    }

                    // validTime is kept as text, and lessonCount as an int read from the same
                    // block.
                    vp.validTime = v2_json.getString(KEY_PACKAGE_INFO_VALID_TIME);
                    vp.lessonCount = v2_json.getInt(KEY_PACKAGE_INFO_LESSON_NUM);
                    vp.tasteImage = v2_json.getString(KEY_PACKAGE_TASTE_IMAGE);
                    vp.packageImage = v2_json.getString(KEY_PACKAGE_PACKAGE_IMAGE);
                    vp.priceImage = v2_json.getString(KEY_PACKAGE_PRICE_IMAGE);
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE1)) {
                        vp.detailTitle1 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE1);
                    }
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE2)) {
                        vp.detailTitle2 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE2);
                    }
                    if (v2_json.has(KEY_PACKAGE_DETAIL_TITLE3)) {
                        vp.detailTitle3 = v2_json.getString(KEY_PACKAGE_DETAIL_TITLE3);
                    }

                    // Always a list, empty when package_info_courses is absent.
                    vp.includedCourses = new ArrayList<>();
                    if (v2_json.has(KEY_PACKAGE_INFO_COURSES)) {
                        JSONArray package_info_courses_arr = v2_json.getJSONArray(KEY_PACKAGE_INFO_COURSES);
                        for (int i = 0; i < package_info_courses_arr.length(); ++i) {
                            vp.includedCourses.add(package_info_courses_arr.getString(i));
                        }
                    }

                    // Read last, so a missing register count discards work already done for this
                    // entry.
                    vp.registerCount = v2_json.getInt(KEY_PACKAGE_INFO_REGISTER_NUM);
                }

                result.add(vp);
            }
            // Runs only when the whole array parsed; a partial list never reaches it.
            onPackagesLoaded(result);
        } catch (JSONException e) {
            // The exception is only printed; result keeps the packages added before the failure.
            e.printStackTrace();
        }

        return result;
    }

    /* package good */
    private static final String KEY_PACKAGE_LIST = "package_list";
    /**
     * JSON key names shared by loadPackageList and parsePackageDetail; changing one here changes
     * what both parsers look for.
     */
    private static final String KEY_PACKAGE_GOOD_IDS = "package_good_ids";
    private static final String KEY_PACKAGE_DESCRIPTION_IMGS = "package_description_imgs";
    private static final String KEY_PACKAGE_DESCRIPTION_LAST_RATIO = "package_description_last_ratio";
    private static final String KEY_PACKAGE_DETAIL_IMGS = "package_detail_imgs";
    private static final String KEY_PACKAGE_DETAIL_LAST_RATIO = "package_detail_last_ratio";
    private static final String KEY_PACKAGE_LEARN_METHOD_IMAGE = "package_learn_method_image";
    private static final String KEY_PACKAGE_LEARN_METHOD_RATIO = "package_learn_method_ratio";
    private static final String KEY_PACKAGE_SERVICE = "package_service";
    private static final String KEY_PACKAGE_FIT_POINT = "package_fit_point";
    private static final String KEY_PACKAGE_EVALUATIONS = "package_evaluations";
    private static final String KEY_PACKAGE_INFO_VALID_TIME = "package_info_valid_time";
    private static final String KEY_PACKAGE_INFO_LESSON_NUM = "package_info_lesson_num";
    private static final String KEY_PACKAGE_INFO_COURSES = "package_info_courses";
    private static final String KEY_PACKAGE_INFO_REGISTER_NUM = "package_info_regester_num";
    private static final String KEY_PACKAGE_TASTE_IMAGE = "package_taste_image";
    private static final String KEY_PACKAGE_PACKAGE_IMAGE = "package_image";
    private static final String KEY_PACKAGE_PRICE_IMAGE = "package_price_image";
    private static final String KEY_PACKAGE_DETAIL_TITLE1 = "package_detail_title1";
    private static final String KEY_PACKAGE_DETAIL_TITLE2 = "package_detail_title2";
    private static final String KEY_PACKAGE_DETAIL_TITLE3 = "package_detail_title3";
    /**
     * The nine single-good ids whose ownership is checked; the list is unmodifiable, so add or set
     * through it throws UnsupportedOperationException.
     */
    public static List<Integer> GOOD_IDS = Collections.unmodifiableList(Arrays.asList(
        9, 69, 168, 143, 179, 180, 181, 100, 126
    ));

    /**
     * Keys inside each element of package_evaluations; both loaders require all five for every
     * element.
     */
    private static final String KEY_PACKAGE_EVALUATION_AVATAR = "avatar";
    private static final String KEY_PACKAGE_EVALUATION_NAME = "name";
    private static final String KEY_PACKAGE_EVALUATION_GENDER = "gender";
    private static final String KEY_PACKAGE_EVALUATION_CONTENT = "content";
    private static final String KEY_PACKAGE_EVALUATION_COURSE = "course";

    /**
     * Private, so the only instance comes from getInstance.
     */
    private LessonGoodManager() {
    }

    /**
     * Shows a non-cancelable order dialog with the good name, price and two payment rows that
     * switch payType and their check icons. Confirming starts PurchaseTask for vp.goodId;
     * cancelling, and any dismiss, set payType back to 1.
     */
    public static void showPayDialog(VideoPackage vp) {
        // Stored before the activity check, so pendingPackage changes even when no dialog can be
        // shown.
        pendingPackage = vp;
        Activity context = CiDaoApplication.getCurrentActivity();
        if (context == null) {
            return;
        }
        // Built on the current activity, so the dialog belongs to whichever screen is in front.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pay_order);
        TextView goodNameTextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView goodPriceTextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
        RelativeLayout alipayButton = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliIcon = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxIcon = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);
        final VideoPackage vp_data = vp;
        goodNameTextView.setText(vp_data.goodName);
        // latestPrice is shown as stored after a ¥ sign, so "99" displays as ¥99.
        goodPriceTextView.setText(String.format("¥%s", vp_data.latestPrice));
        // On first use and after every dismiss payType is 1, so the first row's icon starts
        // checked.
        if (payType == 1) {
            wxIcon.setVisibility(View.GONE);
            aliIcon.setVisibility(View.VISIBLE);
        } else if (payType == 0) {
            aliIcon.setVisibility(View.GONE);
            wxIcon.setVisibility(View.VISIBLE);
        }
        // Each row sets payType and flips both icons so exactly one is visible.
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payType = 1;
                wxIcon.setVisibility(View.GONE);
                aliIcon.setVisibility(View.VISIBLE);
            }
        });
        wxpayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payType = 0;
                aliIcon.setVisibility(View.GONE);
                wxIcon.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss listener also resets payType. Only this path stops the sound effect.
                payType = 1;
                dialog.dismiss();
                LibraryHolder.getLibrary().stop();
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // payType is read after dismiss(); the dismiss listener is delivered through the
                // dialog's message handler, so it has not reset the selection yet at this point.
                dialog.dismiss();
                Activity activity = CiDaoApplication.getCurrentActivity();
                if (activity == null) {
                    return;
                }
                // Only option 0 checks isWXAppInstalled and stops with a message when the app is
                // missing; option 1 has no such check.
                if (payType == 0) {
                    IWXAPI wxAPI = WXAPIFactory.createWXAPI(activity, null);
                    if (!wxAPI.isWXAppInstalled()) {
                        AppHelper.showMessageDialog("您还未安装微信", "", false, activity);
                        return;
                    }
                }

                // Only 0 and 1 start a task; the task keeps its own copy of the method, so later
                // resets of the static field do not affect it.
                int pay_type = payType;
                if (pay_type == 0 || pay_type == 1) {
                    int total_good_id = vp_data.goodId;
                    new PurchaseTask(activity, payType).execute(total_good_id);
                }
            }
        });
        // Back and outside taps do nothing, so only the cancel and purchase buttons close the
        // dialog.
        dialog.setCancelable(false);
        // Runs on every dismiss, from either button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                payType = 1;
            }
        });

        dialog.show();
    }

    /**
     * Offers two routes: the positive button calls AppUtil.openQqChat, the neutral one opens
     * AppUtil.showContactDialog; without a current activity nothing is shown.
     */
    public static void showQqConsultDialog() {
        Activity activity = CiDaoApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        MaterialDialog.Builder builder =
            new MaterialDialog.Builder(activity);
        builder.content("打开QQ咨询客服");
        builder.neutralText("其他方式").positiveText("QQ咨询").callback(
            new MaterialDialog.ButtonCallback() {
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    dialog.dismiss();
                    AppUtil.showContactDialog(activity, "AL");
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    AppUtil.openQqChat(activity);
                    dialog.dismiss();
                }
            });
        // Cancelable, so back or an outside tap closes it without either callback.
        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * Shows the teacher's name, info and avatar on a transparent window; tapping outside the card
     * dismisses it.
     */
    public static void showTeacherDialog(Teacher teacher) {
        Activity activity = CiDaoApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_teacher_detail, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // Transparent window background so only the inflated layout is visible and taps around the
        // card land on the root view.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        CardView cardView = (CardView) dialog.findViewById(R.id.card);
        // The empty listener makes the card consume taps, so they do not reach the root view's
        // dismiss listener.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        final TextView teacherNameTextView = (TextView) dialog.findViewById(R.id.teacherNameTextView);
        final TextView teacherInfoTextView = (TextView) dialog.findViewById(R.id.teacherInfoTextView);
        final ImageView teacherAvatarImageView = (ImageView) dialog.findViewById(R.id.teacherAvatarImageView);
        teacherNameTextView.setText(teacher.name);
        teacherInfoTextView.setText(teacher.info);
        // 0 means no drawable matched the avatar name, and the layout's default image stays.
        if (AppUtil.getDrawableResId(teacher.avatar) != 0) {
            teacherAvatarImageView.setImageResource(AppUtil.getDrawableResId(teacher.avatar));
        }
        // Like the card, the avatar consumes taps so touching it does not dismiss the dialog.
        teacherAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * With should_purchase true it starts payment for vp.goodId using the user number, good name
     * and latestPrice, through AlipayHelper for 1 or WxPayHolder for 0; other methods do nothing.
     * With false it makes no payment and only posts events.
     */
    private static void handlePurchaseResult(VideoPackage vp, boolean should_purchase, int pay_type) {
        if (should_purchase) {
            int total_good_id = vp.goodId;
            switch (pay_type) {
                case 1: {
                    AlipayHelper.buyPackage(
                        total_good_id,
                        PresenterHolder.getPresenter().getUserNumber(),
                        vp.goodName,
                        vp.latestPrice);
                    break;
                }
                case 0: {
                    Activity activity = CiDaoApplication.getCurrentActivity();
                    // The WxPayHolder path needs an activity and skips payment without one; the
                    // AlipayHelper path takes no activity.
                    if (activity == null) {
                        return;
                    }
                    WxPayHolder.getPayApi().buyPackage(
                        total_good_id,
                        PresenterHolder.getPresenter().getUserNumber(),
                        vp.goodName,
                        vp.latestPrice,
                        activity);
                    break;
                }
                default:
                    break;
            }

        } else {
            // PurchaseKeyC is posted before PurchaseKey, both carrying the same good id.
            int total_good_id = vp.goodId;
            EventBus.getDefault().post(new EventModels.PurchaseKeyC(total_good_id));
            EventBus.getDefault().post(new EventModels.PurchaseKey(total_good_id));
        }
    }

    /**
     * Builds drawable names as prefix plus index from 0 to count-1: type 1 gives
     * ic_video_learn_method_basic_detail_sub_0 through _24, and any type other than 0 and 1 uses
     * the exam prefix with 35 names.
     */
    public static ArrayList<String> getLearnMethodImageNames(int type) {
        ArrayList<String> resNames = new ArrayList<>();
        String head = "";
        int count = 0;
        switch (type) {
            case 0:
                head = "ic_video_learn_method_fifty_yin_detail_sub_";
                count = 25;
                break;
            case 1:
                head = "ic_video_learn_method_basic_detail_sub_";
                count = 25;
                break;
            default:
                head = "ic_video_learn_method_exam_detail_sub_";
                count = 35;
                break;
        }
        // Indexes start at 0 with no padding, so the tenth name ends in _9 and the eleventh in
        // _10.
        for (int i = 0; i < count; ++i) {
            resNames.add(head + String.valueOf(i));
        }
        return resNames;
    }

    /**
     * Any type other than 0 and 1 keeps the exam title, matching getLearnMethodImageNames's
     * default branch.
     */
    public static String getLearnMethodTitle(int type) {
        String title = "能力考高分攻略";
        switch (type) {
            case 0:
                title = "五十音小白指南";
                break;
            case 1:
                title = "基础课程学习地图";
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Same type mapping as the title and image helpers; every type other than 0 and 1 returns 4.0.
     */
    public static float getLearnMethodRatio(int type) {
        float learnMethodRatio = 4.0f;
        switch (type) {
            case 0:
                learnMethodRatio = 16.744186f;
                break;
            case 1:
                learnMethodRatio = 18.461538f;
                break;
            default:
                break;
        }
        return learnMethodRatio;
    }

    /**
     * Creates the instance on the first call with a plain null check and returns the same one
     * afterwards.
     */
    public static LessonGoodManager getInstance() {
        if (instance == null) {
            instance = new LessonGoodManager();
        }
        return instance;
    }
}
