/*
 * Static helpers that set up the app's on-device data for the current note type and handle common
 * file, dialog and text chores. loadNativeLibrary loads the native library, creates the storage
 * folders and writes default settings on first run, then calls setupAppData. setupAppData unpacks
 * bundled raw resources through prepareData when needed, then opens the image data, voice list and
 * image list. Every folder path is built from getAppDataDir, which reads the default note type
 * from AppSettings, so changing the note type moves all of them. Raw ZIP resources are copied to a
 * uniquely named temp file in the cache directory before extraction.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import app.AppContext;
import app.archive.ZipExtractor;
import app.player.ExplanationHolder;
import app.player.NoteBookHolder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.zzupdate.UpdateAgent;
import com.bradedex.player.tool.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {
    public static final String APP_NAME = "Acme";

    /**
     * Searches for any character outside ASCII letters and digits, so an empty string counts as
     * alphanumeric; "ab12" passes and "ab-12" fails on the hyphen.
     */
    public static boolean isAlphanumeric(String aInputStr) {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(aInputStr);
        return !matcher.find();
    }

    public static boolean isValidEmail(String aInputEmail) {
        final String EMapPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(EMapPattern, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(aInputEmail).matches();
    }

    /**
     * True only when there is an active network and it reports connected; having no active network
     * gives false rather than an exception.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The native toolkit gets the numeric note type id first. Bundled data is unpacked once per
     * note type, tracked by AppSettings.isPrepared. It is unpacked again whenever the notebook
     * holder counts zero voice hashes, and then both stored list versions are reset to 0. Only
     * after that are the voice folder set and the image data, voice list and image list opened,
     * because those read the files prepareData writes.
     */
    public static void setupAppData() {
        String info = "Trigger type action for " + AppSettings.getDefaultNoteType();
        ToolKit.SetDefaultNoteTypeID(AppSettings.getNoteTypeId());
        getAppDataDir();
        if (!AppSettings.isPrepared()) {
            prepareData();
            AppSettings.setPrepared(true);
        }

        if (NoteBookHolder.getInstance().HashVoiceCount() == 0) {
            prepareData();
            AppSettings.setVocListVersion(0);
            AppSettings.setImgListVersion(0);
        }

        NoteBookHolder.getInstance().SetVoiceDir(getVoiceDir());
        NoteBookHolder.getInstance().AjustDefaultLanguageVoice();
        openImageData();
        openVocList();
        loadImageList();
    }

    /**
     * Builds the cache name from the image folder and the note type: for note type "en" it is
     * "<image dir>image_en-999.vfo.cache", and the image folder already ends in a slash. Returns
     * the holder's result.
     */
    public static boolean openImageData() {
        String cacheFileName = String.format("%simage_%s-999.vfo.cache", getImageDir(), AppSettings.getDefaultNoteType());
        boolean bRes = ExplanationHolder.getInstance().OpenData(cacheFileName);
        if (!bRes) {
            String message = "Fail to open image data: " + cacheFileName;
        }

        return bRes;
    }

    /**
     * Creates the folders first so the extraction and file writes below have a destination. The
     * catalogue step is skipped when an offline book list already exists. Otherwise the catalogue
     * is written to a temp file, saved through OfflineCatalog, and the temp file is deleted.
     * Returns true whenever it completes.
     */
    public static boolean prepareData() {
        createAppDirs();
        // The course's data files (libraries, tones, order lists, the handwriting model) ship with the app.
        unzipRawResource(R.raw.app_data, AppUtil.getDataDir());
        // So does the list of the voices the voice host holds, which the notebook's players check
        // before they fetch a word's voice (NoteBook.VocDataExistInList).
        new File(AppUtil.getVoiceHashListDir()).mkdirs();
        writeStreamToFile(AppContext.getContext().getResources().openRawResource(R.raw.voice_hash_list),
                new File(AppUtil.getVoiceHashListDir(), "basic.vhl"));
        // And the notebook catalogue, ToolKit-compressed, whose keyword "Book" the book chooser keeps.
        if (!AppUtil.hasOfflineBookList()) {
            File catalogue = new File(createTempFilePath());
            writeStreamToFile(AppContext.getContext().getResources().openRawResource(R.raw.nbklist), catalogue);
            new OfflineCatalog().saveToFile(catalogue.getPath());
            catalogue.delete();
        }
        isReady();
        return true;
    }

    /**
     * Reads the image hash list for the current note type from the image hash list folder that
     * createAppDirs makes.
     */
    public static void loadImageList() {
        ExplanationHolder.getInstance().LoadImgList(getImageHashListDir(), AppSettings.getDefaultNoteType());
    }

    public static void openVocList() {
        NoteBookHolder.getInstance().OpenVocList(getVoiceHashListDir());
    }

    /**
     * With a non-empty msg the title becomes the heading and msg the body; otherwise the title
     * alone becomes the body. The positive button starts an update check tied to the activity. The
     * dialog is not cancelable, so back presses and outside touches don't close it.
     */
    public static void showUpdateDialog(String title, String msg, final Activity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        if (msg != null && msg.length() > 0) {
            builder.title(title);
            builder.content(msg);
        } else
            builder.content(title);

        builder.positiveText("检查新版").negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                UpdateAgent.create(activity, true).checkUpdate();
            }
            @Override
            public void onNegative(MaterialDialog dialog) {
                builder.build().dismiss();
            }
        });
        builder.cancelable(false);
        builder.build().show();
    }

    /**
     * Shows nothing when activity is null. When aExitOnOK is set, the button text changes and
     * pressing it finishes the activity after dismissing. This dialog is cancelable, and
     * cancelling it never finishes the activity.
     */
    public static void showMessageDialog(String title, String msg, final boolean aExitOnOK, final Activity activity) {
        if (activity == null)
            return;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        String action = aExitOnOK ? "退出" : "OK";
        if (msg != null && msg.length() > 0) {
            builder.title(title);
            builder.content(msg);
        } else
            builder.content(title);

        builder.positiveText(action).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                if (aExitOnOK)
                    activity.finish();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * The only button kills the app's own process and then calls System.exit(1). Because the
     * dialog is not cancelable, pressing that button is the way it closes.
     */
    public static void showExitDialog(String title, String msg, Activity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        if (msg != null && msg.length() > 0) {
            builder.content(msg);
            builder.title(title);
        } else
            builder.content(title);

        builder.positiveText("OK").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        builder.cancelable(false);
        builder.build().show();
    }

    /**
     * Returns false instead of throwing when opening or extracting the archive fails.
     */
    public static boolean unzipFile(String filePath, String dstPath) {
        try {
            new ZipExtractor(filePath, dstPath).extractAll();
            return true;
        } catch (Exception e) {
            String message = "unzip error: " + e.getMessage();
        }

        return false;
    }

    /**
     * A failed stream copy is swallowed by writeStreamToFile, so errors surface only when
     * extraction throws.
     */
    public static boolean unzipRawResource(int resId, String dstPath) {
        String tempFile = null;
        try {
            tempFile = createTempFilePath();
            File file = new File(tempFile);

            InputStream is = AppContext.getContext().getResources().openRawResource(resId);
            writeStreamToFile(is, file);

            new ZipExtractor(tempFile, dstPath).extractAll();
            return true;
        } catch (Exception e) {
            String message = "unzip error: " + e.getMessage();
        } finally {
            // Runs on both the success and failure paths, so the temp copy is removed either way.
            // If createTempFilePath itself threw, tempFile is still null and deleteFile returns
            // false after catching the error.
            deleteFile(tempFile);
        }
        return false;
    }

    /**
     * Works like unzipRawResource but lets copy and extraction exceptions reach the caller.
     */
    public static void unzipRawResourceStrict(int resId, String dstPath) throws Exception {
        String tempFile = createTempFilePath();
        File file = new File(tempFile);
        InputStream is = AppContext.getContext().getResources().openRawResource(resId);
        writeStreamToFileStrict(is, file);
        new ZipExtractor(tempFile, dstPath).extractAll();
        deleteFile(tempFile);
    }

    /**
     * Differs from unzipRawResource only in calling setOverwrite(false) on the extractor before
     * extracting.
     */
    public static boolean unzipRawResourceWithoutDirs(int resId, String dstPath) {
        String tempFile = null;
        try {
            tempFile = createTempFilePath();
            File file = new File(tempFile);
            InputStream is = AppContext.getContext().getResources().openRawResource(resId);
            writeStreamToFile(is, file);
            ZipExtractor extractor = new ZipExtractor(tempFile, dstPath);
            extractor.setOverwrite(false);
            extractor.extractAll();
            return true;
        } catch (Exception e) {
            String message = "unzip error: " + e.getMessage();
        } finally {
            deleteFile(tempFile);
        }
        return false;
    }

    /**
     * Wraps the strict variant and turns any exception into a false result.
     */
    public static boolean unzipSelectedFile(int resId, String dstPath, String aSelectedFile) {
        try {
            unzipSelectedFileStrict(resId, dstPath, aSelectedFile);
            return true;
        } catch (Exception e) {
            String message = "unzip error: " + e.getMessage();
        }
        return false;
    }

    /**
     * Copies the whole raw archive to a temp file but extracts only the entry named aSelectedFile.
     */
    public static void unzipSelectedFileStrict(int resId, String dstPath, String aSelectedFile) throws Exception {
        String tempFile = createTempFilePath();
        File file = new File(tempFile);

        InputStream is = AppContext.getContext().getResources().openRawResource(resId);
        writeStreamToFileStrict(is, file);

        new ZipExtractor(tempFile, dstPath).extractEntry(aSelectedFile);
        deleteFile(tempFile);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10 dp at density
     * 1.5 gives 15.0 + 0.5 = 15.5, which is cast to 15; 3 dp at density 2.75 gives 8.25 + 0.5 =
     * 8.75, which is cast to 8.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5f);
        return px;
    }

    /**
     * Loads the native library before anything else runs. On first run, AppSettings.initDefaults
     * stores the note type and recite timings before setupAppData reads them.
     */
    public static void loadNativeLibrary() {
        System.loadLibrary("BradeDexMobile");
        createAppDirs();
        if (!AppSettings.isInitialed())
            AppSettings.initDefaults();

        setupAppData();
    }

    /**
     * A null path counts as missing.
     */
    public static boolean fileExists(String aFullPath) {
        if (aFullPath == null)
            return false;
        File file = new File(aFullPath);
        if (!file.exists())
            return false;
        else
            return true;
    }

    /**
     * Returns false without creating anything when external storage isn't mounted. The subfolders
     * are made only if the app data folder already exists or was just created. Once the mount
     * check passes, the method returns true.
     */
    public static boolean createAppDirs() {
        if (!isExternalStorageMounted())
            return false;

        File appDir = new File(getAppDataDir());
        boolean bSuccess = true;
        if (!appDir.exists())
            bSuccess = appDir.mkdirs();

        if (bSuccess) {
            String dirPath = getStorageRootDir();
            File file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();

            dirPath = getVoiceDir();
            file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();

            dirPath = getImageDir();
            file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();

            dirPath = getVoiceHashListDir();
            file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();

            dirPath = getAppCacheDir();
            file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();

            dirPath = getImageHashListDir();
            file = new File(dirPath);
            if (!file.exists())
                file.mkdirs();
        }

        return true;
    }

    /**
     * Converts the millisecond timestamp to whole seconds and narrows it to int. A missing file
     * has lastModified 0, so the result is 0.
     */
    public static int getFileModifiedSeconds(String filePath) {
        int modifiedTimeSec = 0;
        File f = new File(filePath);
        long time = f.lastModified() / 1000;
        modifiedTimeSec = (int) time;
        return modifiedTimeSec;
    }

    /**
     * A NullPointerException while reading the storage state is treated as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        boolean isMount = false;
        try {
            isMount = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        } catch (NullPointerException e) {
            isMount = false;
        }
        return isMount;
    }

    /**
     * Creates an empty ".nomedia" marker in path if it is absent; an IOException is only printed.
     */
    public static void createNoMediaFile(String path) {
        File file = new File(path, ".nomedia");
        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a raw resource to dstPath without unpacking it. writeStreamToFile catches its own
     * errors, so false comes only from failures before the copy, such as an unknown resource id.
     */
    public static boolean copyRawResource(int resId, String dstPath) {
        try {
            File file = new File(dstPath);
            InputStream is = AppContext.getContext().getResources().openRawResource(resId);
            writeStreamToFile(is, file);
            return true;
        } catch (Exception e) {
            String message = "unzip error: " + e.getMessage();
        }
        return false;
    }

    /**
     * Same copy, but exceptions from opening, writing or closing reach the caller.
     */
    public static void copyRawResourceStrict(int resId, String dstPath) throws Exception {
        File file = new File(dstPath);
        InputStream is = AppContext.getContext().getResources().openRawResource(resId);
        writeStreamToFileStrict(is, file);
    }

    public static boolean isReady() {
        boolean bSDCardAvailable = true;
        return bSDCardAvailable;
    }

    /**
     * A missing file counts as deleted and gives true. Any exception, such as a null name, gives
     * false.
     */
    public static boolean deleteFile(String filename) {
        try {
            File file = new File(filename);
            /* Delete the file, if it exists */
            if (!file.exists())
                return true;
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks and closes the output before the input. A missing source or any I/O
     * error prints the trace and returns false.
     */
    public static boolean copyFile(String oldPath$Name, String newPath$Name) {
        try {
            int byteread = 0;
            File oldfile = new File(oldPath$Name);
            File newFile = new File(newPath$Name);

            InputStream inStream = new FileInputStream(oldfile);
            try {
                OutputStream fs = new FileOutputStream(newFile);
                try {
                    byte[] buffer = new byte[1024];
                    while ((byteread = inStream.read(buffer)) > 0) {
                        fs.write(buffer, 0, byteread);
                    }
                } finally {
                    fs.close();
                }
            } finally {
                inStream.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    /**
     * Strips the last extension only when the dot is not the first character: "b.tar.gz" gives
     * "b.tar", and ".nomedia" stays whole.
     */
    public static String getFileBaseName(String url) {
        String fileName = getFileNameFromUrl(url);
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0)
            return fileName.substring(0, dotIndex);

        return fileName;
    }

    // <external files root>/Zuizui/<note type>
    public static String getAppDataDir() {
        final String AppDirName = "Zuizui";
        String result = AppUtil.getExternalFilesRoot() + "/" + AppDirName + "/" + AppSettings.getDefaultNoteType();
        return result;
    }

    /**
     * The app's internal cache directory, which is where createTempFilePath puts temp files.
     */
    public static String getCacheDirPath() {
        File cacheDir = AppContext.getContext().getCacheDir();
        String recoveryPath = cacheDir.toString();
        return recoveryPath;
    }

    /**
     * The image folder sits inside the voice folder and ends in a slash, which openImageData
     * relies on when it appends the file name.
     */
    public static String getImageDir() {
        return getAppDataDir() + "/voice/image/";
    }

    public static String getImageHashListDir() {
        return getAppDataDir() + "/voice_hash_list/image_hash_list/";
    }

    public static String getAppCacheDir() {
        return getAppDataDir() + "/cache/";
    }

    public static String getStorageRootDir() {
        return AppUtil.getNotebooksDir();
    }

    /**
     * Builds a unique path in the internal cache directory from a random UUID. No file is created
     * here; callers create it by writing to it.
     */
    public static String createTempFilePath() {
        String recoveryPath = getCacheDirPath();
        File file = new File(recoveryPath, "prefix" + UUID.randomUUID());
        String tempFile = file.getAbsolutePath();
        return tempFile;
    }

    // AppData/voice
    public static String getVoiceDir() {
        return getAppDataDir() + "/voice/";
    }

    // AppData/voice_hash_list
    public static String getVoiceHashListDir() {
        return getAppDataDir() + "/voice_hash_list/";
    }

    /**
     * Requires at least one ASCII letter and nothing else, so both "" and "ab1" give false.
     */
    public static boolean isLettersOnly(String aString) {
        String letterRegex = "[a-zA-Z]+";
        return aString.matches(letterRegex);
    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count, then closes the output and
     * then the input in finally blocks.
     */
    public static void writeStreamToFile(InputStream is, File outputFile) {
        try {
            try {
                OutputStream oos = new FileOutputStream(outputFile);
                try {
                    final int RESPONSE_BUFFER_SIZE = 1024;
                    byte[] bytes = new byte[RESPONSE_BUFFER_SIZE];
                    int count = 0;
                    while ((count = is.read(bytes)) > 0) {
                        oos.write(bytes, 0, count);
                    }
                } finally {
                    oos.close();
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            String message = e.getMessage();
        }
    }

    /**
     * Same copy, but exceptions reach the caller. The input stream is still closed when the output
     * file can't be opened.
     */
    public static void writeStreamToFileStrict(InputStream is, File outputFile) throws Exception {
        try {
            OutputStream oos = new FileOutputStream(outputFile);
            try {
                final int RESPONSE_BUFFER_SIZE = 1024;
                byte[] bytes = new byte[RESPONSE_BUFFER_SIZE];
                int count = 0;
                while ((count = is.read(bytes)) > 0) {
                    oos.write(bytes, 0, count);
                }
            } finally {
                oos.close();
            }
        } finally {
            is.close();
        }
    }
}
