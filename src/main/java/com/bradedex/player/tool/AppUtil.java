/*
 * Static helpers shared across the app: they lay out its storage, map book-name keys to drawables,
 * colors, library files and numeric ids, show modal dialogs over the current activity, post logs
 * and stats through an async HTTP client, and parse or format times, kana text and numbers. Every
 * path is rebuilt on each call from getExternalFilesRoot and AppPreferences.getDefaultNoteType, so
 * the whole tree moves when the default note type changes, and prepareAppStorage has to run before
 * anything writes into it. The only static state is the book-to-library map and the known-book
 * set, both filled once in the static initializer.
 */
package com.bradedex.player.tool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.zzplay.ui.ActivityLogin;
import com.bradedex.zzplay.ui.MainActivity;
import com.bradedex.zzplay.ui.adapter.SaleClassDetailAdapter;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;
import me.leolin.shortcutbadger.ShortcutBadger;

import app.network.AppHelper;
import app.network.AppSettings;
import app.network.ErrorMessages;
import app.network.SignUtil;
import app.archive.Sha1Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    public static final String APP_NAME = "Zuizui";
    // book name -> encode lib file name (without ".ifo")
    private static final Map<String, String> ENCODE_LIB_NAMES;
    /**
     * The nineteen keys of ENCODE_LIB_NAMES plus "collect"; isKnownBook tests membership here.
     * This set is kept apart from the map, so adding a book to the map does not make it known.
     */
    private static final Set<String> KNOWN_BOOK_NAMES;

    static {
        // Built in a plain HashMap and then wrapped unmodifiable, so later code cannot change the
        // table; each value is a library base name that getEncodeLibPath turns into
        // encode_lib/<value>.ifo under the data dir.
        Map<String, String> map = new HashMap<>();
        map.put("\u5927\u5bb6\u65e5\u672c\u8bed1", "dj1-v7.10-218");
        map.put("\u5927\u5bb6\u65e5\u672c\u8bed2", "dj2-v7.10-218");
        map.put("\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a", "brzj1-v7.10-218");
        map.put("\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b", "brzj2-v7.10-218");
        map.put("\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a", "brcj1-v7.10-218");
        map.put("\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b", "brcj2-v7.10-218");
        map.put("N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "n1-8-v7.10-218");
        map.put("N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "n1-v7.10-218");
        map.put("N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "n2-8-v7.10-218");
        map.put("N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "n2-v7.10-218");
        map.put("N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "n3-8-v7.10-218");
        map.put("N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "n3-v7.10-218");
        map.put("N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "n4-v7.10-218");
        map.put("N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "n5-v7.10-218");
        map.put("\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c", "xb1-v7.10-218");
        map.put("\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c", "xb2-v7.10-218");
        map.put("\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c", "xb3-v7.10-218");
        map.put("\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c", "xb4-v7.10-218");
        map.put("\u65e5\u8bed\u4e94\u5341\u97f3", "fifty-v6.15-158");
        ENCODE_LIB_NAMES = Collections.unmodifiableMap(map);
        // Repeats the nineteen map keys and adds "collect", which has no encode library; a book
        // missing from this array fails isKnownBook even when it has a library entry.
        String[] book_names = {"\u5927\u5bb6\u65e5\u672c\u8bed1", "\u5927\u5bb6\u65e5\u672c\u8bed2",
                "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a",
                "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b",
                "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a",
                "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b",
                "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47",
                "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47",
                "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47", "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47",
                "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47", "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47",
                "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c", "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c",
                "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c", "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c",
                "\u65e5\u8bed\u4e94\u5341\u97f3", "collect"};
        // Copied into a HashSet that stays private, so only isKnownBook reads it.
        KNOWN_BOOK_NAMES = new HashSet<>(Arrays.asList(book_names));
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Joins the account id with a domain chosen by social_type: 1, 2 and 3 each pick their own
     * domain, and any other value keeps the error domain. For example, type 2 with id "abc" gives
     * "abc" followed by the type-2 domain.
     */
    public static String buildSocialEmail(int social_type, String social_unique_id) {
        String social_domain = "@error.social.example";
        if (social_type == 1) {
            social_domain = "@weibo.social.example";
        } else if (social_type == 2) {
            social_domain = "@wechat.social.example";
        } else if (social_type == 3) {
            social_domain = "@qq.social.example";
        }
        return social_unique_id + social_domain;
    }

    /**
     * Entry point that does exactly what prepareAppStorage does.
     */
    public static void prepareStorage() {
        prepareAppStorage();
    }

    /**
     * Builds the directory tree first, then writes the default preferences only while
     * AppPreferences reports them uninitialised, so they are set once per install. The boolean
     * from createAppDirs is not checked here.
     */
    public static void prepareAppStorage() {
        createAppDirs();
        if (!AppPreferences.isInitialed()) {
            AppPreferences.initDefaults();
        }
    }

    public static boolean createAppDirs() {
        // Returns false without touching the file system when external storage is not mounted, so
        // callers have no directories to write into.
        if (!AppHelper.isExternalStorageMounted()) {
            return false;
        }

        // The root is per book: getAppRootDir appends the current default note type, so switching
        // it points at a new tree that has to be built again.
        File root_dir = new File(getAppRootDir());
        // Only the root's creation is checked; if it fails, no sub-directory is attempted and
        // false is returned.
        if (!root_dir.exists() && !root_dir.mkdirs()) {
            logDebug("Fail to create directory: " + root_dir.getAbsolutePath());
            return false;
        }

        // Every sub-directory that the path helpers of this class hand out. mkdirs also builds
        // missing parents, so the voice cache works although it nests inside the cache dir. Their
        // individual results are ignored.
        String[] dir_paths = {getNotebooksDir(), getVoiceDir(), getVoiceHashListDir(), getCacheDir(),
                getVoiceCacheDir(), getMiscCacheDir(), getDataDir(), getSentenceCombineDir(), getOrderListDir(),
                getEncodeLibDir(), getToneLibDir()};
        for (String dir_path : dir_paths) {
            File dir = new File(dir_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        // A .nomedia marker keeps the platform media scanner from indexing the cached audio and
        // images in these two folders.
        AppHelper.createNoMediaFile(getVoiceCacheDir());
        AppHelper.createNoMediaFile(getCacheDir());
        return true;
    }

    public static void logDebug(String msg) {

    }

    public static void logInfo(String msg) {

    }

    /**
     * Sums file lengths recursively. listFiles returns null for a non-directory or an unreadable
     * one, which counts as 0, so passing a plain file gives 0 rather than its length.
     */
    public static long directorySize(File dir) {
        long size = 0;
        if (dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                size += file.isFile() ? file.length() : directorySize(file);
            }
        }
        return size;
    }

    /**
     * Suffix that md5WithSalt appends before hashing; changing it changes every digest and so
     * every voice URL built by the three voice URL builders below.
     */
    private static final String SOCIAL_EMAIL_TAIL = "YOUR_SOCIAL_DIR_SALT";
    /**
     * Delegates entirely to SignUtil.sign; SOCIAL_EMAIL_TAIL plays no part on this path.
     */
    public static String hashSocialEmail(String social_email) {
        return SignUtil.sign(social_email);
    }

    /**
     * Appends SOCIAL_EMAIL_TAIL to the input and returns Sha1Util.sha1 of the result. If either
     * checked exception is thrown it returns "", so a caller that puts the digest into a path gets
     * an empty segment.
     */
    public static String md5WithSalt(String input) {
        String salted_message = String.format("%s%s", input, SOCIAL_EMAIL_TAIL);
        try {
            return Sha1Util.sha1(salted_message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Shows the join-group dialog over CiDaoApplication's current activity. It returns silently
     * when there is none or it is finishing, because showing a window for a finishing activity
     * would fail.
     */
    public static void showJoinGroupDialog(String title, String description, String tail_info, final View.OnClickListener yes_click) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }

        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_group);

        TextView mShareTitleTextView = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView mDetailInfoTextView = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView mCopyWechatAccountTextView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView mCopyMessageTextView = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView mIdentifyMessageTextView = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        mShareTitleTextView.setText(title);
        mDetailInfoTextView.setText(description);
        // The identity line is buildVerifyInfo(0), "<user number>-<good code>", with tail_info
        // appended after another '-' when given; for example user 1234, code "X" and tail "t" give
        // "1234-X-t".
        String tail_verify_info = buildVerifyInfo(0);
        if (!TextUtils.isEmpty(tail_info)) {
            tail_verify_info = tail_verify_info + "-" + tail_info;
        }
        mIdentifyMessageTextView.setText(tail_verify_info);

        // Copies the contact account string resource and confirms with a toast. Neither copy
        // listener dismisses the dialog, so the user can copy both values before pressing OK.
        mCopyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                showToast("微信号已复制");
            }
        });

        // Final copy of the verify text, needed because the anonymous listener can capture only
        // effectively final locals and tail_verify_info is reassigned above.
        final String putrid_tail_info_str = tail_verify_info;
        mCopyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(putrid_tail_info_str);
                showToast("验证信息已复制");
            }
        });

        TextView mOkButton = (TextView) dialog.findViewById(R.id.okButton);
        // Dismisses first, then forwards the click. yes_click is called without a null check, so
        // callers have to pass a listener.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                yes_click.onClick(v);
            }
        });

        // Not cancelable, so back and outside taps do nothing and the OK button is the only way to
        // close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same dialog with no tail text after the verify info.
     */
    public static void showGoodGroupDialog(int purchase_good_id) {
        showGoodGroupDialog(purchase_good_id, "");
    }

    /**
     * Variant keyed by a purchase: the verify line carries this good's code, and OK posts
     * EventModels.JoinGroupConfirmed on the default EventBus instead of calling a listener. It
     * returns early, like showJoinGroupDialog, when there is no usable current activity.
     */
    public static void showGoodGroupDialog(int purchase_good_id, String tail_info) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }

        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_join_group);

        TextView mShareTitleTextView = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView mDetailInfoTextView = (TextView) dialog.findViewById(R.id.detailInfoTextView);
        TextView mCopyWechatAccountTextView = (TextView) dialog.findViewById(R.id.copyWechatAccountTextView);
        TextView mCopyMessageTextView = (TextView) dialog.findViewById(R.id.copyMessageTextView);
        TextView mIdentifyMessageTextView = (TextView) dialog.findViewById(R.id.identifyMessageTextView);

        // Only class packages get this title and description; for other goods the two texts stay
        // as the dialog_join_group layout defines them.
        if (LessonGoodManager.isClassPackage(purchase_good_id)) {
            mShareTitleTextView.setText("微信课堂");
            mDetailInfoTextView.setText("请在开课日期前在微信群报到。老师会在这之前做学习指导。");
        }
        String tail_verify_info = buildVerifyInfo(purchase_good_id);
        if (!TextUtils.isEmpty(tail_info)) {
            tail_verify_info = tail_verify_info + "-" + tail_info;
        }
        mIdentifyMessageTextView.setText(tail_verify_info);

        mCopyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                showToast("微信号已复制");
            }
        });

        final String verify_info_str = tail_verify_info;
        mCopyMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(verify_info_str);
                showToast("验证信息已复制");
            }
        });

        TextView mOkButton = (TextView) dialog.findViewById(R.id.okButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Subscribers registered on EventBus.getDefault() act on the confirmation; the
                // dialog itself does nothing more.
                EventBus.getDefault().post(new EventModels.JoinGroupConfirmed());
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Turns an error code into user-facing text, reading the last response through ErrorMessages.
     * Code 23 adds the response code and message, 84 returns a fixed text at once (description is
     * not appended), 16 is the wrong-local-time case, and any other code shows the message
     * followed by the code.
     */
    public static String buildErrorMessage(int error_code, String description) {
        String text;
        if (error_code == 23) {
            text = String.format("网络错误, 请稍后重试. 服务器响应 %s.\n%s",
                    ErrorMessages.getResponseCode(), ErrorMessages.getErrorMessage());
        } else if (error_code == 84) {
            return "手动放弃通信";
        } else if (error_code == 16) {
            // wrong system time
            String message = ErrorMessages.getErrorMessage();
            // The message may be "<text>#<rest>"; only when splitting on '#' gives exactly two
            // parts is the first part shown, so "T#x" shows T while "a#b#c" or a message without
            // '#' falls back to the text without it.
            String nsec_text = "";
            if (message.contains("#")) {
                String[] msg_array = message.split("#");
                if (msg_array.length == 2) {
                    nsec_text = msg_array[0];
                }
            }

            if (TextUtils.isEmpty(nsec_text)) {
                text = String.format("本地时间错误！请调整系统时间为北京时间，即可解除此错误。");
            } else {
                text = String.format("本地时间错误！请调整系统时间为北京时间(%s)，即可解除此错误。", nsec_text);
            }
        } else {
            text = String.format("%s, 错误码 %d",
                    ErrorMessages.getErrorMessage(), error_code);
        }

        // description goes on its own line after the text, in every branch except the early return
        // for code 84.
        if (!TextUtils.isEmpty(description)) {
            text = text + "\n" + description;
        }
        return text;
    }

    /**
     * Bounds-checked lookup into getBookIconResIds. An unknown book (null array) or an index
     * outside 0..length-1 both give ic_ah0_2x, which is also the last entry of the main array.
     */
    public static int getSceneIconRes(String book_name, int scene_idx) {
        int [] icon_res_ids = getBookIconResIds(book_name);
        if (icon_res_ids == null) {
            return R.drawable.ic_ah0_2x;
        } else if (scene_idx < 0 || scene_idx >= icon_res_ids.length) {
            return R.drawable.ic_ah0_2x;
        } else {
            return icon_res_ids[scene_idx];
        }
    }

    /**
     * A switch on the book-name key, so a null book_name throws NullPointerException. Eighteen
     * keys share one 29-icon array (four groups of seven plus a final one), the remaining key gets
     * eight icons, and any other name gives null.
     */
    public static int[] getBookIconResIds(String book_name) {
        int[] icon_res_ids;
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                icon_res_ids = new int[] {
                        R.drawable.ic_1h0_2x, R.drawable.ic_1g0_2x, R.drawable.ic_1g1_2x, R.drawable.ic_1g2_2x,
                        R.drawable.ic_1g3_2x, R.drawable.ic_1g4_2x, R.drawable.ic_1b0_2x,
                        R.drawable.ic_2h0_2x, R.drawable.ic_2g0_2x, R.drawable.ic_2g1_2x, R.drawable.ic_2g2_2x,
                        R.drawable.ic_2g3_2x, R.drawable.ic_2g4_2x, R.drawable.ic_2b0_2x,
                        R.drawable.ic_3h0_2x, R.drawable.ic_3g0_2x, R.drawable.ic_3g1_2x, R.drawable.ic_3g2_2x,
                        R.drawable.ic_3g3_2x, R.drawable.ic_3g4_2x, R.drawable.ic_3b0_2x,
                        R.drawable.ic_4h0_2x, R.drawable.ic_4g0_2x, R.drawable.ic_4g1_2x, R.drawable.ic_4g2_2x,
                        R.drawable.ic_4g3_2x, R.drawable.ic_4g4_2x, R.drawable.ic_4b0_2x,
                        R.drawable.ic_ah0_2x
                };
                break;
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                icon_res_ids = new int[] {
                        R.drawable.ic_t1_2x, R.drawable.ic_t2_2x, R.drawable.ic_t3_2x, R.drawable.ic_t4_2x,
                        R.drawable.ic_t5_2x, R.drawable.ic_t6_2x, R.drawable.ic_t7_2x, R.drawable.ic_t8_2x,
                };
                break;
            default:
                icon_res_ids = null;
                break;
        }

        return icon_res_ids;
    }

    /**
     * Truncates to whole seconds, then splits them up. 3725000 ms gives 3725 s, that is 1 h, 2 min
     * and 5 s, shown as "01:02:05". Under an hour the hour field is dropped, so 125000 ms gives
     * "02:05".
     */
    public static String formatDuration(long millis) {
        int total_seconds = (int) (millis / 1000L);
        int seconds = total_seconds % 60;
        int minutes = total_seconds / 60 % 60;
        int hours = total_seconds / 3600;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Runs cat on /proc/cpuinfo as a child process and reads its stdout. Lines are joined without
     * separators and lowercased, so callers can only do substring tests, and any IOException
     * leaves the result "".
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String str;
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();

            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
            // ignore
        }
        return result;
    }

    /**
     * Two-step shrink: JPEG re-encoding at a quality scaled toward a 1024 KB target, then a decode
     * at half width and height in RGB_565. A 1000x1000 ARGB_8888 bitmap has 4000 row bytes and
     * measures 3906 KB, giving quality 1024/3906*100 = 26.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int maxSizeKB = 1024;

        int bitmapSizeKB = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        int compressQuality = 100;
        // Bitmaps already at or under 1024 KB keep quality 100 and are shrunk only by the decode
        // below.
        if (bitmapSizeKB > maxSizeKB) {
            compressQuality = (int) ((float) maxSizeKB / (float) bitmapSizeKB * 100.0f);
        }

        // A recycled input is not compressed, leaving baos empty; decodeStream then has nothing to
        // decode and returns null.
        if (!bitmap.isRecycled()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos); // 质量压缩方法，把压缩后的数据存放到baos中
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 2 halves each dimension, keeping a quarter of the pixels; RGB_565 uses
        // half the bytes per pixel of ARGB_8888 and has no alpha.
        newOpts.inSampleSize = 2; // 压缩比 (1 = no scale)

        Bitmap compressedBitmap = BitmapFactory.decodeStream(bais, null, newOpts);
        // The caller's bitmap is recycled here, so it must not be drawn or read after this call;
        // only the returned bitmap is valid.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return compressedBitmap;
    }

    public static String readFileText(String file_source) {
        String message = "";
        File file = new File(file_source);
        if (!file.exists()) {
            return message;
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // The bytes are decoded as UTF-8 only once all are read, so multi-byte characters stay
            // whole. A missing file or a read error gives "".
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (fin.available() > 0) {
                bytes.write(fin.read());
            }
            message = bytes.toString("UTF-8");
        } catch (Exception e) {
            logDebug(e.toString());
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }

        return message;
    }

    /**
     * Returns the text of the primary clip's first item, or "" when there is no clipboard service,
     * no clip, or the item has no text, as with a URI-only clip.
     */
    public static String getClipboardText() {
        ClipboardManager clipboard =
                (ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemAt(0) != null && clip.getItemAt(0).getText() != null) {
                return clip.getItemAt(0).getText().toString();
            }
        }
        return "";
    }

    /**
     * Deletes voice-cache files named "zzv_<play_id>_..._<...>.mp4" in which msg_id stands alone
     * as a number. With play 3 and msg 12, "zzv_3_a_12.mp4" and "zzv_3_a_x12y.mp4" match, but
     * "zzv_3_a_112.mp4", "zzv_3_a_123.mp4" and "zzv_31_a_12.mp4" do not.
     */
    public static void deleteVideoCache(int play_id, int msg_id) {
        File file = new File(getVoiceCacheDir());
        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                if (Pattern.matches(String.format("zzv_%d_.*_(.*\\D)?%d(\\D.*)?\\.mp4", play_id, msg_id), f.getName())) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Shows a points dialog over the current activity, skipped when there is none or it is
     * finishing. dismiss_listener fires on every dismissal, from the OK button or from back, since
     * this dialog stays cancelable.
     */
    public static void showGetPointDialog(String point_desc, int point_num,
                                          boolean play_sound, DialogInterface.OnDismissListener dismiss_listener) {
        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }

        if (CiDaoApplication.getCurrentActivity().isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_point_u2);

        String message = String.format("金币+%d", point_num);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
        TextView pointTextView = (TextView) dialog.findViewById(R.id.pointTextView);

        messageTextView.setText(point_desc);
        pointTextView.setText(message);

        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismiss_listener);
        // The library plays tag 5 before the dialog appears; the sound and the dialog do not
        // depend on each other.
        if (play_sound) {
            LibraryHolder.getLibrary().playTag(5);
        }

        dialog.show();
    }

    /**
     * getUsableSpace bytes divided by 1024*1024 gives MiB, so storage counts as low below 1 MiB;
     * 900000 bytes is about 0.86 and returns true.
     */
    public static boolean hasLowStorage() {
        // Check available space in external files root
        double avail_size = AppUtil.getExternalFilesRoot().getUsableSpace();
        avail_size = avail_size / (1024.0 * 1024.0);

        return avail_size < 1.0;
    }

    /**
     * Builds a URI with scheme "res" and the decimal resource id as its path; no authority or
     * package name is set.
     */
    public static Uri buildResUri(int source_id) {
        return new Uri.Builder().scheme("res")
                .path(String.valueOf(source_id)).build();
    }

    /**
     * Long-duration toast through showToastWithDuration.
     */
    public static void showToast(String message) {
        showToastWithDuration(message, Toast.LENGTH_LONG);
    }

    /**
     * Ids 9 through 20 each map to a fixed name; every other id, including 0 and negatives, gets
     * the default name.
     */
    public static String getTeacherName(int teacher_id) {
        switch (teacher_id) {
            case 9:
                return "甲老师";
            case 10:
                return "乙老师";
            case 11:
                return "丙老师";
            case 12:
                return "丁老师";
            case 13:
                return "戊老师";
            case 14:
                return "己老师";
            case 15:
                return "庚老师";
            case 16:
                return "辛老师";
            case 17:
                return "壬老师";
            case 18:
                return "癸老师";
            case 19:
                return "天老师";
            case 20:
                return "地老师";
            default:
                return "最最老师";
        }
    }

    /**
     * Reads the raw resource byte by byte into memory and decodes it with the platform default
     * charset. An IOException mid-read gives "", and the stream is closed in finally on both
     * paths.
     */
    public static String readRawResource(int raw_res_id) {
        InputStream inputStream = CiDaoApplication.getAppContext().getResources().openRawResource(raw_res_id);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outputStream.toString();
    }

    /**
     * Uses the application context, so the toast holds no reference to an activity; duration is
     * Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToastWithDuration(String message, int duration) {
        Toast.makeText(CiDaoApplication.getAppContext(), message, duration).show();
    }

    /**
     * Gunzips the file and decodes it as UTF-8, joining lines without any separator. A missing,
     * non-gzip or unreadable file gives "" after the trace is printed, and both streams are closed
     * in finally.
     */
    public static String readGzipFile(String gzip_file_path) {
        InputStream input_stream = null;
        InputStream gzip_in = null;
        String result = "";
        try {
            input_stream = new FileInputStream(gzip_file_path);
            gzip_in = new GZIPInputStream(input_stream);

            InputStreamReader inputReader = new InputStreamReader(gzip_in, "UTF-8");
            BufferedReader bufferedreader = new BufferedReader(inputReader);
            String temp;
            StringBuilder string_content = new StringBuilder();
            while ((temp = bufferedreader.readLine()) != null) {
                string_content.append(temp);
            }

            bufferedreader.close();
            result = string_content.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input_stream != null) {
                    input_stream.close();
                }
                if (gzip_in != null) {
                    gzip_in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset, unlike
     * readFileText's fixed UTF-8. Any IOException, a missing file included, returns "".
     */
    public static String readFileMapped(String file_path) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(file_path));
            FileChannel channel = stream.getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
            return Charset.defaultCharset().decode(buffer).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inclusive range U+3041..U+3096; the long-vowel mark U+30FC lies outside both this range and
     * isKatakana's U+30A1..U+30FA.
     */
    public static boolean isHiragana(char c) {
        return c >= '\u3041' && c <= '\u3096';
    }

    public static boolean isKatakana(char c) {
        return c >= '\u30A1' && c <= '\u30FA';
    }

    /**
     * Deletes every entry of the voice cache directory whose absolute path is not in the list. The
     * list has to hold absolute paths, since a relative one never equals f.getAbsolutePath().
     */
    public static void clearCacheExcept(List<String> excluded_file_path_list) {
        File file = new File(getVoiceCacheDir());
        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                if (!excluded_file_path_list.contains(f.getAbsolutePath())) {
                    f.delete();
                }
            }
        }

        // The loop deletes the .nomedia marker too unless it was excluded, so it is created again
        // here.
        AppHelper.createNoMediaFile(getVoiceCacheDir());
    }

    /**
     * Deletes every entry of the voice cache directory, then puts back the .nomedia marker the
     * loop just removed.
     */
    public static void clearCache() {
        File file = new File(getVoiceCacheDir());
        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                f.delete();
            }
        }
        AppHelper.createNoMediaFile(getVoiceCacheDir());
    }

    /**
     * Deletes the three misc voice files of the current default note type from the voice
     * directory; files that are not there are skipped by deleteFileIfExists.
     */
    public static void clearMiscCache() {
        String app_data_dir = getVoiceDir();
        String book_name = AppPreferences.getDefaultNoteType();

        String misc_vfo_cache_path = app_data_dir + "misc_" + book_name + "-mp3-voc.vfo.cache";
        String misc_vdx_cache_path = app_data_dir + "misc_" + book_name + "-mp3-voc.vdx.cache";
        String misc_vdict_path = app_data_dir + "misc_" + book_name + "-mp3-voc.vdict";

        deleteFileIfExists(new File(misc_vfo_cache_path));
        deleteFileIfExists(new File(misc_vdx_cache_path));
        deleteFileIfExists(new File(misc_vdict_path));
    }

    /**
     * Parses yyyyMMdd, steps one day back and formats again. Setting DAY_OF_MONTH to day minus one
     * relies on the lenient Calendar rolling day 0 into the last day of the previous month, and of
     * the previous year in January. Unparseable input is returned unchanged.
     */
    public static String getPreviousDate(String current_date_string) {
        SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");
        try {
            Date current_date = dataformat.parse(current_date_string);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(current_date);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            return dataformat.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return current_date_string;
    }

    /**
     * Deletes only regular files; null, directories and missing paths give false, otherwise
     * File.delete's result.
     */
    public static boolean deleteFileIfExists(File file) {
        if (file == null || !file.isFile() || !file.exists()) {
            return false;
        }

        return file.delete();
    }

    /**
     * A null or empty path counts as success with nothing to do; a missing file or a directory
     * gives false.
     */
    public static boolean deleteFile(String file_path) {
        if (TextUtils.isEmpty(file_path)) {
            return true;
        }

        File file = new File(file_path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font scale, and rounds by adding 0.5
     * before truncating: 15 sp at 2.75 is 41.25, plus 0.5 is 41.75, giving 41.
     */
    public static int spToPx(Context context, float sp_value) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp_value * scale + 0.5f);
    }

    /**
     * Divides by density with the same rounding: 50 px at density 3.0 is 16.67, plus 0.5 is 17.17,
     * giving 17.
     */
    public static int pxToDp(Context context, float px_value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px_value / scale + 0.5f);
    }

    /**
     * Multiplies by density with the same rounding: 16 dp at 2.75 is 44.0, plus 0.5 is 44.5,
     * giving 44.
     */
    public static int dpToPx(Context context, float dp_value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp_value * scale + 0.5f);
    }

    /**
     * Formats the current time in the device's default zone and locale, unlike formatDateTime,
     * which fixes both; a null or empty format means yyyyMMdd.
     */
    public static String formatDate(String format) {
        if (TextUtils.isEmpty(format)) {
            format = "yyyyMMdd";
        }

        SimpleDateFormat dataformat = new SimpleDateFormat(format);
        return dataformat.format(new Date());
    }

    /**
     * Current display width in pixels from the default display's metrics; 0 when no activity is
     * given.
     */
    public static int getScreenWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Height counterpart of getScreenWidth, with the same 0 for a null activity.
     */
    public static int getScreenHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Rotates about the origin and lets createBitmap shift the result back into view, with
     * filtering on. The input bitmap is not recycled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Schedules the login activity 100 ms ahead through AlarmManager, then ends the process with
     * System.exit(0). The alarm is held by the system service, so it fires after this process is
     * gone; exiting first would never set it.
     */
    public static void restartApp() {
        Context context = CiDaoApplication.getAppContext();
        Intent intent = new Intent(context, ActivityLogin.class);
        PendingIntent restartIntent = PendingIntent.getActivity(context, 20181228, intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        System.exit(0);
    }

    /**
     * Expects "kana|kanji": with exactly two parts the first is returned, otherwise the whole
     * string. "ab|cd" gives "ab", "a|b|c" gives "a|b|c", and "ab|" splits to one part because
     * trailing empty strings are dropped, so it comes back whole.
     */
    public static String getWordKanaPart(String word_meaning) {
        String[] word_parts = word_meaning.split("\\|");
        return word_parts.length == 2 ? word_parts[0] : word_meaning;
    }

    /**
     * Second half under the same two-part rule: "ab|cd" gives "cd", and "ab" gives "ab".
     */
    public static String getWordKanjiPart(String word_meaning) {
        String[] word_parts = word_meaning.split("\\|");
        return word_parts.length == 2 ? word_parts[1] : word_meaning;
    }

    /**
     * Clock-style time with milliseconds, hours wrapping at 24: 90061001 ms (25 h 1 min 1 s 1 ms)
     * prints "01:01:01.001".
     */
    public static String formatMillisTime(long millis) {
        return String.format("%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(millis) % 24,
                TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                TimeUnit.MILLISECONDS.toSeconds(millis) % 60,
                millis % 1000);
    }

    public static String getCurrentDateTime() {
        return formatDateTime(new Date());
    }

    /**
     * Locale.US keeps the digits ASCII under any device locale, and the fixed zone makes the stamp
     * independent of the device's zone. A new SimpleDateFormat per call avoids sharing that
     * non-thread-safe class.
     */
    protected static String formatDateTime(Date time_stamp) {
        String time_info;

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        time_info = format.format(time_stamp);
        return time_info;
    }

    public static String getYearMonth() {
        return formatYearMonth(new Date());
    }

    /**
     * Returns the text before the '-' of formatDateTime, that is the whole yyyyMMdd part in that
     * fixed zone.
     */
    protected static String formatYearMonth(Date time_stamp) {
        String time_info = formatDateTime(time_stamp);
        String[] time_info_ary = time_info.split("-");
        return time_info_ary[0];
    }

    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and names the four size buckets. An undefined
     * size keeps "undefined", and a NullPointerException from a missing context or resources gives
     * "failGet".
     */
    public static String getScreenSizeLabel(Context context) {
        String screenSize = "undefined";

        try {
            int screenLayout = context.getResources().getConfiguration().screenLayout;
            switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSize = "small";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    screenSize = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    screenSize = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    screenSize = "xlarge";
                    break;
            }
        } catch (NullPointerException e) {
            screenSize = "failGet";
        }

        return screenSize;
    }

    /**
     * Saturation 0 turns the image grey through a color filter on the view; the drawable itself is
     * unchanged, so clearing the filter restores color.
     */
    public static void setGrayscale(ImageView image_view) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        image_view.setColorFilter(filter);
    }

    /**
     * Applies the text locale only on API 17 and up, where TextView.setTextLocale exists, and
     * skips devices whose manufacturer matches isNotCoolpad's check.
     */
    public static void setTextLocaleSafe(TextView text_view, Locale locale) {
        if (!isNotCoolpad()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            text_view.setTextLocale(locale);
        }
    }

    /**
     * Case-insensitive comparison of Build.MANUFACTURER with one fixed manufacturer name.
     */
    private static boolean isNotCoolpad() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad");
    }

    /**
     * Picks a color by day of month from the 29-color default array of getBookColorResIds, since
     * "basement" is not a listed key: index = day % 29, so day 29 gives 0 and day 30 gives 1.
     */
    public static int getDailyColorRes() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int[] color_res_ids = getBookColorResIds("basement");
        int length = color_res_ids.length;
        int index = day % length;
        if (index < length) {
            return color_res_ids[index];
        }
        return R.color.review_color;
    }

    /**
     * Same bounds-checked lookup as getSceneIconRes, but over getLessonIconResIdsAlt's drawables,
     * falling back to ic_ah0.
     */
    public static int getLessonIconRes(String book_name, int lesson_idx) {
        int [] icon_res_ids = getLessonIconResIdsAlt(book_name);
        if (icon_res_ids == null) {
            return R.drawable.ic_ah0;
        } else if (lesson_idx < 0 || lesson_idx >= icon_res_ids.length) {
            return R.drawable.ic_ah0;
        } else {
            return icon_res_ids[lesson_idx];
        }
    }

    /**
     * Reads the EXIF orientation of the file at exif_path and rotates by 90, 180 or 270 degrees to
     * match. Other orientations, flips included, and any IOException return the bitmap untouched.
     */
    public static Bitmap rotateByExif(Bitmap mThumbnailBitmap, String exif_path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(exif_path);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mThumbnailBitmap = rotateBitmap(mThumbnailBitmap, 270.0f);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    mThumbnailBitmap = rotateBitmap(mThumbnailBitmap, 90.0f);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    mThumbnailBitmap = rotateBitmap(mThumbnailBitmap, 180.0f);
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mThumbnailBitmap;
    }

    /**
     * True only for one or more ASCII letters; an empty string, a digit, a space or an accented
     * letter gives false, and null throws.
     */
    public static boolean isLettersOnly(String card_text) {
        return card_text.matches("[a-zA-Z]+");
    }

    /**
     * Same path as the .vfo.cache file that clearMiscCache deletes.
     */
    public static String getMiscVoiceCachePath() {
        return getVoiceDir() + "misc_" + AppPreferences.getDefaultNoteType() + "-mp3-voc.vfo.cache";
    }

    /**
     * Writes a count of 1 to the launcher badge through ShortcutBadger; clearBadge writes 0 to
     * remove it.
     */
    public static void setBadge(Context context) {
        ShortcutBadger.applyCount(context, 1);
    }

    public static void clearBadge(Context context) {
        ShortcutBadger.applyCount(context, 0);
    }

    /**
     * Turns "1,3,0" into three tone drawable ids for color_mode. Null or empty input gives an
     * empty array, and a single part that Integer.parseInt rejects, such as " 3" with a space,
     * discards everything and gives an empty array too. Numbers outside 0..9 parse but map to 0.
     */
    public static int[] parseToneColors(String tone_number_string, int color_mode) {
        if (TextUtils.isEmpty(tone_number_string)) {
            return new int[0];
        }
        String[] tone_number_array = tone_number_string.split(",");
        int[] tone_array = new int[tone_number_array.length];
        for (int i=0; i<tone_number_array.length; i++) {
            if (!isInteger(tone_number_array[i])) {
                return new int[0];
            }

            tone_array[i] = getToneResId(Integer.valueOf(tone_number_array[i]), color_mode);
        }

        return tone_array;
    }

    // color_mode: 0 = dark gray, 1 = black
    private static int getToneResId(int tone_number, int color_mode) {
        // Stays 0 for a tone outside 0..9 or a color_mode other than 0 and 1, so callers get a
        // resource id of 0 rather than an exception.
        int tone_resid = 0;

        switch (color_mode) {
            case 0:
                switch (tone_number) {
                    case 0:
                        tone_resid = R.drawable.ic_tone_number_0_drakgray;
                        break;
                    case 1:
                        tone_resid = R.drawable.ic_tone_number_1_darkgray;
                        break;
                    case 2:
                        tone_resid = R.drawable.ic_tone_number_2_darkgray;
                        break;
                    case 3:
                        tone_resid = R.drawable.ic_tone_number_3_darkgray;
                        break;
                    case 4:
                        tone_resid = R.drawable.ic_tone_number_4_darkgray;
                        break;
                    case 5:
                        tone_resid = R.drawable.ic_tone_number_5_darkgray;
                        break;
                    case 6:
                        tone_resid = R.drawable.ic_tone_number_6_darkgray;
                        break;
                    case 7:
                        tone_resid = R.drawable.ic_tone_number_7_darkgray;
                        break;
                    case 8:
                        tone_resid = R.drawable.ic_tone_number_8_darkgray;
                        break;
                    case 9:
                        tone_resid = R.drawable.ic_tone_number_9_darkgray;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (tone_number) {
                    case 0:
                        tone_resid = R.drawable.ic_tone_number_0_black;
                        break;
                    case 1:
                        tone_resid = R.drawable.ic_tone_number_1_black;
                        break;
                    case 2:
                        tone_resid = R.drawable.ic_tone_number_2_black;
                        break;
                    case 3:
                        tone_resid = R.drawable.ic_tone_number_3_black;
                        break;
                    case 4:
                        tone_resid = R.drawable.ic_tone_number_4_black;
                        break;
                    case 5:
                        tone_resid = R.drawable.ic_tone_number_5_black;
                        break;
                    case 6:
                        tone_resid = R.drawable.ic_tone_number_6_black;
                        break;
                    case 7:
                        tone_resid = R.drawable.ic_tone_number_7_black;
                        break;
                    case 8:
                        tone_resid = R.drawable.ic_tone_number_8_black;
                        break;
                    case 9:
                        tone_resid = R.drawable.ic_tone_number_9_black;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return tone_resid;
    }

    /**
     * Sits under getDataDir, so it also follows the current default note type.
     */
    public static String getToneLibDir() {
        return getDataDir() + "tone_lib/";
    }

    /**
     * Two tone libraries: the four keys of one series share the first file, the fifteen other
     * listed keys share the second, and any other name, "collect" included, gives "". A null name
     * throws from the switch.
     */
    public static String getToneLibFile(String book_name) {
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
                return getToneLibDir() + "v3.11-51-xb-tonelib.vfo";
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return getToneLibDir() + "v3.12-52-br-tonelib.vfo";
            default:
                return "";
        }
    }

    /**
     * Bounds-checked index into getBookColorResIds. That method returns an array for every
     * non-null name, so only an index outside 0..length-1 falls back to ic_ah0_color.
     */
    public static int getBookColorRes(String book_name, int lesson_idx) {
        int [] icon_res_ids = getBookColorResIds(book_name);
        if (icon_res_ids == null) {
            return R.color.ic_ah0_color;
        } else if (lesson_idx < 0 || lesson_idx >= icon_res_ids.length) {
            return R.color.ic_ah0_color;
        } else {
            return icon_res_ids[lesson_idx];
        }
    }

    /**
     * Scales the HSV value channel by 0.8 and converts back. The single-array HSVToColor returns
     * full alpha, so pure red 0xFFFF0000 becomes 0xFFCC0000 (255 * 0.8 = 204) and any transparency
     * in the input is replaced.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Writes one line "<yyyy-MM-dd HH:mm:ss>: <versionCode>, tab, <message>" to the log file, and
     * is_append false truncates it first. Flush and close happen inside the try, and any
     * IOException returns false.
     */
    public static boolean appendLog(String message, boolean is_append) {
        try {
            FileWriter fw = new FileWriter(new File(AppUtil.getLogFilePath()), is_append);
            int app_version = AppPreferences.getAppVersionCode();
            String time_stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            fw.write(String.format("%s: %d\t%s\n", time_stamp, app_version, message));
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // loopj's client takes no proxy from the JVM's settings, which the app's other requests
    // (HttpURLConnection) follow; it is given them here so its requests go the same way.
    private static AsyncHttpClient newAsyncHttpClient() {
        // With no proxy port property the port is 80; a port that is not a number makes parseInt
        // throw.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String proxyHost = System.getProperty("http.proxyHost");
        if (!TextUtils.isEmpty(proxyHost)) {
            httpClient.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        return httpClient;
    }

    /**
     * Uploads the stat log as the multipart field "logfile" with the user id, only when the file
     * exists and the network is up. The file is deleted only when the body is exactly "succ", so
     * after a failure it stays for the next attempt.
     */
    public static void uploadSaleLog(int creator_id) {
        String error_file_path = AppUtil.getStatLogPath();
        File error_file = new File(error_file_path);

        if (!error_file.exists()) {
            return;
        }

        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            return;
        }

        RequestParams params = new RequestParams();
        try {
            params.put("logfile", error_file);
            params.put("user_id", String.format("%d", creator_id));
        } catch (FileNotFoundException ignored) {}

        AsyncHttpClient httpClient = newAsyncHttpClient();
        httpClient.post("http://203.0.113.10/zzplay/public/stat_log.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // new String(bytes) uses the platform default charset, and the exact,
                // case-sensitive "succ" check treats any trailing whitespace in the body as
                // failure.
                String result = new String(bytes);
                if (result.equals("succ")) {
                    logDebug("send sale log succ.");
                    AppHelper.deleteFile(getStatLogPath());
                } else {
                    logDebug("send sale log fail");
                }
                logDebug(result);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                logDebug("send sale log fail");
            }
        });
    }

    /**
     * Same upload flow as uploadSaleLog for the error log, adding the version code. A transport
     * failure shows a toast, while a body other than "succ" is only logged and the file kept.
     */
    public static void uploadErrorLog(String user_tag) {
        String error_file_path = AppUtil.getLogFilePath();
        File error_file = new File(error_file_path);

        if (!error_file.exists()) {
            return;
        }

        if (!AppHelper.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            return;
        }

        String app_version = String.format("%d", AppPreferences.getAppVersionCode());

        RequestParams params = new RequestParams();
        try {
            params.put("version_code", app_version);
            params.put("logfile", error_file);
            params.put("user_id", user_tag);
        } catch (FileNotFoundException ignored) {}

        AsyncHttpClient httpClient = newAsyncHttpClient();
        httpClient.post("http://203.0.113.10/zzplay/getlog/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                if (result.equals("succ")) {
                    AppHelper.deleteFile(getLogFilePath());
                }
                logDebug(result);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showToast("发送错误报告失败！");
            }
        });
    }

    /**
     * Posts a JSON body with cmd "reach_stat", the tag, a presenter value, the identify key, the
     * channel and "<versionName>-<versionCode>". The outcome is only logged; nothing is stored or
     * retried when offline.
     */
    public static void sendReachStat(Context context, final String tag) {
        if (!AppHelper.isNetworkAvailable(context)) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "reach_stat");
            object.put("tag", tag);
            // The user_tag field takes the presenter's getNextUserVoiceUrl() result as it is.
            object.put("user_tag", PresenterHolder.getPresenter().getNextUserVoiceUrl());
            object.put("mkey", AppSettings.getIdentifyMkey());
            object.put("channel", StatTracker.channel);
            object.put("version", String.format("%s-%d", AppPreferences.getAppVersionName(),
                    AppPreferences.getAppVersionCode()));
            StringEntity entity = new StringEntity(object.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            AsyncHttpClient httpClient = newAsyncHttpClient();
            httpClient.post(context, "http://203.0.113.10/zzplay/mystat/", entity, "application/json",
                    new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String result = new String(bytes);
                    logDebug("Send succ: " + tag + "\n" + result);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    logDebug("Send fail: " + tag);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            logDebug(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            logDebug(e.getMessage());
        }
    }

    /**
     * Posts with notification id 0, so each call replaces the previous one, and shows nothing
     * while the presenter reports notifications muted. A null nm is looked up from context.
     */
    public static void showNotification(String title, boolean setContent, String content, Context context, NotificationManager nm) {
        if (PresenterHolder.getPresenter().isNotificationMuted()) {
            return;
        }

        String channel_id = "CDTool_showNotification";
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        // API 26 and up require a channel. Creating an existing channel id again does not add a
        // second channel, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, "showNotification", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channel_id).setCategory("msg").setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setAutoCancel(true);
        } else {
            builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title);
        }

        // With setContent, tapping opens MainActivity with content in an extra and a back stack
        // built from its declared parents; otherwise the content intent is an empty Intent.
        // Request code 0 with FLAG_UPDATE_CURRENT lets a later call replace the extras of the
        // earlier PendingIntent, and an explicit mutability flag is required from API 31.
        if (setContent) {
            builder.setContentText("点击查看");
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("com.bradedex.zzplay.VAL_MSG_GOAL", content);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent intent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(intent);
        } else {
            Intent launchIntent = new Intent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(launchIntent);

            PendingIntent intent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(intent);
        }

        builder.setAutoCancel(true);

        Notification n = builder.build();
        // Assigning rather than OR-ing makes sound the only default, so vibration and light
        // defaults are off.
        n.defaults = Notification.DEFAULT_SOUND;
        nm.notify(0, n);
    }

    /**
     * Contact dialog over activity. The phone button is hidden with INVISIBLE, which keeps its
     * space; the copy control copies the contact account resource; the chat control calls
     * openQqChat and closes; OK just closes. msg_source labels the two onDebugEvent calls.
     */
    public static void showContactDialog(final Activity activity, final String msg_source) {
        final Dialog exit_dialog = new Dialog(activity);
        exit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exit_dialog.setContentView(R.layout.dialog_sale_contact_phone);

        TextView mCallPhoneButton = (TextView) exit_dialog.findViewById(R.id.callPhoneButton);
        TextView mOkButton = (TextView) exit_dialog.findViewById(R.id.okButton);
        TextView mQQContactTextView = (TextView) exit_dialog.findViewById(R.id.qqContactTextView);
        TextView copyWechatAccountTextView = (TextView) exit_dialog.findViewById(R.id.copyWechatAccountTextView);

        copyWechatAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(activity.getResources().getString(R.string.contact_wechat));
                showToast("微信号已复制");
                onDebugEvent(String.format("%s copy contact", msg_source));
            }
        });

        mCallPhoneButton.setVisibility(View.INVISIBLE);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit_dialog.dismiss();
            }
        });

        mQQContactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQqChat(activity);
                exit_dialog.dismiss();
            }
        });

        onDebugEvent(String.format("%s pop contact", msg_source));

        exit_dialog.show();
    }

    /**
     * Starts an ACTION_VIEW intent for a chat URI scheme with a fixed account. Any exception, such
     * as ActivityNotFoundException when no installed app handles the scheme, ends in a toast
     * instead of a crash.
     */
    public static void openQqChat(Activity activity) {
        if (activity == null) {
            return;
        }

        try{
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + "123456789" + "&version=1";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }catch(Exception e){
            showToast("QQ临时会话开启失败，请确认已安装QQ后重试！");
        }
    }

    /**
     * Full-screen dialog listing the courses and valid days that LessonGoodManager reports for
     * good_ids; the exit image and back both close it.
     */
    public static void showSaleClassDetailDialog(int good_ids, Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.sale_class_detail_info, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        ImageView exitImageView = (ImageView) layout.findViewById(R.id.exit_ImageView);
        List<LessonGoodManager.CourseItem> detail_items = LessonGoodManager.getGoodCourses(good_ids);
        SaleClassDetailAdapter adapter = new SaleClassDetailAdapter(context, detail_items,
                LessonGoodManager.getGoodValidDays(good_ids));
        ListView detailListView = (ListView) layout.findViewById(R.id.detail_listView);
        detailListView.setAdapter(adapter);
        detailListView.setClipToPadding(false);
        layout.setVisibility(View.VISIBLE);

        exitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Formats "<user number>-<good code>" from the presenter; showJoinGroupDialog passes 0, and
     * showGoodGroupDialog passes the purchased id.
     */
    public static String buildVerifyInfo(int purchase_good_id) {
        String good_tag = PresenterHolder.getPresenter().getGoodCode(purchase_good_id);
        return String.format("%s-%s", PresenterHolder.getPresenter().getUserNumber(), good_tag);
    }

    /**
     * Builds group_voice/<user>/<voice>/R<role>-<digest>.mp3 on the first base, where digest is
     * md5WithSalt of "<user>-user-voice-<voice>". User 7, voice 42, role 1 give
     * group_voice/7/42/R1- followed by the digest of "7-user-voice-42".
     */
    public static String buildGroupVoiceUrl(int user_id, int global_voice_id, int role_idx) {
        String digest = AppUtil.md5WithSalt(String.format("%d-user-voice-%d", user_id, global_voice_id));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3", "http://data.example/base/", user_id,
                global_voice_id, role_idx, digest);
    }

    /**
     * Same digest as buildGroupVoiceUrl but without the R<role>- prefix, so no role enters the
     * file name.
     */
    public static String buildUserVoiceUrl(int user_id, int global_voice_id) {
        String digest = AppUtil.md5WithSalt(String.format("%d-user-voice-%d", user_id, global_voice_id));
        return String.format("%sgroup_voice/%d/%d/%s.mp3", "http://data.example/base/", user_id, global_voice_id, digest);
    }

    /**
     * Identical to buildGroupVoiceUrl except for the base prefix, so the same user, voice and role
     * give the same path under both bases.
     */
    public static String buildAliyunGroupVoiceUrl(int user_id, int global_voice_id, int role_idx) {
        String digest = AppUtil.md5WithSalt(String.format("%d-user-voice-%d", user_id, global_voice_id));
        return String.format("%sgroup_voice/%d/%d/R%d-%s.mp3", "http://mirror.example/base/", user_id,
                global_voice_id, role_idx, digest);
    }

    /**
     * Sets a plain-text clip labelled "Copied Text"; when there is no clipboard service it does
     * nothing.
     */
    public static void copyToClipboard(String string) {
        ClipboardManager myClipboard =
                (ClipboardManager) CiDaoApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("Copied Text", string);

        if (myClipboard == null || myClip == null) {
            return;
        }

        myClipboard.setPrimaryClip(myClip);
    }

    /**
     * Ids up to and including 100 count as system users, 0 and negatives included.
     */
    public static boolean isSystemUser(int user_id) {
        return user_id <= 100;
    }

    /**
     * Labels levels 0 to 3; any other value gets the error label.
     */
    public static String getMetalLevelLabel(int metal_level) {
        switch (metal_level) {
            case 0:
                return "未评级";
            case 1:
                return "评级：B";
            case 2:
                return "评级：A";
            case 3:
                return "评级：S";
            default:
                return "出错啦";
        }
    }

    public static int getNameMetalLevel(String user_name) {
        if (TextUtils.isEmpty(user_name)) {
        }
        return 0;
    }

    /**
     * Opens the file by descriptor for MediaMetadataRetriever, reads METADATA_KEY_DURATION in ms
     * and rounds up to whole seconds: 1500 gives 2 and 3000 gives 3. Retriever and stream are
     * released in the inner finally before parsing, and a missing file, unreadable metadata or
     * null duration gives 0.
     */
    public static int getAudioDurationSeconds(String audio_path) {
        if (TextUtils.isEmpty(audio_path)) {
            return 0;
        }

        double pre_audio_duration;
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            String time;
            try {
                inputStream = new FileInputStream(audio_path);
                retr.setDataSource(inputStream.getFD());
                time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retr.release();
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            long mseconds = Long.parseLong(time);
            pre_audio_duration = Math.ceil((float)mseconds/1000);
        } catch (Exception e) {
            return 0;
        }

        return (int) pre_audio_duration;
    }

    /**
     * Parses "m:s" into ms: "3:15" gives 180000 + 15000 = 195000. Fractional seconds are rejected,
     * a missing ':' throws ArrayIndexOutOfBoundsException and a non-number throws
     * NumberFormatException.
     */
    public static long parseMinuteSecond(String current) {
        String[] time_parts = current.split("\\:");
        return (long) (Integer.valueOf(time_parts[0]) * 60 * 1000) + Integer.valueOf(time_parts[1]) * 1000;
    }

    // "m:s.f" -> milliseconds
    public static int parseTimeMillis(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }

        // Exactly two parts are required: "1:02.5" gives 60000 + 2500 = 62500 ms, while "1:02:03"
        // or a missing ':' gives 0. Bad numbers give 0 after the trace is printed.
        String[] time_parts = time.split(":");
        if (time_parts.length == 2) {
            int minutes;
            float seconds;
            try {
                minutes = Integer.parseInt(time_parts[0]);
                seconds = Float.parseFloat(time_parts[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
            return (int) (minutes * 60 * 1000 + seconds * 1000.0f);
        }
        return 0;
    }

    // "h:m:s.f" or "m:s.f" -> milliseconds
    public static int parseLongTimeMillis(String time) {
        // Three or more parts are read as h:m:s, with extra parts ignored, and two as m:s:
        // "1:02:03.25" gives 3600000 + 120000 + 3250 = 3723250 ms. One part or bad numbers give 0.
        if (TextUtils.isEmpty(time)) {
            return 0;
        }

        int hours = 0;
        String[] time_parts = time.split(":");
        if (time_parts.length >= 2) {
            int minutes;
            float seconds;
            try {
                if (time_parts.length >= 3) {
                    hours = Integer.parseInt(time_parts[0]);
                    minutes = Integer.parseInt(time_parts[1]);
                    seconds = Float.parseFloat(time_parts[2]);
                } else {
                    minutes = Integer.parseInt(time_parts[0]);
                    seconds = Float.parseFloat(time_parts[1]);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
            return (int) (hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000.0f);
        }
        return 0;
    }

    // Marks the bracketed part of the sentence, or else the word itself, in bold orange html
    public static String highlightWord(String kana, String kanji, String sentence) {
        // Only the first bracket pair counts, and the lazy .*? takes the shortest. "[]" has length
        // 2 and is treated as no bracket. With a bracket, every occurrence of that exact bracket
        // text is replaced by its inner text in bold orange, so "a[b]c" gives "a", the wrapped
        // "b", then "c".
        Matcher matcher = Pattern.compile("\\[.*?\\]").matcher(sentence);
        boolean has_bracket = false;
        String bracket_text = "";
        String inner_text = "";
        if (matcher.find()) {
            bracket_text = matcher.group(0);
            if (bracket_text.length() > 2) {
                inner_text = bracket_text.substring(1, bracket_text.length() - 1);
                has_bracket = true;
            }
        }

        // U+FF5E is removed from both forms; kana keeps the stripped text only when something is
        // left, so a kana made of that character alone is used as given.
        String kana_text = kana.replace("\uff5e", "");
        if (kana_text.length() != 0) {
            kana = kana_text;
        }
        String kanji_text = kanji.replace("\uff5e", "");
        // Without a bracket the kanji form is tried first and kana second, and an empty kanji form
        // falls back to kana. Every occurrence of the match is wrapped; with no match the sentence
        // is returned unchanged.
        if (!has_bracket) {
            if (kanji_text.length() == 0) {
                kanji_text = kana;
            }
            if (sentence.contains(kanji_text)) {
                return sentence.replace(kanji_text, "<strong><font color='#ff5722'>" + kanji_text + "</font></strong>");
            }
            if (sentence.contains(kana)) {
                return sentence.replace(kana, "<strong><font color='#ff5722'>" + kana + "</font></strong>");
            }
            return sentence;
        }
        return sentence.replace(bracket_text, "<strong><font color='#ff5722'>" + inner_text + "</font></strong>");
    }

    /**
     * Escapes every UTF-16 char, ASCII included, as a backslash, 'u' and four hex digits, so "A"
     * becomes the escape with 0041. A character outside the BMP comes out as two escapes, one per
     * surrogate.
     */
    public static String toUnicodeEscape(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            builder.append("\\u" + padHex(Integer.toHexString(str.charAt(i))));
        }
        return builder.toString();
    }

    /**
     * Left-pads to four digits; a char's hex never exceeds four digits, so nothing is cut, and
     * "41" becomes "0041".
     */
    private static String padHex(String hex) {
        int missing_num = 4 - hex.length();
        for (int i = 0; i < missing_num; i++) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Splits on the backslash-u marker and drops whatever precedes the first one. Each later piece
     * is parsed whole as one hex number: "0041" gives 'A', "0041b" gives the char 0x41B, and
     * "0041x" fails to parse and is copied raw. Input that yields no pieces is returned unchanged.
     */
    public static String fromUnicodeEscape(String unicode) {
        StringBuilder builder = new StringBuilder();
        String[] hex_parts = unicode.split("\\\\u");
        for (int i = 1; i < hex_parts.length; i++) {
            try {
                builder.append((char) Integer.parseInt(hex_parts[i], 16));
            } catch (NumberFormatException e) {
                builder.append(hex_parts[i]);
            }
        }
        return builder.length() > 0 ? builder.toString() : unicode;
    }

    /**
     * Finds this package's process among the running ones and reports background when its
     * importance is anything but IMPORTANCE_FOREGROUND; a null context or no matching entry gives
     * false.
     */
    public static boolean isAppInBackground(Context context) {
        if (context == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Looks up the nbk file's base name in ENCODE_LIB_NAMES and returns the .ifo path under
     * encode_lib only when that file exists. An unlisted book or a library not yet on disk gives
     * "", and a "self-exp" value is returned as a marker, not a path, which isNoteBookEncoded
     * recognises.
     */
    public static String getEncodeLibPath(String nbk_path) {
        String book_name = AppHelper.getFileBaseName(nbk_path);
        String lib_name = ENCODE_LIB_NAMES.get(book_name);
        if (lib_name == null) {
            return "";
        }
        if (lib_name.equals("self-exp")) {
            return lib_name;
        }
        String lib_path = getEncodeLibDir() + lib_name + ".ifo";
        if (!AppHelper.fileExists(lib_path)) {
            return "";
        }
        return lib_path;
    }

    /** The book's encode library (its .ifo), as getEncodeLibPath gives it. */
    public static String getNbkIfoPath(String nbk_path) {
        return getEncodeLibPath(nbk_path);
    }

    /**
     * Opens the book into nb with its encode library; a book marked "self-exp" carries its own
     * explanations and opens on its own. False when it doesn't open.
     */
    public static boolean isNoteBookEncoded(NoteBook nb, String nbk_path, String ifo_path) {
        if (ifo_path.equals("self-exp")) {
            return nb.BookOpenU1(nbk_path, true);
        }
        return nb.EncodeBookOpen(nbk_path, ifo_path);
    }

    /**
     * Exact, case-sensitive membership test; "collect" counts as known even though it has no
     * encode library.
     */
    public static boolean isKnownBook(String book_name) {
        return KNOWN_BOOK_NAMES.contains(book_name);
    }

    /**
     * True only when name exists and getJSONArray succeeds, meaning the value is an array; a
     * string, object or null value makes getJSONArray throw, which ends as false.
     */
    public static boolean hasJsonArray(JSONObject json_object, String name) {
        try {
            if (json_object != null && json_object.has(name)) {
                json_object.getJSONArray(name);
                return true;
            }
        } catch (JSONException ignored) {}
        return false;
    }

    public static boolean hasOfflineBookList() {
        return AppHelper.fileExists(getOfflineBookListPath());
    }

    /**
     * Lives in AppHelper's cache dir, not getCacheDir, and its name carries the default note type,
     * so each book has its own offline list.
     */
    protected static String getOfflineBookListPath() {
        String file_name = "offline_" + AppPreferences.getDefaultNoteType() + "_nbklist.dat";
        return AppHelper.getAppCacheDir() + file_name;
    }

    /**
     * Reads the R.drawable field with this exact name by reflection and returns its int value; an
     * unknown name gives 0 after the trace is printed, and null or empty gives 0 at once.
     */
    public static int getDrawableResId(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        try {
            return Integer.parseInt(R.drawable.class.getField(name).get(null).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same reflective lookup over R.id; unknown, null or empty names give 0.
     */
    public static int getIdResId(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }

        try {
            return Integer.parseInt(R.id.class.getField(name).get(null).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Exactly 10 to 13 ASCII digits and nothing else, so a leading '+' or any space fails; null
     * throws.
     */
    public static boolean isPhoneNumber(String str) {
        return str.matches("^[0-9]{10,13}$");
    }

    /**
     * One or more characters from the CJK range U+4E00..U+9FA5, ASCII letters, digits, '_' or '-';
     * null and empty are rejected up front.
     */
    public static boolean isValidName(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        return str.matches("^[\u4e00-\u9fa5A-Za-z0-9_-]{1,}$");
    }

    /**
     * Keeps everything before the first '?': "a/b?x=1" gives "a/b". Null, empty and query-free
     * input come back unchanged.
     */
    public static String stripUrlQuery(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    /**
     * Eleven listed keys are category 2 and every other name 0; a null name throws from the
     * switch.
     */
    public static int getBookCategory(String book_name) {
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Gives each of the same eleven keys its own order list file under getOrderListDir(); other
     * names give "".
     */
    public static String getOrderListPath(String book_name) {
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
                return getOrderListDir() + "xb1_order_list.lst";
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
                return getOrderListDir() + "xb2_order_list.lst";
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
                return getOrderListDir() + "xb3_order_list.lst";
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
                return getOrderListDir() + "xb4_order_list.lst";
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                return getOrderListDir() + "fifty_order_list.lst";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
                return getOrderListDir() + "brzj1_order_list.lst";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
                return getOrderListDir() + "brzj2_order_list.lst";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
                return getOrderListDir() + "brcj1_order_list.lst";
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
                return getOrderListDir() + "brcj2_order_list.lst";
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
                return getOrderListDir() + "dj1_order_list.lst";
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
                return getOrderListDir() + "dj2_order_list.lst";
            default:
                return "";
        }
    }

    /**
     * Returns default_value for null, empty, non-numeric or out-of-range text, such as "12a" or
     * "3000000000".
     */
    public static int parseIntOrDefault(String str, int default_value) {
        if (TextUtils.isEmpty(str)) {
            return default_value;
        }

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return default_value;
        }
    }

    /**
     * Dismisses only a showing dialog and swallows any exception from dismiss, such as when its
     * window has already gone with the activity.
     */
    public static void dismissDialogSafely(ProgressDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * getAppRootDir has no trailing slash, so each sub-path here starts and ends with '/'; all are
     * recomputed per call and follow the current default note type.
     */
    public static String getCacheDir() {
        return getAppRootDir() + "/cache/";
    }

    public static String getMiscCacheDir() {
        return getAppRootDir() + "/cache/misc_cache/";
    }

    public static String getLogFilePath() {
        return getCacheDir() + "logfile.txt";
    }

    public static String getNbkHashPath() {
        return getCacheDir() + "/jpn_6.15_158_nbkhash.dat";
    }

    /**
     * First external files dir, then "/ZZPlay/", then the default note type, with no trailing
     * slash.
     */
    public static String getAppRootDir() {
        return getExternalFilesRoot() + "/ZZPlay/" + AppPreferences.getDefaultNoteType();
    }

    /**
     * Copies with one FileChannel.transferTo call, overwriting destFile if it exists. Both streams
     * are closed in nested finally blocks, and any IOException, FileNotFoundException included,
     * returns false.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                FileOutputStream fos = new FileOutputStream (destFile);
                try {
                    FileChannel source = fis.getChannel();
                    FileChannel destination = fos.getChannel();

                    source.transferTo(0, source.size(), destination);
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * First entry of getExternalFilesDirs, that is the app's directory on primary external
     * storage.
     */
    public static File getExternalFilesRoot() {
        return ContextCompat.getExternalFilesDirs(CiDaoApplication.getAppContext(), null)[0];
    }

    /**
     * Per-user folder inside the book root, keyed by AppPreferences.getUserTagPrefix();
     * getNotebookDir builds the same path for a given prefix.
     */
    public static String getNotebooksDir() {
        return getAppRootDir() + "/notebooks/" + AppPreferences.getUserTagPrefix() + "/";
    }

    public static String getNotebookDir(String user_tag_prefix) {
        return getAppRootDir() + "/notebooks/" + user_tag_prefix + "/";
    }

    /**
     * Maps each of the nineteen book keys to a distinct id from 1 to 19; "collect" and unknown
     * names give 0, and null throws from the switch.
     */
    public static int getBookId(String book_name) {
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
                return 16;
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
                return 17;
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
                return 18;
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
                return 19;
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return 13;
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return 11;
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return 9;
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                return 15;
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
                return 7;
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return 14;
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
                return 3;
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
                return 4;
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
                return 5;
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
                return 6;
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return 8;
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return 10;
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
                return 1;
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
                return 2;
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                return 12;
            default:
                return 0;
        }
    }

    public static String getCollectFilePath() {
        return getNotebooksDir() + "/collect.cbk";
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null, empty, non-digits
     * and values outside int range all give false; a leading '-' or '+' is accepted.
     */
    public static boolean isInteger(String input)
    {
        try
        {
            Integer.parseInt( input );
            return true;
        }

        catch( NumberFormatException e)
        {
            return false;
        }
    }

    public static String getStatLogPath() {
        return getCacheDir() + "stat_logfile.dat";
    }

    /**
     * Base name of the book file held by StudyHolder's note book.
     */
    public static String getCurrentBookName() {
        return AppHelper.getFileBaseName(StudyHolder.getNoteBook().GetBookName());
    }

    public static boolean onDebugEvent(String from_info) {
        return false;
    }

    // Uses setBackgroundDrawable below API 16
    public static void setViewBackground(Context context, View view, int background_res_id) {
        // setBackground exists only from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(context, background_res_id));
        } else {
            view.setBackground(ContextCompat.getDrawable(context, background_res_id));
        }
    }

    public static String getSentenceLibPath() {
        return getDataDir() + "sentence_lib.ifo";
    }

    public static String getSentenceCombineDir() {
        return getDataDir() + "sentence_combine_lib/";
    }

    public static String getDataDir() {
        return getAppRootDir() + "/data/";
    }

    public static String getVoiceDir() {
        return getAppRootDir() + "/voice/";
    }

    /**
     * The folder that clearCache and clearCacheExcept empty and that deleteVideoCache scans.
     */
    public static String getVoiceCacheDir() {
        return getCacheDir() + "vcache/";
    }

    public static String getOrderListDir() {
        return getDataDir() + "order_list/";
    }

    public static String getVoiceHashListDir() {
        return getAppRootDir() + "/voice_hash_list/";
    }

    /**
     * Estimates dpi as density times 160: density 2.75 gives 440 and the label "DEN 440".
     */
    public static String getDensityLabel(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 获取屏幕的每寸像素
        final int dpi = (int) (metrics.density * 160.0f);
        String density_label = String.format("DEN %d", dpi);
        return density_label;
    }

    private static String getEncodeLibDir() {
        return getDataDir() + "encode_lib/";
    }

    public static String getEncodeSentenceLibPath() {
        return getDataDir() + "encode_sentence_note_lib.ifo";
    }

    public static String getKanjiVocLibPath() {
        return getDataDir() + "kanji-voc-lib.ifo";
    }

    /**
     * The tag has to start with one of seven fixed prefixes; null or empty gives false.
     */
    public static boolean isTalkGroupTag(String global_dialog_tag) {
        if (TextUtils.isEmpty(global_dialog_tag)) {
            return false;
        }

        return global_dialog_tag.startsWith("Q5007_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6010_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6013_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6016_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6020_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6023_talk_group_v1") ||
                global_dialog_tag.startsWith("Q6026_talk_group_v1");
    }

    /**
     * null, "" or text made only of characters that String.trim removes (code points up to U+0020)
     * counts as blank; U+3000 does not, unlike in trimWhitespace.
     */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }

        if (text.length() == 0) {
            return true;
        }

        return text.trim().length() == 0;
    }

    // Trims ASCII whitespace and the ideographic space (U+3000) from both ends
    public static String trimWhitespace(String str) {
        // Any char at or below U+0020, control characters included, counts as whitespace. Null and
        // empty come back as they are, and the same instance is returned when nothing was trimmed.
        if (str == null || str.length() == 0) {
            return str;
        }
        final int length = str.length();
        int start = 0;
        int end = length;

        while (start < end && (str.charAt(start) <= ' ' || str.charAt(start) == '\u3000')) {
            start++;
        }

        while (end > start && (str.charAt(end-1) <= ' ' || str.charAt(end-1) == '\u3000')) {
            end--;
        }

        if (start > 0 || end < str.length()) {
            str = str.substring(start, end);
        }
        return str;
    }

    /**
     * Null or empty gives 0, but any other non-number throws NumberFormatException, unlike
     * parseIntOrDefault.
     */
    public static int parseIntSafe(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        return Integer.parseInt(value);
    }

    /**
     * Only one listed key has its own eight colors; every other name gets the 29-color default, so
     * an array comes back for any non-null name, while null throws from the switch.
     */
    public static int[] getBookColorResIds(String book_name) {
        int[] color_res_ids;
        switch (book_name) {
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                color_res_ids = new int[]{
                        R.color.scolor_t1, R.color.scolor_t2, R.color.scolor_t3, R.color.scolor_t4,
                        R.color.scolor_t5, R.color.scolor_t6, R.color.scolor_t7, R.color.scolor_t8
                };
                break;
            default:
                color_res_ids = new int[] {
                        R.color.ic_1h0_color, R.color.ic_1g0_color, R.color.ic_1g1_color, R.color.ic_1g2_color,
                        R.color.ic_1g3_color, R.color.ic_1g4_color, R.color.ic_1b0_color,
                        R.color.ic_2h0_color, R.color.ic_2g0_color, R.color.ic_2g1_color, R.color.ic_2g2_color,
                        R.color.ic_2g3_color, R.color.ic_2g4_color, R.color.ic_2b0_color,
                        R.color.ic_3h0_color, R.color.ic_3g0_color, R.color.ic_3g1_color, R.color.ic_3g2_color,
                        R.color.ic_3g3_color, R.color.ic_3g4_color, R.color.ic_3b0_color,
                        R.color.ic_4h0_color, R.color.ic_4g0_color, R.color.ic_4g1_color, R.color.ic_4g2_color,
                        R.color.ic_4g3_color, R.color.ic_4g4_color, R.color.ic_4b0_color,
                        R.color.ic_ah0_color
                };
                break;
        }

        return color_res_ids;
    }

    /**
     * Counterparts of getBookIconResIds without the 2x suffix: 29 entries for the eighteen shared
     * keys, eight for the other listed key, null for any other name.
     */
    public static int[] getLessonIconResIdsAlt(String book_name) {
        int[] icon_res_ids;
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                icon_res_ids = new int[]{
                        R.drawable.ic_1h0, R.drawable.ic_1g0, R.drawable.ic_1g1, R.drawable.ic_1g2,
                        R.drawable.ic_1g3, R.drawable.ic_1g4, R.drawable.ic_1b0,
                        R.drawable.ic_2h0, R.drawable.ic_2g0, R.drawable.ic_2g1, R.drawable.ic_2g2,
                        R.drawable.ic_2g3, R.drawable.ic_2g4, R.drawable.ic_2b0,
                        R.drawable.ic_3h0, R.drawable.ic_3g0, R.drawable.ic_3g1, R.drawable.ic_3g2,
                        R.drawable.ic_3g3, R.drawable.ic_3g4, R.drawable.ic_3b0,
                        R.drawable.ic_4h0, R.drawable.ic_4g0, R.drawable.ic_4g1, R.drawable.ic_4g2,
                        R.drawable.ic_4g3, R.drawable.ic_4g4, R.drawable.ic_4b0,
                        R.drawable.ic_ah0
                };
                break;
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                icon_res_ids = new int[]{
                        R.drawable.t1, R.drawable.t2, R.drawable.t3, R.drawable.t4,
                        R.drawable.t5, R.drawable.t6, R.drawable.t7, R.drawable.t8
                };
                break;
            default:
                icon_res_ids = null;
        }

        return icon_res_ids;
    }

    /**
     * Page 0 always shows l0_00; page n uses lesson index n-1 in getLessonIconResIds, so page 1
     * gives l1_02, and pages past the array or unknown books fall back to l0_00.
     */
    public static int getLessonIconResAt(String book_name, int page_idx) {
        if (page_idx == 0) {
            return R.drawable.l0_00;
        }
        int lesson_idx = page_idx - 1;
        int [] icon_res_ids = getLessonIconResIds(book_name);
        if (icon_res_ids == null) {
            return R.drawable.l0_00;
        } else if (lesson_idx < 0 || lesson_idx >= icon_res_ids.length) {
            return R.drawable.l0_00;
        } else {
            return icon_res_ids[lesson_idx];
        }
    }

    /**
     * 27 lesson icons for the eighteen shared keys, the first group starting at l1_02, and seven
     * for the other listed key; null otherwise.
     */
    public static int[] getLessonIconResIds(String book_name) {
        int[] icon_res_ids;
        switch (book_name) {
            case "\u65b0\u7f16\u65e5\u8bed1\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed2\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed3\u4fee\u8ba2\u672c":
            case "\u65b0\u7f16\u65e5\u8bed4\u4fee\u8ba2\u672c":
            case "N4\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N3\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N2\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N1\u8003\u8bd5800\u6838\u5fc3\u8bcd\u6c47":
            case "N5\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u4e2d\u7ea7\u4e0b":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0a":
            case "\u65b0\u7248\u6807\u51c6\u65e5\u672c\u8bed\u521d\u7ea7\u4e0b":
            case "N1\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "N2\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
            case "\u5927\u5bb6\u65e5\u672c\u8bed1":
            case "\u5927\u5bb6\u65e5\u672c\u8bed2":
            case "N3\u8003\u8bd5\u57fa\u7840\u8bcd\u6c47":
                icon_res_ids = new int[] {
                        R.drawable.l1_02, R.drawable.l1_03, R.drawable.l1_04, R.drawable.l1_05, R.drawable.l1_06, R.drawable.l1_07,
                        R.drawable.l2_01, R.drawable.l2_02, R.drawable.l2_03, R.drawable.l2_04, R.drawable.l2_05, R.drawable.l2_06, R.drawable.l2_07,
                        R.drawable.l3_01, R.drawable.l3_02, R.drawable.l3_03, R.drawable.l3_04, R.drawable.l3_05, R.drawable.l3_06, R.drawable.l3_07,
                        R.drawable.l4_01, R.drawable.l4_02, R.drawable.l4_03, R.drawable.l4_04, R.drawable.l4_05, R.drawable.l4_06, R.drawable.l4_07
                };
                break;
            case "\u65e5\u8bed\u4e94\u5341\u97f3":
                icon_res_ids = new int[] {
                        R.drawable.l_t1, R.drawable.l_t2, R.drawable.l_t3, R.drawable.l_t4,
                        R.drawable.l_t5, R.drawable.l_t6, R.drawable.l_t7
                };
                break;
            default:
                icon_res_ids = null;
                break;
        }

        return icon_res_ids;
    }

    /**
     * Build-property checks run first; only when none matches does it fall back to isEmulatorCpu,
     * which starts a process to read cpuinfo. Build.SERIAL is consulted only below API 26.
     */
    public static boolean isEmulator() {
        boolean check = (Build.MODEL.toLowerCase().contains("droid4x") || Build.MODEL.toLowerCase().contains("mumu")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p")
                || Build.BOARD.toLowerCase().contains("nox")
                || Build.BOOTLOADER.toLowerCase().contains("nox")
                || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.PRODUCT.toLowerCase().contains("nox")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.SERIAL.equalsIgnoreCase("unknown")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT));
        if (check) {
            return true;
        }
        return isEmulatorCpu();
    }

    /**
     * Substring test on the lowercased cpuinfo text for "intel" or "amd"; an empty result from
     * readCpuInfo gives false.
     */
    public static boolean isEmulatorCpu() {
        String abi = AppUtil.readCpuInfo();
        return (abi.contains("intel") || abi.contains("amd"));
    }

    public static int getDefaultValue() {
        return 0;
    }

    public static int getBookFlag(String book_name) {
        return 0;
    }

    public static int getGoodFlag(int total_good_id) {
        return 0;
    }

    public static int getTeacherResId(int teacher_id) {
        return 0;
    }

    public static void noOp() {
    }

    /**
     * A purchased good opens every item. Otherwise try_type 1 or 2 opens only item 0, try_type 3
     * opens items 0 and 1, and any other try_type opens none; good_group_idx does not affect the
     * result.
     */
    public static boolean isItemAccessible(int good_group_idx, int item_idx, boolean good_purchased, int try_type) {
        if (good_purchased) {
            return true;
        }
        if (try_type == 1 || try_type == 2) {
            return item_idx == 0;
        }
        if (try_type == 3) {
            return item_idx == 0 || item_idx == 1;
        }
        return false;
    }

    public static void noOpCallback() {
    }

    public static void shareText(Context context, final String content, String share_type) {
    }

    /**
     * Authority string for FileProvider URIs; it has to equal the authority the provider is
     * declared with.
     */
    public static String getFileProviderAuthority() {
        return "com.bradedex.zzplay.fileprovider";
    }

    private static void noOpInternal() {
    }

    public static void updateUserTag(String user_tag) {
    }

    public static boolean encryptNoteBook(NoteBook nb, String nbk_path, String enc_path) {
        return false;
    }
}
